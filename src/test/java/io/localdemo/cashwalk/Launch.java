/*
 * Runs a script as a Robolectric test: it opens the app with a step counter, then reads the file
 * named by the calls system property line by line, skipping blank lines and # comments. A line
 * either plays the phone (grant or deny the last permission prompt, answer the legacy import,
 * report counter or detector steps, tap the notification's stop action, let time pass) or sends a
 * channel call, with the method and an optional JSON argument after the channel name. After every
 * line playAndroid idles the main looper, runs or stops StepTrackingService as the app asked, and
 * prints new activities, notification changes and calls that have been answered, in the order they
 * were sent.
 */
package io.localdemo.cashwalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start command: plays a phone and the Dart side from the calls file named by -Dcalls, and
 * prints what the app answers and shows. It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  /**
   * Calls sent but not yet printed, each labelled with its channel and method; insertion order
   * keeps the printout in send order.
   */
  private final Map<Phone.Answer, String> waiting = new LinkedHashMap<>();
  private MainActivity activity;
  private ServiceController<StepTrackingService> service;
  /**
   * Counts up over the whole run, so each startCommand gets a new start id.
   */
  private int startId;
  /**
   * Last printed notification text, so an unchanged notification is not printed again.
   */
  private String shown;
  /**
   * Most recent permission prompt; grant and deny answer this one, and it stays null until a
   * prompt appears.
   */
  private Intent prompt;

  @Test
  public void run() throws Exception {
    activity = Phone.open(Sensor.TYPE_STEP_COUNTER);
    Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    playAndroid();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // At most three parts, so a JSON argument that contains spaces stays whole in words[2].
      String[] words = line.split("\\s+", 3);
      switch (words[0]) {
        case "grant":
        case "deny":
          Phone.answerPrompt(activity, prompt, "grant".equals(words[0]));
          break;
        case "legacy":
          if (!Phone.answerImport(activity, line.substring("legacy".length()).trim())) System.out.println("legacy -> no import is running");
          break;
        case "counter":
          // Phone.sense idles a second before each event, so every counter line also moves the
          // clock on.
          Phone.sense(counter, Float.parseFloat(words[1]));
          break;
        case "detector":
          // Detector events come from a newly made sensor of that type and report one step.
          Phone.sense(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR), 1f);
          break;
        case "stop":
          // Sends the first notification action's PendingIntent, as tapping the stop button would.
          notification().actions[0].actionIntent.send();
          break;
        case "wait":
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
          break;
        default:
          // Any other first word is a channel name: words[1] is the method, and words[2], if
          // present, is parsed as JSON and turned into Maps as the Dart codec would deliver it.
          Phone.Answer answer = Phone.send(activity, words[0], words[1], words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null);
          waiting.put(answer, words[0] + " " + words[1]);
          // Waits up to Answer.await's limit; a call still unanswered stays in waiting and is
          // printed by a later playAndroid once it answers.
          answer.await();
      }
      playAndroid();
    }
  }

  /** Android's part: starts and stops the services the app asked for, and shows what changed. */
  private void playAndroid() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      // The controller is built once from the first start intent and reused, as Android keeps a
      // single service instance.
      if (service == null) service = Robolectric.buildService(StepTrackingService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++startId);
    }
    boolean stopped = false;
    while (shadowOf(app).getNextStoppedService() != null) stopped = true;
    // A stop request or stopSelf destroys the controller, so the next start builds a fresh
    // service.
    if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
      service.destroy();
      service = null;
    }
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      // Permission requests are kept for grant or deny and are not printed as started activities.
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
        prompt = intent;
        System.out.println("permission prompt: " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        continue;
      }
      StringBuilder extras = new StringBuilder();
      if (intent.getExtras() != null) {
        for (String key : intent.getExtras().keySet()) extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
      }
      System.out.println("started activity: action=" + intent.getAction() + " data=" + intent.getData()
          + " component=" + (intent.getComponent() == null ? null : intent.getComponent().getClassName()) + " extras:" + extras);
    }
    Notification notification = notification();
    String text = notification == null ? null
        : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    if (text != null && !text.equals(shown)) System.out.println("notification: " + text);
    shown = text;
    // Prints and drops each call that has an answer, keeping the rest for later rounds.
    waiting.entrySet().removeIf(call -> {
      if (call.getKey().kind != null) System.out.println(call.getValue() + " -> " + call.getKey());
      return call.getKey().kind != null;
    });
  }

  private Notification notification() {
    // Prefers notification id 107 from the notification manager and falls back to the running
    // service's foreground notification.
    Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(107);
    return posted != null || service == null ? posted : shadowOf(service.get()).getLastForegroundNotification();
  }

  /** A JSON value as the Dart side's codec hands it over: objects as Maps. */
  private static Object plain(Object json) throws Exception {
    // JSON null becomes Java null; arrays and primitives pass as they are, and only objects become
    // HashMaps, recursively.
    if (json == JSONObject.NULL) return null;
    if (!(json instanceof JSONObject)) return json;
    Map<String, Object> map = new HashMap<>();
    for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, plain(((JSONObject) json).get(key)));
    }
    return map;
  }
}

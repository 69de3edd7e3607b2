/*
 * Runs the walkperks/native setTracking call through the whole start path: the app asks for
 * ACTIVITY_RECOGNITION, Phone.answerPrompt hands back the user's answer, and on grant the app
 * starts StepTrackingService, which the test builds from that exact intent. The service shows a
 * foreground notification and listens to the step sensor the phone has, and its counts come back
 * through the steps call as a JSON snapshot with totals, source, status and enabled. A denied
 * prompt leaves status permission-denied with no service, a phone without step sensors answers
 * unsupported without a prompt, and the notification's stop action ends tracking.
 */
package io.localdemo.cashwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** "setTracking" through the permission prompt into StepTrackingService and back out. */
@RunWith(RobolectricTestRunner.class)
public class StepTrackingTest {
  private static final String CHANNEL = "walkperks/native";
  /**
   * The test application's SensorManager; Phone.open adds the sensors each test asks for.
   */
  private final SensorManager sensors =
      (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

  @Test
  public void grantedTrackingCountsCounterStepsUntilStopTracking() throws Exception {
    MainActivity activity = Phone.open(Sensor.TYPE_STEP_COUNTER);
    ServiceController<StepTrackingService> service = startTracking(activity);
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("WalkPerks step tracking", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // A new service starts at zero steps today.
    assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("0 steps today"));
    Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    // The service itself is registered as the counter's listener.
    assertTrue(shadowOf(sensors).hasListener(service.get(), counter));

    // Each sense call moves the clock a second, so both events count: 5000 sets the base and 5120
    // credits 120.
    Phone.sense(counter, 5000f);
    Phone.sense(counter, 5120f);
    JSONObject steps = snapshot(activity);
    assertEquals(120, steps.getLong("total"));
    assertEquals(120, steps.getLong("lifetimeTotal"));
    assertEquals("tracking", steps.getString("status"));

    // Tapping stop sends the service an intent with the STOP action and does not stop it directly.
    shown.actions[0].actionIntent.send();
    Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(StepTrackingService.STOP, stop.getAction());
    // Delivering STOP makes the service stop itself, and the app then reports tracking stopped and
    // disabled.
    service.withIntent(stop).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals("stopped", snapshot(activity).getString("status"));
    assertFalse(snapshot(activity).getBoolean("enabled"));
  }

  @Test
  public void deniedPermissionStartsNoService() throws Exception {
    MainActivity activity = Phone.open(Sensor.TYPE_STEP_COUNTER);
    Phone.call(activity, CHANNEL, "setTracking", true);
    // The prompt is the activity the setTracking call started; denying it must start no service.
    Phone.answerPrompt(activity, shadowOf(activity).getNextStartedActivity(), false);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    assertEquals("permission-denied", snapshot(activity).getString("status"));
  }

  @Test
  public void detectorCountsEachStepAfterRegistration() throws Exception {
    MainActivity activity = Phone.open(Sensor.TYPE_STEP_DETECTOR);
    Sensor detector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    ServiceController<StepTrackingService> service = startTracking(activity);
    assertTrue(shadowOf(sensors).hasListener(service.get(), detector));
    Phone.sense(detector, 1f);
    Phone.sense(detector, 1f);
    // A detector event with value 0 credits no step, so three events count 2.
    Phone.sense(detector, 0f);
    assertEquals(2, snapshot(activity).getLong("total"));
    // Steps counted from the detector are reported with detector as their source.
    assertEquals("detector", snapshot(activity).getString("source"));
  }

  @Test
  public void phoneWithoutStepSensorIsUnsupported() throws Exception {
    MainActivity activity = Phone.open();
    assertEquals("success null", Phone.call(activity, CHANNEL, "setTracking", true).toString());
    // With no step sensor, no permission prompt is started, yet setTracking still answers success.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("unsupported", snapshot(activity).getString("status"));
  }

  /** setTracking true, the user grants, and Android starts the service the app asked for. */
  private static ServiceController<StepTrackingService> startTracking(MainActivity activity) {
    assertEquals("success null", Phone.call(activity, CHANNEL, "setTracking", true).toString());
    // The first started activity is the permission request, with ACTIVITY_RECOGNITION as its first
    // name.
    Intent prompt = shadowOf(activity).getNextStartedActivity();
    assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
        prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
    Phone.answerPrompt(activity, prompt, true);
    // Granting makes the app start the service; building the controller from that intent passes
    // its action and extras on to startCommand.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(StepTrackingService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(StepTrackingService.class, started).create().startCommand(0, 1);
  }

  private static JSONObject snapshot(MainActivity activity) throws Exception {
    // steps answers with JSON text, parsed here for each check.
    return new JSONObject((String) Phone.call(activity, CHANNEL, "steps", null).value);
  }
}

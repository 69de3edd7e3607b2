package io.localdemo.cashwalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** What the phone and the Dart side do to the app, for tests and Launch. */
final class Phone {
  private Phone() {}

  /** A fresh app on a phone with these step sensors, opened by the user. */
  static MainActivity open(int... sensorTypes) throws Exception {
    // StepRepository is one per process; each test's application gets its own.
    Field instance = StepRepository.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    for (int type : sensorTypes) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls method on channel through the stand-in messenger and waits up to 10 s for the answer. */
  static Answer call(MainActivity activity, String channel, String method, Object arguments) {
    Answer answer = send(activity, channel, method, arguments);
    answer.await();
    return answer;
  }

  static Answer send(MainActivity activity, String channel, String method, Object arguments) {
    Answer answer = new Answer();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send(channel, new MethodCall(method, arguments), answer);
    return answer;
  }

  /** The user answers the permission prompt that prompt started, as Android hands the answer back. */
  static void answerPrompt(Activity activity, Intent prompt, boolean grant) {
    String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /**
   * The old page finishes loading and its script hands back what localStorage held: an object as
   * its JSON text quoted once, as the WebView does, "null" as null. False when no import runs.
   */
  static boolean answerImport(MainActivity activity, String json) throws Exception {
    Field field = MainActivity.class.getDeclaredField("migration");
    field.setAccessible(true);
    WebView page = (WebView) field.get(activity);
    if (page == null) return false;
    shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null".equals(json) ? "null" : JSONObject.quote(json));
    return true;
  }

  /** The phone's step sensor reports value to the app, a second after the last report. */
  static void sense(Sensor sensor, float value) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
        .setValues(new float[] { value }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
  }

  static final class Answer implements MethodChannel.Result {
    String kind;
    Object value;
    String code;
    boolean onMainThread;

    private String message;

    /** Idles the main looper until the call is answered or 10 s have passed. */
    void await() {
      long end = System.currentTimeMillis() + 10_000L;
      shadowOf(Looper.getMainLooper()).idle();
      while (kind == null && System.currentTimeMillis() < end) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException interrupted) {
          return;
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
    }

    @Override public void success(Object result) {
      kind = "success";
      value = result;
      onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
      kind = "error";
      code = errorCode;
      message = errorMessage;
    }

    @Override public void notImplemented() {
      kind = "notImplemented";
    }

    @Override public String toString() {
      return "error".equals(kind) ? "error " + code + ": " + message : "success".equals(kind) ? "success " + value : String.valueOf(kind);
    }
  }
}

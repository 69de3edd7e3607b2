/*
 * Tests the loy_play_plugin channel and the BiController singleton behind it. Opening the app
 * already creates the SDK, and a later initBI keeps that first instance. bi_event writes one event
 * to the DataEye log whose account id, distinct id and properties come from earlier bi_event_uid
 * and user_properties calls and from the device id; blank or bad events log nothing. The device id
 * methods answer on the main thread.
 */
package io.localdemo.cashwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** "loy_play_plugin": device ids and analytics through PluginClass and BiController. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private static final String CHANNEL = "loy_play_plugin";

  @Test
  public void initBIConfiguresTheSdkOnce() throws Exception {
    Phone.open();
    // Opening the app has already initialized the SDK, so an instance exists before this test
    // calls initBI.
    Object sdk = BiController.INSTANCE.getInstance();
    assertNotNull(sdk);
    // A second initBI with another app id must leave the first instance in place.
    BiController.INSTANCE.initBI(RuntimeEnvironment.getApplication(), "ANOTHER_APP_ID", "https://localhost/report", true);
    assertSame(sdk, BiController.INSTANCE.getInstance());
  }

  @Test
  public void biEventLogsItsParametersWithTheSuperProperties() throws Exception {
    MainActivity activity = Phone.open();
    Phone.call(activity, CHANNEL, "bi_event_uid", Map.of("userId", "u-42"));
    // A blank userId does not replace u-42; the event below still carries it.
    Phone.call(activity, CHANNEL, "bi_event_uid", Map.of("userId", " "));
    Phone.call(activity, CHANNEL, "user_properties", Map.of("info", "{\"level\":3}"));
    // Clearing the log here leaves only what bi_event itself writes.
    ShadowLog.clear();
    assertEquals("success null", Phone.call(activity, CHANNEL, "bi_event",
        Map.of("elementName", "walk_done", "parameters", Map.of("steps", 120))).toString());

    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DataEye");
    assertEquals(1, logs.size());
    JSONObject event = new JSONObject(logs.get(0).msg);
    assertEquals("walk_done", event.getString("#event_name"));
    assertEquals("u-42", event.getString("#account_id"));
    // The distinct id equals the value that bi_event_device_id answers.
    assertEquals(Phone.call(activity, CHANNEL, "bi_event_device_id", null).value, event.getString("#distinct_id"));
    JSONObject properties = event.getJSONObject("properties");
    assertEquals(120, properties.getInt("steps"));
    assertEquals("u-42", properties.getString("uid"));
    // User properties travel as their JSON text, not parsed into an object.
    assertEquals("{\"level\":3}", properties.getString("#user_properties"));
  }

  @Test
  public void badEventsSendNothing() throws Exception {
    MainActivity activity = Phone.open();
    ShadowLog.clear();
    // A blank element name is answered with success but logs nothing.
    assertEquals("success null", Phone.call(activity, CHANNEL, "bi_event", Map.of("elementName", " ")).toString());
    Map<Object, Object> parameters = new HashMap<>();
    // An Integer key makes the call fail with bi_event_failed, and nothing is logged.
    parameters.put(7, "seven");
    assertEquals("bi_event_failed",
        Phone.call(activity, CHANNEL, "bi_event", Map.of("elementName", "walk_done", "parameters", parameters)).code);
    assertTrue(ShadowLog.getLogsForTag("DataEye").isEmpty());
  }

  @Test
  public void deviceIdsAnswerOnTheMainThread() throws Exception {
    MainActivity activity = Phone.open();
    Phone.Answer gaid = Phone.call(activity, CHANNEL, "get_gaid", null);
    // The advertising id answer is a non-empty string, delivered on the main looper.
    assertFalse(((String) gaid.value).isEmpty());
    assertTrue(gaid.onMainThread);

    // With no ANDROID_ID set, the answer is an empty string, not null.
    assertEquals("", Phone.call(activity, CHANNEL, "get_androidId", null).value);
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    assertEquals("a1b2c3", Phone.call(activity, CHANNEL, "get_androidId", null).value);
    // get_imei is not handled and answers notImplemented.
    assertEquals("notImplemented", Phone.call(activity, CHANNEL, "get_imei", null).kind);
  }
}

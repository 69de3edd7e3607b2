/*
 * Drives the walkperks/native channel of a fresh MainActivity through Phone. load answers only
 * when the legacy import from the old page's WebView ends, and a second load meanwhile gets busy.
 * A successful import is kept, so later loads create no WebView; a null, unparseable or timed-out
 * import answers with the migration code and leaves the next load to try again. save keeps the
 * last valid JSON object, setLocale changes the tracking notification only for locales the app
 * knows, and openExternal starts a browser only for plain https URLs.
 */
package io.localdemo.cashwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "walkperks/native": load with the legacy import, save, setLocale and openExternal. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
  private static final String CHANNEL = "walkperks/native";

  @Test
  public void firstLoadImportsTheOldPageAndLaterLoadsUseTheBackup() throws Exception {
    MainActivity activity = Phone.open();
    Phone.Answer first = Phone.send(activity, CHANNEL, "load", null);
    // send returns at once; kind stays null while the import WebView has not answered.
    assertNull("load waits for the import", first.kind);
    // A second load during the import is refused with busy instead of waiting.
    assertEquals("busy", Phone.call(activity, CHANNEL, "load", null).code);

    // answerImport finishes the page and hands back its localStorage as JSON text; true means an
    // import WebView existed.
    assertTrue(Phone.answerImport(activity, "{\"cashwalk-coins\":\"120\"}"));
    first.await();
    JSONObject loaded = new JSONObject((String) first.value);
    // Nothing has been saved yet, so state is JSON null and the imported keys appear under legacy;
    // country defaults to empty and the step total to zero.
    assertEquals(JSONObject.NULL, loaded.get("state"));
    assertEquals("120", loaded.getJSONObject("legacy").getString("cashwalk-coins"));
    assertEquals("", loaded.getString("country"));
    assertEquals(0, loaded.getJSONObject("stepSnapshot").getLong("total"));

    Phone.Answer second = Phone.call(activity, CHANNEL, "load", null);
    // False because the first import was stored: this load read that backup and created no
    // WebView.
    assertFalse("no WebView is read again", Phone.answerImport(activity, "{}"));
    assertEquals("120", new JSONObject((String) second.value).getJSONObject("legacy").getString("cashwalk-coins"));
  }

  @Test
  public void failedImportAnswersMigrationAndTheNextLoadRetries() throws Exception {
    MainActivity activity = Phone.open();
    Phone.Answer failed = Phone.send(activity, CHANNEL, "load", null);
    // A literal null result counts as a failed import, like the text that is not a JSON object
    // below.
    Phone.answerImport(activity, "null");
    failed.await();
    assertEquals("migration", failed.code);

    Phone.Answer broken = Phone.send(activity, CHANNEL, "load", null);
    Phone.answerImport(activity, "not an object");
    broken.await();
    assertEquals("migration", broken.code);

    // A failure stores nothing, so each new load starts a fresh import.
    Phone.Answer retry = Phone.send(activity, CHANNEL, "load", null);
    Phone.answerImport(activity, "{\"cashwalk-name\":\"Asha\"}");
    retry.await();
    assertEquals("Asha", new JSONObject((String) retry.value).getJSONObject("legacy").getString("cashwalk-name"));
  }

  @Test
  public void savedStateWinsOverTheImportEvenAfterAFailedOne() throws Exception {
    MainActivity activity = Phone.open();
    Phone.Answer timedOut = Phone.send(activity, CHANNEL, "load", null);
    // With no answer from the page, the import's timeout fires within these 8 s and also ends in
    // migration.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    timedOut.await();
    assertEquals("migration", timedOut.code);

    // save answers success with a null value once the object is stored; later loads return it
    // under state.
    assertEquals("success null", Phone.call(activity, CHANNEL, "save", "{\"coins\":7}").toString());
    Phone.Answer loaded = Phone.call(activity, CHANNEL, "load", null);
    assertEquals(7, new JSONObject((String) loaded.value).getJSONObject("state").getInt("coins"));

    // A JSON array, a null argument and a body of 4,194,304 characters plus its wrapper are each
    // refused with the native code, and none of them replaces the saved state.
    assertEquals("native", Phone.call(activity, CHANNEL, "save", "[1]").code);
    assertEquals("native", Phone.call(activity, CHANNEL, "save", null).code);
    assertEquals("native", Phone.call(activity, CHANNEL, "save", "{\"a\":\"" + "x".repeat(4_194_304) + "\"}").code);
    Phone.Answer kept = Phone.call(activity, CHANNEL, "load", null);
    assertEquals(7, new JSONObject((String) kept.value).getJSONObject("state").getInt("coins"));
  }

  @Test
  public void setLocaleChangesTheTrackingNotificationOnlyForKnownLocales() throws Exception {
    MainActivity activity = Phone.open(Sensor.TYPE_STEP_COUNTER);
    // Both calls answer success, but only hi-IN changes the text: the Hindi title set by it is
    // still shown after fr.
    assertEquals("success null", Phone.call(activity, CHANNEL, "setLocale", "hi-IN").toString());
    assertEquals("success null", Phone.call(activity, CHANNEL, "setLocale", "fr").toString());

    Context app = RuntimeEnvironment.getApplication();
    // Granting the permission and enabling the repository directly lets the service start without
    // going through the prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
    StepRepository.get(app).enable();
    StepTrackingService service = Robolectric.buildService(StepTrackingService.class).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("WalkPerks कदमों की गिनती", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  @Test
  public void openExternalStartsABrowserOnlyForPlainHttpsUrls() throws Exception {
    MainActivity activity = Phone.open();
    for (String refused : new String[] { "http://example.com/", "https://user@example.com/", "https://example.com:8443/" }) {
      // Plain http, user info and a port other than 443 are each refused with false and start
      // nothing.
      assertEquals(refused, false, Phone.call(activity, CHANNEL, "openExternal", refused).value);
    }
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertEquals(true, Phone.call(activity, CHANNEL, "openExternal", "https://example.com/news").value);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The browser intent is ACTION_VIEW with CATEGORY_BROWSABLE and the exact URL as its data.
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://example.com/news", browser.getDataString());
  }
}

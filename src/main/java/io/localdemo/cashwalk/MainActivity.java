/*
 * Hosts the Flutter UI and serves the "walkperks/native" method channel. A "load" call is kept in
 * pendingLoad and answered by completeLoad only after two things have finished: the background
 * country lookup and the legacy-data migration. The migration copies "cashwalk-" localStorage
 * entries out of a bundled web page in a hidden WebView and backs them up in preferences; it is
 * skipped when saved state or a backup already exists. The other channel calls save state, report
 * steps, toggle tracking and open links. Turning tracking on runs the chain from step permission
 * to service start to notification permission, gated by the foreground and permissionPending
 * flags.
 */
package io.localdemo.cashwalk;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends FlutterActivity {
  /**
   * Request codes used by onRequestPermissionsResult to tell the two prompts apart.
   */
  private static final int STEPS_PERMISSION = 37;
  private static final int NOTIFICATION_PERMISSION = 38;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MethodChannel channel;
  private SharedPreferences appPrefs;
  private StepRepository steps;
  private String country = "";
  /**
   * Mirrors the "state" preference; null means nothing has been saved yet, which is what lets load
   * try a migration.
   */
  private String durableState;
  private WebView migration;
  /**
   * Only one load can wait at a time; completeLoad clears this field when it answers.
   */
  private MethodChannel.Result pendingLoad;
  /**
   * Counts export attempts so that the timeout of an earlier attempt can tell it is stale.
   */
  private int migrationGeneration;
  private boolean countryDone;
  private boolean migrationDone;
  private boolean permissionPending;
  private boolean foreground;
  private boolean destroyed;
  private JSONObject legacy;
  private String migrationError;

  @Override
  public void onCreate(Bundle bundle) {
    // Loaded before super.onCreate, which configures the Flutter engine, so the channel handler
    // never finds them unset.
    steps = StepRepository.get(this);
    appPrefs = getSharedPreferences("walkperks_flutter_v1", MODE_PRIVATE);
    durableState = appPrefs.getString("state", null);
    super.onCreate(bundle);
    BiController.INSTANCE.initBI(
    getApplicationContext(), // Context
    "YOUR_APP_ID", // 应用ID
    "https://deapi.funsdata.com/v1/sdk/report",
    false //是否打开debug日志
	);

    // The blocking lookup runs on a daemon thread, and its result is applied on the UI thread so
    // that country and countryDone are only changed there; null becomes "".
    Thread country = new Thread(() -> {
      String value = CountryLookup.lookup();
      runOnUiThread(() -> {
        this.country = value == null ? "" : value;
        countryDone = true;
        // If no load is waiting this returns at once, and a later load picks up countryDone.
        completeLoad();
      });
    }, "walkperks-country");
    country.setDaemon(true);
    country.start();
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    // 注册 SDK Plugin
    flutterEngine.getPlugins().add(new PluginClass());

    channel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(), "walkperks/native");
    channel.setMethodCallHandler((call, result) -> {
      try {
        switch (call.method) {
          case "load":
            // A second load while one is still waiting is refused instead of replacing the first
            // result.
            if (pendingLoad != null) {
              result.error("busy", "App data is already loading.", null);
              return;
            }
            pendingLoad = result;
            // Saved state wins with an empty legacy object, then a stored backup; a new export
            // starts only if none is running and none has finished.
            if (durableState != null) {
              legacy = new JSONObject();
              migrationDone = true;
            } else if (appPrefs.contains("legacyBackup")) {
              legacy = new JSONObject(appPrefs.getString("legacyBackup", "{}"));
              migrationDone = true;
            } else if (!migrationDone && migration == null) {
              exportLegacy();
            }
            // Returns at once if the country or the migration is still pending; whichever of them
            // finishes last answers the load.
            completeLoad();
            break;
          case "save":
            String json = (String) call.arguments;
            // Validate before writing, then commit synchronously so success is reported only after the write is accepted.
            if (json == null || json.length() > 4_194_304) throw new IllegalArgumentException("Invalid local state");
            // Parsed only to validate it; invalid JSON throws and is reported as a "native" error.
            new JSONObject(json);
            // For example, 4,194,304 is 4 × 1024 × 1024 characters; the migrationCommitted flag is
            // written in the same commit.
            if (!appPrefs.edit().putString("state", json).putBoolean("migrationCommitted", true).commit()) {
              result.error("storage", "Unable to save local data. Check device storage and try again.", null);
              return;
            }
            // The cached copy changes only after the commit succeeded, so a later load returns
            // exactly what was stored.
            durableState = json;
            result.success(null);
            return;
          case "steps":
            result.success(steps.snapshot());
            return;
          case "setTracking":
            // Anything but Boolean true, including null, turns tracking off.
            boolean enable = Boolean.TRUE.equals(call.arguments);
            // Turning off stops the service immediately; turning on may do nothing yet when in the
            // background or while a prompt is open, but success is still reported.
            if (enable) requestSensor(); else { steps.disable(); stopService(new Intent(this, StepTrackingService.class)); }
            result.success(null);
            return;
          case "setLocale":
            String locale = (String) call.arguments;
            // Other locale values are ignored, although success is still reported.
            if ("en".equals(locale) || "hi-IN".equals(locale) || "zh-Hant".equals(locale)) {
              getSharedPreferences("cashwalk_ui", MODE_PRIVATE).edit().putString("locale", locale).apply();
            }
            result.success(null);
            return;
          case "openSupport":
            String supportUrl = (String) call.arguments;
            // Support URLs open inside SupportActivity; any other URL goes through openExternal,
            // which reports whether it opened.
            if (SupportUrl.isSupportUrl(supportUrl)) {
              startActivity(new Intent(this, SupportActivity.class).putExtra("support_url", supportUrl));
              result.success(true);
            } else {
              result.success(openExternal(supportUrl));
            }
            return;
          case "openExternal":
            result.success(openExternal((String) call.arguments));
            return;
          default:
            result.notImplemented();
        }
      } catch (Exception failure) {
        // Any exception, including a failed cast of the arguments, is turned into a "native" error
        // carrying its message or a fallback text.
        result.error("native", failure.getMessage() == null ? "The device action could not be completed." : failure.getMessage(), null);
      }
    });
  }

  private void completeLoad() {
    // Example: load arrives, then the country lookup finishes; migration is still running, so
    // nothing is sent until finishMigration calls this again.
    if (destroyed || pendingLoad == null || !countryDone || !migrationDone) return;
    MethodChannel.Result result = pendingLoad;
    pendingLoad = null;
    if (migrationError != null) {
      // Failed migration must remain retryable. Keeping this false makes the next load export the old WebView again.
      migrationDone = false;
      result.error("migration", migrationError, null);
      // Cleared only after reporting, so the next attempt starts with no stale error.
      migrationError = null;
      return;
    }
    try {
      JSONObject response = new JSONObject();
      // A failed parse here ends in the "storage" error below; the stored preferences are left
      // untouched.
      response.put("state", durableState == null ? JSONObject.NULL : new JSONObject(durableState));
      response.put("legacy", legacy == null ? new JSONObject() : legacy);
      response.put("stepSnapshot", new JSONObject(steps.snapshot()));
      response.put("country", country);
      response.put("trackingEnabled", steps.enabled());
      response.put("permissionAsked", steps.permissionAsked());
      result.success(response.toString());
    } catch (Exception ignored) {
      result.error("storage", "Saved app data could not be read. Existing data has been kept.", null);
    }
  }

  private void exportLegacy() {
    migrationError = null;
    // This attempt's number is captured for the timeout check below.
    int attempt = ++migrationGeneration;
    try {
      migration = new WebView(this);
      WebSettings settings = migration.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      // File access is needed to load the asset page; network loads and content URIs stay blocked.
      settings.setAllowFileAccess(true);
      settings.setAllowContentAccess(false);
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setBlockNetworkLoads(true);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      migration.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          // Only the bundled index page triggers extraction, and a callback after migration has
          // finished is ignored.
          if (migrationDone || !"file:///android_asset/index.html".equals(url)) return;
          // The script returns a JSON text of every localStorage entry whose key starts with
          // "cashwalk-"; evaluateJavascript JSON-encodes that result again, so it arrives as a
          // quoted string literal.
          view.evaluateJavascript("(function(){var out={};for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);if(k.indexOf('cashwalk-')===0)out[k]=localStorage.getItem(k);}return JSON.stringify(out);})()", json -> {
            if (migrationDone || destroyed) return;
            try {
              // The tokenizer unwraps the outer encoding; any result that is not a string, such as
              // null from a failed script, is rejected.
              Object decoded = new JSONTokener(json).nextValue();
              if (!(decoded instanceof String) || ((String) decoded).length() > 4_194_304) throw new IllegalArgumentException();
              legacy = new JSONObject((String) decoded);
              // The backup is committed before finishing, so later loads take the legacyBackup
              // path and skip the WebView.
              if (!appPrefs.edit().putString("legacyBackup", legacy.toString()).commit()) throw new IllegalStateException();
              finishMigration(null);
            } catch (Exception ignored) {
              finishMigration("Existing progress could not be imported. Please reopen the app to retry; old data has been kept.");
            }
          });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // All navigation is blocked, so the view stays on the asset page.
          return true;
        }
      });
      migration.loadUrl("file:///android_asset/index.html");
      // Give up on this import attempt if it has not finished in time; stale attempts are ignored.
      handler.postDelayed(() -> {
        if (attempt == migrationGeneration && !migrationDone) {
          finishMigration("Existing progress is taking too long to load. Reopen the app to retry; old data has been kept.");
        }
      }, 8000);
    } catch (Exception ignored) {
      // Creating the WebView throws when the device has no usable WebView, and that becomes a
      // retryable migration error.
      finishMigration("Android WebView is required to import existing progress. Update Android System WebView and retry.");
    }
  }

  /**
   * Records the outcome, marks migration done and tears down the WebView, then lets completeLoad
   * answer any waiting load.
   */
  private void finishMigration(String error) {
    migrationError = error;
    migrationDone = true;
    if (migration != null) {
      migration.stopLoading();
      migration.destroy();
      migration = null;
    }
    completeLoad();
  }

  private boolean openExternal(String url) {
    // A null from httpsUri rejects the URL without launching anything.
    if (SupportUrl.httpsUri(url) == null) return false;
    try {
      // If no app can handle the intent, the exception is caught and false is returned.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void requestSensor() {
    // Only prompt while the activity is in the foreground and no other prompt is pending.
    if (!foreground || permissionPending) return;
    if (!steps.available()) {
      // Records that the device has no compatible sensor, so tracking cannot start.
      steps.setRuntime("unsupported", "This phone has no compatible step sensor.", "none", false);
      return;
    }
    if (!steps.permissionGranted()) {
      // The ask is recorded first, and permissionPending blocks further prompts until the result
      // arrives.
      steps.permissionAskedNow();
      permissionPending = true;
      requestPermissions(new String[] { Manifest.permission.ACTIVITY_RECOGNITION }, STEPS_PERMISSION);
    } else {
      steps.enable();
      startStepService();
      // The notification prompt comes only after the service has been started.
      requestNotificationPermission();
    }
  }

  private void startStepService() {
    if (!foreground || !steps.available() || !steps.permissionGranted()) return;
    try {
      Intent service = new Intent(this, StepTrackingService.class);
      // From Android 8 (API 26) on, a background-capable service has to be started as a foreground
      // service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
      else startService(service);
    } catch (RuntimeException exception) {
      // Android may refuse to start the service; report it and retry on the next resume.
      steps.setRuntime("error", "Android could not start tracking. Enable steps while the app is open to retry.", null, false);
    }
  }

  private void requestNotificationPermission() {
    // Only on Android 13 and later, at most once as tracked by notificationAsked, and never while
    // another prompt is open.
    if (!foreground || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || steps.notificationAsked() || permissionPending) return;
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      steps.notificationAskedNow();
      permissionPending = true;
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION);
    }
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == STEPS_PERMISSION) {
      permissionPending = false;
      // An empty result array, as from a cancelled prompt, counts as a denial.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        steps.enable();
        startStepService();
        requestNotificationPermission();
      } else {
        steps.permissionDenied();
      }
    } else if (code == NOTIFICATION_PERMISSION) {
      // The notification answer is not used; it only frees the prompt gate.
      permissionPending = false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    // Restart tracking on resume when it is enabled and still permitted.
    if (steps != null && !steps.explicitlyStopped() && steps.enabled() && steps.permissionGranted() && steps.available()) {
      // A user who explicitly stopped tracking is not restarted here.
      startStepService();
    } else if (steps != null && !steps.permissionGranted() && steps.enabled()) {
      // Never silently re-enable collection after the user revokes access in Settings.
      steps.permissionDenied();
      stopService(new Intent(this, StepTrackingService.class));
    }
  }

  @Override
  protected void onPause() {
    // Cleared before super so that no prompt or service start begins while the activity is
    // pausing.
    foreground = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    // Drops a pending migration timeout so it cannot run after destruction.
    handler.removeCallbacksAndMessages(null);
    if (migration != null) {
      // Late JavaScript callbacks check destroyed, so they do nothing once the view is gone.
      migration.destroy();
      migration = null;
    }
    super.onDestroy();
  }
}

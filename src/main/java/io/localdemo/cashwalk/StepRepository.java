/*
 * Holds the app-wide step state. It loads the state from SharedPreferences once, feeds sensor
 * readings into the ledger's pending accumulator, then saves and broadcasts CHANGED after each
 * change. total() and snapshot() show only the durable copy, so steps whose save failed stay
 * hidden until rollover() retries the write. Status, message and the active flag live only in
 * memory. Every public instance method is synchronized, so sensor callbacks and UI reads never
 * interleave.
 */
package io.localdemo.cashwalk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class StepRepository {
    public static final String CHANGED = "io.localdemo.cashwalk.STEPS_CHANGED";

    private static StepRepository instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final StepLedger ledger;
    private final StepAccumulator count;
    private boolean enabled;
    private boolean explicitStop;
    private boolean permissionAsked;
    private boolean notificationAsked;
    private boolean active;
    private String sensor = "none";
    private String status = "stopped";
    private String message = "Step tracking is off.";

    /**
     * Keeps the application context, so the singleton does not hold a caller's activity alive.
     * Creation is guarded by the class lock.
     */
    public static synchronized StepRepository get(Context context) {
        if (instance == null) instance = new StepRepository(context.getApplicationContext());
        return instance;
    }

    private StepRepository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("real_steps_v1", Context.MODE_PRIVATE);
        StepAccumulator loaded = new StepAccumulator();
        loaded.day = prefs.getString("day", "");
        // Stored values are clamped: total into 0..MAX_DAILY, and lifetimeTotal to at most
        // MAX_LIFETIME but never below today's total. A missing lifetime key starts from the
        // stored total.
        loaded.total = Math.max(0L, Math.min(StepAccumulator.MAX_DAILY, prefs.getLong("total", 0L)));
        loaded.lifetimeTotal = Math.max(loaded.total, Math.min(StepAccumulator.MAX_LIFETIME, prefs.getLong("lifetimeTotal", loaded.total)));
        loaded.baseline = prefs.getLong("baseline", -1L);
        loaded.baselineDay = prefs.getString("baselineDay", "");
        loaded.boot = prefs.getLong("boot", -1L);
        loaded.lastTimestamp = prefs.getLong("lastTimestamp", -1L);
        ledger = new StepLedger(loaded);
        // count aliases the ledger's pending accumulator, so every change made through count is
        // what save() commits.
        count = ledger.pending;
        sensor = prefs.getString("sensor", "none");
        enabled = prefs.getBoolean("enabled", false);
        explicitStop = prefs.getBoolean("explicitStop", false);
        permissionAsked = prefs.getBoolean("permissionAsked", false);
        notificationAsked = prefs.getBoolean("notificationAsked", false);
        rollover();
    }

    public static String day(long time) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)); }
    public static String today() { return day(System.currentTimeMillis()); }
    public synchronized boolean enabled() { return enabled; }
    public synchronized boolean explicitlyStopped() { return explicitStop; }
    public synchronized boolean permissionAsked() { return permissionAsked; }
    public synchronized void permissionAskedNow() { permissionAsked = true; save(); }
    public synchronized boolean notificationAsked() { return notificationAsked; }
    public synchronized void notificationAskedNow() { notificationAsked = true; save(); }
    /**
     * ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q), so older versions
     * count as granted.
     */
    public synchronized boolean permissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || context.checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
    }
    public synchronized boolean available() {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager != null && (manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
            || manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null);
    }
    // Falls back to the boot time in minutes when the boot count is not available.
    public synchronized long bootId() {
        // The result is compared with the stored boot id, so any change in it makes the next
        // counter reading re-baseline instead of adding steps.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT,
            (int) ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L));
    }

    /**
     * Clears the baseline only when switching from off to on, so steps taken while disabled are
     * never credited. Calling this again while already enabled keeps the current baseline.
     */
    public synchronized void enable() {
        if (!enabled) count.clearBaseline();
        enabled = true;
        explicitStop = false;
        save();
    }
    public synchronized void disable() {
        // Clearing the baseline means steps walked while off are not counted after re-enabling.
        // explicitStop is persisted together with enabled before the broadcast.
        count.clearBaseline();
        enabled = false;
        explicitStop = true;
        active = false;
        status = "stopped";
        message = "Step tracking is off. Enable it to count new steps.";
        save();
        publish();
    }
    public synchronized void setRuntime(String state, String text, String reportedSensor, boolean tracking) {
        status = state;
        message = text;
        // Switching between counter and detector clears the baseline, because a counter total and
        // a detector event cannot be compared. Only this branch saves, since status, message and
        // active are not stored.
        if (reportedSensor != null && !reportedSensor.equals(sensor)) {
            count.clearBaseline();
            sensor = reportedSensor;
            save();
        }
        active = tracking;
        publish();
    }
    public synchronized void permissionDenied() {
        // Saves the cleared baseline here, because the setRuntime call below passes a null sensor
        // and so does not save.
        count.clearBaseline();
        save();
        setRuntime("permission-denied", "Allow Physical activity in app settings to count your steps.", null, false);
    }
    // Converts the sensor's elapsed-realtime timestamp into a wall-clock time to find the event's day.
    public synchronized void counter(long reading, long eventElapsedNanos) {
        // Example: if elapsedRealtimeNanos is 3_000_000_000 ns past the event, the event is dated
        // 3000 ms before now. A reading from 23:59:58 handled at 00:00:01 therefore gets
        // yesterday's day and adds nothing.
        long eventTime = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - eventElapsedNanos) / 1_000_000L;
        // The raw elapsed nanoseconds, not wall time, go in as the event timestamp, so the
        // ordering checks use the monotonic clock within one boot.
        count.counter(today(), day(eventTime), reading, bootId(), eventElapsedNanos);
        save();
        publish();
    }
    public synchronized void detector(long eventElapsedNanos, long registrationTime) {
        long eventTime = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - eventElapsedNanos) / 1_000_000L;
        // registrationTime is compared directly with the event's elapsed nanoseconds, so detector
        // events stamped before it are dropped.
        count.detector(today(), day(eventTime), bootId(), eventElapsedNanos, registrationTime);
        save();
        publish();
    }
    public synchronized void rollover() {
        String currentDay = today();
        // A new day zeroes the pending total and saves. On the same day, a save is repeated only
        // after a failed commit. This makes every call here, including each heartbeat, a retry
        // point for storage.
        if (!currentDay.equals(count.day)) {
            count.rollDay(currentDay);
            save();
        } else if (ledger.failed()) {
            save();
        }
    }
    public synchronized long total() {
        rollover();
        // Reads the durable copy, so unsaved steps are never reported. It gives 0 when the durable
        // day is not today, as happens when the rollover save failed.
        StepAccumulator durable = ledger.snapshot();
        return today().equals(durable.day) ? durable.total : 0L;
    }
    public synchronized String snapshot() {
        rollover();
        boolean localPermission = permissionGranted();
        boolean localAvailable = available();
        String localStatus = status;
        String localMessage = message;
        // Status precedence is: no sensor, then missing permission, then tracking off, then a
        // service that has not reported yet. A storage failure then overrides any of them.
        if (!localAvailable) {
            localStatus = "unsupported";
            localMessage = "This phone has no compatible step sensor. Real steps cannot be counted on this device.";
        } else if (!localPermission) {
            localStatus = permissionAsked() ? "permission-denied" : "permission-required";
            localMessage = "Allow Physical activity to count real steps. No location access is needed.";
        } else if (!enabled()) {
            localStatus = "stopped";
            localMessage = "Step tracking is off. Enable it to count new steps.";
        } else if (!active && "stopped".equals(status)) {
            localStatus = "starting";
            localMessage = "Starting the phone's step sensor.";
        }
        if (ledger.failed()) {
            localStatus = "error";
            localMessage = "Step storage is unavailable. Only saved steps are shown. Keep the app open while saving is retried.";
        }
        try {
            JSONObject json = new JSONObject();
            StepAccumulator visible = ledger.snapshot();
            String currentDay = today();
            json.put("day", currentDay);
            json.put("total", currentDay.equals(visible.day) ? visible.total : 0L);
            json.put("lifetimeTotal", visible.lifetimeTotal);
            json.put("enabled", enabled());
            // active is reported only when permission, sensor and enabled also hold, not just on
            // the service's last report.
            json.put("active", active && localPermission && localAvailable && enabled());
            json.put("available", localAvailable);
            json.put("permissionGranted", localPermission);
            json.put("sensor", sensor);
            json.put("source", sensor);
            json.put("status", localStatus);
            json.put("message", localMessage);
            return json.toString();
        } catch (Exception error) {
            return "{\"status\":\"error\",\"message\":\"Unable to read step status.\"}";
        }
    }
    private void save() {
        // SharedPreferences commit() writes synchronously and returns whether it succeeded, which
        // becomes the ledger's result. Counts come from the pending copy, while the flags and
        // sensor are read from the current fields.
        ledger.commit(snapshot -> prefs.edit()
            .putString("day", snapshot.day)
            .putLong("total", snapshot.total)
            .putLong("lifetimeTotal", snapshot.lifetimeTotal)
            .putLong("baseline", snapshot.baseline)
            .putString("baselineDay", snapshot.baselineDay)
            .putLong("boot", snapshot.boot)
            .putLong("lastTimestamp", snapshot.lastTimestamp)
            .putBoolean("enabled", enabled)
            .putBoolean("explicitStop", explicitStop)
            .putBoolean("permissionAsked", permissionAsked)
            .putBoolean("notificationAsked", notificationAsked)
            .putString("sensor", sensor)
            .commit());
    }
    public synchronized void publish() {
        // setPackage keeps the broadcast inside this app's package.
        context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
    }
}

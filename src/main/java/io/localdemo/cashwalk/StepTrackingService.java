/*
 * Runs step tracking as a foreground service. Each start command checks the stop action, the
 * enabled flag and permission, then promotes the service to the foreground. It then registers for
 * the step counter, or the step detector if that fails, and reports the outcome to StepRepository.
 * Sensor events go to the repository's counter or detector method, followed by a throttled
 * notification refresh showing the saved daily total. While registered, a heartbeat on the main
 * looper repeats every 30 seconds. onDestroy uses the stopping flag to tell a requested stop from
 * an unexpected one.
 */
package io.localdemo.cashwalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public final class StepTrackingService extends Service implements SensorEventListener {
    private static final String CHANNEL = "real_step_tracking";
    /**
     * Used as the notification id and as the open intent's request code. The stop intent uses
     * NOTIFICATION + 1, so the two PendingIntents stay distinct.
     */
    private static final int NOTIFICATION = 107;
    public static final String STOP = "io.localdemo.cashwalk.STOP_STEPS";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StepRepository repository;
    private SensorManager sensors;
    private Sensor selected;
    /**
     * Elapsed-realtime nanoseconds taken just before registering, passed with detector events so
     * that events stamped earlier are dropped.
     */
    private long registrationTime;
    /**
     * Elapsed-realtime milliseconds of the last notification refresh, used for the 5-second
     * throttle.
     */
    private long lastNotification;
    private boolean registered;
    /**
     * Set before every deliberate stopSelf, so that onDestroy does not replace the reported status
     * with a restart message.
     */
    private boolean stopping;
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once unregistered. Otherwise each run checks permission, rolls
            // the day over (which also retries a failed save), broadcasts and posts itself again
            // after 30 seconds.
            if (!registered) return;
            if (!repository.permissionGranted()) {
                repository.permissionDenied();
                fail("permission-denied", "Physical activity permission was removed. Enable access in app settings.");
                return;
            }
            repository.rollover();
            repository.publish();
            updateNotification();
            handler.postDelayed(this, 30_000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        repository = StepRepository.get(this);
        sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Notification channels exist only from Android 8 (O). The low importance keeps the
        // ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                local("Step tracking", "कदमों की गिनती", "步數追蹤"),
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(local("Shows when your phone is counting real steps in the background.",
                "फ़ोन के पृष्ठभूमि में कदम गिनने पर दिखाई देता है।", "手機在背景記錄實際步數時顯示。"));
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action persists the disabled state before stopping, and
        // START_NOT_STICKY keeps the system from restarting the service.
        if (intent != null && STOP.equals(intent.getAction())) {
            repository.disable();
            stopping = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!repository.enabled()) {
            stopping = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!repository.permissionGranted()) {
            repository.permissionDenied();
            fail("permission-denied", "Physical activity permission is needed to count steps.");
            return START_NOT_STICKY;
        }
        stopping = false;
        try {
            // From Android 14 the call names the health foreground-service type. If promotion
            // throws, the service reports an error and stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                startForeground(NOTIFICATION, notification());
            }
        } catch (RuntimeException error) {
            fail("error", "Android could not start background tracking. Open the app and tap Enable steps to retry.");
            return START_NOT_STICKY;
        }
        // A repeated start while already registered only refreshes the status, so no second
        // listener or heartbeat is added.
        if (registered) {
            repository.setRuntime("tracking", "Real steps are counted while tracking is on, including in the background. Sensor updates may be delayed.", null, true);
            return START_STICKY;
        }
        repository.setRuntime("starting", "Starting the phone's step sensor.", null, false);
        // The step counter is tried first. The detector is used only if the counter is missing or
        // its registration is refused.
        selected = findSensor(Sensor.TYPE_STEP_COUNTER);
        registrationTime = SystemClock.elapsedRealtimeNanos();
        try {
            if (selected != null) {
                registered = sensors.registerListener(this, selected, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (!registered && sensors != null) {
                selected = findSensor(Sensor.TYPE_STEP_DETECTOR);
                if (selected != null) registered = sensors.registerListener(this, selected, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (RuntimeException error) {
            fail("error", "The phone could not open its step sensor. Tap Enable steps to retry.");
            return START_NOT_STICKY;
        }
        // Tells a device with neither sensor apart from a registration failure on a device that
        // has one.
        if (!registered) {
            boolean available = repository.available();
            fail(available ? "error" : "unsupported",
                available ? "The step sensor did not start. Tap Enable steps to retry." : "This phone has no compatible step sensor.");
            return START_NOT_STICKY;
        }
        // Reporting a source different from the stored one makes the repository clear the
        // baseline.
        String source = selected.getType() == Sensor.TYPE_STEP_COUNTER ? "counter" : "detector";
        repository.setRuntime("tracking", "Real steps are counted while tracking is on, including in the background. Sensor updates may be delayed.", source, true);
        // The heartbeat starts only on a fresh registration.
        handler.post(heartbeat);
        return START_STICKY;
    }
    // Prefers the wake-up variant of the sensor, falling back to the default one.
    private Sensor findSensor(int type) {
        if (sensors == null) return null;
        Sensor wakeUp = sensors.getDefaultSensor(type, true);
        if (wakeUp != null) return wakeUp;
        return sensors.getDefaultSensor(type);
    }
    /**
     * Rebuilt on every refresh, so the text shows repository.total(), the durable daily count.
     */
    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(this, NOTIFICATION, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, StepTrackingService.class).setAction(STOP);
        PendingIntent stopPi = PendingIntent.getService(this, NOTIFICATION + 1, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_step_notification)
            .setContentTitle(local("WalkPerks step tracking", "WalkPerks कदमों की गिनती", "WalkPerks 步數追蹤"))
            .setContentText(repository.total() + local(" steps today · Tracking in background",
                " कदम आज · पृष्ठभूमि में गिनती", " 今日步數 · 背景追蹤中"))
            .setContentIntent(openPi)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(new Notification.Action.Builder(null,
                local("Stop tracking", "गिनती रोकें", "停止追蹤"), stopPi).build());
        return builder.build();
    }

    private String local(String english, String hindi, String chinese) {
        // The UI locale is read from preferences on each call. A missing value, or any value other
        // than hi-IN or zh-Hant, gives English.
        String locale = getSharedPreferences("cashwalk_ui", Context.MODE_PRIVATE).getString("locale", "en");
        if ("hi-IN".equals(locale)) return hindi;
        if ("zh-Hant".equals(locale)) return chinese;
        return english;
    }
    private void updateNotification() {
        // Example: after a refresh at 100_000 ms, an event at 103_000 ms is skipped and one at
        // 105_000 ms refreshes again. A failed notify is ignored, so sensor handling continues.
        if (SystemClock.elapsedRealtime() - lastNotification < 5_000L) return;
        lastNotification = SystemClock.elapsedRealtime();
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
        } catch (RuntimeException ignored) {
        }
    }
    private void fail(String status, String text) {
        stopping = true;
        repository.setRuntime(status, text, null, false);
        stopSelf();
    }
    @Override public void onSensorChanged(SensorEvent event) {
        // Events arriving after unregistering or after tracking was disabled are dropped, and
        // permission is rechecked on every event.
        if (!registered || !repository.enabled()) return;
        if (!repository.permissionGranted()) {
            repository.permissionDenied();
            fail("permission-denied", "Physical activity permission was removed. Enable it in app settings.");
            return;
        }
        // The counter's float total must be finite and is truncated to long. Negative values are
        // left for the accumulator to reject. The detector counts only a value of exactly 1.
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER && event.values.length > 0 && Float.isFinite(event.values[0])) {
            repository.counter((long) event.values[0], event.timestamp);
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR && event.values.length > 0 && event.values[0] == 1f) {
            repository.detector(event.timestamp, registrationTime);
        }
        updateNotification();
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Cancels the heartbeat and unregisters first, so no callback follows. If the service ends
     * without a deliberate stop while tracking is enabled, the status reads as starting, with a
     * note to reopen the app.
     */
    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (sensors != null) sensors.unregisterListener(this);
        registered = false;
        if (!stopping && repository.enabled()) {
            repository.setRuntime("starting", "Background tracking stopped. Reopen the app to resume if Android does not restart it.", null, false);
        }
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}

/*
 * Runs a foreground service that starts the Wi-Fi and BLE scanners, publishes them through
 * ScanBridge, and boots a Python entry module on a dedicated HandlerThread. The module's start
 * call returns a local port, which the status notification shows. After boot, the Python thread
 * asks the module for new alerts every four seconds, posts notifications for them, and has the
 * main thread refresh the status text. Static volatile fields (running, port, failure) let the
 * tile and UI read the state without binding. shutdown is reached from a stop intent, from
 * onDestroy and from a failed boot, and the stopping flag makes its body run once per start.
 */
package app.mitaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadarService extends Service {

    public static final String ACTION_START = "app.mitaza.START";
    public static final String ACTION_STOP  = "app.mitaza.STOP";

    private static final String TAG = "RadarService";
    private static final String CHANNEL_STATUS = "radar.status";
    private static final String CHANNEL_ALERTS = "radar.alerts";

    private static final int NOTICE_ID = 1;
    private static final int ALERT_ID_BASE = 1000;
    private static final int ALERT_ID_SPAN = 500;
    /**
     * Caps notifications per poll; new alerts beyond the cap still advance lastAlertId, so they
     * are passed over without a notification.
     */
    private static final int MAX_ALERTS_PER_POLL = 5;
    private static final int MAX_LINE = 120;

    private static final String ENTRY_MODULE = "signal_radar.android_entry";
    private static final long ALERT_POLL_MS = 4000;

    /**
     * Static and volatile so other components can read them from any thread. running turns true
     * before Python is up, and port stays 0 until the module reports one.
     */
    private static volatile boolean running;
    private static volatile int port;
    private static volatile String failure = "";

    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread pythonThread;
    private Handler python;
    private PyObject entry;

    private WifiScanner wifi;
    private BleScanner ble;

    /**
     * Highest alert id handled so far. It is sent to alerts_json and used in announce to skip ids
     * already seen, and it is only touched from the Python thread.
     */
    private long lastAlertId;
    /**
     * Set by shutdown and cleared at each start; posted tasks check it so they neither refresh the
     * notice nor keep polling after teardown.
     */
    private boolean stopping;

    public static boolean isRunning() { return running; }
    public static int port() { return port; }
    /** Non-empty if the service could not start. */
    public static String failure() { return failure; }

    public static int wifiCount() { return ScanBridge.wifiCount(); }
    public static int bleCount() { return ScanBridge.bleCount(); }
    public static String wifiProblem() { return ScanBridge.wifiProblem(); }
    public static String bleProblem() { return ScanBridge.bleProblem(); }

    public static void startScanning(Context context) {
        Intent svc = new Intent(context, RadarService.class).setAction(ACTION_START);
        context.startForegroundService(svc);
    }

    public static void stopScanning(Context context) {
        context.startService(new Intent(context, RadarService.class).setAction(ACTION_STOP));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        channels();
        SensorBridge.start(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which is treated as a start
        // request.
        String action = (intent == null) ? ACTION_START : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            shutdown();
            return START_NOT_STICKY;
        }
        if (running) return START_NOT_STICKY;   // already up; do not stack a second server

        running = true;
        stopping = false;
        failure = "";

        // The service must enter the foreground soon after startForegroundService. If the platform
        // refuses, the reason is kept in failure for the UI and the service stops itself before
        // any scanner is created.
        try {
            foreground(getString(R.string.notice_starting));
        } catch (RuntimeException e) {
            failure = describe(e);
            running = false;
            Log.w(TAG, "could not go foreground", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        wifi = new WifiScanner(this);
        ble  = new BleScanner(this);
        // The context and scanners are registered before Python boots, so the Python side finds
        // them through ScanBridge as soon as it runs.
        ScanBridge.attachContext(this);
        ScanBridge.attach(wifi, ble);
        wifi.start();
        ble.start();

        // Every interpreter call (boot, alert polls and the stop call) goes through this one
        // looper, so the calls run one at a time and off the main thread.
        pythonThread = new HandlerThread("radar-python");
        pythonThread.start();
        python = new Handler(pythonThread.getLooper());
        python.post(this::boot);

        // START_STICKY lets the system recreate the service after it is killed; that restart
        // arrives with the null intent handled above.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /** Runs on the Python thread. Starts the Python side and schedules alert polling. */
    private void boot() {
        try {
            if (!Python.isStarted()) Python.start(new AndroidPlatform(getApplicationContext()));
            entry = Python.getInstance().getModule(ENTRY_MODULE);
            // The module receives the app's files directory and returns the port. Until then port
            // is 0, and notice shows the starting text.
            port = entry.callAttr("start", getFilesDir().getAbsolutePath()).toInt();
        } catch (RuntimeException e) {
            failure = describe(e);
            Log.e(TAG, "python did not start", e);
            // shutdown touches the scanners and the foreground state, so it is posted back to the
            // main thread rather than run here.
            main.post(this::shutdown);
            return;
        }
        main.post(() -> { if (!stopping) notice(); });
        // The first poll happens one interval after boot; pollAlerts then re-posts itself.
        python.postDelayed(this::pollAlerts, ALERT_POLL_MS);
    }

    /** Runs on the Python thread. Self-rescheduling. */
    private void pollAlerts() {
        // Ends the self-rescheduling chain once shutdown has begun or boot never produced an
        // entry.
        if (stopping || entry == null) return;

        // If the Python call throws, the batch stays an empty array, so announce does nothing and
        // polling continues.
        String batch = "[]";
        try {
            batch = entry.callAttr("alerts_json", lastAlertId).toString();
        } catch (RuntimeException e) {
            Log.w(TAG, "alert poll failed", e);
        }
        try {
            announce(batch);
        } catch (org.json.JSONException e) {
            Log.w(TAG, "alert payload was not usable", e);
        }
        main.post(() -> { if (!stopping) notice(); });

        python.postDelayed(this::pollAlerts, ALERT_POLL_MS);
    }

    private void announce(String batch) throws org.json.JSONException {
        // Ids must rise to be shown. With lastAlertId 2 and a batch of ids 3, 5, 4, ids 3 and 5
        // notify, and 4 is skipped because lastAlertId is already 5. Entries without an id read as
        // 0 and are skipped.
        JSONArray arr = new JSONArray(batch);
        int shown = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a == null) continue;
            long id = a.optLong("id", 0);
            if (id <= lastAlertId) continue;
            lastAlertId = id;
            // shown counts every new alert. With seven new alerts, the first five notify and the
            // last two only move lastAlertId forward.
            if (shown++ < MAX_ALERTS_PER_POLL) alert(id, a);
        }
    }

    private void alert(long id, JSONObject a) {
        String name = line(a.optString("name", ""));
        String address = line(a.optString("address", ""));
        // Uses the name if present, otherwise the address, otherwise the app name, so the title is
        // never empty.
        String title = !name.isEmpty() ? name
                : !address.isEmpty() ? address : getString(R.string.app_name);
        String detail = line(a.optString("detail", ""));

        Notification.Builder n = new Notification.Builder(this, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(title)
                .setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM);

        // floorMod keeps the slot within 0..499 even for negative ids, so alert ids land in
        // 1000..1499 and never hit NOTICE_ID. Id 1503 maps to 1003, the same slot as id 3, so the
        // newer alert replaces the older one.
        manager().notify(ALERT_ID_BASE + Math.floorMod(id, ALERT_ID_SPAN), n.build());
    }

    private NotificationManager manager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Runs from onCreate, so both channels exist before the first status or alert notification.
     * Status is low importance with no badge; alerts are high importance.
     */
    private void channels() {
        NotificationManager nm = manager();
        if (nm == null) return;
        NotificationChannel status = new NotificationChannel(CHANNEL_STATUS,
                getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW);
        status.setShowBadge(false);
        nm.createNotificationChannel(status);
        NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS,
                getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(alerts);
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // which reopens or brings forward MainActivity.
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification build(String text) {
        return new Notification.Builder(this, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(getString(R.string.notice_title))
                .setContentText(text)
                .setContentIntent(openApp())
                .setOngoing(true)
                .build();
    }

    /**
     * From Android Q the foreground type is passed explicitly; earlier releases use the
     * two-argument form.
     */
    private void foreground(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTICE_ID, build(text), serviceType());
        else
            startForeground(NOTICE_ID, build(text));
    }

    // Connected-device always; location only when permitted and enabled.
    private int serviceType() {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        if (Perms.anyLocation(this) && Perms.locationOn(this))
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        return type;
    }

    private void notice() {
        NotificationManager nm = manager();
        if (nm == null) return;

        String text = (port > 0)
                ? getString(R.string.notice_text) + "  -  "
                        + wifiCount() + " Wi-Fi, " + bleCount() + " BLE  -  127.0.0.1:" + port
                : getString(R.string.notice_starting);
        nm.notify(NOTICE_ID, build(text));
    }

    /** Idempotent: a stop request and onDestroy() may both arrive. */
    private void shutdown() {
        if (stopping) return;
        stopping = true;
        // running drops at once, so the tile and UI show the service as off before the Python side
        // has finished stopping.
        running = false;

        if (ble != null)  ble.stop();
        if (wifi != null) wifi.stop();
        // After detaching, ScanBridge answers with "stopped" envelopes and zero counts.
        ScanBridge.detach();

        // The thread is copied to a local because a new start may replace the field before the
        // posted task runs.
        HandlerThread t = pythonThread;
        if (python != null) {
            // This drops any queued boot or alert poll, so only the stop call runs before the
            // thread quits. The entry is read there, after a boot already running has set it.
            python.removeCallbacksAndMessages(null);
            // The stop call runs on the Python thread, after any task already executing there, and
            // the thread quits only after it.
            python.post(() -> {
                PyObject e = entry;
                entry = null;
                if (e != null) {
                    try { e.callAttr("stop"); } catch (RuntimeException ex) {
                        Log.w(TAG, "python did not stop cleanly", ex);
                    }
                    port = 0;
                }
                t.quitSafely();
            });
        }
        // port is also cleared here so readers see 0 at once, without waiting for the posted stop
        // to run.
        port = 0;
        wifi = null;
        ble = null;

        // Removes the ongoing status notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Trims and caps text for a single notification line. */
    private static String line(String s) {
        if (s == null) s = "";
        s = s.trim();
        // A 150-character string, once trimmed, keeps its first 120 characters.
        return (s.length() > MAX_LINE) ? s.substring(0, MAX_LINE) : s;
    }

    private static String describe(Throwable t) {
        String msg = t.getMessage();
        String out = t.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
        // Caps the class-and-message text at 300 characters before it is stored in failure.
        return out.length() > 300 ? out.substring(0, 300) : out;
    }
}

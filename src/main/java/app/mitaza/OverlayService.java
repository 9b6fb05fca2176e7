/*
 * Runs a foreground service that floats a draggable square radar view over other apps and plays a
 * repeating alert tone whose pace follows a reported distance. Static show and hide start the
 * service with an action, while static push, pins and alert reach the live service through a
 * static field that is set in onCreate and cleared in onDestroy. View work is posted to the main
 * looper. onStartCommand promotes the service to the foreground first, then either tears
 * everything down through remove or builds the window once. The dragged position is saved to
 * shared preferences on release and restored, clamped to the screen, on the next build.
 */
package app.mitaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class OverlayService extends Service {
    public static final String ACTION_SHOW = "app.mitaza.OVERLAY_SHOW";
    public static final String ACTION_HIDE = "app.mitaza.OVERLAY_HIDE";
    private static final String CHANNEL = "radar.overlay";
    private static final int NOTICE_ID = 4;

    /**
     * Static handle used by the static helpers; while it is null, calls made before onCreate or
     * after onDestroy are dropped.
     */
    private static OverlayService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager window;
    private RadarOverlayView view;
    private WindowManager.LayoutParams params;
    private ToneGenerator tones;
    /**
     * Updated by the screen receiver. While this is false, the beep loop plays nothing and stops
     * rescheduling itself.
     */
    private boolean screenOn = true;
    /**
     * Milliseconds between tones. Zero means silent, and the beep loop also ends at its next run.
     */
    private int intervalMs = 0;
    /**
     * Wall-clock time of the last tone, so re-posting the loop never beeps sooner than intervalMs
     * after it.
     */
    private long lastBeep = 0;

    public static boolean isShowing() { OverlayService local = instance; return local != null && local.view != null; }

    public static void show(Context context) {
        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does before anything else, including on the hide path.
        context.startForegroundService(new Intent(context, OverlayService.class).setAction(ACTION_SHOW));
    }

    public static void hide(Context context) {
        context.startService(new Intent(context, OverlayService.class).setAction(ACTION_HIDE));
    }

    public static void push(String scanJson) {
        OverlayService local = instance;
        if (local == null || local.view == null) return;
        // View calls are posted to the main looper, so callers may be on any thread. The view is
        // read again there, since a hide handled meanwhile clears it.
        local.handler.post(() -> { RadarOverlayView v = local.view; if (v != null) v.update(scanJson); });
    }

    /**
     * Same posting scheme as push: the view is re-read on the main looper because a hide may clear
     * it first.
     */
    public static void pins(String geojson) {
        OverlayService local = instance;
        if (local == null || local.view == null) return;
        local.handler.post(() -> { RadarOverlayView v = local.view; if (v != null) v.setPins(geojson); });
    }

    public static void alert(int distanceM) {
        OverlayService local = instance;
        if (local == null) return;
        // Maps the distance to tone spacing: zero or less silences, under 15 gives 700 ms, under
        // 40 gives 1200, under 90 gives 2000, and anything farther gives 3200. For example, 30
        // gives 1200 ms.
        local.intervalMs = distanceM <= 0 ? 0 : distanceM < 15 ? 700 : distanceM < 40 ? 1200 : distanceM < 90 ? 2000 : 3200;
        // Removing the callback before posting keeps a single loop running when alert is called
        // repeatedly, and the new pace starts at once.
        if (local.intervalMs > 0) { local.handler.removeCallbacks(local.beep); local.handler.post(local.beep); }
        else if (local.tones != null) local.tones.stopTone();
    }

    /**
     * Self-rescheduling loop on the main looper that sounds a 110 ms tone only once intervalMs has
     * passed since lastBeep. The ToneGenerator is created lazily at full volume on the music
     * stream; if creation or playback throws, it is dropped and recreated on a later tick.
     */
    private final Runnable beep = new Runnable() {
        @Override public void run() {
            if (!screenOn || intervalMs <= 0) return;
            long now = System.currentTimeMillis();
            if (now - lastBeep >= intervalMs) {
                lastBeep = now;
                try {
                    if (tones == null) tones = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    tones.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 110);
                } catch (RuntimeException ignored) { tones = null; }
            }
            // The loop polls at half the interval, with a floor of 120 ms, so the actual spacing
            // falls between intervalMs and about 1.5 times it. At 1200 ms it polls every 600 ms.
            handler.postDelayed(this, Math.max(120, intervalMs / 2));
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // Screen-on and screen-off broadcasts both go to the same receiver, which keeps screenOn
        // current.
        registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        foreground();
        // A hide intent or a missing overlay permission removes the view and stops the service,
        // and START_NOT_STICKY keeps the system from restarting it. A null intent, as delivered on
        // a sticky restart, falls through to the rebuild.
        if (intent != null && ACTION_HIDE.equals(intent.getAction())) { remove(); return START_NOT_STICKY; }
        if (!Settings.canDrawOverlays(this)) { remove(); return START_NOT_STICKY; }
        // Repeated show intents reuse the existing view instead of adding a second window.
        if (view == null) build();
        return START_STICKY;
    }

    private void build() {
        window = (WindowManager) getSystemService(WINDOW_SERVICE);
        view = new RadarOverlayView(this);

        DisplayMetrics m = getResources().getDisplayMetrics();
        // The side is 78% of the screen width, capped at 300 dp. For example, 1080 px at density 3
        // gives min(842, 900) = 842 px.
        int size = Math.min(Math.round(m.widthPixels * 0.78f), Math.round(300 * m.density));
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26; older releases use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and the layout flags allow
        // placement anywhere on the screen.
        params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y offsets from the top-left corner, which clamp keeps
        // within zero and the screen size minus the side.
        params.gravity = Gravity.TOP | Gravity.START;
        // The saved position is used when present. Otherwise the square is centred horizontally
        // and placed 52% down the screen. Either way it is clamped, so it still fits if the
        // display size has changed.
        params.x = clamp(restoreX(m.widthPixels - size), m.widthPixels - size);
        params.y = clamp(restoreY(m.heightPixels - size), m.heightPixels - size);

        view.setOnTouchListener(new View.OnTouchListener() {
            // Raw touch point and window position captured at ACTION_DOWN. Each move offsets from
            // these, so the window follows the finger without drift.
            float dx, dy; int sx, sy;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = e.getRawX(); dy = e.getRawY(); sx = params.x; sy = params.y; return true;
                    case MotionEvent.ACTION_MOVE:
                        // Screen bounds are re-read on every move, so a rotation in mid-drag still
                        // clamps to the current size.
                        params.x = clamp(sx + (int) (e.getRawX() - dx), metricWidth() - params.width);
                        params.y = clamp(sy + (int) (e.getRawY() - dy), metricHeight() - params.height);
                        window.updateViewLayout(view, params); return true;
                    case MotionEvent.ACTION_UP:
                        // The position is persisted only on release, not on every move.
                        rememberSpot(); return true;
                }
                return false;
            }
        });
        window.addView(view, params);
    }

    private int metricWidth() { return getResources().getDisplayMetrics().widthPixels; }
    private int metricHeight() { return getResources().getDisplayMetrics().heightPixels; }
    /**
     * Restricts v to the range zero to max, treating a negative max as zero. For example,
     * clamp(900, 238) = 238 and clamp(50, -20) = 0.
     */
    private static int clamp(int v, int max) { return Math.max(0, Math.min(v, Math.max(0, max))); }
    private SharedPreferences prefs() { return getSharedPreferences("overlay", MODE_PRIVATE); }
    private void rememberSpot() { prefs().edit().putInt("x", params.x).putInt("y", params.y).apply(); }
    /**
     * The default is half the free width, which centres the square, e.g. (1080 - 842) / 2 = 119.
     */
    private int restoreX(int fallback) { return prefs().getInt("x", Math.max(0, fallback / 2)); }
    private int restoreY(int fallback) { return prefs().getInt("y", Math.round(metricHeight() * 0.52f)); }

    /**
     * Stops the beep loop and frees the tone generator before detaching the view. View removal
     * errors are ignored, and view is nulled regardless, so isShowing and the static helpers go
     * quiet. It runs from both onStartCommand and onDestroy, so each step tolerates state that is
     * already cleared.
     */
    private void remove() {
        handler.removeCallbacks(beep);
        if (tones != null) { tones.stopTone(); tones.release(); tones = null; }
        if (view != null && window != null) { try { window.removeView(view); } catch (RuntimeException ignored) {} }
        view = null;
        stopForeground(true);
        stopSelf();
    }

    private void foreground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only on API 26 and later, and only if absent, at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel(CHANNEL) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Radar overlay", NotificationManager.IMPORTANCE_LOW));
        // Tapping the ongoing notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL).setContentTitle("Radar overlay").setContentText("Floating over the map").setSmallIcon(R.drawable.ic_notice).setContentIntent(open).setOngoing(true).build();
        startForeground(NOTICE_ID, n);
    }

    @Override public void onDestroy() {
        remove();
        try { unregisterReceiver(screen); } catch (RuntimeException ignored) {}
        // Cleared after remove, so static calls arriving during teardown find no service.
        instance = null;
        super.onDestroy();
    }

    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Any action other than screen-on counts as off. Turning off silences a playing tone
            // at once, and the beep loop stops at its next run; it resumes only when a later alert
            // call re-posts it.
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            if (!screenOn && tones != null) tones.stopTone();
        }
    };
}

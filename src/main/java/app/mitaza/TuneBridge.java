/*
 * Holds a partial wake lock, a high-performance Wi-Fi lock and a multicast lock in static fields,
 * switches the global background Wi-Fi scan setting, and opens system settings screens. Each
 * toggle first saves its choice in the private "tune" preferences, then changes the lock or
 * setting, and returns the JSON from state so the caller sees what actually took effect.
 * applyStored replays the saved choices later, and alwaysOnSet combines the toggles and also
 * starts RadarService scanning. Each lock is created once, on first use, with reference counting
 * off, so a single release undoes any number of acquires.
 */
package app.mitaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Настройка работы в фоне: WakeLock, WifiLock и MulticastLock, фоновый поиск Wi-Fi
 * и переходы на системные экраны настроек. Выбор сохраняется в настройках приложения.
 */
public final class TuneBridge {

    private static final String PREFS = "tune";
    private static PowerManager.WakeLock wake;
    private static WifiManager.WifiLock wifiLock;
    private static WifiManager.MulticastLock multicast;

    private TuneBridge() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * apply writes in the background, but later reads through prefs already see the new value.
     */
    private static void remember(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static boolean alwaysOn(Context ctx) {
        return prefs(ctx).getBoolean("always_on", false);
    }

    /**
     * Every flag is read live from the system services or the lock objects; a missing service or a
     * lock never created reports false instead of failing.
     */
    public static String state(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("ignoring_battery", pm != null
                    && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            o.put("screen_off_scan", wm != null && wm.isScanAlwaysAvailable());
            o.put("wake_held", wake != null && wake.isHeld());
            o.put("wifi_lock_held", wifiLock != null && wifiLock.isHeld());
            o.put("multicast_held", multicast != null && multicast.isHeld());
            o.put("always_on", alwaysOn(ctx));
        } catch (JSONException ignored) {}
        return o.toString();
    }

    public static String hold(Context ctx, boolean on) {
        // Saved before touching the locks, so applyStored repeats the choice even if a lock could
        // not be created.
        remember(ctx, "hold", on);
        if (on) {
            if (wake == null) {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mitaza:scan");
                    // Not reference counted, so the single release in the off branch frees it
                    // however often acquire ran.
                    wake.setReferenceCounted(false);
                }
            }
            // Захват с таймаутом в шесть часов.
            if (wake != null && !wake.isHeld()) wake.acquire(6L * 60 * 60 * 1000);
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) ctx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(
                            WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mitaza:wifi");
                    wifiLock.setReferenceCounted(false);
                }
            }
            // The Wi-Fi lock has no timeout and stays held until hold is called with false.
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } else {
            // Turning off only releases; the lock objects are kept and reused by the next call
            // with true.
            if (wake != null && wake.isHeld()) wake.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return state(ctx);
    }

    public static String multicast(Context ctx, boolean on) {
        // Same pattern as hold: save the choice, create the lock once, acquire only when it is not
        // held.
        remember(ctx, "multicast", on);
        if (on) {
            if (multicast == null) {
                WifiManager wm = (WifiManager) ctx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    multicast = wm.createMulticastLock("mitaza:mdns");
                    multicast.setReferenceCounted(false);
                }
            }
            if (multicast != null && !multicast.isHeld()) multicast.acquire();
        } else if (multicast != null && multicast.isHeld()) {
            multicast.release();
        }
        return state(ctx);
    }

    public static String scanAlways(Context ctx, boolean on) {
        // Saved even when the write below fails, so applyStored tries again on its next run.
        remember(ctx, "scan_always", on);
        // Фоновый поиск Wi-Fi хранится в глобальных системных настройках;
        // без права на запись возвращается ошибка.
        try {
            Settings.Global.putInt(ctx.getContentResolver(),
                    "wifi_scan_always_enabled", on ? 1 : 0);
            return state(ctx);
        } catch (SecurityException nope) {
            // The caller gets this error instead of state. No settings screen grants apps this
            // write, so turning on asks through the system's own prompt, unless it is already on.
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (on && wm != null && !wm.isScanAlwaysAvailable()) {
                try {
                    ctx.startActivity(new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException ignored) {}
            }
            return "{\"error\":\"write_settings\"}";
        }
    }

    public static String alwaysOnSet(Context ctx, boolean on) {
        // Turning off releases only the two lock groups; the scan setting and the scanning service
        // are left as they are.
        remember(ctx, "always_on", on);
        if (on) {
            hold(ctx, true);
            multicast(ctx, true);
            scanAlways(ctx, true);
            // Start scanning as well; a failure to start the service is ignored.
            try {
                // RadarService.startScanning runs after the locks are taken, so scanning starts
                // with them already held.
                RadarService.startScanning(ctx);
            } catch (RuntimeException ignored) {}
        } else {
            hold(ctx, false);
            multicast(ctx, false);
        }
        return state(ctx);
    }

    /** Восстанавливает сохранённые замки и фоновый поиск Wi-Fi. */
    public static void applyStored(Context ctx) {
        // Only saved true values act, since the locks start out released; always_on is not read
        // here.
        SharedPreferences p = prefs(ctx);
        if (p.getBoolean("hold", false)) hold(ctx, true);
        if (p.getBoolean("multicast", false)) multicast(ctx, true);
        if (p.getBoolean("scan_always", false)) scanAlways(ctx, true);
    }

    private static void run(Activity act, Intent intent) {
        // startActivity runs later on the UI thread, and a failure there, such as no matching
        // screen, is swallowed, so callers cannot see it.
        act.runOnUiThread(() -> {
            try { act.startActivity(intent); } catch (RuntimeException ignored) {}
        });
    }

    public static String open(Activity act, String target) {
        // A null target becomes an empty string and, like any unknown name, falls through to the
        // main settings screen.
        if (target == null) target = "";
        String action;
        switch (target) {
            case "battery":
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS; break;
            case "location": action = Settings.ACTION_LOCATION_SOURCE_SETTINGS; break;
            case "wifi":     action = Settings.ACTION_WIFI_SETTINGS; break;
            case "display":  action = Settings.ACTION_DISPLAY_SETTINGS; break;
            case "overlay":  action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION; break;
            case "appinfo":  action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS; break;
            case "write":    action = Settings.ACTION_MANAGE_WRITE_SETTINGS; break;
            case "developer": action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS; break;
            case "waze":
                try {
                    // Opens an external app's URI scheme restricted to one package; it returns
                    // here and skips the settings intent below. Launch errors are swallowed in
                    // run, so ok true means only that the launch was posted.
                    Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?navigate=yes"));
                    w.setPackage("com.waze");
                    run(act, w);
                    return "{\"ok\":true}";
                } catch (RuntimeException e) { return "{\"ok\":false}"; }
            default:         action = Settings.ACTION_SETTINGS; break;
        }
        try {
            Intent i = new Intent(action);
            // Экраны для конкретного приложения получают package URI.
            if ("write".equals(target) || "battery".equals(target)
                    || "overlay".equals(target) || "appinfo".equals(target)) {
                i.setData(Uri.parse("package:" + act.getPackageName()));
            }
            run(act, i);
            return "{\"ok\":true}";
        } catch (RuntimeException e) {
            return "{\"ok\":false}";
        }
    }
}

/*
 * Keeps one process-wide location fix in static fields and reports it as JSON. start() seeds the
 * fix from the newest last-known location among enabled providers and registers one listener that
 * overwrites the fields on each update; stop() removes it. request() is the JavaScript entry
 * point: it either hands off to an open viewer or asks MainActivity for missing permissions, then
 * calls start(). json() formats the current fix with whether Location is on and which providers
 * are enabled.
 */
package app.mitaza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the page's location: the last known fix, refined by live updates.
 */
public final class LocationBridge {

    private LocationBridge() {}

    /**
     * Written by start() and the listener, read by json(); volatile so other threads see the
     * latest values. A whenMs of 0 means no fix yet.
     */
    private static volatile double lat;
    private static volatile double lon;
    private static volatile float accuracy;
    private static volatile long whenMs;

    /**
     * Non-null while updates are registered; it keeps start() from registering a second listener.
     */
    private static LocationListener listener;

    /**
     * Either fine or coarse location is enough to read fixes.
     */
    private static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Seeds from whatever the system already has, then keeps a listener
     *  running for better fixes. */
    @SuppressLint("MissingPermission")
    public static String start(Context c) {
        // Without a grant or a LocationManager, the current, possibly empty, fix is returned
        // unchanged.
        if (!allowed(c)) return json();
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return json();

        Location best = null;
        // Keeps the fix with the newest getTime(), whatever its accuracy; disabled providers are
        // skipped, and an exception from one provider does not stop the others.
        for (String provider : new String[]{
                LocationManager.PASSIVE_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER}) {
            try {
                if (!lm.isProviderEnabled(provider)) continue;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException ignored) {
            } catch (RuntimeException ignored) {}
        }
        // When no provider has a fix, the earlier values stay.
        if (best != null) {
            lat = best.getLatitude();
            lon = best.getLongitude();
            accuracy = best.getAccuracy();
            whenMs = best.getTime();
        }

        // Keep refining the fix with live updates from every provider.
        if (listener == null) {
            listener = l -> {
                lat = l.getLatitude();
                lon = l.getLongitude();
                accuracy = l.getAccuracy();
                whenMs = l.getTime();
            };
            for (String provider : new String[]{
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                try {
                    // Updates come at most every 2 000 ms and after at least 1 m of movement,
                    // delivered on the main looper named here.
                    lm.requestLocationUpdates(provider, 2_000, 1f, listener,
                            Looper.getMainLooper());
                } catch (SecurityException ignored) {
                } catch (RuntimeException ignored) {}
            }
        }
        return json();
    }

    /** Called from JavaScript. */
    public static String request(Context appContext) {
        // With a viewer open, the request is handed to ViewerActivity.askLocation() and start() is
        // not called here.
        ViewerActivity viewer = ViewerActivity.last();
        if (viewer != null) {
            ViewerActivity.askLocation();
            // The returned JSON is the fix as it is now, not the outcome of the request.
            return json();
        }
        // No visible viewer exists. Try to ask from MainActivity; if even that is
        // unavailable, still try to use a grant that Android may already hold.
        String[] missing = Perms.missing(appContext);
        MainActivity main = MainActivity.last();
        // start() runs either way, since a missing permission may be another one than location,
        // and it only registers updates if a location grant is already held.
        if (missing.length > 0 && main != null) {
            // requestPermissions is posted to the activity's UI thread, not run on the caller's
            // thread.
            main.runOnUiThread(() ->
                    main.requestPermissions(missing, MainActivity.REQUEST_PERMISSIONS));
        }
        LocationBridge.start(appContext);
        return json();
    }

    public static void stop(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && listener != null) {
            try { lm.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
        // Cleared so the next start() registers a fresh listener.
        listener = null;
    }

    /**
     * Prefers the viewer and falls back to the main screen; null when neither exists.
     */
    private static Context context() {
        ViewerActivity v = ViewerActivity.last();
        if (v != null) return v;
        return MainActivity.last();
    }

    private static List<String> enabledProviders() {
        List<String> out = new ArrayList<>();
        Context c = context();
        if (c == null) return out;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return out;
        // getProviders(true) lists only enabled providers, joined by commas below, or an empty
        // string when none are.
        for (String provider : lm.getProviders(true)) out.add(provider);
        return out;
    }

    public static String json() {
        JSONObject o = new JSONObject();
        try {
            // ok stays false until a fix has arrived, and age_s is then -1. Example: a fix taken
            // 95 500 ms ago gives age_s 95, since integer division truncates.
            o.put("ok", whenMs > 0);
            o.put("lat", lat);
            o.put("lon", lon);
            o.put("accuracy_m", Math.round(accuracy));
            o.put("age_s", whenMs == 0 ? -1 : (System.currentTimeMillis() - whenMs) / 1000);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("enabled", Perms.locationOn(context()));
            o.put("providers", String.join(",", enabledProviders()));
        } catch (JSONException ignored) {}
        return o.toString();
    }
}

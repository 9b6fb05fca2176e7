/*
 * Ranges to one access point with Wi-Fi RTT and reports the run as JSON strings through start and
 * poll. start checks support, refuses while a run is active, and looks up the target BSSID in the
 * current Wi-Fi scan. collect then issues up to four ranging requests 350 ms apart, each scheduled
 * from the previous callback on the main looper. Results build up in a shared list under its own
 * lock; poll copies them, reports only the successful ones, and clears them once the run is done.
 * State lives in static volatile fields, so only one run exists per process.
 */
package app.mitaza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wi-Fi round-trip-time ranging to a single access point picked by BSSID.
 */
public final class RttBridge {

    private static final int MAX_ATTEMPTS = 4;
    private static final long ATTEMPT_GAP_MS = 350;
    private static final long STALE_MS = 12000;

    static final String ERROR_NO_ANCHOR = "no_anchor";
    static final String ERROR_UNSUPPORTED = "unsupported";
    static final String ERROR_PERMISSION = "permission";
    static final String ERROR_BUSY = "busy";
    static final String ERROR_FAILED = "failed";

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by ranging callbacks and read by poll and start; every access synchronizes on the
     * list itself.
     */
    private static final List<RangingResult> collected = new ArrayList<>();

    private static volatile boolean running;
    /**
     * Starts true, so a poll before any run reports done with no results.
     */
    private static volatile boolean done = true;
    private static volatile String error = "";
    private static volatile String bssid = "";
    private static volatile long startedMs;

    private RttBridge() {}

    /**
     * The ranging manager is the "wifirtt" system service on every release.
     */
    private static Object manager(Context context) {
        // The WifiManager is only a presence check: without Wi-Fi there is no ranging manager to
        // look up.
        WifiManager wm = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        try {
            // Returned as Object because startRanging is called reflectively; a lookup that throws
            // counts as unavailable.
            return context.getApplicationContext()
                    .getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean supported(Context context) {
        // The Wi-Fi RTT API exists only from Android P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WIFI_RTT)) return false;
        return manager(context) != null;
    }

    public static String capabilities(Context context) {
        JSONObject o = envelope();
        try {
            o.put("supported", supported(context));
            o.put("sdk", Build.VERSION.SDK_INT);
        } catch (org.json.JSONException ignored) {}
        return o.toString();
    }

    public static String start(Context context, String target) {
        // The envelope is built before the checks below, so the returned JSON shows error and done
        // as they were before this call. A new error appears in the next poll.
        JSONObject o = envelope();
        if (!supported(context)) {
            error = ERROR_UNSUPPORTED;
            done = true;
            return o.toString();
        }
        // A second start while a run is active records busy and leaves the run untouched.
        if (running) {
            error = ERROR_BUSY;
            return o.toString();
        }
        WifiScanner ws = ScanBridge.wifiScanner();
        // A stopped scanner or a BSSID that find does not return ends the request with no_anchor.
        ScanResult anchor = (ws == null) ? null : ws.find(target);
        if (anchor == null) {
            error = ERROR_NO_ANCHOR;
            done = true;
            return o.toString();
        }

        // Old results are cleared before the flags mark a new run active.
        synchronized (collected) { collected.clear(); }
        bssid = target;
        error = "";
        done = false;
        running = true;
        startedMs = System.currentTimeMillis();

        final List<ScanResult> anchors = new ArrayList<>();
        anchors.add(anchor);
        collect(context, anchors, 0);
        return o.toString();
    }

    /**
     * Reports the successful ranging results gathered so far; once ranging is
     * done they are cleared. A run older than STALE_MS is marked failed.
     */
    public static String poll() {
        JSONObject o = envelope();
        List<RangingResult> held;
        synchronized (collected) {
            // The copy is taken under the lock so the JSON is built outside it. Results are
            // cleared only once done, so polls during a run repeat everything so far: a poll after
            // the second attempt includes the results of both attempts.
            held = new ArrayList<>(collected);
            if (done) collected.clear();
        }

        try {
            o.put("bssid", bssid);
            o.put("done", done);
            JSONArray results = o.getJSONArray("results");
            for (RangingResult r : held) {
                // Failed ranging entries stay in the list but are left out of the report.
                if (r == null || r.getStatus() != RangingResult.STATUS_SUCCESS) continue;
                JSONObject ro = new JSONObject();
                ro.put("distance_mm", r.getDistanceMm());
                ro.put("stddev_mm", r.getDistanceStdDevMm());
                ro.put("rssi", r.getRssi());
                results.put(ro);
            }
        } catch (org.json.JSONException ignored) {}

        // The stale check runs after the JSON is built, so this poll still shows the earlier done
        // value. The next poll reports done with failed and clears the results.
        if (running && System.currentTimeMillis() - startedMs > STALE_MS) {
            running = false;
            done = true;
            error = ERROR_FAILED;
        }
        return o.toString();
    }

    private static void collect(Context context, List<ScanResult> anchors, int attempt) {
        // After the fourth attempt the run ends. An error recorded by an earlier failed attempt is
        // left as it is.
        if (attempt >= MAX_ATTEMPTS) {
            running = false;
            done = true;
            return;
        }

        RangingRequest.Builder b = new RangingRequest.Builder();
        b.addAccessPoints(anchors);
        RangingRequest request = b.build();

        RangingResultCallback callback = new RangingResultCallback() {
            @Override public void onRangingResults(List<RangingResult> results) {
                if (results != null) {
                    synchronized (collected) { collected.addAll(results); }
                }
                // Each callback schedules the next attempt 350 ms later on the main looper,
                // reusing the same single-anchor request list.
                main.postDelayed(() -> collect(context, anchors, attempt + 1), ATTEMPT_GAP_MS);
            }

            @Override public void onRangingFailure(int code) {
                error = ERROR_FAILED;
                main.postDelayed(() -> collect(context, anchors, attempt + 1), ATTEMPT_GAP_MS);
            }
        };

        try {
            Object mgr = manager(context);
            // No manager, or no usable startRanging overload, ends the run as unsupported.
            if (mgr == null || !startRanging(mgr, request, callback)) {
                running = false;
                done = true;
                error = ERROR_UNSUPPORTED;
            }
        } catch (SecurityException e) {
            running = false;
            done = true;
            error = ERROR_PERMISSION;
        } catch (RuntimeException e) {
            running = false;
            done = true;
            error = ERROR_FAILED;
        }
    }

    /**
     * Calls startRanging reflectively, accepting either the executor or the
     * callback-only signature.
     */
    private static boolean startRanging(Object mgr, RangingRequest req,
                                        RangingResultCallback cb) {
        // Ranging callbacks run on the main looper, the same thread that schedules the next
        // attempts.
        Executor executor = command -> main.post(command);
        for (Method m : mgr.getClass().getMethods()) {
            if (!m.getName().equals("startRanging")) continue;
            Class<?>[] p = m.getParameterTypes();
            try {
                // The three-argument (request, executor, callback) and two-argument (request,
                // callback) forms are both accepted. getMethods has no fixed order, so the first
                // matching method found is used.
                if (p.length == 3 && p[0] == RangingRequest.class) {
                    m.invoke(mgr, req, executor, cb);
                    return true;
                }
                if (p.length == 2 && p[0] == RangingRequest.class) {
                    m.invoke(mgr, req, cb);
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A refused permission goes to the caller, which reports it. Anything else tries
                // the next overload.
                if (e.getCause() instanceof SecurityException)
                    throw (SecurityException) e.getCause();
            }
        }
        return false;
    }

    /**
     * Base shape for every reply: the current error and done values, plus an empty results array
     * for poll to fill.
     */
    private static JSONObject envelope() {
        JSONObject o = new JSONObject();
        try {
            o.put("error", error);
            o.put("done", done);
            o.put("results", new JSONArray());
        } catch (org.json.JSONException ignored) {}
        return o;
    }
}

/*
 * Static hub through which the Python side reaches the Java scanners, Wi-Fi RTT ranging and device
 * state, with answers as plain values or JSON strings. RadarService attaches the application
 * context and the scanners on start and detaches the scanners on shutdown. In between, the getters
 * pass calls to the live scanner; when none is attached they return a "stopped" envelope, zero
 * counts or the stopped code. Each method reads a volatile field once into a local, so a
 * concurrent detach cannot null it between the check and the use.
 */
package app.mitaza;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single rendezvous between the Java half and the Python half.
 */
public final class ScanBridge {

    static final String ERROR_PERMISSION = "permission";
    static final String ERROR_BLUETOOTH = "bluetooth";
    static final String ERROR_RADIO = "radio";
    static final String ERROR_LOCATION = "location";
    static final String ERROR_STOPPED = "stopped";
    static final String ERROR_FAILED = "failed";
    static final String ERROR_UNSUPPORTED = "unsupported";

    /**
     * A weak reference, so holding it does not keep a finished activity alive; activity() returns
     * null once it is collected.
     */
    private static volatile WeakReference<Activity> activity;
    /**
     * detach does not clear this, so context-based queries keep answering after the scanners stop.
     */
    private static volatile Context appContext;
    private static volatile WifiScanner wifi;
    private static volatile BleScanner ble;

    private ScanBridge() {}

    public static void attachActivity(Activity a) {
        activity = (a == null) ? null : new WeakReference<>(a);
    }

    public static Activity activity() {
        WeakReference<Activity> r = activity;
        return (r == null) ? null : r.get();
    }

    public static Context context() {
        return appContext;
    }

    static WifiScanner wifiScanner() {
        return wifi;
    }

    public static boolean hasLocation() {
        return appContext != null && Perms.anyLocation(appContext);
    }

    /** True when the active network runs over Wi-Fi. */
    public static boolean onWifi() {
        Context c = appContext;
        if (c == null) return false;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = (active == null) ? null : cm.getNetworkCapabilities(active);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean overlayAllowed() {
        Context c = appContext;
        return c != null && Settings.canDrawOverlays(c);
    }

    public static String rttCapabilities() {
        Context c = appContext;
        // Without a context, fixed JSON literals stand in for the RttBridge reply.
        return (c == null) ? "{\"supported\":false}" : RttBridge.capabilities(c);
    }

    public static String rttStart(String bssid) {
        Context c = appContext;
        return (c == null) ? "{\"error\":\"failed\"}" : RttBridge.start(c, bssid);
    }

    public static String rttPoll() {
        return RttBridge.poll();
    }

    static void attach(WifiScanner w, BleScanner b) {
        wifi = w;
        ble = b;
    }

    /**
     * The application context is stored rather than the caller, and an Activity passed in is also
     * registered through its weak reference.
     */
    static void attachContext(Context context) {
        appContext = context.getApplicationContext();
        if (context instanceof Activity) attachActivity((Activity) context);
    }

    static void detach() {
        wifi = null;
        ble = null;
    }

    public static String wifiJson() {
        WifiScanner w = wifi;
        return (w == null) ? envelope(ERROR_STOPPED, "").toString() : w.toJson();
    }

    public static String requestWifiScan() {
        WifiScanner w = wifi;
        return (w == null) ? envelope(ERROR_STOPPED, "").toString() : w.request();
    }

    public static String bleJson() {
        BleScanner b = ble;
        return (b == null) ? envelope(ERROR_STOPPED, "").toString() : b.toJson();
    }

    static int wifiCount() {
        WifiScanner w = wifi;
        return (w == null) ? 0 : w.count();
    }

    static int bleCount() {
        BleScanner b = ble;
        return (b == null) ? 0 : b.count();
    }

    static String wifiProblem() {
        WifiScanner w = wifi;
        return (w == null) ? ERROR_STOPPED : w.problem();
    }

    static String bleProblem() {
        BleScanner b = ble;
        return (b == null) ? ERROR_STOPPED : b.problem();
    }

    /** Common result shape: timestamp, error, detail and an empty results array. */
    static JSONObject envelope(String error, String detail) {
        JSONObject o = new JSONObject();
        try {
            // The timestamp is in seconds with a fraction: 1234 ms becomes 1.234.
            o.put("ts", System.currentTimeMillis() / 1000.0);
            o.put("error", error == null ? "" : error);
            o.put("detail", detail == null ? "" : detail);
            o.put("results", new JSONArray());
        } catch (org.json.JSONException ignored) {
        }
        return o;
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase digits, high nibble first. Masking with 0xFF turns negative
     * bytes into 0..255 so the table index is never negative: byte -1 gives "ff" and 10 gives
     * "0a". Callers must keep offset plus len within the array.
     */
    static String hex(byte[] bytes, int offset, int len) {
        char[] out = new char[len * 2];
        for (int i = 0; i < len; i++) {
            int v = bytes[offset + i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    static String hex(byte[] bytes) {
        // A null array yields an empty string instead of an exception.
        return (bytes == null) ? "" : hex(bytes, 0, bytes.length);
    }
}

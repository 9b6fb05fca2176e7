package app.mitaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.ScanResult.InformationElement;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cautious reader for the regular access point scan.
 *
 * <p>One {@link WifiManager#SCAN_RESULTS_AVAILABLE_ACTION} receiver copies
 * every published result list into memory, including results of scans that
 * were started by others. {@link #request()} is the only method that calls
 * {@code startScan()}.
 */
final class WifiScanner {

  /** Scan cadence reported to callers as {@code interval_s}. */
  static final int INTERVAL_SECONDS = 30;

  /** Minimum gap between scan requests while requests are accepted. */
  private static final long FAST_GAP_MS = 9_000L;

  /** Minimum gap between scan requests after repeated refusals. */
  private static final long SLOW_GAP_MS = 29_000L;

  /** Consecutive refusals after which {@link #SLOW_GAP_MS} applies. */
  private static final int REFUSALS_BEFORE_SLOW = 2;

  /** Upper bound on results encoded per call. */
  private static final int MAX_RESULTS = 2_000;

  /** Upper bounds on information elements per result and bytes per element. */
  private static final int MAX_ELEMENTS = 256;
  private static final int MAX_ELEMENT_BYTES = 255;

  private final Context context;
  private final WifiManager manager;
  private final Object lock = new Object();

  private List<ScanResult> latest = Collections.emptyList();
  /**
   * Starting one fast gap in the past makes the first request due at once, since elapsedRealtime()
   * is never negative.
   */
  private long lastRequestMs = -FAST_GAP_MS;
  private int refusals;
  private int scanSeq;
  private boolean registered;
  private boolean throttled;
  /** True after the OS refused to hand out scan results. */
  private boolean denied;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context ignored, Intent intent) {
      // A missing extra counts as updated. A false value keeps the old cache but still advances
      // scan_seq.
      load(intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true), true);
    }
  };

  WifiScanner(Context context) {
    this.context = context.getApplicationContext();
    manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
  }

  void start() {
    if (registered) return;
    IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    // From API 33 a flag is required when registering a receiver. The broadcast comes from the
    // system, so it is registered as exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    else context.registerReceiver(receiver, filter);
    registered = true;
    // Copy the results already available without counting them as a new scan.
    load(true, false);
  }

  void stop() {
    if (!registered) return;
    registered = false;
    // Unregistering a receiver that the context no longer holds throws IllegalArgumentException.
    try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) {}
  }

  String problem() {
    if (manager == null) return "unsupported";
    // Access to BSSIDs needs fine location.
    if (!Perms.fineLocation(context)) return "permission";
    if (!Perms.locationOn(context)) return "location";
    // Scanning needs Wi-Fi on or scan-always mode.
    if (!manager.isWifiEnabled() && !manager.isScanAlwaysAvailable()) return "radio";
    // Only a refusal that already happened is reported as a permission failure.
    synchronized (lock) { return denied ? "permission" : ""; }
  }

  /**
   * Copy the result list the system last published. Without results the
   * previous cache is kept; a refusal by the OS is remembered in
   * {@link #denied}.
   */
  private void load(boolean updated, boolean count) {
    List<ScanResult> loaded = null;
    boolean refusal = false;
    // Without fine location the cache and the denied flag are left untouched.
    if (updated && manager != null && Perms.fineLocation(context)) {
      try {
        loaded = manager.getScanResults();
      } catch (SecurityException denied) {
        refusal = true;
      }
    }
    synchronized (lock) {
      if (loaded != null) {
        latest = loaded;
        denied = false;
      } else if (refusal) denied = true;
      // start() passes false, so scan_seq counts only result broadcasts.
      if (count) ++scanSeq;
    }
  }

  /**
   * Ask the OS for a fresh scan unless the previous request was too recent.
   * The returned envelope matches {@link #toJson()} and adds a
   * {@code requested} flag.
   */
  String request() {
    String problem = problem();
    boolean requested = false;
    // A recorded refusal still allows a request so access can recover.
    if (problem.isEmpty() || isDenied()) {
      long now = SystemClock.elapsedRealtime();
      boolean due;
      synchronized (lock) {
        long gap = refusals >= REFUSALS_BEFORE_SLOW ? SLOW_GAP_MS : FAST_GAP_MS;
        due = now - lastRequestMs >= gap;
        // The slot is claimed before startScan(), so a refused or throwing request still uses up
        // the gap.
        if (due) lastRequestMs = now;
      }
      if (due) {
        // A SecurityException from startScan() leaves this value in place; a normal return clears
        // it.
        problem = "permission";
        try {
          requested = manager.startScan();
          problem = "";
        } catch (SecurityException denied) {
          // Reported as a permission problem.
        }
        synchronized (lock) {
          // Consecutive refusals select the slow gap; a success resets them.
          throttled = !requested;
          // Refusals include both a false return and a SecurityException. The cap of 10 keeps the
          // counter bounded; only reaching REFUSALS_BEFORE_SLOW matters.
          refusals = requested ? 0 : Math.min(refusals + 1, 10);
        }
      }
    }
    JSONObject result = ScanBridge.envelope(problem, "");
    try { result.put("requested", requested); } catch (JSONException ignored) {}
    return result.toString();
  }

  /**
   * Whether a refusal was recorded while fine location is granted and
   * location services are on.
   */
  private boolean isDenied() {
    synchronized (lock) {
      return denied && manager != null && Perms.fineLocation(context) && Perms.locationOn(context);
    }
  }

  ScanResult find(String bssid) {
    if (bssid == null) return null;
    synchronized (lock) {
      for (ScanResult result : latest) {
        // The match ignores case, and the first match wins.
        if (result != null && bssid.equalsIgnoreCase(result.BSSID)) return result;
      }
    }
    return null;
  }

  int count() {
    // Any problem hides the cached results, so callers never count stale entries.
    if (!problem().isEmpty()) return 0;
    synchronized (lock) { return latest.size(); }
  }

  String toJson() {
    String probed = problem();
    List<ScanResult> snapshot;
    int sequence;
    boolean refused;
    synchronized (lock) {
      // latest is only ever reassigned, never changed in place here, so this reference and scanSeq
      // come from the same moment.
      snapshot = latest;
      sequence = scanSeq;
      refused = throttled;
    }
    JSONObject root = ScanBridge.envelope(probed, "");
    try {
      root.put("interval_s", INTERVAL_SECONDS);
      // Counts the result broadcasts received.
      root.put("scan_seq", sequence);
      // Whether the most recent request was refused.
      root.put("throttled", refused);
      if (probed.isEmpty()) {
        // getJSONArray throws JSONException when the envelope has no results array, which produces
        // the "failed" envelope.
        JSONArray output = root.getJSONArray("results");
        long monotonicNow = SystemClock.elapsedRealtime();
        int limit = Math.min(snapshot.size(), MAX_RESULTS);
        for (int i = 0; i < limit; i++) {
          JSONObject item = item(snapshot.get(i), monotonicNow);
          // Results without a BSSID are dropped, so the array can hold fewer than limit entries.
          if (item != null) output.put(item);
        }
      }
    } catch (JSONException error) {
      return ScanBridge.envelope("failed", "could not encode the scan results").toString();
    }
    return root.toString();
  }

  private static JSONObject item(ScanResult result, long monotonicNow) throws JSONException {
    if (result == null || result.BSSID == null) return null;
    JSONObject output = new JSONObject();
    output.put("bssid", result.BSSID);
    output.put("ssid", result.SSID == null ? "" : result.SSID);
    output.put("level", result.level);
    output.put("frequency", result.frequency);
    output.put("capabilities", result.capabilities == null ? "" : result.capabilities);
    // ScanResult.timestamp is in microseconds since boot.
    output.put("age_ms", Math.max(0L, monotonicNow - result.timestamp / 1_000L));
    int width = widthMhz(result.channelWidth);
    if (width > 0) output.put("width_mhz", width);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String standard = standard(result.getWifiStandard());
      if (standard != null) output.put("standard", standard);
      JSONArray elements = elements(result.getInformationElements());
      if (elements.length() > 0) output.put("ies", elements);
    }
    return output;
  }

  private static int widthMhz(int constant) {
    if (constant == ScanResult.CHANNEL_WIDTH_20MHZ) return 20;
    if (constant == ScanResult.CHANNEL_WIDTH_40MHZ) return 40;
    if (constant == ScanResult.CHANNEL_WIDTH_80MHZ) return 80;
    // 80+80 MHz is reported as its combined 160 MHz.
    if (constant == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ
        || constant == ScanResult.CHANNEL_WIDTH_160MHZ) return 160;
    if (constant == ScanResult.CHANNEL_WIDTH_320MHZ) return 320;
    return 0;
  }

  private static String standard(int constant) {
    if (constant == ScanResult.WIFI_STANDARD_LEGACY) return "legacy";
    if (constant == ScanResult.WIFI_STANDARD_11N) return "11n";
    if (constant == ScanResult.WIFI_STANDARD_11AC) return "11ac";
    if (constant == ScanResult.WIFI_STANDARD_11AX) return "11ax";
    if (constant == ScanResult.WIFI_STANDARD_11AD) return "11ad";
    if (constant == ScanResult.WIFI_STANDARD_11BE) return "11be";
    return null;
  }

  private static JSONArray elements(List<InformationElement> source) {
    JSONArray output = new JSONArray();
    // The InformationElement accessors need API 30.
    if (source == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return output;
    int count = Math.min(source.size(), MAX_ELEMENTS);
    for (int i = 0; i < count; i++) {
      InformationElement element = source.get(i);
      if (element == null) continue;
      // Working on a duplicate means reading advances only the copy's position, not the element's
      // own buffer. Longer elements are cut to 255 bytes.
      ByteBuffer buffer = element.getBytes().duplicate();
      int length = Math.min(buffer.remaining(), MAX_ELEMENT_BYTES);
      byte[] bytes = new byte[length];
      buffer.get(bytes, 0, length);
      // Each element is encoded as [id, idExt, hex bytes].
      JSONArray row = new JSONArray();
      row.put(element.getId());
      row.put(element.getIdExt());
      row.put(ScanBridge.hex(bytes));
      output.put(row);
    }
    return output;
  }
}

/*
 * Scans for Bluetooth LE advertisements and serves the recently heard devices as JSON. start()
 * registers an adapter-state receiver and calls ensure(), which the main-looper handler keeps
 * re-posting as the tick. Each tick checks problem(), restarts a running scan once it is
 * RESTART_MS old, and spaces start attempts from lastStartMs. Results arrive through the scan
 * callback and are stored per device address, under lock, in an access-ordered map capped at
 * MAX_DEVICES. toJson() and count() read that map through recent(), which also drops stale
 * entries; wanted, scanning, scanner and extended are shared between ensure(), the receiver and
 * the callback.
 */
package app.mitaza;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a rolling, self-expiring map of nearby Bluetooth Low Energy devices,
 * gathered from their advertisements.
 *
 * - The scan is stopped and started again after RESTART_MS.
 * - Starts are spaced at least MIN_START_GAP_MS apart.
 * - `SCAN_FAILED_ALREADY_STARTED` is ignored.
 * - Turning the adapter off drops the scanner; the next tick starts a new one.
 */
final class BleScanner {

    /**
     * Devices last heard within 12 s are reported, while FORGET_MS (60 s) bounds how long an entry
     * stays stored, so a device silent for 30 s is hidden but still held.
     */
    private static final long WINDOW_MS = 12_000L;
    /**
     * A running scan is stopped and begun again once it is this old, measured from lastStartMs.
     */
    private static final long RESTART_MS = 240_000L;
    private static final long MIN_START_GAP_MS = 7_000L;
    /**
     * Delay between checks while problem() reports a reason scanning cannot run.
     */
    private static final long RETRY_MS = 5_000L;
    private static final long FORGET_MS = 60_000L;
    private static final int MAX_DEVICES = 2000;
    /**
     * Upper bound on manufacturer entries, service UUIDs and service-data entries copied into each
     * device's JSON.
     */
    private static final int MAX_FIELDS = 32;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * Access-ordered (third argument true), so put() on a known address moves it to the youngest
     * end, and removeEldestEntry evicts the least recently stored device once the map exceeds
     * MAX_DEVICES. Guarded by lock, since the scan callback writes it and the JSON readers iterate
     * it.
     */
    private final LinkedHashMap<String, Seen> seen =
            new LinkedHashMap<String, Seen>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Seen> eldest) {
                    return size() > MAX_DEVICES;
                }
            };

    /**
     * The scanner that owns the running scan; halt() needs this same instance to stop it. It is
     * cleared when the adapter turns off.
     */
    private BluetoothLeScanner scanner;
    /**
     * Set by start() and cleared by stop(); ensure() does nothing while it is false, which ends
     * the tick chain.
     */
    private boolean wanted;
    private boolean scanning;
    /**
     * Starts true; onScanFailed() clears it for good when extended scanning is unsupported, so
     * later begin() calls build legacy-only settings.
     */
    private boolean extended = true;
    private boolean registered;
    /**
     * Starting one gap in the past lets the first ensure() start at once: with now = 0, gap = 7000
     * - (0 + 7000) = 0, which is not positive.
     */
    private long lastStartMs = -MIN_START_GAP_MS;
    /**
     * Last start-up error text, emptied after a successful start; volatile so a write is visible
     * to whichever thread calls toJson().
     */
    private volatile String failure = "";

    /**
     * One Runnable serves every scheduled check; each scheduling path removes it before posting,
     * so at most one tick is pending.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { ensure(); }
    };

    BleScanner(Context context) {
        // Holds the application context so the receiver registration does not pin an activity.
        this.context = context.getApplicationContext();
    }

    // ----- lifecycle ----------------------------------------------------------

    void start() {
        wanted = true;
        // The flag keeps repeated start() calls from registering the receiver twice; stop() clears
        // it.
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From Android 13 on, registerReceiver takes an explicit export flag; the system
            // adapter-state broadcast is received as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, filter);
            }
            registered = true;
        }
        ensure();
    }

    void stop() {
        wanted = false;
        // Together with wanted = false, this ends the tick chain so no pending check starts a new
        // scan.
        handler.removeCallbacks(tick);
        halt();
        if (registered) {
            registered = false;
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            try { context.unregisterReceiver(stateReceiver); }
            catch (IllegalArgumentException ignored) {}
        }
        // Forgets every device so a later start() reports only fresh advertisements.
        synchronized (lock) { seen.clear(); }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            // When the adapter goes off, the scan goes with it, so the scanner and flag are
            // dropped without calling stopScan. ensure() then re-checks problem(), and once
            // scanning can run again begin() fetches a new scanner.
            if (state == BluetoothAdapter.STATE_OFF
                    || state == BluetoothAdapter.STATE_TURNING_OFF) {
                scanning = false;
                scanner = null;
            }
            ensure();
        }
    };

    // ----- permission and capability checks -----------------------------------

    private BluetoothAdapter adapter() {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Empty when scanning can run; "unsupported", "permission", "bluetooth",
     *  or "location" otherwise. */
    String problem() {
        // Checks run in a fixed order and the first failure wins: with Bluetooth off and Location
        // off the result is "bluetooth".
        BluetoothAdapter adapter = adapter();
        if (adapter == null
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "unsupported";
        }
        if (!Perms.bluetoothScan(context) || !Perms.fineLocation(context)) return "permission";
        try {
            // isEnabled() can throw SecurityException without the Bluetooth grant; that is
            // reported as a permission problem.
            if (!adapter.isEnabled()) return "bluetooth";
        } catch (SecurityException e) {
            return "permission";
        }
        if (!Perms.locationOn(context)) return "location";
        return "";
    }

    // ----- lifecycle ----------------------------------------------------------

    private void ensure() {
        // Drops any pending tick so each path below posts at most one.
        handler.removeCallbacks(tick);
        if (!wanted) return;

        long now = SystemClock.elapsedRealtime();
        // While scanning cannot run, any scan is stopped and the check repeats every RETRY_MS.
        if (!problem().isEmpty()) {
            halt();
            handler.postDelayed(tick, RETRY_MS);
            return;
        }

        if (scanning) {
            // Example: a scan started at 100 000 ms, checked at 300 000 ms, gives remaining 40 000
            // ms, so the next tick comes then; at 340 000 ms remaining is 0 and the scan is halted
            // for a restart.
            long remaining = RESTART_MS - (now - lastStartMs);
            if (remaining > 0) {
                handler.postDelayed(tick, remaining);
                return;
            }
            halt();
        }

        // Failed attempts count too, since begin() records lastStartMs before trying. After a
        // restart at 340 000 ms, gap = 7 000 - 240 000 is negative, so the new scan starts at
        // once.
        long gap = MIN_START_GAP_MS - (now - lastStartMs);
        if (gap > 0) {
            handler.postDelayed(tick, gap);
            return;
        }
        begin(now);
        // A running scan is next checked when its restart is due; a failed start retries after
        // MIN_START_GAP_MS, when gap will have reached zero.
        handler.postDelayed(tick, scanning ? RESTART_MS : MIN_START_GAP_MS);
    }

    private void begin(long now) {
        // Recorded before any check, so a missing scanner or a thrown start still spaces the next
        // attempt.
        lastStartMs = now;
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner le = adapter == null ? null : adapter.getBluetoothLeScanner();
        // Without a scanner, scanning stays false and ensure() retries after MIN_START_GAP_MS.
        if (le == null) return;
        // No filter: every advertisement is reported as it arrives.
        ScanSettings.Builder settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0);
        if (extended) {
            // Include extended advertisements on every supported PHY.
            settings.setLegacy(false);
            settings.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }
        try {
            // Only a synchronous throw is caught here; a failure reported later arrives through
            // onScanFailed().
            le.startScan(null, settings.build(), callback);
            scanner = le;
            scanning = true;
            // A successful start clears any earlier failure text, so toJson() stops reporting it.
            failure = "";
        } catch (SecurityException e) {
            failure = "the scan permission was refused";
        } catch (IllegalStateException | IllegalArgumentException e) {
            // The exception's simple class name goes into the message, for example "the scan did
            // not start (IllegalStateException)".
            failure = "the scan did not start (" + e.getClass().getSimpleName() + ")";
        }
    }

    private void halt() {
        BluetoothLeScanner le = scanner;
        // stopScan is only called on the scanner that started the scan; after the adapter turned
        // off, scanner is null and only the flag is cleared.
        if (le != null && scanning) {
            try { le.stopScan(callback); }
            catch (SecurityException | IllegalStateException ignored) {}
        }
        scanning = false;
    }

    // ----- gathering ----------------------------------------------------------

    private final ScanCallback callback = new ScanCallback() {
        // Single and batched results both go through store().
        @Override public void onScanResult(int callbackType, ScanResult result) { store(result); }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            if (results == null) return;
            for (ScanResult result : results) store(result);
        }

        @Override public void onScanFailed(int errorCode) {
            // "Already started" means a scan is running, so it is not a failure.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) return;
            // With scanning false, the next tick treats the scan as stopped and may start anew.
            scanning = false;
            if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED && extended) {
                // Extended scanning is unsupported; retry with legacy scanning.
                extended = false;
            } else {
                failure = "the scan did not start (code " + errorCode + ")";
            }
            // Replaces the pending restart tick with a retry after MIN_START_GAP_MS; ensure() then
            // calls begin() with the updated extended flag once the gap allows.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, MIN_START_GAP_MS);
        }
    };

    private void store(ScanResult result) {
        // Results without a device or address cannot be keyed and are dropped.
        if (result == null || result.getDevice() == null) return;
        String address = result.getDevice().getAddress();
        if (address == null) return;
        long now = SystemClock.elapsedRealtime();
        // A newer advertisement from the same address replaces the older one, so each device is
        // held once with its latest result and time.
        synchronized (lock) { seen.put(address, new Seen(result, now)); }
    }

    /**
     * Latest scan result for one address, with the elapsedRealtime at which it was stored.
     */
    private static final class Seen {
        final ScanResult result;
        final long seenMs;

        Seen(ScanResult result, long seenMs) {
            this.result = result;
            this.seenMs = seenMs;
        }
    }

    /** Devices heard within the last WINDOW_MS, expiring older ones as we read. */
    private List<Seen> recent(long now) {
        // Builds the list and prunes expired entries in one pass under lock, so the callback
        // cannot change the map during iteration.
        List<Seen> out = new ArrayList<>();
        synchronized (lock) {
            Iterator<Map.Entry<String, Seen>> it = seen.entrySet().iterator();
            while (it.hasNext()) {
                Seen entry = it.next().getValue();
                long age = now - entry.seenMs;
                // Example with these limits: age 8 s is returned, 30 s is kept but hidden, 61 s is
                // removed.
                if (age > FORGET_MS) { it.remove(); continue; }
                if (age <= WINDOW_MS) out.add(entry);
            }
        }
        return out;
    }

    int count() {
        // Reports 0 whenever problem() is non-empty, even if entries remain in the map.
        return problem().isEmpty() ? recent(SystemClock.elapsedRealtime()).size() : 0;
    }

    // ----- serving ------------------------------------------------------------

    String toJson() {
        String problem = problem();
        long now = SystemClock.elapsedRealtime();
        // With a problem no results are listed and the map is not pruned.
        List<Seen> results = problem.isEmpty() ? recent(now) : new ArrayList<Seen>();
        // Read once so the test below and the message use the same value.
        String failed = failure;

        // A failure message is only surfaced when there is nothing to show; heard devices win over
        // a stale error.
        if (problem.isEmpty() && results.isEmpty() && !failed.isEmpty()) {
            return ScanBridge.envelope("failed", failed).toString();
        }
        // The envelope must already hold a "results" array; otherwise getJSONArray throws and the
        // encode-failure envelope is returned.
        JSONObject out = ScanBridge.envelope(problem, "");
        try {
            out.put("window_ms", WINDOW_MS);
            JSONArray array = out.getJSONArray("results");
            for (Seen entry : results) array.put(item(entry, now));
        } catch (JSONException e) {
            return ScanBridge.envelope("failed", "could not encode the scan results").toString();
        }
        return out.toString();
    }

    private static JSONObject item(Seen entry, long now) throws JSONException {
        ScanResult result = entry.result;
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();

        JSONObject o = new JSONObject();
        o.put("address", device.getAddress());
        o.put("rssi", result.getRssi());
        // Clamped so the age is never negative.
        o.put("age_ms", Math.max(0, now - entry.seenMs));
        o.put("connectable", result.isConnectable());
        o.put("legacy", result.isLegacy());
        o.put("address_type", addressType(device));

        String name = "";
        int txPower = result.getTxPower();
        boolean hasTx = txPower != ScanResult.TX_POWER_NOT_PRESENT;
        JSONObject manufacturer = new JSONObject();
        JSONArray services = new JSONArray();
        JSONObject serviceData = new JSONObject();

        if (record != null) {
            if (record.getDeviceName() != null) name = record.getDeviceName();
            // ScanRecord reports a missing TX power level as Integer.MIN_VALUE; a level from the
            // record overrides the one on the result.
            if (record.getTxPowerLevel() != Integer.MIN_VALUE) {
                txPower = record.getTxPowerLevel(); hasTx = true;
            }
            SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
            // keyAt gives the identifier as an int; masking with 0xFFFF keeps it an unsigned
            // 16-bit number, up to 65535, used as the JSON key.
            if (manufacturerData != null)
                for (int i = 0; i < manufacturerData.size() && i < MAX_FIELDS; i++)
                    manufacturer.put(String.valueOf(manufacturerData.keyAt(i) & 0xFFFF),
                            ScanBridge.hex(manufacturerData.valueAt(i)));

            List<ParcelUuid> uuids = record.getServiceUuids();
            if (uuids != null)
                for (int i = 0; i < uuids.size() && i < MAX_FIELDS; i++) {
                    ParcelUuid uuid = uuids.get(i);
                    if (uuid != null) services.put(uuid.getUuid().toString());
                }

            Map<ParcelUuid, byte[]> data = record.getServiceData();
            if (data != null) {
                int count = 0;
                for (Map.Entry<ParcelUuid, byte[]> item : data.entrySet()) {
                    // count++ runs only for non-null keys, so the first MAX_FIELDS of those are
                    // written and later ones are skipped while iteration continues.
                    if (item.getKey() == null || count++ >= MAX_FIELDS) continue;
                    serviceData.put(item.getKey().getUuid().toString(), ScanBridge.hex(item.getValue()));
                }
            }

            // getAdvertisingDataMap exists from Android 13, so older devices omit "appearance".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Map<Integer, byte[]> advertisingData = record.getAdvertisingDataMap();
                // The appearance field's first two bytes are little-endian, so 0x41 0x03 gives
                // 0x0341 = 833.
                byte[] appearance = advertisingData == null
                        ? null : advertisingData.get(ScanRecord.DATA_TYPE_APPEARANCE);
                if (appearance != null && appearance.length >= 2)
                    o.put("appearance", (appearance[0] & 0xFF) | ((appearance[1] & 0xFF) << 8));
            }
        }
        o.put("name", name);
        // tx_power is left out when neither the result nor the record carries it.
        if (hasTx) o.put("tx_power", txPower);
        o.put("manufacturer", manufacturer);
        o.put("service_uuids", services);
        o.put("service_data", serviceData);
        return o;
    }

    private static String addressType(BluetoothDevice device) {
        // getAddressType is available from Android 15; earlier versions, and any other address
        // type, give "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int type = device.getAddressType();
            if (type == BluetoothDevice.ADDRESS_TYPE_PUBLIC) return "public";
            if (type == BluetoothDevice.ADDRESS_TYPE_RANDOM) return "random";
        }
        return "unknown";
    }
}

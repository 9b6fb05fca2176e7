package app.mitaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Does the phone's part for the tests: permissions, radios, scans, and starting services. */
final class Radar {
    private Radar() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what Grant asks for and turns Location, Wi-Fi and Bluetooth on. */
    static void phoneReady() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static android.net.wifi.ScanResult accessPoint(String ssid, String bssid, int level, int mhz) {
        android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        r.frequency = mhz;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.informationElements = new android.net.wifi.ScanResult.InformationElement[0];
        return r;
    }

    static void accessPoints(android.net.wifi.ScanResult... results) {
        List<android.net.wifi.ScanResult> list = new ArrayList<>(List.of(results));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(list);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands one advertisement to the running BLE scan, as the radio would: flags, the name (when
     * given), manufacturer data of company 0x004c and the 16-bit service UUID 0x180f.
     */
    static void advertise(String address, String name, int rssi) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[] {2, 0x01, 0x06});
        if (!name.isEmpty()) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            ad.write(n.length + 1);
            ad.write(0x09);
            ad.writeBytes(n);
        }
        ad.writeBytes(new byte[] {5, (byte) 0xff, 0x4c, 0x00, 0x12, 0x34});
        ad.writeBytes(new byte[] {3, 0x03, 0x0f, 0x18});
        ScanRecord record = ScanRecord.parseFromBytes(ad.toByteArray());
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), record, rssi, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** A sample GPS fix, 8 m accurate, taken now. */
    static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Keeps the main looper turning until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Lets the simulated clock run on, as time passes on the phone. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Starts the service the system would start for the next intent sent to it. */
    static <T extends android.app.Service> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Sends Start as the app does and runs the service until the Python half reports its port. */
    static ServiceController<RadarService> start() {
        RadarService.startScanning(app());
        ServiceController<RadarService> service = startNext(RadarService.class);
        await("the port", () -> RadarService.port() > 0 || !RadarService.failure().isEmpty());
        assertEquals("", RadarService.failure());
        return service;
    }

    /** Sends Stop as the app does and waits until the Python half has stopped. */
    static void stop(ServiceController<RadarService> service) {
        RadarService.stopScanning(app());
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        await("the Python thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("radar-python")));
        service.destroy();
    }

    static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The status code of the last call. */
    static int code;

    static String get(String path) {
        return call("GET", path, null);
    }

    static JSONObject json(String path) {
        try {
            return new JSONObject(get(path));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL("http://127.0.0.1:" + RadarService.port() + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field, for state that only shows on the screen. */
    static Object field(Class<?> type, String name, Object of) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clears a static field that outlives a test, as the process does on the phone. */
    static void clear(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

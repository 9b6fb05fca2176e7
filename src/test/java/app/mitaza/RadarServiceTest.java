/*
 * Runs RadarService as the system would and drives its loopback HTTP API with real requests. Each
 * test checks both the JSON an endpoint returns and the Android calls behind it: the notice, Wi-Fi
 * and BLE results, location, sensors, Wi-Fi RTT, locks and settings, update install, the overlay,
 * and starting or stopping from the screen and the tile. Before each test the phone is made ready
 * and one access point, HOME, is put in the scan. Most tests then call Radar.start, which waits
 * for the Python half's port, and down stops the service if it still runs. Two nested shadows make
 * the RTT manager and global settings refuse.
 */
package app.mitaza;

import static app.mitaza.Radar.app;
import static app.mitaza.Radar.get;
import static app.mitaza.Radar.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.MacAddress;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiRttManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The scanning service, started as the system would, and the page's API over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class RadarServiceTest {
    /**
     * The BSSID of the only access point in the scan; the Wi-Fi test expects it back and the RTT
     * tests range to it.
     */
    private static final String HOME = "aa:bb:cc:dd:ee:01";

    /**
     * Assigned by each test that starts the service so that down can stop it.
     */
    private ServiceController<RadarService> service;

    @Before public void up() {
        Radar.phoneReady();
        Radar.accessPoints(Radar.accessPoint("home", HOME, -50, 2437));
    }

    @After public void down() {
        // Some tests stop the service themselves, so down stops it only while it still runs.
        if (RadarService.isRunning()) Radar.stop(service);
    }

    @Test public void noticeShowsCountsAndAddress() {
        service = Radar.start();
        Radar.advertise("11:22:33:44:55:66", "Tag", -80);
        // The notice is refreshed with each alert poll, every 4 s.
        Radar.pass(Duration.ofSeconds(4));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // HOME and Tag make one Wi-Fi and one BLE device, and the notice ends with the loopback
        // address on the port the service chose.
        String expected = "1 Wi-Fi, 1 BLE  -  127.0.0.1:" + RadarService.port();
        // Notification id 1 is the service's own notice. It may still show older counts, so keep
        // idling until the text matches.
        Radar.await("the notice", () -> shadowOf(nm).getNotification(1)
                .extras.getString(Notification.EXTRA_TEXT).endsWith(expected));
    }

    @Test public void servesThePageAndRefusesUnknownPaths() {
        service = Radar.start();
        // The root path serves the page, recognised by its title.
        assertTrue(get("/").contains("<title>Signal Radar</title>"));
        assertEquals(200, Radar.code);
        get("/api/nothing");
        // An unknown path under /api gets 404, not the page.
        assertEquals(404, Radar.code);
    }

    @Test public void wifiListsAccessPointsAndRefusesAScanTooSoon() throws Exception {
        service = Radar.start();
        // The first Wi-Fi result is HOME exactly as set up: SSID, BSSID and level.
        JSONObject ap = json("/api/wifi").getJSONArray("results").getJSONObject(0);
        assertEquals("home", ap.getString("ssid"));
        assertEquals(HOME, ap.getString("bssid"));
        assertEquals(-50, ap.getInt("level"));
        // The first scan request is accepted; a second one straight after is refused as too soon.
        assertTrue(json("/api/wifi/scan").getBoolean("requested"));
        assertFalse(json("/api/wifi/scan").getBoolean("requested"));
    }

    @Test public void bleListsAdvertisementsAndReportsBluetoothOff() throws Exception {
        service = Radar.start();
        Radar.advertise("11:22:33:44:55:66", "Tag", -60);
        JSONObject device = json("/api/ble").getJSONArray("results").getJSONObject(0);
        assertEquals("Tag", device.getString("name"));
        assertEquals(-60, device.getInt("rssi"));
        // Manufacturer data is keyed by the company id in decimal, 76 for 0x004c, with the payload
        // as hex. The 16-bit UUID 0x180f comes back in its full form on the Bluetooth base UUID.
        assertEquals("1234", device.getJSONObject("manufacturer").getString("76"));
        assertEquals("0000180f-0000-1000-8000-00805f9b34fb",
                device.getJSONArray("service_uuids").getString(0));

        // With the adapter off, the endpoint returns an error field instead of results.
        shadowOf(Radar.adapter()).setEnabled(false);
        assertEquals("bluetooth", json("/api/ble").getString("error"));
    }

    @Test public void locationCarriesAFixAfterARequest() throws Exception {
        service = Radar.start();
        // A viewer is open so the location request can be asked through it.
        Robolectric.buildActivity(ViewerActivity.class).setup();
        json("/api/location/request");
        LocationManager lm = app().getSystemService(LocationManager.class);
        // The listener is registered asynchronously, so the test waits for it before feeding in a
        // fix.
        Radar.await("location updates", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Radar.fix is 52.52, 13.405 at 8 m accuracy, and the API is expected to return these
        // values unchanged.
        shadowOf(lm).simulateLocation(Radar.fix());
        Radar.await("the fix", () -> get("/api/location").contains("\"ok\":true"));
        JSONObject where = json("/api/location");
        assertEquals(52.52, where.getDouble("lat"), 1e-9);
        assertEquals(13.405, where.getDouble("lon"), 1e-9);
        assertEquals(8, where.getInt("accuracy_m"));
    }

    @Test public void locationStartsFromTheControlScreenWhenAnotherPermissionIsMissing() throws Exception {
        // Only BLUETOOTH_SCAN is refused; the location grants stay in place.
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        service = Radar.start();
        // No viewer is open; the bridge would keep one from an earlier test.
        Radar.clear(ViewerActivity.class, "current");
        // With only the control screen open, the location request must still start updates.
        Robolectric.buildActivity(MainActivity.class).setup();
        json("/api/location/request");
        LocationManager lm = app().getSystemService(LocationManager.class);
        Radar.await("location updates", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test public void sensorsGiveHeadingAndSteps() throws Exception {
        SensorManager sm = app().getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(rotation);
        shadowOf(sm).addSensor(counter);
        // The bridge keeps the first sensor manager it was given for the life of the process;
        // each test here has a new one.
        Radar.clear(SensorBridge.class, "manager");
        service = Radar.start();

        // A quarter turn about the vertical axis.
        float half = (float) Math.sin(Math.PI / 4);
        // half is sin(π/4) ≈ 0.7071, so the vector is x, y, z = 0, 0, 0.7071 with w = 0.7071. That
        // is a rotation of 2·asin(0.7071) = 90° about z, which the service should report as
        // heading 270.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, half, half}).build());
        // The step counter reports totals since boot, 5000 and then 5030. Steps count from the
        // first reading, so 5030 - 5000 = 30.
        for (float total : new float[] {5000, 5030})
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(counter).setValues(new float[] {total}).build());

        JSONObject read = json("/api/sensors");
        assertTrue(read.getBoolean("valid"));
        // 270 within 0.1 degrees for that quarter turn.
        assertEquals(270.0, read.getDouble("heading"), 0.1);
        assertEquals(30, read.getInt("steps"));
    }

    @Test public void rttRangesToAnAccessPointInTheScan() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        // One builder makes both results, so the failing one keeps everything set before it and
        // differs only in status.
        RangingResult.Builder ranged = new RangingResult.Builder()
                .setMacAddress(MacAddress.fromString(HOME)).setRangingTimestampMillis(1);
        shadowOf(app().getSystemService(WifiRttManager.class)).setRangeResults(List.of(
                ranged.setStatus(RangingResult.STATUS_SUCCESS).setDistanceMm(4200)
                        .setDistanceStdDevMm(300).setRssi(-55).build(),
                ranged.setStatus(RangingResult.STATUS_FAIL).build()));
        service = Radar.start();
        // supported is true because the Wi-Fi RTT feature was switched on before the start.
        assertTrue(json("/api/rtt").getBoolean("supported"));

        json("/api/rtt/start?bssid=" + HOME);
        // Three simulated seconds let every ranging attempt run and finish before the poll.
        Radar.pass(Duration.ofSeconds(3));
        JSONObject run = json("/api/rtt/poll");
        assertTrue(run.getBoolean("done"));
        assertEquals("", run.getString("error"));
        // Four attempts, each with one successful result.
        JSONArray results = run.getJSONArray("results");
        assertEquals(4, results.length());
        JSONObject first = results.getJSONObject(0);
        // The entry carries the successful result's numbers: 4200 mm, a spread of 300 mm, and -55
        // dBm.
        assertEquals(4200, first.getInt("distance_mm"));
        assertEquals(300, first.getInt("stddev_mm"));
        assertEquals(-55, first.getInt("rssi"));

        // A BSSID that is not in the scan has nothing to range to, and the poll reports no_anchor.
        json("/api/rtt/start?bssid=00:00:00:00:00:09");
        assertEquals("no_anchor", json("/api/rtt/poll").getString("error"));
    }

    /** Ranging needs a location grant, which the system checks as ranging starts. */
    @Implements(WifiRttManager.class)
    public static class RefusingRtt extends ShadowWifiRttManager {
        @Implementation @Override
        protected void startRanging(RangingRequest request, Executor executor, RangingResultCallback callback) {
            // Every startRanging under this shadow fails, whatever the request holds.
            throw new SecurityException("ACCESS_FINE_LOCATION");
        }
    }

    @Config(shadows = RefusingRtt.class)
    @Test public void rttWithoutTheRightReportsIt() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        service = Radar.start();
        json("/api/rtt/start?bssid=" + HOME);
        // The SecurityException from startRanging is reported as the error permission in the next
        // poll.
        assertEquals("permission", json("/api/rtt/poll").getString("error"));
    }

    @Test public void tuningReplaysSavedChoicesTakesTheLocksAndReportsThem() throws Exception {
        // commit writes synchronously, so the saved choice is on disk before the service starts
        // and replays it.
        app().getSharedPreferences("tune", Context.MODE_PRIVATE).edit()
                .putBoolean("multicast", true).commit();
        service = Radar.start();
        assertTrue(json("/api/tune").getBoolean("multicast_held"));
        // Hold on takes both a wake lock and a Wi-Fi lock, and the response reports each one.
        JSONObject held = json("/api/tune/hold?on=1");
        assertTrue(held.getBoolean("wake_held"));
        assertTrue(held.getBoolean("wifi_lock_held"));
        // Every tune response reports all the switches, so each assertion reads the field its call
        // changed.
        assertFalse(json("/api/tune/multicast?on=0").getBoolean("multicast_held"));
        assertFalse(json("/api/tune/hold?on=0").getBoolean("wake_held"));

        // Turning always-on on reports multicast held again, after it was switched off above, and
        // sends ACTION_START to the service.
        JSONObject always = json("/api/tune/always_on?on=1");
        assertTrue(always.getBoolean("always_on"));
        assertTrue(always.getBoolean("multicast_held"));
        assertEquals(RadarService.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
        // Turning always-on off leaves the wake lock released.
        assertFalse(json("/api/tune/always_on?on=0").getBoolean("wake_held"));
    }

    /**
     * Writing a global setting needs a right that apps are not given. Background Wi-Fi scanning is
     * off on this phone.
     */
    @Implements(Settings.Global.class)
    public static class RefusingGlobal extends ShadowSettings.ShadowGlobal {
        /**
         * Every write to a global setting fails, as it does for an app without that right.
         */
        @Implementation protected static boolean putString(ContentResolver cr, String name, String value) {
            throw new SecurityException("WRITE_SECURE_SETTINGS");
        }

        @Implementation protected static String getString(ContentResolver cr, String name) {
            // A read of wifi_scan_always_enabled answers 0; any other name falls through to the
            // normal shadow.
            return "wifi_scan_always_enabled".equals(name) ? "0" : ShadowSettings.ShadowGlobal.getString(cr, name);
        }
    }

    @Config(shadows = RefusingGlobal.class)
    @Test public void scanAlwaysWithoutTheRightReportsItAndAsksTheSystem() throws Exception {
        service = Radar.start();
        // The failed write is reported as write_settings, and the system's own scan-always request
        // screen is opened instead.
        assertEquals("write_settings", json("/api/tune/scan_always?on=1").getString("error"));
        assertEquals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE,
                shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test public void tuneOpensSettingsScreens() {
        service = Radar.start();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The call answers at once, and the screen starts the settings activity afterwards, so the
        // test waits for it.
        assertEquals("{\"ok\":true}", get("/api/tune/open?target=location"));
        Radar.await("the settings screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test public void updateInstallsADownloadedFile() throws Exception {
        // Port 0 lets the system pick a free port. The server answers /app.apk with 4096 zero
        // bytes and every other path with 10.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            byte[] body = new byte[exchange.getRequestURI().getPath().equals("/app.apk") ? 4096 : 10];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            service = Radar.start();
            String base = "/api/update/install?url=http://127.0.0.1:" + files.getAddress().getPort();

            // Until the app may install packages, the call fails and opens the unknown-sources
            // settings for this package.
            JSONObject refused = json(base + "/app.apk");
            assertFalse(refused.getBoolean("ok"));
            Intent settings = shadowOf(app()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:app.mitaza", settings.getDataString());

            shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
            assertTrue(json(base + "/app.apk").getBoolean("ok"));
            Intent installer = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The download goes to the installer as a content URI under the app's file provider,
            // with the package-archive type.
            assertEquals("content://app.mitaza.files/files/update.apk", installer.getDataString());
            assertEquals("application/vnd.android.package-archive", installer.getType());

            // A 10-byte file is rejected with the same detail as a URL nobody answers, here port 1
            // on loopback.
            assertEquals("the downloaded file is missing or empty",
                    json(base + "/small.apk").getString("detail"));
            assertEquals("the downloaded file is missing or empty",
                    json("/api/update/install?url=http://127.0.0.1:1/none.apk").getString("detail"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            files.stop(0);
        }
    }

    @Test public void overlayShowsTakesPinsAndHides() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        service = Radar.start();
        get("/api/overlay/show");
        ServiceController<OverlayService> overlay = Radar.startNext(OverlayService.class);
        WindowManager window = overlay.get().getSystemService(WindowManager.class);
        ShadowWindowManagerImpl shadowWindow = Shadow.extract(window);
        // The overlay adds its view to the window manager, and the first view there is the radar
        // view.
        RadarOverlayView view = (RadarOverlayView) shadowWindow.getViews().get(0);
        assertTrue(json("/api/status").getBoolean("overlay_showing"));

        Radar.call("POST", "/api/overlay/pins", "{\"pins\":[{\"bearing\":90,\"emoji\":\"x\"}]}");
        // One pin at bearing 90. Pins reach the view on the main thread, so the test waits until
        // the view holds one.
        Radar.await("the pins", () -> ((JSONArray) Radar.field(RadarOverlayView.class, "pins", view)).length() == 1);

        // A frame and a pin update still queued when the hide is handled find no view.
        OverlayService.push("{\"blips\":[],\"threat\":0}");
        Radar.call("POST", "/api/overlay/pins", "{\"pins\":[]}");
        get("/api/overlay/hide");
        // The hide intent is delivered straight to the service. Its view must be gone from the
        // window, and the service must have stopped itself.
        overlay.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowWindow.getViews().isEmpty());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.destroy();
        // Once the overlay is destroyed, the status reports it as not showing.
        assertFalse(json("/api/status").getBoolean("overlay_showing"));
    }

    @Test public void stopEndsServiceServerAndPort() {
        // A stop that arrives while the Python half is still starting stops it too.
        RadarService.startScanning(app());
        Radar.stop(Radar.startNext(RadarService.class));
        // A stop during startup still leaves the port at 0.
        assertEquals(0, RadarService.port());

        service = Radar.start();
        int port = RadarService.port();
        Radar.stop(service);
        assertFalse(RadarService.isRunning());
        assertEquals(0, RadarService.port());
        // After stop, nothing accepts connections on the old port.
        assertFalse(Radar.listening(port));
        // The service called stopSelf rather than only being destroyed from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void startFromTheScreenShowsTheAddressOpensTheViewerAndStops() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.start).performClick();
        // Start went through the real button, so the service is run from the intent it sent rather
        // than through Radar.start.
        service = Radar.startNext(RadarService.class);
        Radar.await("the port", () -> RadarService.port() > 0);
        String page = "http://127.0.0.1:" + RadarService.port() + "/";
        // Two simulated seconds pass so the screen can update its status before the test reads it.
        Radar.pass(Duration.ofSeconds(2));
        // The status shows the address without its trailing slash, one nearby access point (HOME)
        // and no BLE devices.
        assertEquals("Scanning.\nAddress: " + page.substring(0, page.length() - 1)
                + "\nWi-Fi: 1 nearby\nBluetooth LE: 0 nearby",
                ((TextView) screen.findViewById(R.id.status)).getText().toString());

        // Start opens the viewer by itself once the page is up.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        assertEquals(page, shadowOf((WebView) viewer.findViewById(R.id.web)).getLastLoadedUrl());

        screen.findViewById(R.id.stop).performClick();
        // peek leaves the stop intent queued, so Radar.stop takes it and delivers it to the
        // service.
        assertEquals(RadarService.ACTION_STOP, shadowOf(app()).peekNextStartedService().getAction());
        Radar.stop(service);
    }

    @Test public void openInBrowserUsesAKnownBrowserOrSaysThereIsNone() {
        service = Radar.start();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.browser).performClick();
        // With no browser activity registered, the button shows the no-browser toast.
        assertEquals(screen.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());

        String url = "http://127.0.0.1:" + RadarService.port() + "/";
        // After an activity is registered for a known browser package, the next click opens the
        // page there by package and URL.
        ResolveInfo brave = new ResolveInfo();
        brave.activityInfo = new android.content.pm.ActivityInfo();
        brave.activityInfo.packageName = "com.brave.browser";
        brave.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.brave.browser"), brave);
        screen.findViewById(R.id.browser).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.brave.browser", opened.getPackage());
        assertEquals(url, opened.getDataString());
    }

    @Test public void tileStopsARunningService() {
        service = Radar.start();
        // The tile sees the running service and sends ACTION_STOP rather than ACTION_START.
        Robolectric.buildService(RadarTileService.class).create().get().onClick();
        assertEquals(RadarService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
    }
}

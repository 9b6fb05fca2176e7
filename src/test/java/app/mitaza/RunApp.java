/*
 * Drives the app under Robolectric through a session like one on a phone, then prints the status
 * line and each new notification for a person to read. The test grants permissions, adds rotation
 * and step sensors, turns on Wi-Fi RTT, loads sample access points and presses start. It then
 * loops for radar.seconds seconds, 10 by default, feeding sample advertisements and sensor
 * readings. Between steps, serve plays the system's part for started services, screens and the
 * notification shade. Ranging answers RTT requests from RANGES.
 */
package app.mitaza;

import static app.mitaza.Radar.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.ResponderConfig;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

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

/**
 * Starts the app as a phone would, for a person to try (the default test run leaves it out):
 * {@code mvn -B test -Dtest=RunApp -Dradar.seconds=60}, and meanwhile
 * {@code curl http://127.0.0.1:PORT/api/wifi} with the port that the status prints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunApp.Ranging.class)
public class RunApp {
    /** The sample access points' distances, in mm, as the ranging service measures them. */
    private static final Map<String, Integer> RANGES = Map.of(
            "aa:bb:cc:dd:ee:01", 2400, "aa:bb:cc:dd:ee:02", 16300, "aa:bb:cc:dd:ee:03", 197000);

    /**
     * One controller per service class name, so a repeated start reaches the same live instance;
     * the entry is dropped once that service stops itself.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Holds every "title: text" line already printed, so each notification is printed only once.
     */
    private final Set<String> shade = new HashSet<>();
    private final SensorManager sensors = app().getSystemService(SensorManager.class);
    private final LocationManager location = app().getSystemService(LocationManager.class);
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    /**
     * Set after the first simulated fix, so at most one location is ever sent.
     */
    private boolean located;

    @Test public void run() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.grant).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        Radar.phoneReady();
        // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission asked for comes back granted.
        screen.onRequestPermissionsResult(11, asked, new int[asked.length]);
        // The user allows drawing over other apps on the settings screen that Overlay on needs.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(counter);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        // Sample results in place of the radios.
        Radar.accessPoints(Radar.accessPoint("home", "aa:bb:cc:dd:ee:01", -48, 2437),
                Radar.accessPoint("cafe", "aa:bb:cc:dd:ee:02", -71, 5180),
                Radar.accessPoint("street", "aa:bb:cc:dd:ee:03", -86, 2412));

        screen.findViewById(R.id.start).performClick();
        // Robolectric only queues started services, so each check runs serve; otherwise
        // RadarService would never start and the port would stay at zero.
        Radar.await("the port", () -> { serve(); return RadarService.port() > 0; });
        hear();
        Radar.pass(Duration.ofSeconds(2));
        System.out.println(status(screen));

        // With the default of 10 the loop runs for 10000 ms of wall time.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("radar.seconds", 10);
        // Each tick advances the main looper by 200 ms and also sleeps 200 ms. Sensor events go
        // out on ticks 0, 5, 10 and so on.
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            hear();
            if (tick % 5 == 0) sense(tick);
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Radar.sleep(200);
        }

        screen.findViewById(R.id.stop).performClick();
        serve();
        Radar.pass(Duration.ofSeconds(2));
        System.out.println(status(screen));
    }

    private static void hear() {
        Radar.advertise("10:00:00:00:00:01", "Keys", -62);
        Radar.advertise("10:00:00:00:00:02", "", -80);
    }

    /** A heading that turns 10 degrees a second, a step total that rises, and a fix once asked. */
    private void sense(int tick) {
        // On each call the heading is tick*2 degrees, and the four values are a rotation
        // quaternion about the z axis: (0, 0, sin(θ/2), cos(θ/2)). At tick 45 this is 90°, giving
        // about (0, 0, 0.707, 0.707), and the step total is 8000 + 45/3 = 8015.
        double half = Math.toRadians(tick * 2) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[] {8000 + tick / 3}).build());
        // A fix is only simulated once the app has registered a location listener, since before
        // that nothing would receive it.
        if (!located && !shadowOf(location).getLocationUpdateListeners().isEmpty()) {
            shadowOf(location).simulateLocation(Radar.fix());
            located = true;
        }
    }

    /**
     * Does what the system does with each service start and screen that the app sends, and shows
     * each new notification once, as the shade would.
     */
    private void serve() {
        // Drains the queue of started services. The first start of a class builds and creates its
        // service, and every start delivers onStartCommand with flags 0 and start id 1.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> s = services.get(name);
            if (s == null) services.put(name, s = Robolectric.buildService(type(name), i).create());
            s.withIntent(i).startCommand(0, 1);
            // Destroying and removing the stopped service means a later start builds a fresh
            // instance.
            if (shadowOf(s.get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        // Only ViewerActivity is built. Intents with no component, or for other screens, are
        // consumed and dropped.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ViewerActivity.class.getName()))
                Robolectric.buildActivity(ViewerActivity.class, i).setup();
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            // A missing title or text is concatenated as the string "null".
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shade.add(shown)) System.out.println(shown);
        }
    }

    private static Class<? extends Service> type(String name) {
        try {
            // The class name comes from the started intent. A name that does not load becomes an
            // AssertionError, which fails the test.
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String status(MainActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /** The ranging service: each sample access point asked for answers with its distance. */
    @Implements(WifiRttManager.class)
    public static class Ranging {
        @Implementation protected boolean isAvailable() { return true; }

        @Implementation protected void startRanging(RangingRequest request, Executor executor,
                                                    RangingResultCallback callback) {
            List<RangingResult> results = new ArrayList<>();
            for (ResponderConfig peer : request.getRttResponders()) {
                // A responder is looked up by its MAC string. For example, aa:bb:cc:dd:ee:02
                // answers 16300 mm, that is 16.3 m. An unknown address gets STATUS_FAIL with
                // distance 0.
                Integer mm = RANGES.get(peer.getMacAddress().toString());
                results.add(new RangingResult.Builder().setMacAddress(peer.getMacAddress())
                        .setRangingTimestampMillis(System.currentTimeMillis())
                        .setStatus(mm == null ? RangingResult.STATUS_FAIL : RangingResult.STATUS_SUCCESS)
                        .setDistanceMm(mm == null ? 0 : mm).setDistanceStdDevMm(300).setRssi(-55).build());
            }
            // Results are handed to the caller's executor, so the callback runs wherever the app
            // chose rather than inside startRanging.
            executor.execute(() -> callback.onRangingResults(results));
        }
    }
}

package app.mitaza;

import static app.mitaza.Radar.app;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as a phone would, for a person to try (the default test run leaves it out):
 * {@code mvn -B test -Dtest=RunApp -Dradar.seconds=60}, and meanwhile
 * {@code curl http://127.0.0.1:PORT/api/wifi} with the port that the status prints.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test public void run() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.grant).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        Radar.phoneReady();
        screen.onRequestPermissionsResult(11, asked, new int[asked.length]);
        // Sample results in place of the radios.
        Radar.accessPoints(Radar.accessPoint("home", "aa:bb:cc:dd:ee:01", -48, 2437),
                Radar.accessPoint("cafe", "aa:bb:cc:dd:ee:02", -71, 5180),
                Radar.accessPoint("street", "aa:bb:cc:dd:ee:03", -86, 2412));

        screen.findViewById(R.id.start).performClick();
        ServiceController<RadarService> service = Radar.startNext(RadarService.class);
        Radar.await("the port", () -> RadarService.port() > 0);
        hear();
        Radar.pass(Duration.ofSeconds(2));
        System.out.println(status(screen));

        long end = System.currentTimeMillis() + 1000L * Long.getLong("radar.seconds", 10);
        while (System.currentTimeMillis() < end) {
            hear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Radar.sleep(200);
        }

        screen.findViewById(R.id.stop).performClick();
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        service.destroy();
        Radar.pass(Duration.ofSeconds(2));
        System.out.println(status(screen));
    }

    private static void hear() {
        Radar.advertise("10:00:00:00:00:01", "Keys", -62);
        Radar.advertise("10:00:00:00:00:02", "", -80);
    }

    private static String status(MainActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }
}

/*
 * Drives the running scanner with simulated BLE advertisements and checks what reaches the user:
 * the alert list read back from the Python module, the alert notifications, and the floating
 * overlay's frames and tones. Before each test the phone is made ready, one distant access point
 * is put in the Wi-Fi scan, and RadarService is started through Radar, which waits for the Python
 * half's port. After each test Radar.stop ends it, so every test begins with a fresh service.
 */
package app.mitaza;

import static app.mitaza.Radar.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.chaquo.python.Python;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;

/** Devices that come close become notifications, and the floating radar draws and beeps. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Created in up and handed to Radar.stop in down; the tests themselves never touch it.
     */
    private ServiceController<RadarService> service;

    @Before public void up() {
        Radar.phoneReady();
        // About 170 m away by free-space path loss: heard, but never in range.
        Radar.accessPoints(Radar.accessPoint("far", "aa:bb:cc:dd:ee:02", -85, 2437));
        service = Radar.start();
    }

    @After public void down() {
        Radar.stop(service);
    }

    @Test public void closeDevicesBecomeNotificationsOncePerVisit() throws Exception {
        Radar.advertise("10:00:00:00:00:01", "Keys", -45);
        Radar.advertise("10:00:00:00:00:02", "", -48);
        for (int i = 3; i <= 7; i++) Radar.advertise("10:00:00:00:00:0" + i, "Tag " + i, -50);
        Radar.advertise("10:00:00:00:00:99", "Far", -90);
        // Seven advertisers between -45 and -50 dBm count as close. The one at -90 dBm must not,
        // so the total is seven, not eight.
        Radar.await("seven alerts", () -> alerts().length() == 7);

        // Moving the simulated clock on four seconds lets one alert poll run, and that poll posts
        // the notifications.
        Radar.pass(Duration.ofSeconds(4));
        // The first five in a poll are shown; the nameless one goes by its address.
        Radar.await("five notifications", () -> notices().size() == 5);
        // The five shown follow the advertising order: Keys, the nameless device, then Tags 3 to
        // 5. Tags 6 and 7 are alerts but are not among them.
        assertEquals(Set.of("Keys", "10:00:00:00:00:02", "Tag 3", "Tag 4", "Tag 5"), notices().keySet());
        // The text joins the radio, the RSSI and a rounded distance; -45 dBm is expected to read
        // as about 1 m.
        assertEquals("Bluetooth LE, -45 dBm, about 1 m", notices().get("Keys"));
        // The -90 dBm device leaves no entry in the alert list at all.
        assertFalse(alerts().toString().contains("Far"));

        // Still in range a few polls later: no second alert.
        for (int i = 0; i < 3; i++) {
            Radar.advertise("10:00:00:00:00:01", "Keys", -45);
            Radar.sleep(1_200);
        }
        // Three more sightings of Keys while it stays close leave the count at seven.
        assertEquals(7, alerts().length());
    }

    @Test public void overlayDrawsFramesAndBeepsWhileADeviceIsClose() throws Exception {
        // Drawing over other apps is allowed first; the GET then asks the service to send
        // OverlayService its intent, which startNext runs.
        ShadowSettings.setCanDrawOverlays(true);
        Radar.get("/api/overlay/show");
        ServiceController<OverlayService> overlay = Radar.startNext(OverlayService.class);
        // The view is private to the service, so it is read by reflection.
        RadarOverlayView view = (RadarOverlayView) Radar.field(OverlayService.class, "view", overlay.get());
        Radar.advertise("10:00:00:00:00:01", "Keys", -45);

        Radar.await("a close frame", () -> (int) Radar.field(RadarOverlayView.class, "threat", view) == 1);
        // The frame holds two blips while only the far access point from setup and Keys have been
        // heard.
        assertEquals(2, ((JSONArray) Radar.field(RadarOverlayView.class, "blips", view)).length());
        // The banner is the device name followed by its rounded distance.
        assertEquals("Keys 1 m", Radar.field(RadarOverlayView.class, "banner", view));
        Radar.await("a beep", () -> !ShadowToneGenerator.getPlayedTones().isEmpty());

        // Unheard for longer than the scanner's window, the device leaves range.
        Radar.pass(Duration.ofSeconds(13));
        Radar.await("a quiet frame", () -> (int) Radar.field(RadarOverlayView.class, "threat", view) == 0);
        // Beeps are counted once the frame is quiet. A further second of real time and three
        // simulated seconds must add none, so beeping ends with the threat.
        int beeps = ShadowToneGenerator.getPlayedTones().size();
        Radar.sleep(1_000);
        Radar.pass(Duration.ofSeconds(3));
        assertEquals(beeps, ShadowToneGenerator.getPlayedTones().size());
        // Destroyed here because down only stops RadarService.
        overlay.destroy();
    }

    /**
     * Asks the Python module for its alerts as JSON text, passing 0, and turns malformed JSON into
     * a test failure.
     */
    private static JSONArray alerts() {
        try {
            return new JSONArray(Python.getInstance().getModule("signal_radar.android_entry")
                    .callAttr("alerts_json", 0).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The alert notifications, text by title. */
    private static Map<String, String> notices() {
        // Only the radar.alerts channel counts, which leaves out other notifications such as the
        // service's notice. toMap throws if two alerts share a title, so titles must be unique.
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> n.getChannelId().equals("radar.alerts"))
                .collect(Collectors.toMap(n -> n.extras.getString(Notification.EXTRA_TITLE),
                        n -> n.extras.getString(Notification.EXTRA_TEXT)));
    }
}

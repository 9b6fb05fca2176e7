/*
 * Checks the control screen, the quick-settings tile and the in-app viewer while no scanner runs.
 * It covers the status and permission notes, the permission request behind Grant and Start, and
 * the intents sent to RadarService. It also covers how the viewer's WebView clients filter
 * addresses, handle Back, and pass the page's camera and location requests on as Android
 * permissions. Most tests build MainActivity through open, which switches Location off first.
 * Tests that need grants call Radar.phoneReady before the step that checks them.
 */
package app.mitaza;

import static app.mitaza.Radar.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The control screen, the tile and the viewer while the scanner is stopped. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    /**
     * Location is switched off before setup, so the screen sees it off from its first state.
     * Without grants this produces both notes.
     */
    private MainActivity open() {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void stoppedScreenShowsStatusAndNotes() {
        MainActivity screen = open();
        // No service has been started, so the status line reads Stopped.
        assertEquals("Stopped.", text(screen, R.id.status));
        TextView notes = screen.findViewById(R.id.notes);
        assertEquals(View.VISIBLE, notes.getVisibility());
        // A fresh app holds no grants, so the notes begin with the missing-permission line and end
        // with the location-off note.
        assertTrue(notes.getText().toString().startsWith("Some permissions are still missing"));
        assertTrue(notes.getText().toString().endsWith(screen.getString(R.string.note_location_off)));
        // Stop stays disabled while nothing runs.
        assertFalse(screen.findViewById(R.id.stop).isEnabled());
    }

    @Test public void grantAsksForWhatIsMissingAndIsDisabledOnceGranted() {
        MainActivity screen = open();
        screen.findViewById(R.id.grant).performClick();
        // The request holds four permissions, fine location first. These are the four that
        // Radar.phoneReady grants.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(4, asked.length);

        Radar.phoneReady();
        // 11 is the request code Grant uses. Each zero is PackageManager.PERMISSION_GRANTED, one
        // for each of the four permissions.
        screen.onRequestPermissionsResult(11, asked, new int[] {0, 0, 0, 0});
        // All grants are held and phoneReady has switched Location back on, so Grant has nothing
        // left to ask for and the notes are hidden.
        assertFalse(screen.findViewById(R.id.grant).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.notes).getVisibility());
    }

    @Test public void startWithoutPermissionsAsksInstead() {
        MainActivity screen = open();
        screen.findViewById(R.id.start).performClick();
        // Start without grants asks for them with the same code 11 instead of sending its intent.
        assertEquals(11, shadowOf(screen).getLastRequestedPermission().requestCode);
        // getNextStartedService returns null because no service intent was sent.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test public void startSendsTheStartIntent() {
        Radar.phoneReady();
        MainActivity screen = open();
        screen.findViewById(R.id.start).performClick();
        Intent sent = shadowOf(app()).getNextStartedService();
        // Start sends an explicit intent to RadarService carrying ACTION_START.
        assertEquals(RadarService.ACTION_START, sent.getAction());
        assertEquals(RadarService.class.getName(), sent.getComponent().getClassName());
    }

    @Test public void viewerAndBrowserSayNotRunningWhileStopped() {
        MainActivity screen = open();
        // Viewer and Open in browser both need a running server's address; while stopped, each
        // shows the not-running toast instead.
        screen.findViewById(R.id.viewer).performClick();
        assertEquals(screen.getString(R.string.not_running), ShadowToast.getTextOfLatestToast());
        // Resetting makes the second toast checked on its own rather than left over from the
        // first.
        ShadowToast.reset();
        screen.findViewById(R.id.browser).performClick();
        assertEquals(screen.getString(R.string.not_running), ShadowToast.getTextOfLatestToast());
        // Neither button opened an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test public void tileAsksTheServiceToStart() {
        // The tile is created but not bound. With the service stopped, onClick alone sends
        // ACTION_START.
        RadarTileService tile = Robolectric.buildService(RadarTileService.class).create().get();
        tile.onClick();
        assertEquals(RadarService.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test public void viewerWithoutAddressSaysNotRunning() {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        WebView web = viewer.findViewById(R.id.web);
        // Without EXTRA_URL the viewer loads a plain message as data instead of a page.
        assertEquals("The scanner is not running.", shadowOf(web).getLastLoadData().data);
    }

    @Test public void viewerAllowsOnlyLoopbackAndMapTiles() {
        Intent intent = new Intent(app(), ViewerActivity.class)
                .putExtra(ViewerActivity.EXTRA_URL, "http://127.0.0.1:8080/");
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        WebView web = viewer.findViewById(R.id.web);
        // The address passed in EXTRA_URL is loaded exactly as given.
        assertEquals("http://127.0.0.1:8080/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        for (String ok : new String[] {"http://127.0.0.1:8080/api/wifi", "http://LOCALHOST:1/",
                "https://tile.openstreetmap.org/1/2/3.png", "https://a.tile.openstreetmap.org/4.png"}) {
            assertFalse(ok, client.shouldOverrideUrlLoading(web, request(ok)));
            assertNull(ok, client.shouldInterceptRequest(web, request(ok)));
        }
        // Refused: another host, HTTPS to loopback, HTTP to the tile host, a host that only begins
        // with the tile host's name, and the file and javascript schemes. Each one is kept from
        // navigation and answered with a text/plain response in place of the real one.
        for (String no : new String[] {"http://example.com/", "https://127.0.0.1/",
                "http://tile.openstreetmap.org/1.png", "https://tile.openstreetmap.org.example.com/",
                "file:///etc/hosts", "javascript:alert(1)"}) {
            assertTrue(no, client.shouldOverrideUrlLoading(web, request(no)));
            WebResourceResponse blocked = client.shouldInterceptRequest(web, request(no));
            assertEquals(no, "text/plain", blocked.getMimeType());
        }
    }

    @Test public void viewerBackWalksHistoryThenCloses() {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        WebView web = viewer.findViewById(R.id.web);
        // With history, Back goes back one page and the viewer stays open. Once there is no
        // history, Back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        viewer.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(viewer.isFinishing());
        shadowOf(web).setCanGoBack(false);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test public void viewerGrantsThePageTheCameraOnlyOnceTheAppHoldsIt() {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        WebChromeClient chrome = shadowOf((WebView) viewer.findViewById(R.id.web)).getWebChromeClient();
        // A one-slot array lets the anonymous request record which answer it received.
        String[] answer = new String[1];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:1/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "grant " + resources[0]; }
            @Override public void deny() { answer[0] = "deny"; }
        };
        // The app itself does not hold CAMERA, so the page is denied and the app asks Android for
        // CAMERA.
        chrome.onPermissionRequest(request);
        assertEquals("deny", answer[0]);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);

        // Once the app holds CAMERA, the same request is granted for exactly the resource the page
        // named.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(request);
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
    }

    @Test public void viewerAsksLocationForThePageThenStartsIt() {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // The request is only run once the main looper is idled. The open viewer then asks for the
        // permission with request code 22.
        LocationBridge.request(app());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(22, asked.requestCode);

        Radar.phoneReady();
        // new int[4] is all zeros, which means every permission was granted. After this answer the
        // bridge registers for location updates.
        viewer.onRequestPermissionsResult(22, asked.requestedPermissions, new int[4]);
        LocationManager lm = app().getSystemService(LocationManager.class);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        LocationBridge.stop(app());
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A minimal main-frame GET for the URL, which is enough for both WebViewClient checks.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

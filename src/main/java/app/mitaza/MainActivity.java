/*
 * Shows the scanner's state and lets the user grant permissions, start or stop RadarService, and
 * open the local page. While resumed, refresh redraws the status every REFRESH_MS from
 * RadarService's port, counts and problems. Start asks for missing permissions first; with none
 * missing it starts the service and polls for a port through openWhenReady, opening ViewerActivity
 * once one appears. A weak static reference lets LocationBridge reach the latest instance without
 * keeping it alive.
 */
package app.mitaza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * The control screen: grant the permissions, start, stop, and open the
 * viewer in the app or in a browser.
 */
public final class MainActivity extends Activity {

    /**
     * Shared with LocationBridge.request(), which asks through this activity; any result only
     * triggers show().
     */
    static final int REQUEST_PERMISSIONS = 11;
    private static final long REFRESH_MS = 2_000L;

    /**
     * Set in onCreate, so last() returns the most recently created instance, even a paused one,
     * until it is collected.
     */
    private static WeakReference<MainActivity> current;

    private TextView status;
    private TextView notes;
    private Button start;
    private Button stop;
    private Button grant;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every REFRESH_MS; onResume removes any pending copy before posting, so only
     * one chain runs, and onPause ends it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            show();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    /** Opens the viewer as soon as the service reports a port. Posted from
     *  "Start" only. */
    private final Runnable openWhenReady = new Runnable() {
        @Override public void run() {
            // The viewer opens on its own at most once for this activity instance, since
            // autoOpened is never cleared here.
            if (autoOpened) return;
            if (RadarService.port() > 0) {
                autoOpened = true;
                openViewer();
            } else if (RadarService.isRunning() && openTries++ < 24) {
                handler.postDelayed(this, 500);
            }
        }
    };
    private boolean autoOpened;
    private int openTries;

    static MainActivity last() {
        return current == null ? null : current.get();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        setContentView(R.layout.activity_main);

        status = findViewById(R.id.status);
        notes = findViewById(R.id.notes);
        start = findViewById(R.id.start);
        stop = findViewById(R.id.stop);
        grant = findViewById(R.id.grant);

        start.setOnClickListener(v -> beginScan());
        stop.setOnClickListener(v -> RadarService.stopScanning(this));
        grant.setOnClickListener(v -> ask());
        findViewById(R.id.browser).setOnClickListener(v -> openInBrowser());
        findViewById(R.id.viewer).setOnClickListener(v -> openViewer());
    }

    @Override protected void onResume() {
        super.onResume();
        ScanBridge.attachActivity(this);
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        show();
    }

    private void ask() {
        String[] missing = Perms.missing(this);
        // With nothing missing, the screen is just refreshed.
        if (missing.length == 0) { show(); return; }
        requestPermissions(missing, REQUEST_PERMISSIONS);
    }

    /**
     * Asks for any missing permission; otherwise starts the service and opens
     * the viewer once it is listening.
     */
    private void beginScan() {
        String[] missing = Perms.missing(this);
        if (missing.length > 0) {
            // Ask first; the user taps Start again once they have answered.
            ask();
            return;
        }
        RadarService.startScanning(this);
        show();
        // Resets the retry budget and replaces any earlier poll; the first check waits 800 ms for
        // the service to start listening.
        openTries = 0;
        handler.removeCallbacks(openWhenReady);
        handler.postDelayed(openWhenReady, 800);
    }

    private void show() {
        boolean scanning = RadarService.isRunning();
        int port = RadarService.port();

        StringBuilder text = new StringBuilder();
        // Three states: stopped, running without a port yet, or running with the address and a
        // summary for each radio.
        if (!scanning) {
            text.append(getString(R.string.status_stopped));
        } else if (port <= 0) {
            text.append(getString(R.string.notice_starting)).append("...");
        } else {
            text.append("Scanning.")
                .append("\nAddress: http://127.0.0.1:").append(port)
                .append("\nWi-Fi: ")
                .append(describe(RadarService.wifiProblem(), RadarService.wifiCount()))
                .append("\nBluetooth LE: ")
                .append(describe(RadarService.bleProblem(), RadarService.bleCount()));
        }
        // A start-up failure is shown in any state.
        String failure = RadarService.failure();
        if (!failure.isEmpty()) text.append("\nStart-up problem: ").append(failure);
        status.setText(text.toString());

        // Notes: missing permissions and Location being off.
        StringBuilder note = new StringBuilder();
        if (Perms.missing(this).length > 0)
            note.append("Some permissions are still missing, so results will be empty.");
        if (!Perms.locationOn(this)) {
            if (note.length() > 0) note.append('\n');
            note.append(getString(R.string.note_location_off));
        }
        notes.setText(note.toString());
        // The notes view is hidden when there is nothing to say.
        notes.setVisibility(note.length() == 0 ? View.GONE : View.VISIBLE);

        // Start and Stop follow the service state, and Grant is enabled only while a permission is
        // missing.
        start.setEnabled(!scanning);
        stop.setEnabled(scanning);
        grant.setEnabled(Perms.missing(this).length > 0);
    }

    private static String describe(String problem, int count) {
        // An empty problem means the radio works and the count is shown, so 5 becomes "5 nearby";
        // an unrecognised problem string falls back to "stopped".
        if (problem == null || problem.isEmpty()) return count + " nearby";
        if ("permission".equals(problem)) return "permission missing";
        if ("location".equals(problem)) return "Location is off";
        if ("radio".equals(problem)) return "Wi-Fi is off";
        if ("bluetooth".equals(problem)) return "Bluetooth is off";
        if ("unsupported".equals(problem)) return "not supported on this device";
        return "stopped";
    }

    private String url() {
        int port = RadarService.port();
        return port > 0 ? "http://127.0.0.1:" + port + "/" : "";
    }

    private void openInBrowser() {
        String url = url();
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.not_running,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Try the known browsers in order.
        PackageManager pm = getPackageManager();
        // The first listed package that resolves the URL and starts wins; a start that throws
        // moves on to the next.
        for (String pkg : BROWSERS) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .setPackage(pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(pm) != null) {
                try { startActivity(i); return; }
                catch (ActivityNotFoundException | SecurityException ignored) {}
            }
        }
        // None of the known browsers is installed.
        Toast.makeText(this, R.string.no_browser,
                Toast.LENGTH_LONG).show();
    }

    /** Known browsers, tried in order. */
    private static final String[] BROWSERS = {
            "org.mozilla.firefox",
            "org.mozilla.firefox_beta",
            "org.mozilla.fenix",
            "io.github.forkmaintainers.iceraven",
            "us.spotco.fennec_dos",
            "org.torproject.torbrowser",
            "com.brave.browser",
            "com.vivaldi.browser",
            "com.duckduckgo.mobile.android",
            "com.opera.browser",
            "com.opera.gx",
    };

    private void openViewer() {
        String url = url();
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.not_running,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The viewer receives the same URL through EXTRA_URL.
        startActivity(new Intent(this, ViewerActivity.class)
                .putExtra(ViewerActivity.EXTRA_URL, url));
    }
}

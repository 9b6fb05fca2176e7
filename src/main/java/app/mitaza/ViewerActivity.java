/*
 * Shows the scanner's local report page in a WebView inside its own Activity, and limits every
 * navigation and subresource request to loopback http and https map tiles. The newest instance is
 * kept in a weak static reference, so askLocation can request location permissions from outside
 * and start LocationBridge once the answer arrives. The page's camera requests are granted only
 * after the app itself holds CAMERA. Back navigation walks the WebView history before closing the
 * screen.
 */
package app.mitaza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Отдельная Activity с собственным WebView для отчёта сканера.
 * Навигация разрешена только на локальный хост и на тайлы OpenStreetMap.
 */
public final class ViewerActivity extends Activity {

    /**
     * Intent extra with the start URL; a URL that fails allowed shows a plain text notice instead.
     */
    public static final String EXTRA_URL = "app.mitaza.URL";
    private static final String LOOPBACK = "127.0.0.1";

    private static final String LOCALHOST = "localhost";
    private static final String TILES = "tile.openstreetmap.org";

    /** Последний созданный экран, для запросов разрешений извне. */
    private static WeakReference<ViewerActivity> current;

    /**
     * Null when no screen was created yet or the last one has been collected.
     */
    static ViewerActivity last() {
        return current == null ? null : current.get();
    }

    /**
     * Запускает LocationBridge, если все разрешения есть; иначе запрашивает
     * недостающие, а LocationBridge запускается по результату запроса.
     */
    static void askLocation() {
        ViewerActivity act = last();
        if (act == null) return;
        // An empty array from Perms.missing starts LocationBridge at once on the UI thread.
        String[] need = Perms.missing(act);
        if (need.length == 0) {
            act.runOnUiThread(() -> LocationBridge.start(act));
            return;
        }
        act.runOnUiThread(() -> act.requestPermissions(need, REQUEST_LOCATION));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // LocationBridge is started for any answer to this request, granted or denied.
        if (code == REQUEST_LOCATION) LocationBridge.start(this);
    }

    /** Коды запросов разрешений. */
    private static final int REQUEST_CAMERA = 21;
    private static final int REQUEST_LOCATION = 22;

    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        // The bridge is attached before anything else in this Activity.
        ScanBridge.attachActivity(this);
        // Set before super.onCreate; every new instance replaces the previous one.
        current = new WeakReference<>(this);
        super.onCreate(saved);
        setContentView(R.layout.activity_viewer);

        web = findViewById(R.id.web);
        WebSettings s = web.getSettings();
        // Remote WebView inspection is switched on only for debuggable builds; the setting applies
        // to all WebViews in the process.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug) WebView.setWebContentsDebuggingEnabled(true);

        s.setJavaScriptEnabled(true);
        // The page uses localStorage.
        s.setDomStorageEnabled(true);
        // File and content access stay off, so the page reaches only what allowed admits.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);

        // Every load goes to the local server again instead of a cached copy.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(false);

        // Allow media playback without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Page camera access: granted when the app already holds CAMERA,
        // otherwise the permission is requested and this request is denied.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Grants every resource the page asked for, not only the camera.
                        request.grant(request.getResources());
                    } else {
                        requestPermissions(
                                new String[]{ Manifest.permission.CAMERA },
                                REQUEST_CAMERA);
                        // Deny this one; the page can ask again once granted.
                        request.deny();
                    }
                });
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Навигация только на разрешённые адреса, остальное отменяется.
                return !allowed(uri);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Тот же список для каждого подресурса; остальное блокируется.
                if (allowed(uri)) return null;
                return new WebResourceResponse(
                        "text/plain", "utf-8",
                        new ByteArrayInputStream("blocked".getBytes(StandardCharsets.UTF_8)));
            }
        });

        // On Android 13+ the back gesture walks the WebView history first,
        // then finishes the Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // goBack closes the screen once the WebView has no history left.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }

        // Ask for the camera up front.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA },
                    REQUEST_CAMERA);
        }
        // Null when the Activity was started without the extra.
        String url = getIntent() != null
                ? getIntent().getStringExtra(EXTRA_URL) : null;
        Uri start = url != null ? Uri.parse(url) : null;
        if (allowed(start)) {
            web.loadUrl(start.toString());
        } else {
            web.loadData("The scanner is not running.", "text/plain", "utf-8");
        }
    }

    /** Разрешены только http на локальный хост и https на тайлы OpenStreetMap. */
    private static boolean allowed(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("http")) return LOOPBACK.equals(host) || LOCALHOST.equalsIgnoreCase(host);
        return scheme.equals("https") && host != null
                && (host.equals(TILES) || host.endsWith("." + TILES));
    }

    private void goBack() {
        // Back handling used on Android 13 and later.
        if (web != null && web.canGoBack()) web.goBack(); else finish();
    }

    /**
     * Path for versions before Android 13, where the dispatcher callback is not registered.
     */
    @Override public void onBackPressed() {
        // WebView history first, then the default behaviour.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The page is blanked before destroy, and web is set to null so back handlers that run
            // later find no WebView.
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}

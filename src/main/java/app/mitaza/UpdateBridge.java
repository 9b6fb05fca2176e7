/*
 * Installs an APK file from a given path, trying a root shell first and falling back to the system
 * package installer. install checks the file, calls tryRoot, and when root is missing either sends
 * the user to the unknown-sources settings screen or hands the file to the installer through a
 * FileProvider content URI. tryRoot doubles as the probe behind canRoot. Every outcome is reported
 * as the small JSON built by result, with ok, detail and sdk fields.
 */
package app.mitaza;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Установка скачанного APK:
 *
 *  1. Через root, если он доступен: pm install -r без диалогов.
 *  2. Иначе через системный установщик: FileProvider отдаёт файл установщику,
 *     а если установка из этого приложения не разрешена, открывается экран настроек.
 */
public final class UpdateBridge {

    private static final int ROOT_TIMEOUT_MS = 120_000;

    private UpdateBridge() {}

    /** Install the downloaded APK. Root → silent; else → user-mediated path. */
    public static String install(Context ctx, String path) {
        File apk = new File(path);
        // A file under 1024 bytes is treated the same as a missing download.
        if (!apk.isFile() || apk.length() < 1024) {
            return result(false, "the downloaded file is missing or empty");
        }

        // Null means no root. Any other string, a failed root install included, ends here without
        // falling back to the installer.
        String rooted = tryRoot(apk);
        if (rooted != null) return rooted;

        if (!canInstall(ctx)) {
            openInstallSettings(ctx);
            return result(false, "allow installs for this app, then press Install again");
        }
        try {
            // The authority, package name plus ".files", has to match the authority of the
            // FileProvider the app declares, or getUriForFile throws and the catch below reports
            // it.
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".files", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            return result(true, "installer opened");
        } catch (RuntimeException e) {
            return result(false, "could not open the installer: " + e.getClass().getSimpleName());
        }
    }

    /** Whether this app may request package installs. */
    public static boolean canInstall(Context ctx) {
        try { return ctx.getPackageManager().canRequestPackageInstalls(); }
        catch (RuntimeException e) { return false; }
    }

    /**
     * Open the system screen where "install unknown apps" is granted for THIS app,
     * falling back to broader settings screens. Returns the action that opened, or "".
     */
    public static String openInstallSettings(Context ctx) {
        Uri pkg = Uri.parse("package:" + ctx.getPackageName());
        // Ordered from the screen for this app to the broadest one; the first that starts wins, so
        // if the per-app screen is missing, the general unknown-sources list opens instead.
        Intent[] tries = new Intent[] {
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg),
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
                new Intent(Settings.ACTION_SETTINGS),
        };
        for (Intent in : tries) {
            try {
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(in);
                return in.getAction() != null ? in.getAction() : "";
            } catch (RuntimeException ignored) {}
        }
        return "";
    }

    /** True when the device grants us a silent-install path right now. */
    public static boolean canRoot() {
        // Runs a full su probe on every call and blocks until it finishes or the watchdog kills
        // it.
        return tryRoot(null) != null;
    }

    /**
     * Try `pm install -r` through su. Returns a result string if reached root
     * (success or not), or null if root is simply unavailable. With apk==null
     * it only probes. A watchdog destroys the su probe after three seconds.
     */
    private static String tryRoot(File apk) {
        Process probe;
        try {
            probe = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
        } catch (Exception e) {
            return null;
        }
        // If su hangs, for example waiting for a grant, destroy closes its output so read below
        // returns instead of blocking forever.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3000);
                probe.destroy();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        String out = read(probe);
        // This closes the probe's other streams as well.
        probe.destroy();

        // Only output containing uid=0 counts as root; empty output after the watchdog fired also
        // means no root.
        if (out == null || !out.contains("uid=0")) return null; // root not granted

        if (apk == null) return result(true, "root available");

        try {
            // Single-quoted so the shell does not expand anything in the path.
            String quoted = "'" + apk.getAbsolutePath().replace("'", "'\\''") + "'";
            String cmd = "pm install -r " + quoted;
            Process install = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            // A pm or su that stalls is ended after the timeout, which reads as a failed install.
            if (!install.waitFor(ROOT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) install.destroy();
            String res = read(install);
            install.destroy();
            // Success requires the word Success in pm's output; any other output becomes part of
            // the detail.
            boolean ok = res != null && res.contains("Success");
            return result(ok, ok ? "installed silently" : "pm install failed: " + shorten(res));
        } catch (Exception e) {
            return result(false, "root install failed: " + e.getClass().getSimpleName());
        }
    }

    private static String read(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null && sb.length() < 2000) sb.append(line).append('\n');
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static String shorten(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ');
        // Detail text from pm is cut to 160 characters, newlines turned into spaces.
        return s.length() > 160 ? s.substring(0, 160) : s;
    }

    private static String result(boolean ok, String detail) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            o.put("detail", detail == null ? "" : detail);
            o.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {}
        return o.toString();
    }
}

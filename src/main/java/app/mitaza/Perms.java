/*
 * Static permission and location-state checks that each answer for the running API level, plus a
 * list of runtime permissions still to request. Checks for permissions that do not exist on older
 * releases report true there, so missing never asks for them.
 */
package app.mitaza;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

final class Perms {
    private Perms() {}

    static boolean has(Context c, String permission) {
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean fineLocation(Context c) {
        return has(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static boolean anyLocation(Context c) {
        return fineLocation(c) || has(c, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static boolean bluetoothScan(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || has(c, Manifest.permission.BLUETOOTH_SCAN);
    }

    static boolean notifications(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || has(c, Manifest.permission.POST_NOTIFICATIONS);
    }

    static boolean locationOn(Context c) {
        LocationManager m = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (m == null) return false;
        // From API 28, isLocationEnabled is used. Earlier releases read the secure LOCATION_MODE
        // setting, and a missing value defaults to 0, which reads as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return m.isLocationEnabled();
        int mode = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    static String[] missing(Context c) {
        List<String> need = new ArrayList<>();
        // Both location permissions are requested together whenever fine is absent, even if coarse
        // is already granted.
        if (!fineLocation(c)) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!bluetoothScan(c)) need.add(Manifest.permission.BLUETOOTH_SCAN);
        if (!notifications(c)) need.add(Manifest.permission.POST_NOTIFICATIONS);
        // Returns an empty array when everything is granted, so callers can check the length
        // before requesting.
        return need.toArray(new String[0]);
    }
}

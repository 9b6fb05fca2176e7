/*
 * Quick Settings tile that shows whether RadarService is running and toggles it on tap, sending a
 * stop or start intent and then redrawing from the static running flag.
 */
package app.mitaza;

import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class RadarTileService extends TileService {

    @Override public void onStartListening() {
        super.onStartListening();
        render();
    }

    @Override public void onClick() {
        super.onClick();
        if (RadarService.isRunning()) RadarService.stopScanning(this);
        else RadarService.startScanning(this);
        // The flag changes only when the service handles the intent, so this redraw may still show
        // the earlier state until the next onStartListening.
        render();
    }

    private void render() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean on = RadarService.isRunning();
        tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(on ? "Radar on" : "Radar off");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            tile.setSubtitle(on ? "scanning" : "tap to scan");
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_notice));
        tile.updateTile();
    }
}

/*
 * Runs the activity's reactions to messages keyed by arg1. These come from tasks such as
 * GPSMateHalveTask and from anything holding GeoService.callbackHandler, which
 * GPSMateServiceConnection points at this handler. Most cases work on the MapCatalog singleton.
 * Its tracking layouts A and B may be null and are checked before use, while layout C is used
 * without a check. Cases 31 and 3 fall through into 20005, so all three end by resetting the
 * layout flags of both map sides. An arg1 value with no case is ignored.
 */
package com.brilalix.gpsmate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapoverlay.DialogFactory;

class GPSMateHandler extends Handler {
    final GPSMate mate;

    GPSMateHandler(GPSMate mate) {
        this.mate = mate;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.arg1) {
            case 1:
                // Dialog 60 is removed before PlainList starts with request code 61. Its reply
                // comes back through the activity's onActivityResult.
                GPSMate.instance.removeDialog(60);
                AppState.adReturnFlagP = 1;
                Intent intent = new Intent(GPSMate.instance, com.brilalix.mapoverlay.PlainList.class);
                this.mate.startActivityForResult(intent, 61);
                break;
            case 2:
                GPSMate.instance.removeDialog(60);
                GPSMate.instance.showDialog(3);
                break;
            case 31:
                // Code 31 shows dialog 3 and then runs every step of case 3 except the base map
                // reset, which is guarded by arg1 == 3 below.
                this.mate.showDialog(3);
                // falls through
            case 3:
                this.mate.notificationManager.cancel(R.layout.gpsmate_layout);
                // Activity.runOnUiThread runs the task at once when called on the UI thread, or
                // posts it there otherwise.
                this.mate.runOnUiThread(new GPSMateProgressTask(this));
                // Both static save counters in TileMapLayer go back to zero.
                TileMapLayer.notificationTime = 0;
                TileMapLayer.saveProgress = 0;
                // Only a plain 3 re-selects the base map. The entry at selectedIndex in catalog
                // list 0 becomes layout C's active layer.
                if (msg.arg1 == 3) {
                    AbstractLayer basemap = MapCatalog.getInstance().getMapAt(0, MapCatalog.getInstance().selectedIndex);
                    MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.setActiveLayerKeep(basemap, true);
                }
                // falls through
            case 20005:
                if (MapCatalog.getInstance().trackingLayoutA!=null)
                    MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setLayoutFlags(false, true);
                if (MapCatalog.getInstance().trackingLayoutB!=null)
                    MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setLayoutFlags(false, true);
                break;
            case 4:
                if (MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.hasTarget) {
                    // Altitude is stored as arg2 times 100: an arg2 of 1234 stores 123400, and the
                    // info view later gets 123400 / 100 = 1234. Nothing changes when layout C has
                    // no target.
                    MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.getCenter().altitude = msg.arg2*100;
                    // An arg2 of -1000 never reaches the map list entries. The left entry wins
                    // when selectedWaypoint is set; the right entry is used only otherwise.
                    if (MapCatalog.getInstance().selectedWaypoint!=-1 && msg.arg2*100!=-100000)
                        MapCatalog.getInstance().waypoints.get(MapCatalog.getInstance().selectedWaypoint).position.altitude = msg.arg2*100;
                    else if (MapCatalog.getInstance().pendingWaypoint!=-1 && msg.arg2*100!=-100000)
                        MapCatalog.getInstance().waypoints.get(MapCatalog.getInstance().pendingWaypoint).position.altitude = msg.arg2*100;
                    this.mate.infoView.setAltitude(MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.getCenter().altitude/100, false, true);
                }
                break;
            case 11:
                // Code 11 hides the fragment and sets DialogFactory's message prefix to the
                // split-view text before dialog 21 is shown.
                this.mate.setFragmentVisibility(false, true);
                DialogFactory.getInstance().messagePrefix = this.mate.getText(R.string.demo_splitview);
                this.mate.showDialog(21);
                break;
            case 32:
                // arg2 is handed through unchanged to the save notification.
                TileMapLayer.showSaveNotification(this.mate, msg.arg2);
                break;
            case 101:
                // Title and message go on the shared DialogFactory first. Dialog 24 is then shown
                // on AppState.secondaryActivity, not on this activity.
                DialogFactory.getInstance().titleResId = R.string.info;
                DialogFactory.getInstance().messageResId = R.string.dlg_max_tourpoints;
                AppState.secondaryActivity.showDialog(24);
                break;
            case 200:
                // The import count is saved first. Both map sides are moved to the imported tour
                // only when the import was started to be shown (autoCenter) and has a tour.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance).edit();
                editor.putInt("data_import_num", AppState.maxItemsL);
                editor.commit();
                // GeoFileImporter.current must be set whenever 200 arrives, since it is used
                // without a null check.
                GeoFileImporter importer = GeoFileImporter.current;
                if (importer.autoCenter && importer.turFile!=null && importer.turFile.getTour()!=null) {
                    if (MapCatalog.getInstance().trackingLayoutA != null)
                        MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.moveToLocation(importer.turFile.getTour());
                    if (MapCatalog.getInstance().trackingLayoutB != null)
                        MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.moveToLocation(importer.turFile.getTour());
                }
                break;
            case 1002:
                // POI icons are reloaded from the symbol download path, with the layer's fallback
                // icons as the second argument.
                LabelLayer.getInstance().loadIcons(AppState.poiSymbolsDownloadPath, LabelLayer.getInstance().fallbackIcons);
                break;
            case 20001:
                // Here trackingLayoutA must exist whenever guidance does. A plan that was just
                // started (tour type 1) stays open; onTourChanged ends it.
                if (this.mate.geoService.guidance != null) {
                    MapCatalog.getInstance().trackingLayoutA.trackingView.saveTour();
                    MapCatalog.getInstance().trackingLayoutA.trackingView.clearTour();
                    this.mate.geoService.guidance.getTour().setVisible(true);
                    if (MapCatalog.getInstance().tourType != 1) this.mate.onTourChanged();
                }
                break;
        }
    }
}

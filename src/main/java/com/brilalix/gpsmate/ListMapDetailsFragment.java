/*
 * Lists the POI entries of the catalog's current map and routes taps, long-press menu choices and
 * touches to the hosting activity. List rows match overlay.entries by position, so
 * selectedPosition and MapCatalog.pageIndex both index into it. Choosing a row copies that entry's
 * marker data into the MapCatalog singleton and asks the activity to open a dialog. Other actions
 * read a 36-byte record from the marker's image file at the entry's offset and turn it into a
 * GeoPoint, which either moves the host map or goes to the share manager. The host is the
 * attaching activity when it implements MapFragmentHost, and raw touches reach it through
 * isTapInside.
 */
package com.brilalix.gpsmate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapbase.ShareManager;
import com.brilalix.mapbase.ShareSettings;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapElement;
import com.brilalix.mapengine.MapFragmentHost;
import com.brilalix.mapengine.NearestPointOverlay;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapoverlay.MapItem;
import com.brilalix.mapoverlay.MarkerGeometry;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Implements MapFragmentHost itself, but its map callbacks are empty; touches on its root view go
 * through onTouch.
 */
public class ListMapDetailsFragment extends ListFragment implements MapFragmentHost, View.OnTouchListener {
    /**
     * Mirrors the last value passed to setLocked.
     */
    private boolean menuEnabled = false;
    public String title;
    /**
     * List position of the row long-pressed in onCreateContextMenu, read again in
     * onContextItemSelected to pick the entry; -1 until the first context menu.
     */
    private int selectedPosition = -1;
    /**
     * A non-zero mode adds the cross-fading forward arrow in onActivityCreated, lets setLocked
     * show the selector views, and is passed to the host as the second argument of isTapInside.
     */
    public int mode = 0;
    /**
     * Set in onAttach; stays null when the activity is not a MapFragmentHost, which sends case 0
     * of the context menu down the intent path.
     */
    public MapFragmentHost listener;
    private MapItem selectedEntry;
    public int textColor = Color.BLACK;
    public int backgroundColor = Color.WHITE;
    public int highlightedIndex = -1;
    /**
     * Entries are indexed by list position; each has a title, a subtitle and a MarkerGeometry
     * holding the marker and a file offset.
     */
    protected NearestPointOverlay overlay;
    protected AbstractLayer selectedItem;
    /**
     * 0 builds the adapter and title in onActivityCreated and enables the refresh in onResume; 2
     * spaces rows with a 12-pixel gap instead of a 1-pixel grey divider.
     */
    protected int viewMode = 0;
    protected int pendingPosition = -1;



    /**
     * Stores the title text and display mode; the no-argument constructor leaves title null and
     * mode 0.
     */
    public ListMapDetailsFragment(String text, int mode) {
        title = text;
        this.mode =  mode;
   }

    public ListMapDetailsFragment() {
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A ClassCastException from a non-host activity is swallowed, leaving listener null.
            listener = (MapFragmentHost) activity;
         } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.custom_list_activity_view, container, false);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only non-zero modes get the forward arrow, whose image is a two-layer TransitionDrawable
        // of the highlighted and red arrows.
        if (mode!=0){
            ImageButton imgbutforward= (ImageButton) getView().findViewById(R.id.imgbutforward);
            int normalLayer,highlightedLayer;
            // The layer order follows the highlight state, and the highlightedLayer==0 branch then picks the
            // cross-fade's starting frame to match.
            if (PlatformHelper.platform.isTablet()){
                normalLayer=0;
                highlightedLayer=1;
            }else{
                normalLayer=1;
                highlightedLayer=0;
            }
            Drawable[] layers = new Drawable[2];
            layers[highlightedLayer] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right_highlighted);
            layers[normalLayer] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right_red);

            TransitionDrawable xfader = new TransitionDrawable(layers);
            imgbutforward.setImageDrawable(xfader);
            if (highlightedLayer==0) {
                xfader.reverseTransition(0);
            }else{
                xfader.setLevel(1);
            }
        }
        View view = getView();
        // Every touch on the root view is passed to onTouch.
        view.setOnTouchListener(this);


        // Rebuilds the selection and adapter each time the activity is created, and sets the
        // activity title to the selected map's label, or to an empty string when loadSelection
        // found none.
        if (viewMode==0){
            highlightedIndex = -1;
            loadSelection();
            RouteListAdapter adapter = new RouteListAdapter(getActivity(),  this);
            this.setListAdapter(adapter);
            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(this.getListView());
            if (selectedItem!=null) getActivity().setTitle(selectedItem.label);
            else getActivity().setTitle("");

        }
        if (viewMode==2){
            getListView().setDivider(null);
            getListView().setDividerHeight(12);
        }else {
            Drawable colorDrawable = getResources().getDrawable(R.color.solid_grey);
            getListView().setDivider(colorDrawable);
            getListView().setDividerHeight(1);
        }
    }

    /**
     * selectedItem is the catalog's current map only while it is in getVisibleMaps(scanCount), the
     * tours or POIs the map list shows. Otherwise it is null.
     */
    protected void loadSelection() {


        selectedItem = MapCatalog.getInstance().mapView;
        if (!MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).contains(selectedItem)){
            selectedItem=null;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();

        // ACTION_DOWN is 0 and ACTION_UP is 1, so the action code itself goes to isTapInside as x;
        // moves and other actions are ignored. Returning true consumes every touch, including
        // those dropped while AppState.screenLocked is set.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!AppState.screenLocked) isTapInside(action, 0);
                break;
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // If the current map left the visible set while the fragment was paused, the overlay is
        // cleared and the adapter redraws, so stale rows disappear.
        if (viewMode==0 && !MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).contains(MapCatalog.getInstance().mapView)){
            overlay.clear();
            ((BaseAdapter)this.getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header shows the pressed entry's title; item ids 2, 0 and 3 match the switch cases
        // in onContextItemSelected and appear in that order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedPosition = info.position;
        menu.setHeaderTitle(overlay.entries.get(selectedPosition).title);
        menu.add(0, 2, 0, R.string.menu_showpoidetails);
        menu.add(0, 0, 1, R.string.menu_showinmap);
        menu.add(0, 3, 2, R.string.menu_sendasmmeetingp);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each POI record is 36 bytes, and the GeoPoint is built from offset 0 of it.
        byte[] b = new byte[36];
        GeoPoint point=null;
        // geom is read before the switch, so every case needs selectedPosition to be a valid entry
        // index.
        MarkerGeometry geom = overlay.entries.get(selectedPosition).info;
        switch (id) {
        case 0:


            // read the 36-byte POI record at the marker's file offset
            try {
                RandomAccessFile randFile = new RandomAccessFile(new File(((TrackOverlay) geom.marker).imagePath), "r");
                randFile.seek(geom.fileOffset);
                randFile.read(b);
                randFile.close();
                point = new GeoPoint(b, 0);
            } catch (Exception e) {
            }
            // When a point was read, the marker's layer is made visible and pref_showPOI is saved
            // as true so the POI layer stays on.
            if (point != null) {
                try {
                    TrackOverlay marker = ((TrackOverlay) geom.marker);
                    marker.setVisible(true);
                    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    preferences.putBoolean("pref_showPOI", true);
                    preferences.commit();
                } catch (Exception ex) {}
            }
            try {
                // With a host, the map animates in place; otherwise the point goes to a GPSMate
                // screen as a geo: URI and this activity finishes.
                if (listener != null) listener.showLocationAnimated(this, point, false, true);
                else {
                    AppState.adReturnFlag = 1;
                    double tmpLat = point.latitude / 1.7453292519943295E06;
                    double tmpLon = point.longitude / 1.7453292519943295E06;

                    Intent intent = new Intent(getActivity(), GPSMate.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // Locale.ENGLISH keeps a decimal point in the %f values whatever the device
                    // locale.
                    intent.setData(Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", tmpLat, tmpLon)));
                    AppState.startScreenWithIntent(1, intent);
                    getActivity().setResult(16);
                    getActivity().finish();

                }
            } catch (Exception e) {
            }
            break;
        case 1:
            try {
                // Only an exception thrown by this call reaches the intent fallback below; a null
                // listener does nothing.
                if (listener != null) listener.showLocationAnimated(this, selectedEntry.position, false, true);
            } catch (Exception e) {


                AppState.adReturnFlag = 1;
                double tmpLat = selectedEntry.position.latitude / 1.7453292519943295E06;
                double tmpLon = selectedEntry.position.longitude / 1.7453292519943295E06;

                Intent intent = new Intent(getActivity(), GPSMate.class);
                intent.setData(Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", tmpLat, tmpLon)));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                AppState.startScreenWithIntent(1, intent);


            }
            break;
        case 2:
            // showPoiDialog reads the entry at pageIndex, so the page must be set first.
            MapCatalog.getInstance().pageIndex = selectedPosition;
            showPoiDialog();
            break;
        case 3:
            // The record is read the same way as in case 0 and stored in ShareSettings as the POI,
            // clearing any earlier poiRecord before the share is sent with modeSetting 2.
            try {
                RandomAccessFile randFile = new RandomAccessFile(new File(((TrackOverlay) geom.marker).imagePath), "r");
                randFile.seek(geom.fileOffset);
                randFile.read(b);
                randFile.close();
                ShareSettings.getInstance().poiRecord=null;
                ShareSettings.getInstance().poi=new GeoPoint(b, 0);
            } catch (Exception e) {
            }
            ShareSettings.getInstance().modeSetting=2;
            ShareManager.getInstance().send(getActivity());
            break;
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Sends a down and then an up (x of 0, then 1) to the host, the same pair onTouch forwards
        // for a tap.
        isTapInside(0,0);
        isTapInside(1,0);
        // pageIndex must be set before showPoiDialog, which reads the entry at that index.
        MapCatalog.getInstance().pageIndex = position;
        showPoiDialog();
        try {
            boolean fragmentLock = false;
            GPSMate activity = (GPSMate) getActivity();
            // Only while GPSMate.fragmentLock is positive does the tap also read the entry's
            // record and animate the activity's map to it. Unlike the context menu, it passes
            // false as the last argument. Any failure is dropped silently.
            if (GPSMate.fragmentLock > 0) fragmentLock = true;
            if (fragmentLock) {
                MarkerGeometry geom = overlay.entries.get(MapCatalog.getInstance().pageIndex).info;

                RandomAccessFile randFile = new RandomAccessFile(new File(((TrackOverlay) geom.marker).imagePath), "r");
                randFile.seek(geom.fileOffset);


                byte[] b = new byte[36];
                randFile.read(b);
                randFile.close();
                GeoPoint point = new GeoPoint(b, 0);
                TrackOverlay trackOverlay = ((TrackOverlay) geom.marker);
                trackOverlay.setVisible(true);
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                preferences.putBoolean("pref_showPOI", true);
                preferences.commit();
                activity.showLocationAnimated(this, point, false, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * MapCatalog.pageIndex must be a valid index into overlay.entries. The entry's geometry,
     * layer name and index, title and subtitle are copied into the catalog before the activity
     * opens the dialog.
     */
    private void showPoiDialog() {
        // Refreshes selectedItem so tourName is taken from the current map's label.
        loadSelection();
        MapCatalog.getInstance().pendingMarker = overlay.entries.get(MapCatalog.getInstance().pageIndex).info;
        MapCatalog.getInstance().tourName=selectedItem.label;
        MapCatalog.getInstance().markerFileOffset=overlay.entries.get(MapCatalog.getInstance().pageIndex).info.fileOffset;
        MapCatalog.getInstance().recordName= overlay.entries.get(MapCatalog.getInstance().pageIndex).title;
        MapCatalog.getInstance().recordDescription= overlay.entries.get(MapCatalog.getInstance().pageIndex).subtitle;
        getActivity().showDialog(51);
    }


    /**
     * Shows or hides the eight selector views; ids missing from the layout are skipped, and so is
     * everything while the root view is null.
     */
    private void setSelectorVisible(boolean visible) {
        int[] ids = new int[] {R.id.view_fragsel1, R.id.view_fragsel2, R.id.view_fragsel3, R.id.view_fragsel4,
                               R.id.view_fragsel5, R.id.view_fragsel6, R.id.view_fragsel7, R.id.view_fragsel8 };
        for (int i = 0; i < ids.length; i++) {
            View view = null;
            if (getView() != null) view = getView().findViewById(ids[i]);
            if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Of the MapFragmentHost methods here, only getMode, setLocked, dismissAll and isTapInside do
     * anything; findTileInOtherMap always returns null and the rest are empty.
     */
    @Override
    public void showLocation(Fragment fragment, GeoPoint point) {
    }

    @Override
    public void showLocationAnimated(Fragment fragment, GeoPoint point, boolean isPopup,  boolean flag) {
    }



    @Override
    public void attachFragmentAt(Fragment fragment, int index) {
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int newMode) {
    }

    @Override
    public Object findTileInOtherMap(MapElement item, StringBuilder sb) {
        return null;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void attachFragment(Fragment fragment) {
    }

    @Override
    public void applyFullscreen(boolean enabled) {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void setLocked(boolean fragmentLock) {
        // Example: setLocked(true) with mode 0 enables the options menu but hides the selectors;
        // with mode 1 both are shown.
        setHasOptionsMenu(fragmentLock);
        setSelectorVisible(fragmentLock && mode != 0);
        menuEnabled = fragmentLock;
    }

    @Override
    public void dismissAll() {
        setSelectorVisible(false);
    }

    /**
     * Forwards to the host with this fragment's mode in place of y, so the y argument is never
     * used; returns false when there is no host.
     */
    @Override
    public boolean isTapInside(int x, int y) {
        if (null != listener)
            return listener.isTapInside(x, mode);
        return false;
    }

}

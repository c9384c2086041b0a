/*
 * Shows one of the catalog's overlay lists (maps, tours or POIs, picked by MapCatalog.scanCount)
 * as an expandable list, and passes list clicks, context menu choices and options menu items on to
 * the catalog, the map controller and dialogs hosted by the activity. Each group entry in
 * pageListsVisible carries a start offset (column) into the visible-maps list, so a child position
 * becomes a flat index as column plus childPosition. onPause saves the top row, the expanded state
 * of groups 0 to 9 and the paths of the selected and destination tours to default shared
 * preferences, and onActivityCreated restores the first two. The list keys end with scanCount, so
 * each list type keeps its own state. A GeoService binding is held from onStart to onStop, and
 * picker results come back through onActivityResult.
 */
package com.brilalix.gpsmate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.MapLabel;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TileCoord;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapoverlay.DialogFactory;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;

public class ListMapsFragment extends ExpandableListFragment {

	private boolean initialized = false;
	/**
	 * 0 for the normal list with context menus; 1 when the launching intent's data string is
	 * "selectprofile_nochkbox", so a tour click selects it; 2 for "selectnav_nochkbox", so a tour
	 * click makes it the navigation target. Any nonzero value turns the context menu off.
	 */
	private int launchMode = 0;
	/**
	 * Static reference to the fragment whose onActivityCreated ran last.
	 */
	public static ListMapsFragment instance;

	/**
	 * Flat index of the row the context menu was built for; the colour items use it, and so does
	 * any selected item that carries no menu info.
	 */
	private int contextIndex = -1;

	/**
	 * Static; set to null in onStop right after the service is unbound.
	 */
	static GeoService geoService = null;

	/**
	 * Created in onActivityCreated, which must run before onStart binds with it.
	 */
	private ServiceConnection serviceConnection;

	/**
	 * Filled from the picked contact in onActivityResult; the address is then passed to
	 * PlacesSearch.
	 */
	String contactName;
	String contactAddress;

	// ------------------------------------------------------------------

	/**
	 * Called when a fragment is first attached to its activity. onCreate(Bundle)
	 * will be called after this.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, since the container attaches the returned view itself.
		return inflater.inflate(R.layout.custom_expandablelist_activity_view,
				container, false);
	}

	/**
	 * @param savedInstanceState
	 *            Bundle of the activities
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		super.onCreate(savedInstanceState);


		instance = this;

		// The data string is null when the intent carries no data, and launchMode then stays 0.
		String intentName = getActivity().getIntent().getDataString();
		if (intentName != null) {
			if (intentName.equals("selectprofile_nochkbox")) {
				launchMode = 1;
			} else if (intentName.equals("selectnav_nochkbox")) {
				launchMode = 2;
			}
		}

		// Hole aktuelle Karten-Liste
		MapCatalog.getInstance().refreshLists(MapCatalog.scanCount);
		// The lists are refreshed before the adapter is built, so the adapter starts from the
		// current catalog contents for this list type.
		setListAdapter(new ListMapsFragmentAdapter(this, getActivity(),
				MapCatalog.scanCount));
		registerForContextMenu(getExpandableListView());
		// restore last position + expanded groups
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// With scanCount 1 the key is "data_listmaps_toprow1"; without a saved value the list
		// starts at row 0.
		getExpandableListView().setSelection(
				mPrefs.getInt("data_listmaps_toprow"
						+ Integer
								.valueOf(MapCatalog.scanCount)
								.toString(), 0));

		// Draw visible empty line between groupheaders for visual
		// separation
		Resources res = getResources();
		// The divider is taken from a colour resource and drawn one pixel high between rows.
		Drawable divider = res.getDrawable(R.color.solid_grey);
		getExpandableListView().setChildDivider(divider);
		getExpandableListView().setDividerHeight(1);

		// restore expanded status
		for (int i = 0; i < 10; i++) {
			// With scanCount 2 and group 3 the key is "data_listmaps_groupexp23". Only groups 0 to
			// 9 are restored, the same range onPause saves; missing keys read as collapsed.
			if (mPrefs.getBoolean(
					"data_listmaps_groupexp"
							+ Integer.valueOf(
									MapCatalog.scanCount)
									.toString() + Integer.valueOf(i)
									.toString(), false)) {
				getExpandableListView().expandGroup(i);
			} else
				getExpandableListView().collapseGroup(i);
		}

		// The title follows the list type; any other scanCount gets a fixed text.
		switch (MapCatalog.scanCount) {
		case 0:
			getActivity().setTitle(R.string.menu_map);
			break;
		case 1:
			getActivity().setTitle(R.string.menu_tour);
			break;
		case 2:
			getActivity().setTitle(R.string.menu_poi);
			break;
		default:
			getActivity().setTitle("unbekannter Titel");

		}

		// Toast mit Erläuterung der Auswahl-Liste anzeigen, z.B.
		// Maps, Tracks, Routes, POIs
		int actHelpContext = 1 << MapCatalog.scanCount;
		// One bit per list type: scanCount 2 gives mask 4. With pendingHelpHints 7 and scanCount
		// 1, the mask 2 matches, resArray[1] is shown and the flags become 7 & ~2 = 5, so this
		// hint is not shown again while that bit stays cleared.
		if ((GPSMate.pendingHelpHints & actHelpContext) != 0) {
			int duration = Toast.LENGTH_LONG;
			// The string array is indexed by scanCount, so it needs one entry per list type that
			// reaches this point.
			String resArray[] = getActivity().getApplicationContext().getResources().getStringArray(
					R.array.toast_helpcontext);
			Toast toast = Toast.makeText(getActivity(),
					resArray[MapCatalog.scanCount],
					duration);
			toast.show();
			GPSMate.pendingHelpHints = ~actHelpContext & GPSMate.pendingHelpHints;
		}

		// service connection
		serviceConnection = new MapServiceConnection(this);
	}
	


	// ------------------------------------------------------------------

	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE starts the service if needed; the binding is released by the matching
		// unbindService in onStop.
		getActivity().bindService(new Intent(getActivity(), GeoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void onStop() {
		super.onStop();
		getActivity().unbindService(serviceConnection);
		geoService = null;
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor ed = mPrefs.edit();
		// The image path is stored, or an empty string when no tour is selected.
		if (MapCatalog.getInstance().getSelectedMap() != null) {
			ed.putString("data_seltour",
					MapCatalog.getInstance().getSelectedMap().imagePath);
		} else {
			ed.putString("data_seltour", "");
		}
		// Same for the navigation destination, under its own key.
		if (MapCatalog.getInstance().getCurrentMap() != null) {
			ed.putString("data_desttour",
					MapCatalog.getInstance().getCurrentMap().imagePath);
		} else {
			ed.putString("data_desttour", "");
		}

		// save last position in list
		ed.putInt(
				"data_listmaps_toprow"
						+ Integer.valueOf(MapCatalog.scanCount)
								.toString(), getExpandableListView().getFirstVisiblePosition());
		// save expanded groups

		for (int i = 0; i < 10; i++) {
			// Saves the same ten groups that onActivityCreated restores, under the same
			// scanCount-suffixed keys.
			boolean groupexp = getExpandableListView().isGroupExpanded(i);
			ed.putBoolean(
					"data_listmaps_groupexp"
							+ Integer.valueOf(
									MapCatalog.scanCount)
									.toString() + Integer.valueOf(i).toString(),
					groupexp);
		}

		// commit writes at once, before the fragment goes on pausing.
		ed.commit();
	}

	// ------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i;

		// Request codes start the cases handled in onActivityResult: 24 imports a tour file, 23
		// opens a map file, 13 refreshes the list on return and 101 takes a picked contact.
		switch (item.getItemId()) {
		case R.id.menu_hideall:
			// Sets every overlay in the current visible list to hidden, then redraws the list.
			for (i = 0; i < MapCatalog.getInstance().getVisibleMaps(
					MapCatalog.scanCount).size(); i++) {
				((AbstractLayer) MapCatalog.getInstance().getVisibleMaps(
						MapCatalog.scanCount).get(i))
						.setVisibility(false, true, true);
			}

			AppState.adReturnFlagP = 1;
			((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
			break;
		case R.id.menu_open: {

			AppState.adReturnFlagP = 1;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

			intent.setType("*/*");

			intent.putExtra(Intent.EXTRA_TITLE, "Hallo");
			// this will bring up a file selector
			try {
				// The picked file comes back as request 24 and is imported as a tour.
				startActivityForResult(intent, 24);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(),
						"no file manager installed!", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}
		case R.id.menu_open_map: {
			// When both AppState counters are zero, dialog 21 is shown with a map-import prefix
			// text instead of the file picker.
			if (AppState.retryCount == 0 && AppState.requestCodeH == 0) {
				DialogFactory.getInstance().messagePrefix = getText(R.string.demo_mapimport);
				getActivity().showDialog(21); // demo dialog
				break;
			}

			AppState.adReturnFlagP = 1;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_TITLE, "Hallo");
			// this will bring up a file selector
			try {
				// The picked file comes back as request 23 and is loaded as a map.
				startActivityForResult(intent, 23);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(),
						"no file manager installed!", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}
		case R.id.menu_usedmaps: {
			AppState.adReturnFlagP = 1;
			// Request 13 only refreshes the list on return.
			startActivityForResult(new Intent(getActivity(), UsedMaps.class),
					13);
			break;
		}

		case R.id.menu_thirdparty: {
			AppState.adReturnFlagP = 1;
			Intent intent = new Intent(getActivity(), ThirdParties.class);
			// ThirdParties receives a list address as its intent data and the menu text as the
			// "title" extra; request 13 refreshes the list on return.
			intent.setData(Uri.parse("http://www.gpsapp.example/download/maps.xml"));
			intent.putExtra("title", getString(R.string.menu_thirdparty));
			startActivityForResult(intent, 13);
			break;
		}
		case R.id.menu_showall:
			// Same loop as menu_hideall, but making every overlay visible.
			for (i = 0; i < MapCatalog.getInstance().getVisibleMaps(
					MapCatalog.scanCount).size(); i++) {
				((AbstractLayer) MapCatalog.getInstance().getVisibleMaps(
						MapCatalog.scanCount).get(i))
						.setVisibility(true, true, true);
			}

			AppState.adReturnFlagP = 1;
			((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
			break;
		case R.id.menu_tourportals: {
			AppState.adReturnFlagP = 1;
			Intent intent = new Intent(getActivity(), ThirdParties.class);
			// Same launch as menu_thirdparty, with a different list address and title.
			intent.setData(Uri.parse("http://www.gpsapp.example/download/tourportals.xml"));
			intent.putExtra("title", getString(R.string.menu_tourportals));
			startActivityForResult(intent, 13);
			break;
		}
		case R.id.menu_getcontact: {
			// With overrideFullscreen set, dialog 21 is shown with the contact prefix text instead
			// of the contact picker.
			if (AppState.overrideFullscreen) {
				DialogFactory.getInstance().messagePrefix = getText(R.string.demo_getcontact);
				getActivity().showDialog(21); // demo dialog
				break;
			}
			Intent intent = new Intent(Intent.ACTION_PICK);
			// The MIME type comes from the platform helper, and the picked contact returns as
			// request 101.
			intent.setType(PlatformHelper.platform.getContactMimeType());
			startActivityForResult(intent, 101);
			break;
		}
		default:

		}

		// Returns false for every item, the handled ones included.
		return false;
	}

	/**
	 * create a context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the normal launch mode gets a context menu.
		if (launchMode != 0) {
			return;
		}

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// For a group header the packed child position is -1, so no items are added there.
		int childPosition = ExpandableListView
				.getPackedPositionChild(info.packedPosition);
		int groupPosition = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		if (childPosition >= 0) {
			// The group's column plus the child position gives the flat index: column 12 and child
			// 3 give 15.
			contextIndex = ((TileCoord) MapCatalog.getInstance().pageListsVisible[MapCatalog.scanCount]
					.get(groupPosition)).column
					+ childPosition;
			AbstractLayer overlay = (AbstractLayer) MapCatalog.getInstance().getVisibleMaps(
					MapCatalog.scanCount).get(contextIndex);
			menu.setHeaderTitle(overlay.label);
			// With bit 0 of maxZoom set, the overlay is cast to TileMapLayer. Paths ending in NMAP
			// or nmap get the fixed item set; any other gets one item per mapInfos entry, with ids
			// 200+i that onContextItemSelected turns back into index i.
			if ((overlay.maxZoom & 1) != 0) {
				TileMapLayer tileMap = (TileMapLayer) overlay;
				if (overlay.imagePath.endsWith("NMAP")
						|| overlay.imagePath.endsWith("nmap")) {
					menu.add(0, 0, 0, R.string.menu_activate);
					menu.add(0, 4, 5, R.string.menu_rename);
					menu.add(0, 10, 6, R.string.menu_backgroundmap);
					menu.add(0, 5, 7, R.string.menu_delete);
					menu.add(0, 8, 8, R.string.menu_properties);
				} else {
					int i;
					for (i = 0; i < tileMap.mapInfos.size(); i++) {
						menu.add(0, 200 + i, i, ((MapLabel) tileMap.mapInfos.get(i)).text);
					}
				}
			} else {
				// Otherwise only overlays with minZoom 0 get items. The overlay is cast to
				// ScaleBar to check for a description, and properties are offered only while bit
				// 0x10 of maxZoom is clear.
				if (overlay.minZoom == 0) {
					menu.add(0, 0, 0, R.string.menu_activate);
					menu.add(0, 10, 6, R.string.menu_backgroundmap);
					if (((ScaleBar) overlay).description != null) {
							menu.add(0, 18, 7, R.string.menu_description);
					}
					if ((overlay.maxZoom & 0x10) == 0) {
						menu.add(0, 8, 8, R.string.menu_properties);
					}
				}
			}
			// For tours and POIs this item set is added on top of any above. Ids: 3 details, 0
			// show in map, 6 select or deselect, 9 navigate, 7 export, 4 rename, 5 delete, 8
			// properties.
			if (MapCatalog.scanCount == 1
					|| MapCatalog.scanCount == 2) {
				menu.add(0, 3, 0, R.string.menu_showpoi);
				menu.add(0, 0, 1, R.string.menu_showinmap);

				if (overlay == MapCatalog.getInstance().getSelectedMap()) {
					menu.add(0, 6, 2, R.string.menu_deselect);
				} else {
					menu.add(0, 6, 2, R.string.menu_select);
				}
				menu.add(0, 9, 3, R.string.menu_navigate).setEnabled(true);
				menu.add(0, 7, 5, R.string.dlg_export).setEnabled(true);
				menu.add(0, 4, 6, R.string.menu_rename);
				menu.add(0, 5, 7, R.string.menu_delete);
				menu.add(0, 8, 8, R.string.menu_properties);
				// The cast requires every entry in lists 1 and 2 to be a TrackOverlay.
				TrackOverlay tr = (TrackOverlay) overlay;
				if (MapCatalog.scanCount == 1) {
					// Colour choice exists only for tours. Ids 100 to 106 stand for colorIndex 0
					// to 6, the current one is checked, and group 100 is exclusive-checkable, so
					// one item shows as checked.
					SubMenu colors = menu.addSubMenu(0, 2, 4,
							R.string.menu_colour);
					colors.add(100, 100, 0, R.string.menu_col_red).setChecked(
							tr.colorIndex == 0);
					colors.add(100, 101, 0, R.string.menu_col_black).setChecked(
							tr.colorIndex == 1);
					colors.add(100, 102, 0, R.string.menu_col_yellow)
							.setChecked(tr.colorIndex == 2);
					colors.add(100, 103, 0, R.string.menu_col_green).setChecked(
							tr.colorIndex == 3);
					colors.add(100, 104, 0, R.string.menu_col_cyan).setChecked(
							tr.colorIndex == 4);
					colors.add(100, 105, 0, R.string.menu_col_magenta)
							.setChecked(tr.colorIndex == 5);
					colors.add(100, 106, 0, R.string.menu_col_blue).setChecked(
							tr.colorIndex == 6);
					colors.setGroupCheckable(100, true, true);
				}
			}
		}
	}

	/**
	 * Call submenu functions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int childIndex;
		// Submenu items such as the colours can arrive without menu info, and then the index saved
		// in contextIndex is used.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		if (info != null) {
			int childPosition = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			int groupPosition = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			childIndex = ((TileCoord) MapCatalog.getInstance().pageListsVisible[MapCatalog.scanCount]
					.get(groupPosition)).column
					+ childPosition;
		} else {
			childIndex = contextIndex;
		}
		int itemId = item.getItemId();
		// Ids below 100 act on the row's overlay, 100 to 106 set a tour colour and 200 and up pick
		// a map info entry.
		if (itemId < 100) {
			AbstractLayer overlay;

			overlay = (AbstractLayer) MapCatalog.getInstance().getVisibleMaps(
					MapCatalog.scanCount).get(childIndex);

			switch (itemId) {
			case 0: // activate/show in map
				// For maps, a clear bit 0x10 refreshes the ScaleBar on the tracking view's map
				// controller; a set bit centers the TileMapLayer on item 0 using the controller's
				// bounds and current zoom. Tours and POIs instead open the map screen at their
				// computed location.
				if (MapCatalog.scanCount == 0) {
					if ((overlay.maxZoom & 0x10) == 0) {
						((ScaleBar) overlay)
								.refresh(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController);
					} else {
						((TileMapLayer) overlay).centerOnItem(
								MapCatalog.getInstance().trackingLayoutA.trackingView.mapController,
								0,
								MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.boundsRect,
								MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
					}
					AppState.adReturnFlagP = 1;
				} else {
					GeoPoint location = MapController
							.computeLocation((TrackOverlay) overlay);
					AppState.adReturnFlagP = 1;
					// Both coordinates are divided by the same constant before being formatted
					// into the geo URI.
					double latitude = location.latitude / 1.7453292519943295E06;
					double longitude = location.longitude / 1.7453292519943295E06;
					Intent intent = new Intent(getActivity(), GPSMate.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Locale.ENGLISH keeps a decimal point in "%f" on any device locale, so a
					// coordinate is written as 48.137000 rather than 48,137000.
					intent.setData(Uri.parse(String.format(Locale.ENGLISH,
							"geo:%f,%f", latitude, longitude)));
					AppState.startScreenWithIntent(1, intent);
				}
				break;
			case 1: // toggle visibility of map/track/POI
				overlay.setVisibility(!overlay.isVisible(), true, true);
				((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
				break;
			case 3: // open tour details
				// mapView is the handoff for the details screen and for dialogs 52, 53, 54 and 56,
				// so it is set before each of them opens.
				MapCatalog.getInstance().mapView = (TrackOverlay) overlay;
				AppState.adReturnFlagP = 1;

				startActivityForResult(new Intent(getActivity(),
						ListMapDetails.class), 16);
				break;
			case 4:// rename track or map
				MapCatalog.getInstance().mapView = overlay;
				getActivity().showDialog(52);
				((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
				break;
			case 5: // delete map/track/POI
				MapCatalog.getInstance().mapView = overlay;
				getActivity().showDialog(56);
				break;
			case 6: // select or deselect track
				// A second select on the selected tour clears the selection; the toast appears
				// only when a tour is selected.
				if (overlay == MapCatalog.getInstance().getSelectedMap()) {
					MapCatalog.getInstance().setSelectedMap(
							(TrackOverlay) null);
				} else {
					MapCatalog.getInstance().setSelectedMap(
							(TrackOverlay) overlay);
					Toast toast = Toast.makeText(getActivity(),
							R.string.toast_selecttour, Toast.LENGTH_LONG);
					toast.show();
				}
				((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
				break;
			case 7: // tour/POI export
				if (AppState.overrideFullscreen) {
					DialogFactory.getInstance().messagePrefix = getText(R.string.demo_export);
					getActivity().showDialog(21); // demo dialog
				} else {
					MapCatalog.getInstance().mapView = (TrackOverlay) overlay;
					getActivity().showDialog(53);
				}
				break;
			case 8:
				MapCatalog.getInstance().mapView = overlay;
				getActivity().showDialog(54);
				break;
			case 9:
				// A second navigate on the current destination clears it. Either way, nearestPoint
				// reloads from what getCurrentMap returns after the change.
				if (overlay == MapCatalog.getInstance().getCurrentMap()) {
					MapCatalog.getInstance().onTargetChanged((TrackOverlay) null);
					MapCatalog.getInstance().nearestPoint
							.load(MapCatalog.getInstance().getCurrentMap(), false);
				} else {
					AppState.gpsTracking = true;
					MapCatalog.getInstance().onTargetChanged(
							(TrackOverlay) overlay);
					MapCatalog.getInstance().nearestPoint
							.load(MapCatalog.getInstance().getCurrentMap(), false);
				}
				AppState.adReturnFlagP = 1;
				break;
			case 10:
				// activate/deactivate background map
				ScaleBar sb = (ScaleBar) overlay;
				// The enabled flag is flipped first, and visibility is then set to isSelectable()
				// as it reads after the flip.
				sb.enabled = !sb.enabled;
				overlay.setVisibility(overlay.isSelectable(), true, true);
				((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
				break;
			case 18:
				ScaleBar sb2 = (ScaleBar) overlay;
				// show description
				DialogFactory.getInstance().titleText = sb2.label;
				DialogFactory.getInstance().messageText = sb2.description;
				getActivity().showDialog(23);
				break;
			default:
			}
		} else if (itemId >= 100 && itemId <= 106) {
			// colour selection
			TrackOverlay tr = (TrackOverlay) MapCatalog.getInstance()
					.getVisibleMaps(MapCatalog.scanCount)
					.get(contextIndex);
			tr.setColorIndexRefresh(itemId - 100);
			((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
		} else if (itemId >= 200) {
			// Item 200+i selects map info entry i on the tracking view's map controller.
			TileMapLayer overlay = (TileMapLayer) MapCatalog.getInstance()
					.getVisibleMaps(MapCatalog.scanCount)
					.get(childIndex);
			overlay.selectMapInfo(
					MapCatalog.getInstance().trackingLayoutA.trackingView.mapController, itemId - 200);
			AppState.adReturnFlagP = 1;
		}
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		// Same flat index as in the context menu: the group's column plus the child position.
		final int itemIndex = ((TileCoord) MapCatalog.getInstance().pageListsVisible[MapCatalog.scanCount]
				.get(groupPosition)).column
				+ childPosition;

		// A tap on the row's icon view toggles the overlay's visibility; a tap elsewhere runs the
		// action for the list type.
		if (v.getId() == R.id.icon) {
			// toggle checkbox selection

			((AbstractLayer) MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(
					itemIndex)).setVisible(((AbstractLayer) MapCatalog
					.getInstance().getVisibleMaps(MapCatalog.scanCount).get(itemIndex))
					.isVisible() == false);
			((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();

		} else {
			switch (MapCatalog.scanCount) {

			case 0:
				// activate map
				ScaleBar overlay;
				TileMapLayer tileMap = null;

				overlay = (ScaleBar) MapCatalog.getInstance()
						.getVisibleMaps(0).get(itemIndex);

				try {
					tileMap = (TileMapLayer) overlay; 
				} catch (Exception e) {
				}

				if (overlay != null) {
					// Refreshes when bit 0x10 of maxZoom is clear or the tile map is marked as an
					// overlay, and otherwise centers on item 0. Because of short-circuiting,
					// tileMap is read only when the bit is set.
					if (((overlay.maxZoom & 0x10) == 0)
							|| tileMap.isOverlay) {
						overlay
								.refresh(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController);
					} else {
						((TileMapLayer) overlay).centerOnItem(
								MapCatalog.getInstance().trackingLayoutA.trackingView.mapController,
								0,
								MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.boundsRect,
								MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);

					}
				}
				AppState.adReturnFlagP = 1;
				break;
			case 1:
			case 2: {
				// open tour/POI details
				TrackOverlay overlayDT = (TrackOverlay) MapCatalog.getInstance()
						.getVisibleMaps(MapCatalog.scanCount)
						.get(itemIndex);
				MapCatalog.getInstance().mapView = overlayDT;

				// Mode 0 opens the details screen (request 16), mode 1 selects the tour and shows
				// a toast, and mode 2 turns on gpsTracking and makes it the navigation target.
				if (launchMode == 0) {
					AppState.adReturnFlagP = 1;
					startActivityForResult(new Intent(getActivity(),
							ListMapDetails.class), 16);
				} else if (launchMode == 1) {
					MapCatalog.getInstance().setSelectedMap(
							overlayDT);
					Toast toast = Toast.makeText(getActivity(),
							R.string.toast_selecttour, Toast.LENGTH_LONG);
					toast.show();

					AppState.adReturnFlagP = 1;
				} else if (launchMode == 2) {
					AppState.gpsTracking = true;
					MapCatalog.getInstance().onTargetChanged(
							overlayDT);
					MapCatalog.getInstance().nearestPoint
							.load(MapCatalog.getInstance().getCurrentMap(), false);
					AppState.adReturnFlagP = 1;
				}
			}
			}
		}

		return super.onChildClick(parent, v, groupPosition, itemIndex, id);
	}
		
	/**
	 * Results of the requests started from the menus: 23 opens a map file, 24 imports a tour file
	 * (uiHandler gets the importer's messages), 13 refreshes the list and 101 searches the address
	 * of the picked contact (messageHandler gets the search result).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 23 || requestCode == 24) && data != null && data.getDataString() != null) {
			String fileName = data.getDataString();
			try {fileName = URLDecoder.decode(fileName, "UTF-8");} catch (Exception e) {}
			try {
				if (fileName.startsWith("file://"))
					fileName = fileName.substring("file://".length());
				else if (fileName.startsWith("content://"))
					fileName = fileName.contains("/sdcard") ? fileName.substring(fileName.indexOf("/sdcard"))
							: FileUtils.copyContent(getActivity(), data.getData(), requestCode == 23 ? AppState.mapPath : getActivity().getCacheDir().getPath() + "/");
			} catch (Exception e) {}
			try {
				if (requestCode == 23) {
					// The map is loaded only when findMapByFileSuffix(0, fileName) returns null
					// for the file.
					if (MapCatalog.getInstance().findMapByFileSuffix(0, fileName) == null)
						MapCatalog.getInstance().loadFile(new File(fileName));
				} else {
					// The importer writes to tourPath plus the file's name and reports to
					// uiHandler; autoCenter is set on it after construction.
					new GeoFileImporter(uiHandler, AppState.tourPath + FileUtils.getFileName(fileName), fileName, 0).autoCenter=true;
				}
			} catch (Exception e) {}
			((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
		}
		if (requestCode == 13)
			((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
		// Reads the first row of the picked contact. messageHandler is installed as
		// AppState.uiHandler before the search starts, so the search result is delivered to it.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
			if (cursor.moveToFirst()) {
				String id = PlatformHelper.platform.getContactId(cursor);
				contactName = PlatformHelper.platform.getContactName(cursor);
				contactAddress = PlatformHelper.platform.getContactAddress(getActivity(), id);
				AppState.uiHandler = messageHandler;
				PlacesSearch.getInstance().search(contactAddress);
			}
			cursor.close();
		}
	}

	// ----------------------------------------------------------

	public Handler uiHandler = new MapRefreshHandler(this);

	// ----------------------------------------------------------

	private Handler messageHandler = new TourBuildHandler(this);
	
}

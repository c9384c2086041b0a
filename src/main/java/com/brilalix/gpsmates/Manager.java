/*
 * Main start screen of the app: a tabbed activity whose buttons send the user to other screens,
 * settings or dialogs, and which keeps its tour buttons in step with a bound GeoService. In
 * onCreate it draws text-only tab icons into bitmaps, sets up the tabs, restores the last tab and
 * builds the service connection. onStart binds the service and onStop unbinds it; while connected,
 * the service's static callbackHandler points at this activity's handler. Many actions are gated
 * on AppState.isFlagD or AppState.overrideFullscreen and set AppState.adReturnFlagP to 1 before
 * starting another screen. It also reads and writes shared preferences and can download the manual
 * on a worker thread.
 */
package com.brilalix.gpsmates;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GPSMate;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmate.UsedMaps;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoServiceBinder;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapoverlay.DialogFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Manager extends FragmentActivity implements OnTabChangeListener {

	/**
	 * Null if the layout has no android.R.id.tabhost; every later use checks for null.
	 */
	private TabHost				tabHost;
	private StateListDrawable[]	tabIcons;

	/**
	 * Static, so these survive activity recreation for as long as the process lives; firstRun
	 * turns false after the first onPause.
	 */
	static private boolean		firstRun			= true;
	static private boolean		dataInstalled		= false;

	private Button				tourRecordButton;
	private Button				tourPauseButton;
	private Button				tourPlanButton;

	/**
	 * Tab index written in onPause and restored by setCurrentTab in onCreate, so a recreated
	 * activity reopens on the same tab.
	 */
	static private int			savedTab			= 0;

	/**
	 * Set to true as soon as bindService is called, not when the connection arrives;
	 * unbindGeoService relies on it to avoid unbinding twice.
	 */
	private boolean				bound				= false;

	/**
	 * Non-null only between onServiceConnected and unbind or disconnect, so each use checks it
	 * first.
	 */
	public GeoService			geoService;
	private ServiceConnection	serviceConnection;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		// Cleared on entry; the action handlers set it back to 1 just before they leave for
		// another screen.
		AppState.adReturnFlagP = 0;
		AppState.setActivity(this);
		super.onCreate(savedInstanceState);
		AppState.initDisplayMetrics(this);

		this.setContentView(R.layout.manager_tab);

		// init tabs
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		if (tabHost != null) {

			tabHost.setOnTabChangedListener(this);

			// create the TabSpec for each tab and add it to the TabHost
			ColorStateList csl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected },
					new int[1], }, new int[] { Color.rgb(255, 168, 58), Color.WHITE, });

			StateListDrawable lstd = new StateListDrawable();
			lstd.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.rgb(255, 168, 58)));
			lstd.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.BLACK));

			// Icon size is 80 x 54 density-independent pixels scaled to the screen; at a
			// densityScale of 1.5 it is 120 x 81 pixels.
			Rect bounds = new Rect(0, 0, (int) (80 * AppState.densityScale), (int) (54 * AppState.densityScale));

			// set paint attributes for drawing labels on bitmap
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(19 * AppState.densityScale);

			// Each tab gets one drawable with two states: a white label when unselected and an
			// orange label when selected.
			tabIcons = new StateListDrawable[4];
			int[] selectedState = new int[] { android.R.attr.state_selected };
			int[] unselectedState = new int[] { -android.R.attr.state_selected };

			int[] ids = new int[] { R.string.gm_tab_views, R.string.gm_tab_actionsmap, R.string.gm_tab_actionstour, R.string.gm_tab_settings };

			// Eight passes build four icons: an even i creates icon i/2 and adds its unselected
			// bitmap, and the next odd i adds the selected bitmap to the same icon.
			for (int i = 0; i < 8; i++) {
				if (i % 2 == 0)
					tabIcons[i / 2] = new StateListDrawable();

				Bitmap bitmap = Bitmap.createBitmap(bounds.right, bounds.bottom, Bitmap.Config.ARGB_8888);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

				bitmapDrawable.setBounds(bounds);
				bitmapDrawable.setGravity(Gravity.FILL);
				bitmap = bitmapDrawable.getBitmap();
				bitmap.eraseColor(0x808080);

				Canvas canvas = new Canvas(bitmap);
				if ((i % 2) == 0) {
					paint.setColor(Color.WHITE);
					tabIcons[i / 2].addState(unselectedState, bitmapDrawable);
				} else {
					paint.setColor(Color.rgb(255, 168, 58));
					tabIcons[i / 2].addState(selectedState, bitmapDrawable);
				}

				// A label string may hold line breaks; each line is drawn on its own row.
				String lines[] = getString(ids[i / 2]).split("\n");

				float totalTextHeight = paint.getTextSize() * lines.length;
				for (int j = 0; j < lines.length; j++) {

					// The text block is centred vertically, and each line's baseline moves up one
					// text size per following line. Example at densityScale 1 with two lines:
					// total height 38, last baseline 54 - ((54 - 38) >> 1) = 46, first baseline 46
					// - 19 = 27.
					canvas.drawText(lines[j], (bounds.left + bounds.right) >> 1, bounds.bottom - ((int) (bounds.bottom - totalTextHeight) >> 1)
							- (lines.length - j - 1) * paint.getTextSize(), paint);
				}
			}

			tabHost.setup();
			tabHost.addTab(tabHost.newTabSpec("map").setIndicator("", tabIcons[0]).setContent(R.id.tab_map));
			tabHost.addTab(tabHost.newTabSpec("tour").setIndicator("", tabIcons[1]).setContent(R.id.tab_tour));
			tabHost.addTab(tabHost.newTabSpec("poi").setIndicator("", tabIcons[2]).setContent(R.id.tab_poi));

			// Called after the tabs are added so the saved index exists; it also fires
			// onTabChanged, which binds the start buttons.
			tabHost.setCurrentTab(savedTab);
			// Adds the blank tagged fragment only when none exists yet.
			showFragment("map", R.id.tab_map);
		}
		
		
		this.setTitle("Manager");

		CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
		if (checkBox != null)
			checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_autostart", false));

		// The handler is created here, before the connection below can hand it to the service.
		if (handler == null)
		handler = new ManagerHandler(this);

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					geoService = (GeoService) ((GeoServiceBinder) service).getService();
					// The service posts its callbacks through this static field, so they reach
					// this activity's handler.
					GeoService.callbackHandler = handler;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing bound here makes unbindGeoService skip its unbind call after the
				// service has gone.
				geoService = null;
				bound = false;
			}
		};

		// An intent that carries a data string is passed straight on to another screen.
		if ((this.getIntent() != null) && (this.getIntent().getDataString() != null))
			AppState.startScreenWithIntent(1, this.getIntent());

	}

	/**
	 * Looks the fragment up by its tag first, so a fragment the manager restored after recreation
	 * is not replaced by a duplicate.
	 */
	private void showFragment(String tag, int id) {
		FragmentManager fm = getSupportFragmentManager();

		Fragment fragment = fm.findFragmentByTag(tag);

		if (fragment == null) {

			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(id, new Fragment(), tag).commit();
		}
	}

	/**
	 * Wires each known start button to its handler by hand. On SDK levels above 3 the loop
	 * condition fails at once, so no listener is set here; buttons missing from the current tab
	 * are skipped.
	 */
	private void bindStartButtons() {

		int[] buttonIds = new int[] { R.id.gm_start_map, R.id.gm_start_actions_profile, R.id.gm_start_roadbook, R.id.gm_start_actions_navigation,
				R.id.gm_start_tripcomputer, //

				R.id.gm_start_actions_savemap, R.id.gm_start_actions_usedmaps, R.id.gm_start_actions_openmap, R.id.gm_start_actions_enterpos,
				R.id.gm_start_actions_thirdparty, R.id.gm_start_actions_tourimport, //

				R.id.button_tourrecord, R.id.button_tourpause, R.id.button_tourplan, R.id.gm_start_actions_tourportals,//

				R.id.gm_start_settingscommon, R.id.gm_start_settingsprofile, R.id.gm_start_settingstour, //

				R.id.gm_start_actions_pcexchange, R.id.gm_start_searchpathrescan, //

				R.id.gm_start_email_button //

		};

		Button button;

		int i, sdkLevel;
		// listeners are only bound by code on SDK level 3 and below
		sdkLevel = new Integer(Build.VERSION.SDK).intValue();
		for (i = 0; (sdkLevel <= 3) && (i < buttonIds.length); i++) {
			button = (Button) findViewById(buttonIds[i]);
			if (button != null)
				switch (buttonIds[i]) {
				case R.id.gm_start_email_button:
					button.setOnClickListener(new EmailClickListener(this));
					break;
				case R.id.gm_start_actions_savemap:
					button.setOnClickListener(new SaveMapClickListener(this));
					break;
				case R.id.gm_start_actions_usedmaps:
					button.setOnClickListener(new ConfigMapClickListener(this));
					break;
				case R.id.gm_start_actions_openmap:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onOpenMap(v);
						}
					});
					break;
				case R.id.gm_start_actions_enterpos:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onEnterCoord(v);
						}
					});
					break;
				case R.id.gm_start_actions_thirdparty:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onMapProvider(v);
						}
					});
					break;
				case R.id.gm_start_actions_tourimport:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onTourImport(v);
						}
					});
					break;
				case R.id.button_tourrecord:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onTourRecord(v);
						}
					});
					break;
				case R.id.button_tourpause:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onTourPause(v);
						}
					});
					break;
				case R.id.button_tourplan:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onTourPlan(v);
						}
					});
					break;
				case R.id.gm_start_actions_tourportals:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onTourPortals(v);
						}
					});
					break;
				case R.id.gm_start_settingscommon:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onSettingsCommon(v);
						}
					});
					break;
				case R.id.gm_start_settingsprofile:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onSettingsProfile(v);
						}
					});
					break;
				case R.id.gm_start_settingstour:
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							onSettingsTour(v);
						}
					});
					break;
				case R.id.gm_start_actions_pcexchange:
					button.setOnClickListener(new PcExchangeClickListener(this));
					break;
				case R.id.gm_start_searchpathrescan:
					button.setOnClickListener(new ScanClickListener(this));
					break;
				case R.id.gm_start_map:
					button.setOnClickListener(new MapClickListener(this));
					break;
				case R.id.gm_start_actions_profile:
					button.setOnClickListener(new ProfileClickListener(this));
					break;
				case R.id.gm_start_roadbook:
					button.setOnClickListener(new RoadbookClickListener(this));
					break;
				case R.id.gm_start_actions_navigation:
					button.setOnClickListener(new NavigationClickListener(this));
					break;
				case R.id.gm_start_tripcomputer:
					button.setOnClickListener(new CockpitClickListener(this));
					break;
				}
		}

	}

	/**
	 * A data string of exactly "kill" ends the whole process at once; any other intent is ignored.
	 */
	public void onNewIntent(Intent intent) {
		String dataString = intent.getDataString();
		if ((dataString != null) && (dataString.equals("kill"))) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Run on every tab change, because the tab just shown may hold buttons that findViewById
		// could not reach before.
		bindStartButtons();

		ImageButton ibutton = (ImageButton) findViewById(R.id.gm_start_help_button);

		// Only the tour tab shows the record, pause and plan buttons, so only that tab refreshes
		// their labels.
		if (tabId.equals("tour")) {
			this.onContentChanged();
		}
	}

	/**
	 * Refreshes the tour button labels from the service state. It does nothing until the service
	 * is connected and the buttons are found; when the record button exists, the pause button is
	 * taken to exist as well.
	 */
	public void onContentChanged() {
		super.onContentChanged();

		ImageButton ibutton = (ImageButton) findViewById(R.id.gm_start_help_button);

		tourRecordButton = (Button) findViewById(R.id.button_tourrecord);
		tourPauseButton = (Button) findViewById(R.id.button_tourpause);
		tourPlanButton = (Button) findViewById(R.id.button_tourplan);

		if ((tourRecordButton != null) && (geoService != null)) {
			// With no current tour the pause button is disabled; during a tour its label follows
			// the session's paused state.
			if (GeoService.currentTour == null) {
				tourRecordButton.setText(R.string.gm_start_actions_tourrecord);
				tourPauseButton.setEnabled(false);
				tourPauseButton.setText(R.string.gm_start_actions_tourpause);
			} else {
				tourRecordButton.setText(R.string.menu_stoprecording);
				tourPauseButton.setEnabled(true);
				if (GeoService.currentTour.getSession().isPaused())
					tourPauseButton.setText(R.string.gm_start_actions_tourcontinue);
				else
					tourPauseButton.setText(R.string.gm_start_actions_tourpause);
			}
		}

		// The plan button label follows whether the service holds a guidance object.
		if ((tourPlanButton != null) && (geoService != null)) {
			if (geoService.guidance == null)
				tourPlanButton.setText(R.string.gm_start_actions_tourplan);
			else
				tourPlanButton.setText(R.string.menu_stopplan);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding here and unbinding in onStop keeps the connection limited to the time the
		// activity is visible.
		bindGeoService();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppState.setActivity(this);
		ImageButton ibutton = (ImageButton) findViewById(R.id.gm_start_help_button);

		AppState.startScreenResumed = true;
		
		// When the service is still bound from before, it is re-initialised; a fresh binding has
		// not connected yet at this point.
		if (geoService != null)
			geoService.initialize();
	
		AppState.applyKeepScreenOn(this);

		// dismissDialog throws if that dialog was never shown, so the exception is ignored.
		if (!GeoService.dataLoading)
			try {
				dismissDialog(17);
			} catch (Exception e) {
			}

		onContentChanged();
		
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Drops pending messages so none is handled while the activity is in the background.
		handler.removeCallbacksAndMessages(null);

		if (tabHost != null)
			savedTab = tabHost.getCurrentTab();
		
		AppState.startScreenResumed = false;

		AppState.checkAdReturn(this);

		
		
		if (geoService != null)
			geoService.pause();

		AppState.geoService = null;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();

		// Commits the data_installed flag on each pause while the static dataInstalled is false.
		if (!dataInstalled)
			editor.putBoolean("data_installed", true);
		editor.commit();

		if (firstRun)
			firstRun = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with bindGeoService in onStart.
		unbindGeoService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The screen-start handlers do nothing unless AppState.isFlagD or AppState.overrideFullscreen
	 * is set.
	 */
	public void onMap(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.startScreen(1);
		}
	}

	public void onProfile(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.startScreen(2);
		}
	}

	public void onRoadbook(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.startScreen(5);
		}
	}

	public void onNavigation(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.startScreen(3);
		}
	}

	public void onCockpit(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.startScreen(4);
		}
	}

	public void onSaveMap(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			// Opens the map screen through an intent whose data is "action" and whose "action"
			// extra names the task; REORDER_TO_FRONT brings an existing instance to the front
			// instead of starting a new one.
			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, GPSMate.class);

			i.setData(Uri.parse("action"));
			i.putExtra("action", "savemap");
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, i);
		}
	}

	public void onScan(View view) {
		if (geoService != null)
			geoService.shutdownRealtime();
	}

	public void onConfigMap(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, UsedMaps.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(i, 13);
		}
	}

	public void onOpenMap(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, GPSMate.class);

			i.setData(Uri.parse("action"));
			i.putExtra("action", "openmap");
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, i);
		}
	}

	public void onEnterCoord(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, GPSMate.class);

			i.setData(Uri.parse("action"));
			i.putExtra("action", "entercoord");
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, i);
		}
	}

	/**
	 * The title and message are stored on the shared DialogFactory before showDialog, so the
	 * dialog built or prepared for this id can read them.
	 */
	public void onPcExchange(View view) {

		DialogFactory.getInstance().titleResId = R.string.info_pcexchangetitle;
		DialogFactory.getInstance().messageResId = R.string.info_pcexchange;

		showDialog(24);
	}

	public void onMapProvider(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, GPSMate.class);

			i.setData(Uri.parse("action"));
			i.putExtra("action", "mapprovider");
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, i);
		}
	}

	public void onTourImport(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			showDialog(65);
		}
	}

	public void onTourRecord(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, GPSMate.class);

			i.setData(Uri.parse("action"));
			i.putExtra("action", "tourrecord");
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, i);
		} else if (AppState.overrideFullscreen) {
			DialogFactory.getInstance().messagePrefix = getText(R.string.demo_recording);
			showDialog(21);
		}
	}

	/**
	 * Toggles tracking; if the session is now running, recording is also resumed in the service,
	 * and the labels are then refreshed to match.
	 */
	public void onTourPause(View view) {
		if ((AppState.isFlagD || AppState.overrideFullscreen) && (GeoService.currentTour != null) && (geoService != null)) {
			GeoService.currentTour.toggleTracking();
			if (!GeoService.currentTour.getSession().isPaused())
				geoService.resumeRecording();
			onContentChanged();
		}
	}

	public void onTourPlan(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			showDialog(33);
		} else if (AppState.overrideFullscreen) {
			DialogFactory.getInstance().messagePrefix = getText(R.string.demo_recording);
			showDialog(21);
		}
	}

	public void onTourPortals(View view) {
		if (AppState.isFlagD || AppState.overrideFullscreen){

			AppState.adReturnFlagP = 1;
			Intent i = new Intent(this, GPSMate.class);

			i.setData(Uri.parse("action"));
			i.putExtra("action", "tourportals");
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppState.startScreenWithIntent(1, i);
		}
	}

	/**
	 * The settings handlers are not gated and all use request code 13.
	 */
	public void onSettingsCommon(View view) {
		AppState.adReturnFlagP = 1;
		Intent i = new Intent(this, PreferencesMap.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(i, 13);
	}

	public void onSettingsProfile(View view) {
		AppState.adReturnFlagP = 1;
		Intent i = new Intent(this, PreferencesProfile.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(i, 13);
	}

	public void onSettingsTour(View view) {
		AppState.adReturnFlagP = 1;
		Intent i = new Intent(this, PreferencesTour.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(i, 13);
	}

	/**
	 * Builds a mailto URI with no recipient; only spaces are encoded, as %20.
	 */
	public void onShare(View view) {
		Intent sharingIntent = new Intent(Intent.ACTION_SENDTO);

		String uri, subject, body;

		subject = getString(R.string.gm_recommendation);
		body = getString(R.string.gm_body_recommendation);
		uri = "mailto:?subject=" + subject + "&body=" + body;
		uri = uri.replace(" ", "%20");
		sharingIntent.setData(Uri.parse(uri));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.sendrecommendation)));
	}

	public void onGPSMate(View view) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=com.brilalix.gpsmates"));
		startActivity(marketIntent);

	}

	public void onEmail(View view) {
		Intent ei = new Intent(Intent.ACTION_SENDTO);

		String s = "mailto:support@app.example?subject=" + getString(R.string.gm_feedback) + "GPS-Mate Free V";
		
		PackageManager pm = this.getPackageManager();
		
		try {
			// The version comes from package com.brilalix.gpsmated. If that package is missing,
			// the exception is ignored and the subject ends in "V".
			PackageInfo pi = pm.getPackageInfo("com.brilalix.gpsmated", 0);
			s += pi.versionName;
		} catch (Exception e) {
		}

		s = s.replace(" ", "%20");

		ei.setData(Uri.parse(s));
		startActivity(Intent.createChooser(ei, getString(R.string.sendfeedback)));

	}

	public void onHelp(View view) {
		startManualDownload();
	}

	private void startManualDownload() {
		String s = getString(R.string.download_manual_started);
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
		toast.show();

		Thread thread = new Thread(new ManualOpener(this));
		thread.start();

	}

	/**
	 * Downloads the manual URL into fullFileName and makes up to three tries, retrying only on
	 * socket timeouts.
	 */
	boolean downloadFile(String fullFileName) {
		String manualUrl = getString(R.string.url_manual);

		URL downloadUrl = null;
		try {

			downloadUrl = new URL(manualUrl);

		} catch (MalformedURLException e) {
		}
		boolean result;
		// Example: three timeouts in a row take attemptsLeft from 3 to 2, 1 and 0, so the loop
		// ends with result false.
		int attemptsLeft = 3;
		do {
			InputStream in = null;
			result = false;
			HttpURLConnection connection = null;
			try {

				// For a URL that does not start with "http", no connection is made, in stays null
				// and nothing is written.
				if (manualUrl.startsWith("http")) {
					connection = (HttpURLConnection) downloadUrl.openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setDoInput(true);
					connection.connect();
					// copy file
					in = connection.getInputStream();

				}

				// Errors while copying are caught here and do not reach the retry logic below.
				if (in != null && fullFileName != null) {

					try {
						byte buffer[] = new byte[16384];
						int len;
						FileOutputStream fos = new FileOutputStream(fullFileName);
						while ((len = in.read(buffer, 0, buffer.length)) != -1)
							fos.write(buffer, 0, len);
						fos.close();
						in.close();
					} catch (Exception eCopy) {
					}
				}

				if (connection != null)
					connection.disconnect();

				result = true;
				attemptsLeft = 0;

			} catch (SocketTimeoutException e) {
				// Each connect or read timeout of 10 seconds uses up one try and is logged with
				// the number of tries left.
				attemptsLeft--;
				Log.i("ic1", String.format("%s, t=%d", manualUrl, attemptsLeft));
			} catch (Exception e1) {
				// Any other failure, including a null URL left by a malformed address, stops the
				// loop at once with result false.
				attemptsLeft = 0;
			}
		}
		while (attemptsLeft > 0);
		return result;
	}

	/**
	 * Toggles the checkbox by code and saves its new state as the autostart preference that
	 * onCreate reads back.
	 */
	public void onLastViewBut(View view) {
		CheckBox cb = (CheckBox) findViewById(R.id.checkbox);
		cb.setChecked(!cb.isChecked());
		saveAutoStart(cb.isChecked());

	}

	/**
	 * Saves the checkbox state as it stands after the click has already toggled it.
	 */
	public void onLastView(View view) {
		saveAutoStart(((CheckBox) findViewById(R.id.checkbox)).isChecked());

	}

	private void saveAutoStart(boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("pref_autostart", value);
		editor.commit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_gm_start, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.menu_info);
		if (item != null)
			item.setEnabled(true);

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_info:
			showDialog(1);
			break;

		// Menu id 8 copies /data/anr/traces.txt to a newly named .txt file on /sdcard; all errors
		// are ignored.
		case 8:
			try {
				FileInputStream fis = new FileInputStream("/data/anr/traces.txt");
				if (fis != null) {
					FileOutputStream os = new FileOutputStream("/sdcard/" + FileUtils.buildTurFileName() + ".txt");

					byte[] buffer = new byte[16384];
					int len;
					while ((len = fis.read(buffer, 0, buffer.length)) != -1)
						os.write(buffer, 0, len);
					os.close();
					fis.close();
				}
			} catch (Exception e) {
			}

			break;
		}
		// Returns false even for handled items.
		return false;

	}

	/**
	 * DialogFactory is asked first, and MapDialogs builds the dialog only when DialogFactory
	 * returns null for the id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		dialog = DialogFactory.getInstance().createDialog(this, id);
		if (dialog == null) {
			dialog = MapDialogs.getInstance().createDialog(this, id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Both factories are called to prepare every dialog, whichever of them built it.
		DialogFactory.getInstance().prepareDialog(this, id, dialog);
		MapDialogs.getInstance().prepareDialog(this, id, dialog);
	}

	private void bindGeoService() {
		Intent intent = new Intent(this, GeoService.class);
		// Binds through the application context, so unbindGeoService must unbind through the same
		// context.
		getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	private void unbindGeoService() {
		if (bound) {
			getApplicationContext().unbindService(serviceConnection);
			bound = false;
			geoService = null;
		}
	}

	/**
	 * Created in onCreate and shared with the service through GeoService.callbackHandler.
	 */
	Handler	handler	= null;
}

package com.brilalix.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmate.Roadbook;
import com.brilalix.gpsmated.GPSMateDemo;
import com.brilalix.gpsmates.RegistrationManager;
import com.brilalix.mapbase.BillingHelper;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapbase.ProviderBridge;
import com.brilalix.mapbase.GeoServiceBase;

import java.util.Locale;

public class AppState {
	public static int screenWidth;
	public static int screenHeight;
	public static boolean fullscreenDisabled = true;
	public static boolean debug = false;
	public static int startCount = 0;
	public static boolean registered = false;
	public static int updateDelay = 1200;
	public static int updateTimeout = 60000;
	public static int retryCount = 3;
	public static int notificationId = 10002;
	public static int requestCodeBase = 10000;
	public static int defaultZoom = 6;
	public static int maxRetries = 5;
	public static int lineWidth = 5;
	public static int maxPoints = 100;
	public static int maxResults = 20;
	public static String basePath = Environment.getExternalStorageDirectory() + "/GPS-Mate/";
	public static String mapPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Map/";
	public static String tourPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Tour/";
	public static String poiPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/POIs/";
	public static String roadbookPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Roadbook/";
	public static String lastFileName = "";
	public static String poiSymbolsDownloadPath = "";
	public static String language = Locale.getDefault().getLanguage();
	public static String lastTourName = "";
	public static boolean metricUnits = true;
	/**
	 * Initialised from metricUnits when the class loads, so it starts true; later changes to
	 * metricUnits do not carry over.
	 */
	public static boolean metricSpeedUnits = metricUnits;
	public static int coordinateFormat = 0;
	public static int distanceUnit = 0;
	public static int altitudeUnit = 0;
	public static boolean showCompass = false;
	public static boolean showScale = false;
	public static boolean showGrid = false;
	public static boolean showToolbar = true;
	public static boolean gpsTracking = false;
	public static boolean autoCenter = true;
	public static boolean showTrack = true;
	public static boolean showPois = true;
	public static boolean showRoute = true;
	public static boolean recordTrack = true;
	public static boolean nightMode = false;
	public static boolean fullscreen = false;
	public static boolean keepScreenOn = false;
	public static int mapRotation = 0;
	public static int trackColor = 0;
	public static int routeColor = 0;
	public static int trackWidth = 2;
	public static float declination = 0.0F;
	public static int lastZoom = 0;
	public static int lastMapType = 0;
	public static boolean offlineMode = false;
	public static String recordedFolderName = "recorded";
	public static String plannedFolderName = "planned";
	public static boolean autoSave = true;
	public static boolean confirmExit = true;
	public static boolean soundEnabled = false;
	public static boolean vibrateEnabled = false;
	public static boolean voiceEnabled = false;
	public static boolean wakeLock = false;
	public static boolean showStatusBar = true;
	public static char gridMode = '0';
	public static boolean shareLocation = false;
	public static String myName = "{MyName}";
	public static Handler handler = null;
	public static String[] fieldValues = {"", "", "", "", "", "", "", "", ""};
	public static int selectedIndex = -1;
	public static String selectedName = "";
	public static int selectedType = 0;
	public static boolean selectionActive = false;
	public static int subActivityStarted = 0;
	public static int externalActivityStarted = 0;
	public static int pendingAction = 0;
	public static boolean mapLoaded = false;
	public static boolean showZoomButtons = true;
	public static boolean showMapSource = true;
	public static String mapSourceName = "OpenStreetMap (online)";
	public static boolean mapCacheOnly = false;
	public static float dpiScale = 1.33F;
	public static float screenSizeScale = 1.0F;
	public static int orientation = 0;
	public static Activity currentActivity = null;
	public static Activity parentActivity = null;

	public static GeoService geoService = null;
	private static int lastState = -1;
	public static boolean activityResumed = false;

	public static ProviderBridge provider = new BillingHelper();
	public static String eastLabel = "E";
	public static String westLabel = "W";

	public static int mapDpi = 160;
	public static int mapDpi2 = 0;

	public static void shutdown(){
		RegistrationManager.getInstance().checkRegistration();
		try {
			PlatformHelper.platform.release(currentActivity);
		} catch (Exception e) {
		}

	}
	public static void setGeoService(GeoServiceBase gs) {
		geoService = (GeoService) gs;
	}

	public static void setActivity(Activity activity) {
		setActivities(activity, activity);
	}

	/**
	 * A null second activity leaves parentActivity as it was, while currentActivity is always
	 * replaced.
	 */
	public static void setActivities(Activity activity1, Activity activity2) {
		currentActivity = activity1;
		if (activity2 != null) {
			parentActivity = activity2;
		}
	}

	public static boolean isLandscape() {
		// A square screen counts as portrait.
		return (screenWidth > screenHeight);
	}

	/**
	 * Turning tracking on also forces track recording and saves settings, but turning it off saves
	 * nothing.
	 */
	public static void setGpsTracking(boolean enabled) {
		gpsTracking = enabled;
		if (enabled) {
			recordTrack = true;
			GeoService.saveSettings(currentActivity);
		}
	}

	public static void initDisplayMetrics(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		// Density scaled to a 160 dpi base, for example density 2.0 gives 320.
		mapDpi = (int) (160 * displayMetrics.density);

		mapDpi2 = displayMetrics.densityDpi;

		// Float division, so a 320 dpi screen gives 640 / 240, about 2.67.
		dpiScale = (Math.max(displayMetrics.xdpi, displayMetrics.densityDpi) * 2) / 240;
		int j = activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// 4 = SCREENLAYOUT_SIZE_XLARGE
		if (j == 4) {
			// Only ever raised, so once it has been set on an xlarge layout it stays at 1.25.
			screenSizeScale = (float) 1.25;
		}
		// Paths are recomputed on every metrics refresh, so the card probe runs again each time.
		initStoragePaths();
	}

	@TargetApi(11)
	public static void setFullscreen(Activity activity) {
		Window window = null;

		// This overwrites the stored preference, not just the current window state.
		if (fullscreenDisabled)
			fullscreen = false;
		if (fullscreen) {
			window = activity.getWindow();
			// The mask covers both flags, so setting one clears the other.
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// Any failure from the action bar call is ignored, including a missing method on older
			// platforms, so the window flags still apply.
			try {
				activity.getActionBar().hide();
			} catch (NoClassDefFoundError e) {
			} catch (NoSuchMethodError e) {
			} catch (Exception e) {
			}
		} else {
			window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			try {
				activity.getActionBar().show();
			} catch (NoClassDefFoundError e) {
			} catch (NoSuchMethodError e) {
			} catch (Exception e) {
			}
		}
	}

	public static void applyKeepScreenOn(Activity activity) {
		// Marks the activity as resumed every time the screen-on flag is applied.
		activityResumed = true;
		if (keepScreenOn)
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void checkAdReturn(Activity activity) {
		// True only if a screen was started since the last check, and both counters are reset so
		// each launch is seen once.
		activityResumed = (subActivityStarted == 1 || externalActivityStarted == 1);
		subActivityStarted = 0;
		externalActivityStarted = 0;
	}

	public static void initStoragePaths() {
		boolean exSD = false;
		// Probe whether the external SD card is writable
		java.io.File externalSdcard = new java.io.File(Environment
				.getExternalStorageDirectory() + "/external_sd/gm.test");
		try {
			// Removes any leftover probe file first, so createNewFile reports true only if the
			// card accepts a new file now.
			externalSdcard.delete();
			exSD = externalSdcard.createNewFile();
			externalSdcard.delete();
		} catch (Exception e) {
		}

		basePath = "" + Environment.getExternalStorageDirectory();
		// If storage already points at the card folder, the base moves up to its parent, so
		// basePath always stays off the card.
		if (basePath.endsWith("external_sd"))
			basePath = FileUtils.getParentPath(basePath);
		basePath += "/GPS-Mate/";
		poiSymbolsDownloadPath = basePath+"POISymbolsDownload";


		// Only maps, tours, POIs and roadbooks move to the card; basePath and the symbol download
		// folder do not.
		if (exSD) {
			mapPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/Map/";
			tourPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/Tour/";
			poiPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/POIs/";
			roadbookPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/Roadbook/";
		} else {
			mapPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Map/";
			tourPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Tour/";
			poiPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/POIs/";
			roadbookPath = Environment.getExternalStorageDirectory()
					+ "/GPS-Mate/Roadbook/";
		}
	}

	public static Intent createDemoIntent(Context c){
		return new Intent(c, GPSMateDemo.class);
	}

	public static void startScreen(int screenId) {
		startScreenWithIntent(screenId, null);
	}

	public static void startScreenWithIntent(int screenId, Intent i) {

		// A default intent brings an existing instance to the front; an intent from the caller
		// keeps its own flags and only has its target class replaced.
		if (i == null){
			i = new Intent();
			i.setClass(currentActivity, GPSMateDemo.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		switch (screenId) {
		// Cases 1 to 5 set subActivityStarted so checkAdReturn can tell the user came back from
		// one of them.
		case 1:
			subActivityStarted = 1;
			i.setClass(currentActivity, com.brilalix.gpsmated.GPSMateAd.class);
			currentActivity.startActivity(i);
			break;
		case 2:
			subActivityStarted = 1;
			i.setClass(currentActivity, com.brilalix.gpsmates.Profile.class);
			currentActivity.startActivity(i);
			break;
		case 3:
			subActivityStarted = 1;
			i.setClass(currentActivity, com.brilalix.gpsmates.GeoCaching.class);
			currentActivity.startActivity(i);
			break;
		case 4:
			subActivityStarted = 1;
			i.setClass(currentActivity, com.brilalix.gpsmates.Cockpit.class);
			currentActivity.startActivity(i);
			break;
		case 5:
			subActivityStarted = 1;
			i.setClass(currentActivity, Roadbook.class);
			currentActivity.startActivity(i);
			break;
		// Case 90 does not count as a sub-activity, and unknown ids start nothing.
		case 90:
			i.setClass(currentActivity, GPSMateDemo.class);
			currentActivity.startActivity(i);
			break;

		}
	}
}

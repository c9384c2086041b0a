/*
 * Holds the app's process-wide state as static fields: display metrics, storage paths, user
 * settings, screen and demo counters, and the current activity. initDisplayMetrics fills the
 * measured sizes and scale factors, then calls initStoragePaths, which probes for a writable card
 * folder and rewrites the five storage paths. currentActivity must be set through setActivity or
 * setActivities before startScreen or startScreenWithIntent runs, because both use it as context
 * and launcher. Screens 1 to 5 set adReturnFlag, which checkAdReturn later reads into
 * activityResumed and clears.
 */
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
	/**
	 * When true, setFullscreen resets hideActionBar to false on every call, so the window always
	 * leaves fullscreen and the action bar is shown, whatever hideActionBar held before.
	 */
	public static boolean overrideFullscreen = true;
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
	public static int maxTourPoints = 100;
	public static int maxResults = 20;
	/**
	 * These defaults are computed once at class load from primary external storage;
	 * initStoragePaths overwrites all five, and may point the map, tour, POI and roadbook folders
	 * at the external_sd card.
	 */
	public static String gpsMateRootPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/";
	public static String mapPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Map/";
	public static String tourPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Tour/";
	public static String poiPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/POIs/";
	public static String roadbookPath = Environment.getExternalStorageDirectory() + "/GPS-Mate/Roadbook/";
	public static String lastFileName = "";
	public static String poiSymbolsDownloadPath = "";
	public static String languageCode = Locale.getDefault().getLanguage();
	public static String lastTourName = "";
	public static boolean metricUnits = true;
	/**
	 * Takes metricUnits' value (true) at initialization only; the two are separate fields
	 * afterwards, so changing metricUnits later leaves this unchanged.
	 */
	public static boolean metricSpeedUnits = metricUnits;
	public static int coordinateFormat = 0;
	public static int unitSystem = 0;
	public static int altitudeUnit = 0;
	public static boolean showCompass = false;
	public static boolean showScale = false;
	public static boolean showGrid = false;
	public static boolean showToolbar = true;
	public static boolean gpsTracking = false;
	public static boolean autoCenter = true;
	public static boolean showTrack = true;
	public static boolean showPoi = true;
	public static boolean showRoute = true;
	public static boolean recordTrack = true;
	public static boolean nightMode = false;
	public static boolean hideActionBar = false;
	public static boolean keepScreenOn = false;
	public static int mapRotation = 0;
	public static int trackColor = 0;
	public static int routeColor = 0;
	public static int trackWidth = 2;
	public static float declination = 0.0F;
	public static int lastZoom = 0;
	public static int lastMapType = 0;
	public static boolean offlineMode = false;
	public static String newTourFolder = "recorded";
	public static String planTourFolder = "planned";
	public static boolean autoSave = true;
	public static boolean confirmExit = true;
	public static boolean soundEnabled = false;
	public static boolean vibrateEnabled = false;
	public static boolean voiceEnabled = false;
	public static boolean wakeLock = false;
	public static boolean showStatusBar = true;
	public static char gpxMinorVersion = '0';
	public static boolean shareLocation = false;
	public static String userNamePlaceholder = "{MyName}";
	public static Handler uiHandler = null;
	public static String[] searchPaths = {"", "", "", "", "", "", "", "", ""};
	public static int selectedIndex = -1;
	public static String selectedName = "";
	public static int selectedType = 0;
	public static boolean selectionActive = false;
	/**
	 * startScreenWithIntent sets this to 1 for screens 1 to 5; checkAdReturn treats either this or
	 * adReturnFlagP at 1 as a return and resets both to 0.
	 */
	public static int adReturnFlag = 0;
	public static int adReturnFlagP = 0;
	public static int pendingAction = 0;
	public static boolean mapLoaded = false;
	public static boolean showZoomButtons = true;
	public static boolean showMapSource = true;
	public static String defaultMapName = "OpenStreetMap (online)";
	public static boolean mapCacheOnly = false;
	public static float densityScale = 1.33F;
	/**
	 * initDisplayMetrics only ever raises this to 1.25 for an xlarge screen; it never sets it back
	 * to 1.0.
	 */
	public static float layoutScale = 1.0F;
	public static int orientation = 0;
	public static Activity currentActivity = null;
	public static Activity secondaryActivity = null;

	public static GeoService geoService = null;
	private static int lastState = -1;
	public static boolean activityResumed = false;

	public static ProviderBridge mapSettings = new BillingHelper();
	public static String directionEast = "E";
	public static String directionWest = "W";

	public static int dpiBase = 160;
	public static int densityDpi = 0;

	// Screen ids as in startScreen: 1 map, 2 profile, 3 navigation, 4 cockpit, 5 roadbook, 90 start.
	public static int currentScreen = 0;
	public static int lastScreen = 0;
	public static boolean screenLocked = false;
	public static boolean isFlagD = false;
	public static boolean licenseOk = false;
	public static String licenseInfo = "";
	public static String emptyStringAm = "";
	// Demo allowances, counted down under overrideFullscreen; they start as retryCount does.
	public static int requestCodeH = 3;
	public static int requestCodeI = 3;
	public static int maxItemsJ = 3;
	public static int maxItemsK = 3;
	public static int maxItemsL = 3;

	public static int timeoutShort = 10;
	public static int timeoutLong = 0;
	public static int timeToLive = 0;
	public static int dialogCounter = 0;
	public static int appVariant = 0;

	public static boolean gpsEnabled = false;
	public static boolean gpsByUser = false;
	public static boolean gpsPaused = false;
	public static int gpsPower = 0;
	public static int gpsHeightCorrection = 0;
	public static boolean compassFunction = false;
	public static float heightDifference = 0.0F;
	public static int vehicleMode = 0;
	public static boolean rotateMap = false;
	public static boolean screenCenter = false;
	public static boolean keepControlsVisible = false;
	public static boolean mirrorMarker = false;
	public static int newTourColor = 0;
	public static int planTourColor = 6;
	public static boolean showPoiName = false;
	public static boolean acousticSignal = false;
	public static boolean infoBarTop = false;
	public static boolean infobarTopActive = false;
	public static int infobarFormat = 0;
	public static int degreeFormat = 0;
	public static int displayMode = 0;
	public static boolean infoBarVisible = true;
	public static boolean extraRowVisible = true;
	public static boolean bottomLineHidden = false;
	public static boolean exportGpxSpeed = false;

	public static boolean profileSpeed = false;
	public static boolean timeBasedProfile = false;
	public static boolean showRelativeTime = false;
	public static boolean profileScaling = false;
	public static boolean profileScaled = false;
	public static boolean profilePointFlag = false;
	public static boolean showSecondaryProfile = false;
	public static boolean timeLabelFirst = false;
	public static int refreshMode = 0;

	public static boolean addWaypointOnTap = false;
	public static boolean showDeleteHandle = false;
	public static boolean showMenuHandle = true;
	public static boolean showTargetFlag = false;
	public static boolean highlightHeading = false;
	public static boolean swipeMode = false;
	public static boolean jumpToPosition = false;
	public static boolean showMapDetails = false;
	public static int followMode = 0;
	public static int positionMode = 0;
	public static int counterB = 0;
	public static int counterC = 0;
	public static int counterZ = 0;

	// Scanning of the search paths in loadDefaultMaps.
	public static boolean scanSearchPaths = true;
	public static boolean startScreenResumed = false;
	public static boolean tourPaused = false;
	public static boolean flagX = false;
	public static boolean fragmentsOpen = false;
	public static boolean noGuidance = false;
	public static boolean statusChanged = false;
	public static boolean awaitingService = false;
	public static boolean initFromPreferences = false;
	public static int trackingState = 0;
	public static int serviceState = 0;

	/**
	 * Runs the registration check first, then a platform refresh against currentActivity; any
	 * Exception from the refresh is discarded, so shutdown returns normally.
	 */
	public static void shutdown(){
		RegistrationManager.getInstance().checkRegistration();
		try {
			PlatformHelper.platform.refresh(currentActivity);
		} catch (Exception e) {
		}

	}
	/**
	 * The cast throws ClassCastException if gs is some other GeoServiceBase; null passes the cast
	 * and clears geoService.
	 */
	public static void setGeoService(GeoServiceBase gs) {
		geoService = (GeoService) gs;
	}

	/**
	 * Uses one activity for both roles; passing null clears currentActivity but, by the rule in
	 * setActivities, leaves secondaryActivity unchanged.
	 */
	public static void setActivity(Activity activity) {
		setActivities(activity, activity);
	}

	/**
	 * A null second activity leaves secondaryActivity as it was, while currentActivity is always
	 * replaced.
	 */
	public static void setActivities(Activity activity1, Activity activity2) {
		currentActivity = activity1;
		if (activity2 != null) {
			secondaryActivity = activity2;
		}
	}

	/**
	 * Only a strictly wider screen counts as landscape, so a square 800×800 screen and the 0×0
	 * state before initDisplayMetrics both give false.
	 */
	public static boolean isLandscape() {
		return (screenWidth > screenHeight);
	}

	/**
	 * Switching on also forces recordTrack on and saves settings through GeoService with
	 * currentActivity; switching off touches only gpsTracking and saves nothing.
	 */
	public static void setGpsTracking(boolean enabled) {
		gpsTracking = enabled;
		if (enabled) {
			recordTrack = true;
			GeoService.saveSettings(currentActivity);
		}
	}

	/**
	 * Reads the default display through the activity's window manager and rewrites screenWidth,
	 * screenHeight, dpiBase, densityDpi and densityScale on each call, then reruns the storage
	 * probe.
	 */
	public static void initDisplayMetrics(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		// The result is truncated to int: density 1.5 gives 240 and density 2.625 gives 420.
		dpiBase = (int) (160 * displayMetrics.density);

		densityDpi = displayMetrics.densityDpi;

		// xdpi is a float, so the division is floating point: xdpi 320.0 with densityDpi 320 gives
		// 640/240 ≈ 2.67, and the larger of the two values wins if they differ.
		densityScale = (Math.max(displayMetrics.xdpi, displayMetrics.densityDpi) * 2) / 240;
		// Masking screenLayout keeps only the size bits, so the comparison below sees the size
		// class alone and not the other flags packed into the same field.
		int screenSize = activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// 4 = SCREENLAYOUT_SIZE_XLARGE
		if (screenSize == 4) {
			layoutScale = (float) 1.25;
		}
		// The paths depend on a fresh storage probe, so each call may move them between the card
		// and primary storage.
		initStoragePaths();
	}

	/**
	 * setFlags takes a value and a mask covering both fullscreen flags, so each branch turns one
	 * flag on and the other off in a single call. The action bar calls are wrapped because
	 * getActionBar is absent below API 11 and can return null; any such failure only skips the bar
	 * change.
	 */
	@TargetApi(11)
	public static void setFullscreen(Activity activity) {
		Window window = null;

		if (overrideFullscreen)
			hideActionBar = false;
		if (hideActionBar) {
			window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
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

	/**
	 * Marks the activity as resumed and syncs FLAG_KEEP_SCREEN_ON with keepScreenOn on each call,
	 * so a changed setting takes effect on the next call.
	 */
	public static void applyKeepScreenOn(Activity activity) {
		activityResumed = true;
		if (keepScreenOn)
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * activityResumed becomes true only if either flag was 1; clearing both flags means a second
	 * call in a row yields false.
	 */
	public static void checkAdReturn(Activity activity) {
		activityResumed = (adReturnFlag == 1 || adReturnFlagP == 1);
		adReturnFlag = 0;
		adReturnFlagP = 0;
	}

	/**
	 * Probes by creating and deleting a test file in external_sd under primary storage; a missing
	 * folder or any other Exception leaves the card treated as unwritable.
	 */
	public static void initStoragePaths() {
		boolean sdCardWritable = false;
		// Probe whether the external SD card is writable
		java.io.File externalSdcard = new java.io.File(Environment
				.getExternalStorageDirectory() + "/external_sd/gm.test");
		try {
			// Deleting first matters because createNewFile returns false for a file that already
			// exists, so a leftover test file would otherwise make a writable card look
			// unwritable.
			externalSdcard.delete();
			sdCardWritable = externalSdcard.createNewFile();
			externalSdcard.delete();
		} catch (Exception e) {
		}

		gpsMateRootPath = "" + Environment.getExternalStorageDirectory();
		// If storage already points at the card folder, the base moves up to its parent, so
		// gpsMateRootPath always stays off the card.
		if (gpsMateRootPath.endsWith("external_sd"))
			gpsMateRootPath = FileUtils.getParentPath(gpsMateRootPath);
		gpsMateRootPath += "/GPS-Mate/";
		// Unlike the other folder paths, this one has no trailing slash.
		poiSymbolsDownloadPath = gpsMateRootPath+"POISymbolsDownload";


		// Only maps, tours, POIs and roadbooks move to the card; gpsMateRootPath and the symbol download
		// folder do not.
		if (sdCardWritable) {
			// With primary storage at /mnt/sdcard this gives
			// /mnt/sdcard/external_sd/GPS-Mate/Map/, while gpsMateRootPath stays
			// /mnt/sdcard/GPS-Mate/.
			mapPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/Map/";
			tourPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/Tour/";
			poiPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/POIs/";
			roadbookPath = Environment.getExternalStorageDirectory()
					+ "/external_sd/GPS-Mate/Roadbook/";
		} else {
			// Resetting to primary storage here means a card that was writable on an earlier call
			// stops being used once the probe fails.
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

	/**
	 * A caller's intent keeps its own flags and extras, and each case overwrites only its target
	 * class; currentActivity must be set, since it is both the context for setClass and the
	 * activity that starts the screen.
	 */
	public static void startScreenWithIntent(int screenId, Intent i) {

		if (i == null){
			i = new Intent();
			i.setClass(currentActivity, GPSMateDemo.class);
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the target
			// activity forward instead of stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		// Ids outside 1 to 5 and 90, such as 0 or 6, start nothing and leave adReturnFlag as it
		// was.
		switch (screenId) {
		// Cases 1 to 5 set adReturnFlag so checkAdReturn can tell the user came back from
		// one of them.
		case 1:
			adReturnFlag = 1;
			i.setClass(currentActivity, com.brilalix.gpsmated.GPSMateAd.class);
			currentActivity.startActivity(i);
			break;
		case 2:
			adReturnFlag = 1;
			i.setClass(currentActivity, com.brilalix.gpsmates.Profile.class);
			currentActivity.startActivity(i);
			break;
		case 3:
			adReturnFlag = 1;
			i.setClass(currentActivity, com.brilalix.gpsmates.GeoCaching.class);
			currentActivity.startActivity(i);
			break;
		case 4:
			adReturnFlag = 1;
			i.setClass(currentActivity, com.brilalix.gpsmates.Cockpit.class);
			currentActivity.startActivity(i);
			break;
		case 5:
			adReturnFlag = 1;
			i.setClass(currentActivity, Roadbook.class);
			currentActivity.startActivity(i);
			break;
		// The start screen does not set adReturnFlag, so checkAdReturn does not report a return
		// from it.
		case 90:
			i.setClass(currentActivity, GPSMateDemo.class);
			currentActivity.startActivity(i);
			break;

		}
	}
}

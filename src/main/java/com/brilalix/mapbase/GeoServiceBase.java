/*
 * Runs as an Android service that gathers GPS fixes and orientation-sensor input, smooths heading,
 * course and speed, fans distance updates out to listeners, and persists settings and
 * bike-computer totals in the default SharedPreferences. onCreate loads preferences and settings,
 * unpacks default data when the stored version code differs, registers sensors, builds the handler
 * and runnables, then calls initialize, which posts the refresh runnable and starts or stops GPS.
 * periodicUpdate throttles its work by wall-clock milliseconds and reports through handler
 * messages. Many fields are static, so listeners, filters, position and trip totals outlive any
 * one instance; onDestroy stops tracking, unregisters sensors and saves state.
 */
package com.brilalix.mapbase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;

import com.brilalix.app.AppState;
import com.brilalix.mapoverlay.MapItem;
import com.brilalix.mapoverlay.MarkerRenderer;
import com.brilalix.mapoverlay.OverlayInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class GeoServiceBase extends Service implements MapUpdateListener
{

    /**
     * Set by loadPreferences whenever the newest folder time under a search path differs from the
     * time stored for it; nothing in this class clears it, so it stays true for the rest of the
     * process.
     */
    public static boolean searchPathChanged = false;

    /**
     * Returned from onBind for every bind; built in the constructor around this instance.
     */
    protected final IBinder binder;

    /**
     * Static, so a listener created by one instance is reused by the next; stopTracking nulls both
     * so that startLocationUpdates builds fresh ones.
     */
    protected static LocationUpdater locationListener = null;
    protected static GpsStatusCallback gpsStatusListener = null;
    protected LocationManager locationManager = null;

    // Compass Sensor
    public SensorManager sensorManager;
    protected static SensorEventListener sensorListener = null;

    // position
    public static GeoPoint position = new GeoPoint();
    /**
     * Screen orientation seen by the previous onCreate in this process; -1 means there was none,
     * and a change from it clears needsRefresh.
     */
    protected static int lastOrientation = -1;

    protected int currentSpeed;
    public int screenRotation = 0;

    public static int savedVersionCode = 0;
    public static boolean gpsFolderFound = false;

    /**
     * True while this instance has requested location updates; it guards startLocationUpdates
     * against a second registration and is cleared when the request throws or tracking stops.
     */
    protected boolean gpsRequested = false;

    /**
     * Time of the next rating prompt in Clock.now units; -1 disables the prompt and 0 means not
     * yet scheduled.
     */
    public static int nextRateTime = 0;

    protected Display display;

    /**
     * Created in onCreate only while still null; adding or removing listeners before the first
     * onCreate dereferences null.
     */
    public static Vector<GeoServiceListener> statusListeners = null;
    public static Vector<MapUpdateListener> valueListeners = null;

    /**
     * Persisted as data_poiseqnum; loadSettings restores it with 1 as the default.
     */
    public static int poiSeqNum = 1;

    public Handler handler = null;

    public GpsStatus gpsStatus;
    int gpsEventCount = 0;
    int lastAltitude = -100000;
    public GpsData trackPosition = new GpsData();
    public CoordConverter utmConverter = new CoordConverter();
    protected int fixCount = 0;
    /**
     * Starts true for each new instance; while true, onCreate sets AppState.lastScreen on a
     * version change and initialize may call AppState.shutdown, and onCreate clears it after
     * initialize has read it.
     */
    public boolean needsRefresh = true;
    public boolean active = false;
    public GeoPoint lastFix = new GeoPoint();
    public double lastDistance = 0.0;
    public boolean distanceValid = false;
    public OverlayInfo overlayInfo = new OverlayInfo();
    protected GeoPoint previousFix = new GeoPoint();

    // Compass sensor data
    protected static float gravity[] = new float[3];
    protected static float geomagnetic[] = new float[3];
    protected static float rotationMatrix[] = new float[16];
    protected static float inclinationMatrix[] = new float[16];
    protected static float remappedMatrix[] = new float[16];
    protected static float orientationValues[] = new float[3];

    /**
     * Static, so smoothing survives across instances; heading and course samples enter with 360
     * added, and stopTracking resets only speedFilter.
     */
    public static SmoothingFilter headingFilter = new SmoothingFilter(15, 0);
    public static SmoothingFilter bearingFilter = new SmoothingFilter(5, 0);
    public static SmoothingFilter speedFilter = new SmoothingFilter(3, 0);

    public int heading;

    protected int lastHeading;
    protected int lastCourse;

    /**
     * A heading taken % 360 of a non-negative filter value can never be -1, so the first such
     * heading always produces a message.
     */
    protected int lastDisplayedHeading = -1;
    /**
     * Millisecond timestamps of the last 800 ms and 100 ms passes in periodicUpdate; starting at 0
     * makes both passes due on the first call.
     */
    protected long lastSlowUpdate = 0L;
    protected long lastFastUpdate = 0L;
    /**
     * Hold bit 0x400 of the clock and its previous value; a change marks one tick of roughly 1024
     * ms.
     */
    protected static boolean blinkState = false;
    protected static boolean lastBlinkState = false;

    /**
     * Motion state kept between bike-computer ticks; only flags of 20 or more set it and only
     * flags of 0 clear it, so values 1 to 19 keep the previous state.
     */
    private boolean inMotion = false;

    protected MapItem selectedTour;
    protected int compassHeading;
    public Runnable refreshRunnable;
    public Runnable gpsWatchdog;

    // Bike computer
    public boolean bcDayRunning = false;
    public int bcDay;
    /**
     * Clock.now value of the previous bike-computer tick; 0 means no tick yet, so the first tick
     * only records the time.
     */
    public int lastTickTime;
    public static TripStats tripStats = new TripStats();

    /**
     * Latest distance per color, replayed by addValueListener to listeners that register later.
     */
    private HashMap<Integer, Double> distancesByColor = new HashMap<>();

    /**
     * The binder wraps this instance, so bound clients reach the service through it.
     */
    public GeoServiceBase()
    {
        this.binder = new GeoServiceBinder(this);
    }

    /**
     * Fetched once and cached, so later calls return the same manager.
     */
    public LocationManager getLocationManager()
    {
        if (this.locationManager == null)
        {
            this.locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
        }
        return this.locationManager;
    }

    /**
     * Ignores null and duplicates, so a listener is held once however often it registers.
     */
    public void addStatusListener(GeoServiceListener listener)
    {
        if (listener != null)
        {
            if (!statusListeners.contains(listener))
            {
                statusListeners.add(listener);
            }
        }
    }

    /**
     * Removing an absent listener changes nothing; any exception is swallowed.
     */
    public void removeStatusListener(GeoServiceListener listener)
    {
        if (listener != null)
        {
            try
            {
                statusListeners.remove(listener);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Registers once but replays the stored per-color distances on every call, so a listener added
     * again while already registered receives them a second time.
     */
    public void addValueListener(MapUpdateListener listener)
    {
        if (listener != null)
        {
            if (!valueListeners.contains(listener))
            {
                valueListeners.add(listener);
            }

            // pass the values known so far to the new listener
            for (int i = 0; i < distancesByColor.size(); i++)
            {
                // keySet() and values() of an unchanged HashMap iterate in the same order, so
                // index i pairs each color with its own distance.
                int color = (Integer) distancesByColor.keySet().toArray()[i];
                double distance = (Double) distancesByColor.values().toArray()[i];
                // Delivered only to the new listener; those already registered are not called
                // again.
                listener.onDistanceChanged(color, distance);
            }
        }
    }

    public void removeValueListener(MapUpdateListener listener)
    {
        if (listener != null)
        {
            try
            {
                valueListeners.remove(listener);
            } catch (Exception e)
            {
            }
        }
    }

    public boolean recording = false;
    public boolean wasRecording = false;

    /**
     * Refreshes the secondary activity only when the state actually changes; a failed refresh is
     * swallowed and wasRecording is updated anyway, so it is not retried.
     */
    protected void setRecording(boolean rec)
    {
        recording = rec;

        if (recording != wasRecording)
        {
            try
            {
                PlatformHelper.platform.refresh(AppState.secondaryActivity);
            } catch (Exception e)
            {
            }
            wasRecording = recording;
        }
    }

    public void startTracking()
    {
        startLocationUpdates();
    }

    private void startLocationUpdates()
    {
        locationManager = getLocationManager();

        if (!gpsRequested)
        {
            // Listeners are static and created only while null, so after stopTracking fresh ones
            // are built, while a second instance reuses those of the first.
            if (locationListener == null)
            {
                locationListener = new LocationUpdater(this);
            }
            if (gpsStatusListener == null)
            {
                gpsStatusListener = new GpsStatusCallback(this);
            }
            gpsRequested = true;
            try
            {
                // minTime is 0 ms at power level 0 and 10000 ms at any other level, with
                // minDistance 0; e.g. gpsPower 1 asks for fixes at most every 10 s. If either call
                // throws, gpsRequested is cleared so the next startTracking tries again.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppState.gpsPower == 0 ? 0L : 10000L, 0, locationListener);
                locationManager.addGpsStatusListener(gpsStatusListener);
            } catch (Exception e)
            {
                gpsRequested = false;
            }
        }
    }

    private int gpsPowerLevel = -1;

    /**
     * Re-requests updates with the new interval only when a manager and listener exist and the
     * level changed; gpsPowerLevel starts at -1, so the first such call re-requests for any level.
     * The level is recorded even if the re-request throws.
     */
    public void setGpsPower(int level)
    {
        if ((locationManager != null) && (locationListener != null))
        {
            if (gpsPowerLevel != level)
            {
                try
                {
                    locationManager.removeUpdates(locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, level == 0 ? 0L : 10000L, 0, locationListener);
                } catch (Exception e)
                {
                }
                gpsPowerLevel = level;
            }
        }
    }

    /**
     * Uses the first sensor of each of the three types; if a type is missing, get(0) throws before
     * any listener is registered and the exception is swallowed, leaving the service without
     * sensor input.
     */
    private void registerSensors()
    {
        if (sensorListener == null)
        {
            sensorListener = new OrientationListener(this);
        }

        try
        {
            this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor orientationSensor = this.sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
            Sensor magneticSensor = this.sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
            Sensor accelerometer = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);

            sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Samples get 360 added before entering the filter and the result is taken % 360, so a filter
     * value of 365 gives heading 5. When a reading jumps more than 180 degrees from the last one
     * the filter is offset first: last 350, new 5 gives 5 < 170, so offset(-360) runs before 365
     * is added.
     */
    protected void updateHeading(int degrees)
    {
        // keep the filtered values continuous across the 0/360 wrap
        if (degrees < lastHeading - 180) headingFilter.offset(-360);
        if (degrees > lastHeading + 180) headingFilter.offset(360);
        headingFilter.add(degrees + 360);
        lastHeading = degrees;

        heading = headingFilter.getValue() % 360;

        if (SettingsStore.getInstance().pending != null)
        {
            // The relative bearing is a plain difference and is not brought into 0..359, so it can
            // be negative or above 359.
            SettingsStore.getInstance().targetBearing = GeoUnits.bearingBetween(position, SettingsStore.getInstance().pending);
            SettingsStore.getInstance().relativeTargetBearing = SettingsStore.getInstance().targetBearing - heading;
        }

        // Message code 10002 goes out only when the heading actually changes, so the handler does
        // no work for unchanged values; handler must already be set, which onCreate does before
        // initialize.
        if (heading != lastDisplayedHeading)
        {
            Message msg = new Message();
            msg.arg1 = 10002;
            handler.sendMessage(msg);
        }

        lastDisplayedHeading = heading;
    }

    /**
     * Same wrap handling and 360 bias as updateHeading, applied to bearingFilter; unlike
     * updateHeading it sends no message.
     */
    void updateCourse(int degrees)
    {
        if (degrees < lastCourse - 180) bearingFilter.offset(-360);
        if (degrees > lastCourse + 180) bearingFilter.offset(360);
        bearingFilter.add(degrees + 360);
        lastCourse = degrees;
    }

    @Override
    public void onDistanceChanged(int color, double distance)
    {
        // Only the latest distance per color is kept; addValueListener replays these to listeners that
        // register later.
        distancesByColor.put(color, distance);
        for (int i = 0; i < valueListeners.size(); i++)
        {
            valueListeners.get(i).onDistanceChanged(color, distance);
        }
    }

    /**
     * Target distances are not stored, so unlike per-color distances they are not replayed to
     * later listeners.
     */
    @Override
    public void onTargetDistanceChanged(double distance)
    {
        for (int i = 0; i < valueListeners.size(); i++)
        {
            valueListeners.get(i).onTargetDistanceChanged(distance);
        }
    }

    /**
     * Clears speed, position flags and speed smoothing before unregistering, so readers see a
     * stopped state at once, and turning recording off may refresh the secondary activity.
     * gpsRequested is cleared even when nothing was registered.
     */
    public void stopTracking()
    {
        locationManager = getLocationManager();

        MapState.getInstance().speed = 0;
        position.flags = 0;
        speedFilter.reset();

        setRecording(false);

        if (locationManager != null)
        {
            if (locationListener != null)
            {
                locationManager.removeUpdates(locationListener);
                locationManager.removeGpsStatusListener(gpsStatusListener);
                locationListener = null;
                gpsStatusListener = null;
            }
        }

        gpsRequested = false;
    }

    /**
     * Looks up the same first sensors as registerSensors and detaches the shared listener from
     * each; a failed lookup is swallowed and leaves sensorListener set.
     */
    public void unregisterSensors()
    {
        try
        {
            if (sensorManager != null)
            {
                Sensor orientationSensor = this.sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
                Sensor magneticSensor = this.sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
                Sensor accelerometer = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.unregisterListener(sensorListener, orientationSensor);
                sensorManager.unregisterListener(sensorListener, magneticSensor);
                sensorManager.unregisterListener(sensorListener, accelerometer);
                sensorListener = null;
            }
        } catch (Exception ignored)
        {
        }
    }

    public void stop()
    {
        stopTracking();
    }

    public void refreshNavigationDefault()
    {
        refreshNavigation(false);
    }

    /**
     * Acts only while GPS navigation tracking is on. With tour search items, a nearest tour found
     * becomes the target, and targetDistance is measured to the default overlay's position even
     * when none was found; without items, a pending destination sets targetDistance instead.
     * Distances are truncated to int.
     */
    public void refreshNavigation(boolean startmode)
    {
        int nearestIndex;

        if (AppState.gpsTracking)
        {
            if (SettingsStore.getInstance().tourSearch.items.size() != 0)
            {
                // look for the tour closest to the current position
                nearestIndex = SettingsStore.getInstance().tourSearch.findNearest(position, SettingsStore.defaultOverlay, "", startmode);

                if (nearestIndex != -1)
                {
                    selectedTour = SettingsStore.defaultOverlay;
                    SettingsStore.getInstance().nearestTourIndex = nearestIndex;
                    SettingsStore.getInstance().setTarget(SettingsStore.defaultOverlay.position, true);
                }

                SettingsStore.getInstance().targetDistance = (int) GeoUnits.distanceBetween(position, SettingsStore.defaultOverlay.position);
            } else if (SettingsStore.getInstance().pending != null)
            {
                SettingsStore.getInstance().targetDistance = (int) GeoUnits.distanceBetween(position, SettingsStore.getInstance().pending);
            }
        }
    }

    /**
     * Adds the Clock.now time elapsed since the previous tick: e.g. lastTickTime 1000 and now 1001
     * add 1 to timeDay and timeTotal, and to time only while inMotion. While bcDayRunning is false
     * lastTickTime is left alone, so the first tick after it turns true again adds the whole gap
     * since the last recorded tick.
     */
    protected void updateBikeComputer()
    {
        if (bcDayRunning)
        {
            if (lastTickTime != 0)
            {
                if (position.flags >= 20)
                {
                    inMotion = true;
                } else if (position.flags == 0)
                {
                    inMotion = false;
                }

                if (inMotion)
                {
                    tripStats.time += Clock.now() - lastTickTime;
                }

                tripStats.timeDay += Clock.now() - lastTickTime;
                tripStats.timeTotal += Clock.now() - lastTickTime;

            }
            lastTickTime = Clock.now();
        }
    }

    /**
     * Runs three throttled jobs by wall-clock time: every 800 ms the filters are fed and message
     * code 10001 is sent, every 100 ms the heading is updated when the compass function is off,
     * and on each flip of the 1024 ms bit the screen rotation and bike computer are refreshed.
     */
    public void periodicUpdate()
    {
        long curTime = System.currentTimeMillis();

        // With the compass function on, the heading follows MapState bearing here, at this slower
        // 800 ms rate, instead of compassHeading.
        if (curTime >= lastSlowUpdate + 800)
        {
            speedFilter.add(currentSpeed);
            updateCourse((int) MapState.getInstance().bearing);
            if (AppState.compassFunction)
            {
                updateHeading((int) MapState.getInstance().bearing);
            }
            Message msg = new Message();
            msg.arg1 = 10001;
            msg.arg2 = 2;
            handler.sendMessage(msg);
            lastSlowUpdate = curTime;
        }
        // Without the compass function the displayed heading is driven from compassHeading, at most
        // once per 100 ms.
        if (!AppState.compassFunction && (curTime >= lastFastUpdate + 100))
        {
            updateHeading(compassHeading);
            lastFastUpdate = curTime;
        }

        // Bit 0x400 (1024) of the millisecond clock flips every 1024 ms, so the block below runs
        // about once a second.
        blinkState = (curTime & 0x400) != 0;
        if (blinkState != lastBlinkState)
        {
            lastBlinkState = blinkState;
            // Display.getOrientation gives a rotation index 0 to 3, and times 90 gives degrees;
            // e.g. index 1 gives 90, which the SDK check below turns into -90 on SDK levels under
            // 5.
            screenRotation = display.getOrientation() * 90;
            if (Integer.parseInt(Build.VERSION.SDK) < 5)
            {
                screenRotation -= 180;
            }

            updateBikeComputer();
        }
    }

    /**
     * A value of -1 disables the prompt; once due, the next prompt is pushed 864000 Clock.now
     * units ahead, ten days if Clock.now counts seconds, before the dialog opens.
     */
    public void checkRateDialog()
    {
        if (nextRateTime != -1)
        {
            if (Clock.now() >= nextRateTime)
            {
                nextRateTime = Clock.now() + 10 * 24 * 60 * 60;
                AppState.secondaryActivity.showDialog(34);
            }
        }
    }

    @Override
    public void onCreate()
    {
        // Order matters here: settings load before the version check, which compares against
        // savedVersionCode set by loadSettings, and the handler and runnables exist before
        // initialize posts to them.
        int newVersion = -1;

        SettingsStore.getInstance();
        MarkerRenderer.getInstance();

        int orientation = AppState.currentActivity.getResources().getConfiguration().orientation;
        // An orientation change since the previous onCreate clears needsRefresh, so a rotation
        // skips the lastScreen and AppState.shutdown branches it guards.
        if (lastOrientation != -1)
        {
            if (orientation != lastOrientation)
            {
                needsRefresh = false;
            }
        }
        lastOrientation = orientation;

        this.display = AppState.currentActivity.getWindowManager().getDefaultDisplay();

        if (statusListeners == null)
        {
            statusListeners = new Vector();
        }
        if (valueListeners == null)
        {
            valueListeners = new Vector();
        }

        loadExtraSettings(this);
        loadPreferences();
        loadSettings();

        try
        {
            // newVersion stays -1 if the lookup fails, which still takes the version branch below
            // unless -1 is what was stored.
            newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored)
        {

        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        SharedPreferences.Editor edit = prefs.edit();
        // Read after loadPreferences, so the schedule loadPreferences set when nextRateTime was 0
        // is replaced by the stored data_next_rate_app.
        nextRateTime = prefs.getInt("data_next_rate_app", 0);

        // Runs on first start, where the stored code defaults to 0, and after every version
        // change: stored 0 and package code 12 take this branch, store 12, and reset
        // data_installed to false.
        if (savedVersionCode != newVersion)
        {
            savedVersionCode = newVersion;
            // look for an existing GPS-Mate folder on the external storage

            File fitem = new File("" + Environment.getExternalStorageDirectory());

            File[] files = fitem.listFiles();

            // The folder scan happens only when overrideFullscreen is set; a directory whose
            // absolute path contains both "GPS" and "Ma" sets gpsFolderFound, which keeps
            // savePreferences from setting data_installed. A null listing ends the loop at once.
            if (AppState.overrideFullscreen)
            {
                for (int i = 0; files != null && i < files.length; i++)
                {
                    if (files[i].isDirectory())
                    {
                        String f = files[i].getAbsolutePath();
                        if (f.contains("GPS"))
                        {
                            if (f.contains("Ma"))
                            {
                                gpsFolderFound = true;
                                break;
                            }
                        }
                    }
                }
            }

            // data_ZIPinstalled stores the negation of what unzipDefault returns.
            boolean missingZIP = FileUtils.unzipDefault("");

            edit.putInt("cur_versioncode", savedVersionCode);
            edit.putBoolean("data_installed", false);
            edit.putBoolean("data_ZIPinstalled", !missingZIP);
            edit.commit();

            if (needsRefresh)
            {
                AppState.lastScreen = 45;
            }
        } else
        {

            // On an unchanged version the default archive is unpacked again only when the flag is
            // set, and the flag is then updated from this attempt.
            if (prefs.getBoolean("data_ZIPinstalled", false))
            {
                boolean missingZIP = FileUtils.unzipDefault("");

                edit.putBoolean("data_ZIPinstalled", !missingZIP);
                edit.commit();
            }
        }

        FileUtils.createDeviceFile(AppState.currentActivity);

        loadBikeComputer();

        registerSensors();

        // Created only if absent and before initialize, which posts refreshRunnable on handler.
        if (handler == null) handler = new GeoServiceHandler(this);
        if (refreshRunnable == null) refreshRunnable = new PeriodicUpdater(this);
        if (gpsWatchdog == null) gpsWatchdog = new GpsWatchdog(this);

        initialize();

        handler.removeCallbacks(refreshRunnable);

        // PoiSymbolSaver runs on its own thread, so onCreate does not wait for it.
        new Thread(new PoiSymbolSaver(this)).start();

        needsRefresh = false;
    }

    protected void onStarted()
    {
    }

    @Override
    public void onDestroy()
    {
        // Removing the queued runnable first keeps further periodic updates from running during
        // teardown; GPS and sensor failures are swallowed so that state is still saved before
        // AppState.geoService is cleared.
        handler.removeCallbacks(refreshRunnable);
        try
        {
            stopTracking();
            unregisterSensors();
        } catch (Exception ignored)
        {
        }

        saveAllState(AppState.currentActivity);
        onAfterSave(AppState.currentActivity);
        AppState.geoService = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent)
    {
    }

    /**
     * Writes the keys that loadPreferences and loadSettings read; units, format and compass go in
     * as strings because those loaders parse strings. The destination is written only when one is
     * pending, so with none the earlier stored values remain and loadSettings restores them.
     */
    public static void savePreferences(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pref_freeeval", AppState.overrideFullscreen);
        edit.putBoolean("pref_licenseok", AppState.licenseOk);
        edit.putBoolean("pref_gps", AppState.gpsEnabled);
        edit.putBoolean("pref_gpsuser", AppState.gpsByUser);
        edit.putBoolean("pref_fullscreen", AppState.hideActionBar);
        edit.putString("pref_unit", String.format("%d", AppState.unitSystem));
        edit.putString("pref_format", String.format("%d", AppState.coordinateFormat));
        edit.putBoolean("pref_infobarcompass", AppState.showCompass);
        edit.putString("pref_compassfunc", AppState.compassFunction ? "1" : "0");
        edit.putInt("pref_lastlon", MapState.getInstance().longitude);
        edit.putInt("pref_lastlat", MapState.getInstance().latitude);
        edit.putString("data_seltour", "");
        edit.putString("data_newtourfolder", AppState.newTourFolder);
        edit.putInt("data_poiseqnum", poiSeqNum);
        if (SettingsStore.getInstance().pending != null)
        {
            edit.putInt("data_destmarker_lon", SettingsStore.getInstance().pending.longitude);
            edit.putInt("data_destmarker_lat", SettingsStore.getInstance().pending.latitude);
            edit.putInt("data_destmarker_height", SettingsStore.getInstance().pending.altitude);
        }
        edit.putString("data_desttour", "");
        edit.putBoolean("pref_navigation", AppState.gpsTracking);
        // data_installed becomes true only when no matching folder was found; onCreate sets it
        // back to false on each version change.
        if (!gpsFolderFound) edit.putBoolean("data_installed", true);
        edit.commit();
    }

    public void saveAllState(Context ctx)
    {
        savePreferences(ctx);
        saveBikeComputer(ctx);
    }

    public void loadExtraSettings(Context ctx)
    {
    }

    public void onAfterSave(Context ctx)
    {
    }

    /**
     * Registers this service with AppState, marks it active and posts the refresh runnable after 1
     * ms. GPS starts only when enabled, not paused and not already requested, and is stopped when
     * disabled; enabled but paused changes nothing. The saved map position loads after that, and
     * navigation refreshes in start mode only when currentScreen is 5.
     */
    public void initialize()
    {
        AppState.setGeoService(this);

        this.active = true;

        handler.postDelayed(refreshRunnable, 1);

        if (needsRefresh)
        {
            if (!AppState.overrideFullscreen)
            {
                AppState.shutdown();
            }
        }

        AppState.applyKeepScreenOn(AppState.currentActivity);

        if (AppState.gpsEnabled && !AppState.gpsPaused && !gpsRequested)
        {
            startTracking();
        } else if (!AppState.gpsEnabled)
        {
            stop();
        }
        onStarted();

        this.loadLastPosition();

        if (AppState.currentScreen == 5)
        {
            refreshNavigation(true);
        }

        // Puts the tour last chosen by refreshNavigation back into SettingsStore.defaultOverlay.
        if (selectedTour != null) SettingsStore.defaultOverlay = selectedTour;
    }

    /**
     * Only the active flag and the periodic runnable stop; GPS and sensors stay registered, and
     * initialize posts the runnable again.
     */
    public void pause()
    {
        this.active = false;
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Reads most user settings into AppState and refreshes the stored folder times of the search
     * paths. String preferences go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of this method; only the GPS height correction is guarded.
     */
    public void loadPreferences()
    {
        int compassSetting;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        AppState.overrideFullscreen = prefs.getBoolean("pref_freeeval", AppState.overrideFullscreen);
        AppState.licenseOk = prefs.getBoolean("pref_licenseok", AppState.licenseOk);
        try
        {
            // If searchPaths has fewer than nine entries, the exception skips the remaining
            // assignments.
            AppState.searchPaths[0] = prefs.getString("pref_searchpath1", AppState.gpsMateRootPath);
            AppState.searchPaths[1] = prefs.getString("pref_searchpath2", Environment.getExternalStorageDirectory() + "/external_sd/" + "GPS-Mate");
            AppState.searchPaths[2] = prefs.getString("pref_searchpath3", "/mnt/external_sd/GPS-Mate");
            AppState.searchPaths[3] = prefs.getString("pref_searchpath4", "/mnt/usb_storage/GPS-Mate");
            AppState.searchPaths[4] = prefs.getString("pref_searchpath5", "");
            AppState.searchPaths[5] = prefs.getString("pref_searchpath6", "");
            AppState.searchPaths[6] = prefs.getString("pref_searchpath7", "");
            AppState.searchPaths[7] = prefs.getString("pref_searchpath8", "");
            AppState.searchPaths[8] = prefs.getString("pref_searchpath9", "");
        } catch (Exception ignored)
        {

        }
        // Stored times use keys mdate_searchpath1 onward, one per slot; both key forms in this
        // method build the same string, e.g. slot 0 maps to mdate_searchpath1.
        long times[] = new long[AppState.searchPaths.length];
        for (int i = 0; i < AppState.searchPaths.length; i++)
        {
            times[i] = prefs.getLong(String.format("mdate_searchpath%d", i + 1), 0);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < AppState.searchPaths.length; i++)
        {
            long latestTime = latestModified(AppState.searchPaths[i]);
            // Any mismatch, including a stored 0 against an existing folder, sets
            // searchPathChanged and stores the new time.
            if (times[i] != latestTime)
            {
                searchPathChanged = true;
                editor.putLong("mdate_searchpath" + Integer.valueOf(i + 1).toString(), latestTime);
            }
        }
        editor.commit();

        AppState.gpsEnabled = prefs.getBoolean("pref_gps", AppState.gpsEnabled);
        AppState.gpsByUser = prefs.getBoolean("pref_gpsuser", AppState.gpsByUser);
        AppState.heightDifference = prefs.getFloat("pref_mesheightdiff", AppState.heightDifference);

        // GPS only counts as enabled if the provider is on and the user chose it
        locationManager = getLocationManager();
        // With a location manager the stored pref_gps value is overridden: GPS counts as enabled
        // only when the GPS provider is on and gpsByUser is set, and stays false if the check
        // throws. Without a manager the stored value stands.
        if (locationManager != null)
        {
            AppState.gpsEnabled = false;
            try
            {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    AppState.gpsEnabled = false;
                }
                else
                {
                    if (AppState.gpsByUser)
                    {
                        AppState.gpsEnabled = true;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // A changed power level re-requests updates through setGpsPower, which does nothing until
        // a location listener exists.
        AppState.gpsPower = Integer.parseInt(prefs.getString("pref_gpspower", "0"));
        if (gpsPowerLevel != AppState.gpsPower)
        {
            setGpsPower(AppState.gpsPower);
        }

        AppState.gpsHeightCorrection = 0;
        try
        {
            AppState.gpsHeightCorrection = Integer.parseInt(prefs.getString("pref_corrgpsheight", "0"));
        } catch (Exception e)
        {
        }

        // The heading filter is reset whenever this setting flips either way, since periodicUpdate
        // then switches the heading source between MapState bearing and compassHeading.
        compassSetting = Integer.parseInt(prefs.getString("pref_compassfunc", "0"));

        if ((compassSetting == 0) && AppState.compassFunction)
        {
            headingFilter.reset();
        } else if ((compassSetting != 0) && !AppState.compassFunction)
        {
            headingFilter.reset();
        }

        AppState.compassFunction = (compassSetting != 0);

        AppState.rotateMap = prefs.getBoolean("pref_scrrotate", AppState.rotateMap);
        AppState.screenCenter = prefs.getBoolean("pref_scrcenter", AppState.screenCenter);
        AppState.screenLocked = prefs.getBoolean("pref_scrlock", AppState.screenLocked);
        AppState.keepControlsVisible = prefs.getBoolean("pref_mapbuttons", AppState.keepControlsVisible);

        AppState.keepScreenOn = prefs.getBoolean("pref_scrtimeout", AppState.keepScreenOn);

        AppState.unitSystem = Integer.parseInt(prefs.getString("pref_unit", "0"));
        AppState.coordinateFormat = Integer.parseInt(prefs.getString("pref_format", "0"));

        AppState.newTourColor = Integer.parseInt(prefs.getString("pref_col_newtour", "0"));
        AppState.planTourColor = Integer.parseInt(prefs.getString("pref_col_plantour", "6"));

        AppState.vehicleMode = Integer.parseInt(prefs.getString("pref_posmarker", "0"));

        AppState.showPoi = prefs.getBoolean("pref_showPOI", AppState.showPoi);
        AppState.showPoiName = prefs.getBoolean("pref_showPOIName", AppState.showPoiName);
        AppState.acousticSignal = prefs.getBoolean("pref_acousticsignal", AppState.acousticSignal);

        AppState.mirrorMarker = prefs.getBoolean("pref_lefthanded", AppState.mirrorMarker);
        AppState.infoBarTop = prefs.getBoolean("pref_infobartop", AppState.infoBarTop);
        AppState.infobarTopActive = AppState.infoBarTop;
        AppState.hideActionBar = prefs.getBoolean("pref_fullscreen", AppState.hideActionBar);

        AppState.showCompass = prefs.getBoolean("pref_infobarcompass", AppState.showCompass);

        AppState.infobarFormat = Integer.parseInt(prefs.getString("pref_infobarformat", "0"));
        AppState.displayMode = Integer.parseInt(prefs.getString("pref_infobarmainvalue", "0"));
        AppState.userNamePlaceholder = prefs.getString("pref_myname", AppState.userNamePlaceholder);

        // Schedules the first rating prompt 864000 Clock.now units ahead when none is set;
        // onCreate then overwrites nextRateTime with the stored value.
        if (nextRateTime == 0)
        {
            nextRateTime = Clock.now() + 10 * 24 * 60 * 60;
        }

    }

    // latest modification time of the folder and its subfolders; plain files are not looked at
    private long latestModified(String filepath)
    {
        // Starts from the folder's own time, or 0 when the path does not exist. For a missing path
        // or a plain file listFiles gives null, the loop throws and the catch keeps the result;
        // e.g. folder time 100 with a subfolder at 250 returns 250.
        long result = 0;
        File f = new File(filepath);
        if (f.exists())
        {
            result = f.lastModified();
        }
        File files[] = f.listFiles();
        try
        {
            for (int i = 0; i < files.length; i++)
            {
                long lm = 0;
                if (files[i].isFile())
                {
                    continue;
                }
                else
                {
                    lm = latestModified(files[i].getAbsolutePath());
                }
                if (lm > result)
                {
                    result = lm;
                }
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Restores the map centre saved by savePreferences only when positionMode is 0, otherwise
     * MapState keeps its coordinates; missing keys give 0,0.
     */
    public void loadLastPosition()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);

        if (AppState.positionMode == 0)
        {
            MapState.getInstance().longitude = prefs.getInt("pref_lastlon", 0);
            MapState.getInstance().latitude = prefs.getInt("pref_lastlat", 0);
        }
    }

    public void loadSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);

        savedVersionCode = prefs.getInt("cur_versioncode", 0);

        AppState.gpsTracking = prefs.getBoolean("pref_navigation", AppState.gpsTracking);

        // A longitude of 190 degrees cannot occur, so it marks that no destination is stored; only
        // a different stored longitude creates the pending GeoPoint, with altitude defaulting to
        // -1000.
        int fallback = CoordinateMath.toFixedCoordinate(190.0F, 0.0F, 0.0F);

        int storedLongitude = prefs.getInt("data_destmarker_lon", fallback);
        if (storedLongitude != fallback)
        {
            SettingsStore.getInstance().pending = new GeoPoint();
            SettingsStore.getInstance().pending.longitude = storedLongitude;
            SettingsStore.getInstance().pending.latitude = prefs.getInt("data_destmarker_lat", fallback);
            SettingsStore.getInstance().pending.altitude = prefs.getInt("data_destmarker_height", -1000);
        }

        AppState.newTourFolder = prefs.getString("data_newtourfolder", getString(com.brilalix.gpsmated.R.string.data_newtourfolder));
        AppState.planTourFolder = prefs.getString("data_plantourfolder", getString(com.brilalix.gpsmated.R.string.data_plantourfolder));
        AppState.maxItemsK = prefs.getInt("data_savemap_num", AppState.maxItemsK);
        AppState.maxItemsL = prefs.getInt("data_import_num", AppState.maxItemsL);

        poiSeqNum = prefs.getInt("data_poiseqnum", 1);

        Integer.parseInt(prefs.getString("pref_filter", "0"));
    }

    /**
     * Keys here mirror saveBikeComputer one to one; renaming a key on only one side resets that
     * value to its default. minHeight defaults to its current value rather than 0.
     */
    public void loadBikeComputer()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);

        bcDayRunning = prefs.getBoolean("data_bcdayrunning", false);

        bcDay = prefs.getInt("data_bcday", 0);

        tripStats.maxSpeed = prefs.getInt("data_bcmaxspeed", 0);
        tripStats.avgSpeed = prefs.getInt("data_bcavgspeed", 0);
        tripStats.avgSpeedDay = prefs.getInt("data_bcavgspeedday", 0);
        tripStats.distDay = prefs.getInt("data_bcdistday", 0);
        tripStats.distTotal = prefs.getInt("data_bcdisttotal", 0);
        tripStats.maxHeight = prefs.getInt("data_bcmaxheight", 0);
        tripStats.minHeight = prefs.getInt("data_bcminheight", tripStats.minHeight);
        tripStats.heightAscend = prefs.getInt("data_bcheightascend", 0);
        tripStats.heightDescend = prefs.getInt("data_bcheightdescend", 0);
        tripStats.time = prefs.getInt("data_bctime", 0);
        tripStats.timeDay = prefs.getInt("data_bctimeday", 0);
        tripStats.timeTotal = prefs.getInt("data_bctimetotal", 0);
    }

    /**
     * Called by saveAllState together with savePreferences, including from onDestroy.
     */
    public void saveBikeComputer(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("data_bcdayrunning", bcDayRunning);
        edit.putInt("data_bcday", bcDay);

        edit.putInt("data_bcmaxspeed", tripStats.maxSpeed);
        edit.putInt("data_bcavgspeed", tripStats.avgSpeed);
        edit.putInt("data_bcavgspeedday", tripStats.avgSpeedDay);

        edit.putInt("data_bcdistday", tripStats.distDay);
        edit.putInt("data_bcdisttotal", tripStats.distTotal);

        edit.putInt("data_bcmaxheight", tripStats.maxHeight);
        edit.putInt("data_bcminheight", tripStats.minHeight);
        edit.putInt("data_bcheightascend", tripStats.heightAscend);
        edit.putInt("data_bcheightdescend", tripStats.heightDescend);
        edit.putInt("data_bctime", tripStats.time);
        edit.putInt("data_bctimeday", tripStats.timeDay);
        edit.putInt("data_bctimetotal", tripStats.timeTotal);

        edit.commit();
    }
}

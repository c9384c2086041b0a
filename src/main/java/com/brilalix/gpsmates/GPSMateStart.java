package com.brilalix.gpsmates;

import android.app.Dialog;
import android.app.TabActivity;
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmate.UsedMaps;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapbase.SelectionListener;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapoverlay.DialogFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Set;

public class GPSMateStart extends TabActivity implements OnTabChangeListener,
        SelectionListener {

    // GeoService (MapEngine)
    public  GeoService geoService;
    private ServiceConnection serviceConnection;
   
    // Tour-Tab
    private Button recordButton;
    private Button pauseButton;
    private Button planButton;

    private static boolean dataInstalled = false;

    Handler handler = null;

    private static boolean firstRun = true;

    private static int currentTab = 0;

    private StateListDrawable[] tabIndicators;

    private TabSpec actionsTourTabSpec;

    private boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset on every creation. The settings and map-config buttons set it to 1 before starting
        // another activity, and onPause hands it to AppState.checkAdReturn.
        AppState.adReturnFlagP = 0;
        AppState.setActivity(this);
        super.onCreate(savedInstanceState);
        // Must run before the indicator sizes below are computed, because they read
        // AppState.densityScale.
        AppState.initDisplayMetrics(this);

        LabelLayer.getInstance();

        setContentView(R.layout.gpsmate_tab);

        // Get TabHost reference
        final TabHost tabHost = getTabHost();
        if (tabHost != null) {
            // ColorStates
            int colors[] = { Color.rgb(255, 168, 58), Color.WHITE };
            // The selected spec must come first because the first matching spec wins. The second
            // spec, new int[1], holds a single 0, which matches any state and so acts as the
            // fallback.
            ColorStateList titleColors = new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_selected },
                    new int[1] }, colors);

            // Tab indicator background
            StateListDrawable backgroundStateList = new StateListDrawable();
            backgroundStateList.addState(new int[] { android.R.attr.state_selected },
                    new ColorDrawable(Color.rgb(255, 168, 58)));
            backgroundStateList.addState(new int[] { android.R.attr.state_focused },
                    new ColorDrawable(Color.BLACK));

            // Create indicator bitmaps
            int width = (int) (80 * AppState.densityScale);
            int height = (int) (54 * AppState.densityScale);
            Rect rect = new Rect(0, 0, width, height);
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(19 * AppState.densityScale);

            // One StateListDrawable per tab, in tab order: views, map actions, tour actions,
            // settings. Each one is filled by two passes of the loop below.
            tabIndicators = new StateListDrawable[4];

            int selectedState[] = { android.R.attr.state_selected };
            int normalState[] = { -android.R.attr.state_selected };
            BitmapDrawable indicatorDrawable;
            Bitmap indicatorBitmap;
            Canvas indicatorCanvas;
            int resIds[] = { R.string.gm_tab_views, R.string.gm_tab_actionsmap,
                    R.string.gm_tab_actionstour, R.string.gm_tab_settings };
            // Eight passes build two bitmaps per tab. An even i adds the unselected image with
            // white text, an odd i adds the selected image with orange text. i / 2 picks the tab
            // and its label, so i = 5 gives the selected image of tab 2, the tour actions.
            for (int i = 0; i < 8; i++) {
                if (i % 2 == 0) {
                    tabIndicators[i / 2] = new StateListDrawable();
                }

                // Create bitmaps and canvas
                indicatorDrawable = new BitmapDrawable(Bitmap.createBitmap(rect.right,
                        rect.bottom, Bitmap.Config.ARGB_8888));
                indicatorDrawable.setBounds(rect);
                indicatorDrawable.setGravity(Gravity.FILL);
                indicatorBitmap = indicatorDrawable.getBitmap();
                // The top byte of 0x808080 is zero, so every pixel of this fill has zero alpha.
                indicatorBitmap.eraseColor(0x808080);
                indicatorCanvas = new Canvas(indicatorBitmap);
                if (i % 2 == 0) {
                    textPaint.setColor(Color.WHITE);
                    tabIndicators[i / 2].addState(normalState, indicatorDrawable);
                } else {
                    textPaint.setColor(Color.rgb(255, 168, 58));
                    tabIndicators[i / 2].addState(selectedState, indicatorDrawable);
                }

                String text = getString(resIds[i / 2]);
                // A label may contain "\n". Each line is drawn separately, and the whole block is
                // centred vertically.
                String lines[] = text.split("\n");
                float layoutHeight = lines.length * textPaint.getTextSize();
                int x = (rect.left + rect.right) >> 1;
                float y;
                for (int j = 0; j < lines.length; j++) {
                    // The lines are stacked from the bottom up, with the last line's baseline half
                    // the free space above the bottom. For height 54, text size 19 and two lines:
                    // layoutHeight = 38 and (54 - 38) >> 1 = 8. The baselines then fall at 54 - 8
                    // - 19 = 27 and 54 - 8 = 46.
                    y = rect.bottom - (((int) (rect.bottom - layoutHeight)) >> 1)
                            - (lines.length - 1 - j) * textPaint.getTextSize();
                    indicatorCanvas.drawText(lines[j], x, y, textPaint);
                }

            }

            TabSpec viewsTabSpec;
            TextView textView;
            // Compact platforms get only the views tab, with a text-only indicator, and
            // setCurrentTab is not called here. On those platforms onResume restores currentTab
            // against a single tab.
            if (PlatformHelper.platform.isCompact()) {
                textView = new TextView(this);
                textView.setText(R.string.gm_tab_views);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setTextColor(titleColors);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                viewsTabSpec = tabHost.newTabSpec("views").setIndicator("")
                        .setContent(R.id.tab_views_layout);
                tabHost.addTab(viewsTabSpec);

            } else {
                textView = new TextView(this);
                textView.setText(R.string.gm_tab_views);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setTextColor(titleColors);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                viewsTabSpec = tabHost.newTabSpec("views")
                        .setIndicator("", tabIndicators[0])
                        .setContent(R.id.tab_views_layout);
                tabHost.addTab(viewsTabSpec);

                textView = new TextView(this);
                textView.setText(R.string.gm_tab_actionsmap);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setTextColor(titleColors);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                TabSpec actionsMapTabSpec = tabHost.newTabSpec("actionsmap")
                        .setIndicator("", tabIndicators[1]).setContent(R.id.tab_actionsmap_layout);
                tabHost.addTab(actionsMapTabSpec);

                textView = new TextView(this);
                textView.setText(R.string.gm_tab_actionstour);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setTextColor(titleColors);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                actionsTourTabSpec = tabHost.newTabSpec("actionstour")
                        .setIndicator("", tabIndicators[2]).setContent(R.id.tab_actionstour_layout);
                tabHost.addTab(actionsTourTabSpec);

                textView = new TextView(this);
                textView.setText(R.string.gm_tab_settings);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setTextColor(titleColors);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                TabSpec settingsTabSpec = tabHost
                        .newTabSpec("settings")
                        .setIndicator("", tabIndicators[3])
                        .setContent(R.id.tab_settings_layout);
                tabHost.addTab(settingsTabSpec);
                // currentTab is static, so the tab chosen before the activity was destroyed
                // survives within the same process. onPause stores it.
                tabHost.setCurrentTab(currentTab);
            }
        }

        setTitle("GPS-Mate Free - Quick Start");

        if (handler == null) {
            handler = new StartHandler(this);
        }

        serviceConnection = new GPSMateServiceConnection(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean autostart = settings.getBoolean("pref_autostart", false);
        CheckBox box = (CheckBox) findViewById(R.id.checkbox);
        if (box != null) {
            box.setChecked(autostart);
        }
        
        if (AppState.mapSettings != null) {
        	AppState.mapSettings.bindService(this, this);
        }
        
        // incoming url intent
        if (getIntent() != null && getIntent().getDataString() != null) {
        	AppState.startScreenWithIntent(1, getIntent());
        } else if (firstRun && autostart && (AppState.isFlagD || AppState.overrideFullscreen)) {
        	// start with last view, as its action button would
        	AppState.startScreen(settings.getInt("pref_autostartact", 1));
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// incoming url intent
        if (intent != null && intent.getDataString() != null) {
        	AppState.startScreenWithIntent(1, intent);
        }
    }
    
    /*
     * Tab Change Listener
     * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
     */
    @Override
    public void onTabChanged(String arg0) {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Help Button
        ImageButton helpButton = (ImageButton) findViewById(R.id.gm_start_help_button);

        // Tour Buttons
        recordButton = (Button) findViewById(R.id.button_tourrecord);
        pauseButton = (Button) findViewById(R.id.button_tourpause);
        planButton = (Button) findViewById(R.id.button_tourplan);

        // The pause button is dereferenced whenever the record button exists, so the tour layout
        // must contain both.
        if (recordButton != null && geoService != null) {
            if (GeoService.currentTour == null) {
                // show "Tour record"
                recordButton.setText(R.string.gm_start_actions_tourrecord);
                // disable pause button
                pauseButton.setEnabled(false);
                pauseButton.setText(R.string.gm_start_actions_tourpause);
            } else {
                recordButton.setText(R.string.menu_stoprecording);
                pauseButton.setEnabled(true);
                if (GeoService.currentTour.getSession().isPaused()) {
                    // show "Tour Continue"
                    pauseButton.setText(R.string.gm_start_actions_tourcontinue);
                } else {
                    // show "Tour Pause"
                    pauseButton.setText(R.string.gm_start_actions_tourpause);
                }
            }
        }
        if (planButton != null && geoService != null) {
            if (geoService.guidance == null) {
                // show "Plan Tour"
                planButton.setText(R.string.gm_start_actions_tourplan);
            } else {
                planButton.setText(R.string.menu_stopplan);
            }
        }
        
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unbind in onStop. geoService is only available between these two calls.
        bindGeoService();

        if (AppState.mapSettings != null) {
        	AppState.mapSettings.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppState.currentScreen = 90;
        AppState.setActivity(this);

        // Set current tab
        getTabHost().setCurrentTab(currentTab);

        ImageButton helpButton = (ImageButton) findViewById(R.id.gm_start_help_button);

        AppState.startScreenResumed = true;

        if (geoService != null) {
            geoService.initialize();
        }
        AppState.applyKeepScreenOn(this);

        // Hide progress dialog when no location search is running
        if (!GeoService.dataLoading) {
            // dismissDialog throws if this dialog was never shown, so the exception is swallowed
            // on purpose.
            try {
                dismissDialog(17);
            } catch (Exception e) {
            }
        }

        if (AppState.mapSettings != null) {
        	AppState.mapSettings.connect();
        }
        
        onContentChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A null token removes every pending callback and message of this handler, so nothing
        // posted earlier runs while the activity is paused.
        handler.removeCallbacksAndMessages(null);

        if (getTabHost() != null) {
            currentTab = getTabHost().getCurrentTab();
        }

        AppState.startScreenResumed = false;

        AppState.checkAdReturn(this);

        if (geoService != null) {
            geoService.pause();
        }
        AppState.geoService = null;

        // Mark data as installed in preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        if (!dataInstalled) {
            ed.putBoolean("data_installed", true);
        }
        // commit() writes synchronously on the calling thread.
        ed.commit();
        if (firstRun) {
            firstRun = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding clears geoService, so every later use has to check it for null.
        unbindGeoService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (AppState.mapSettings != null) {
        	AppState.mapSettings.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppState.mapSettings != null) {
        	if (!AppState.mapSettings.handleActivityResult(requestCode, resultCode, data)) {
        	}
        }
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onSelectionChanged(Set selection) {
        // This is an unchecked cast; the selection is expected to hold SKU strings only.
        Set<String> skus = (Set<String>) selection;

        // Exactly one of isFlagD and overrideFullscreen ends up true, so the isFlagD ||
        // overrideFullscreen checks on the buttons pass after this call.
        if (skus.contains("gm_fullfeature_pack")) {
            AppState.isFlagD = true;
            AppState.overrideFullscreen = false;
        } else {
            AppState.isFlagD = false;
            AppState.overrideFullscreen = true;
        }
        AppState.emptyStringAm = "In-App Purchase";

        onTabChanged(null);
    }

    @Override
    public void onSelected(String name) {
        if (name.equals("gm_fullfeature_pack")) {
            AppState.isFlagD = true;
            AppState.overrideFullscreen = false;
            AppState.emptyStringAm = "In-App Purchase";

            onTabChanged(null);
            showDialog(24);

            // Killing the process also resets the static fields, so the next launch starts again
            // with firstRun = true and tab 0.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /***************************** Button Click Callbacks **************************************/

    /*** Actions Tab ***/
    public void onMap(View v) {
        // The action buttons act only when isFlagD or overrideFullscreen is set. Otherwise the
        // click does nothing.
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            AppState.startScreen(1);
        }
    }

    public void onProfile(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            AppState.startScreen(2);
        }
    }

    public void onRoadbook(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            AppState.startScreen(5);
        }
    }

    public void onNavigation(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            AppState.startScreen(3);
        }
    }

    public void onCockpit(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            AppState.startScreen(4);
        }
    }

    public void onSaveMap(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            // The pending action is stored on the shared MapCatalog before screen 1 starts; the
            // map screen reads it there.
            MapCatalog.getInstance().pendingAction = "savemap";
            AppState.startScreen(1);
        }
    }

    public void onConfigMap(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            AppState.adReturnFlagP = 1;
            Intent intent = new Intent(this, UsedMaps.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 13);
        }
    }

    public void onOpenMap(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            MapCatalog.getInstance().pendingAction = "openmap";
            AppState.startScreen(1);
        }
    }

    public void onEnterCoord(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            MapCatalog.getInstance().pendingAction = "entercoord";
            AppState.startScreen(1);
        }
    }

    public void onPcExchange(View v) {
        DialogFactory.getInstance().titleResId = R.string.info_pcexchangetitle;
        DialogFactory.getInstance().messageResId = R.string.info_pcexchange;
        showDialog(24);
    }

    public void onMapProvider(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            MapCatalog.getInstance().pendingAction = "mapprovider";
            AppState.startScreen(1);
        }
    }

    /*** Tour Tab ***/
    public void onTourImport(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            showDialog(65);
        }
    }

    public void onTourRecord(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            MapCatalog.getInstance().pendingAction = "tourrecord";
            AppState.startScreen(1);
        } else if (AppState.overrideFullscreen) {
            DialogFactory.getInstance().messagePrefix = getText(R.string.demo_recording);
            showDialog(21);
        }

    }

    public void onTourPause(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            if (GeoService.currentTour != null && geoService != null) {
                // After toggling, tracking is resumed only when the track is no longer paused. The
                // labels are then refreshed through onContentChanged.
                GeoService.currentTour.toggleTracking();
                if (!GeoService.currentTour.getSession().isPaused()) {
                    geoService.resumeRecording();
                }

                onContentChanged();
            }
        }
    }

    public void onTourPlan(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            showDialog(33);
        } else if (AppState.overrideFullscreen) {
            DialogFactory.getInstance().messagePrefix = getText(R.string.demo_recording);
            showDialog(21);
        }
    }

    public void onTourPortals(View v) {
        if (AppState.isFlagD || AppState.overrideFullscreen) {
            MapCatalog.getInstance().pendingAction = "tourportals";
            AppState.startScreen(1);
        }
    }

    /*** Settings Tab ***/
    public void onSettingsCommon(View v) {
        AppState.adReturnFlagP = 1;
        Intent intent = new Intent(this, PreferencesMap.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 13);
    }

    public void onSettingsProfile(View v) {
        AppState.adReturnFlagP = 1;
        Intent intent = new Intent(this, PreferencesProfile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 13);
    }

    public void onSettingsTour(View v) {
        AppState.adReturnFlagP = 1;
        Intent intent = new Intent(this, PreferencesTour.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 13);
    }

    /*** Buttons ***/
    public void onScan(View v) {
        if (geoService != null) {
            geoService.shutdownRealtime();
        }
    }

    public void onShare(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String urlString = "mailto:?subject=" + getString(R.string.gm_recommendation)
                + "&body=" + getString(R.string.gm_body_recommendation);
        // remove whitespace(s)
        urlString = urlString.replace(" ", "%20");
        intent.setData(Uri.parse(urlString));
        startActivity(Intent.createChooser(intent,
                getString(R.string.sendrecommendation)));
    }

    public void onGPSMate(View v) {
        try {
            // An item state of 0L leads to dialog 35. Any other state, a null mapSettings, or an
            // exception leads to, or is swallowed instead of, the full-feature information dialog.
            if(AppState.mapSettings != null && AppState.mapSettings.getProviderTime("gm_fullfeature_pack") == 0L) {
                showDialog(35);
            } else {
                DialogFactory.getInstance().titleResId = R.string.full_feature_pack;
                DialogFactory.getInstance().messageResId = R.string.full_feature_pack_body;
                showDialog(24);
            } 
        } catch (Exception e) {
        }
    }

    public void onEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String urlString = "mailto:feedback@mail.example?subject="
                + getString(R.string.gm_feedback);
        urlString = urlString + "GPS-Mate Free V";
        PackageManager packageManager;
        PackageInfo packageInfo = null;
        packageManager = this.getPackageManager();
        try {
            // If the package lookup fails, the subject ends with "V" and no version number.
            packageInfo = packageManager.getPackageInfo("com.brilalix.gpsmated", 0);
            if (packageInfo != null) {
                urlString = urlString + packageInfo.versionName;
            }
        } catch (Exception e) {
        }
        // remove whitespace(s)
        urlString = urlString.replace(" ", "%20");

        intent.setData(Uri.parse(urlString));
        startActivity(Intent.createChooser(intent, getString(R.string.sendfeedback)));
    }

    public void onHelp(View v) {
        downloadManual();
    }

    /*************** helper methods **************************/
    private void downloadManual() {
        Toast.makeText(this, getString(R.string.download_manual_started), Toast.LENGTH_LONG).show();
        // The download runs on its own thread because downloadFile does blocking network I/O,
        // which must not run on the main thread.
        Thread thread = new Thread(new OpenManualTask(this));
        thread.start();
    }

    /**
     * Downloads the manual into the given file; retries on connection timeouts.
     */
    final boolean downloadFile(String fileName) {
        // At most three connection attempts. Only a SocketTimeoutException uses up an attempt and
        // retries. Any other exception, including the one from a null URL when url_manual is
        // malformed, ends the loop and returns false. With 10 s connect and 10 s read timeouts, a
        // fully timed-out run stops after three attempts.
        int attempts = 3;

        boolean success = false;
        String manualUrl = getString(R.string.url_manual);
        InputStream in = null;
        URL url = null;
        int len = 0;
        byte[] buf = new byte[16384];

        try {
            url = new URL(manualUrl);
        } catch (MalformedURLException exc) {
        }

        do {
            HttpURLConnection connection = null;
            try {
                // Only http or https URLs are opened. For any other scheme no stream is read.
                if (manualUrl.startsWith("http")) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();
                }
                if (in != null && fileName != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(fileName);
                        while ((len = in.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();
                    } catch (Exception ex) {

                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
                success = true;
                attempts = 0;
            } catch (SocketTimeoutException e) {
                attempts--;
            } catch (Exception e) {
                attempts = 0;
            }
        } while (attempts > 0);
        return success;
    }

    public void onLastViewBut(View v) {
        CheckBox box = (CheckBox) findViewById(R.id.checkbox);
        // The button toggles the checkbox itself and then saves it.
        box.setChecked(!box.isChecked());
        saveAutostart(box.isChecked());
    }

    /*
     * Save autostart preference
     */
    public void onLastView(View v) {
        CheckBox box = (CheckBox) findViewById(R.id.checkbox);
        // The checkbox click has already changed the state, so it is only saved here.
        saveAutostart(box.isChecked());
    }

    private void saveAutostart(boolean auto) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("pref_autostart", auto);
        editor.commit();
    }

    /*********************************************************************/

    /**
     * Menu and GeoService begins here
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_gm_start, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu enabling/disabling
        MenuItem infoItem = menu.findItem(R.id.menu_info);
        if (infoItem != null) {
            infoItem.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputStream in = null;
        switch (item.getItemId()) {

            case R.id.menu_info:
                showDialog(1);
                break;
            // Raw item id 8 copies the ANR trace file to the SD card under a generated file name.
            // Failures are ignored.
            case 8:
                // Copy ANR traces to the SD card
                try {
                    in = new FileInputStream("/data/anr/traces.txt");
                    if (in != null) {
                        String fn = "/sdcard/" + FileUtils.buildTurFileName() + ".txt";
                        FileOutputStream out = new FileOutputStream(fn);
                        byte[] buf = new byte[16384];
                        int len;
                        while ((len = in.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();
                    }
                } catch (Exception ex) {
                }
                break;
        }
        // Returning false lets the framework keep processing the item.
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = DialogFactory.getInstance().createDialog(this, id);
        // DialogFactory gets the first chance at every id, and MapDialogs is used only when it
        // returns null.
        if (dialog == null) {
            dialog = MapDialogs.getInstance().createDialog(this, id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Both factories receive every id, so each one has to leave alone dialogs it did not
        // create.
        DialogFactory.getInstance().prepareDialog(this, id, dialog);
        MapDialogs.getInstance().prepareDialog(this, id, dialog);
    }

    /**
     * MapEngine Services
     */
    private void bindGeoService() {
        // Binds through the application context, so the unbind has to go through the same context.
        getApplicationContext().bindService(new Intent(this, GeoService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindGeoService() {
        // The flag keeps unbindService from being called twice, which would throw for a connection
        // that is no longer registered.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
            geoService = null;
        }
    }
}

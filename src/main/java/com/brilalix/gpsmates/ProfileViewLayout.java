/*
 * Hosts the profile screen. After inflation it finds the zoom, lock and forward buttons, the
 * scroll view, the graph and the main view by id, links the graph and main view back to itself,
 * and attaches the click listeners. The lock button switches MapCatalog's shared profileMode
 * between 0 and 1, and the lock icon is chosen from that mode. Each button image is a two-layer
 * transition whose layer order depends on whether the platform reports a tablet.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapengine.MapCatalog;

public class ProfileViewLayout extends RelativeLayout {
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    public ImageButton lockButton;
    public ImageButton forwardButton;
    public ProfileHorizontalScrollView scrollView;
    public ProfileViewGraph graph;
    public ProfileViewMain mainView;
    public ProfileViewPanel panel = new ProfileViewPanel(this);

    public ProfileViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns profile mode on only when the graph has a selected column or a tour is active, and
     * then scrolls the graph to that column; otherwise a toast explains the refusal. Turning the
     * mode off needs no check, and the icon is updated in every case.
     */
    public void toggleProfileMode() {
        if (MapCatalog.getInstance().profileMode == 0) {
            if (this.graph != null && this.graph.profileData != null && (this.graph.profileData.selectedColumn >= 0 || GeoService.currentTour != null)) {
                MapCatalog.getInstance().profileMode = 1;
                // profileFlag is raised only when it is not set yet.
                if (!MapCatalog.getInstance().profileFlag) {
                    MapCatalog.getInstance().profileFlag = true;
                }

                ProfileHorizontalScrollView svi = (ProfileHorizontalScrollView) findViewById(R.id.profgraphscroll);
                graph.scrollToPosition(svi);
            } else {
                Toast.makeText(AppState.currentActivity, R.string.toast_infoofftrack, Toast.LENGTH_LONG).show();
            }
        } else {
            MapCatalog.getInstance().profileMode = 0;
        }
        updateLockIcon();
    }

    public void updateLockIcon() {
        Context c = AppState.currentActivity;
        // Indexed directly by profileMode; modes 0 to 3 have icons, and the other four entries are
        // 0.
        int icons[] = new int[]{
                R.drawable.mylocation36, R.drawable.locked236,
                R.drawable.locked36, R.drawable.lockedhistory36,
                0, 0,
                0, 0
        };
        ImageButton imageButton = (ImageButton) findViewById(R.id.imgbutlock);
        if (imageButton != null) {
            imageButton.setImageDrawable(c.getResources().getDrawable(icons[MapCatalog.getInstance().profileMode]));
        }
    }

    /**
     * Shows the second message of the array while the screen is locked and the first otherwise;
     * Profile.currentInstance serves as the toast's context.
     */
    final void showLockMessage() {
        Toast.makeText(Profile.currentInstance, AppState.currentActivity.getApplicationContext().getResources().getStringArray(R.array.toast_lockscreen)[AppState.screenLocked ? 1 : 0], Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onFinishInflate() {
        // Layer indexes for the transition images: on phones the highlighted image is layer 0,
        // which a TransitionDrawable shows first, while on tablets the normal image is.
        int highlightedIndex = 1;
        super.onFinishInflate();
        this.zoomInButton = (ImageButton) this.findViewById(R.id.imgbutzi);
        this.zoomOutButton = (ImageButton) this.findViewById(R.id.imgbutzo);
        this.lockButton = (ImageButton) this.findViewById(R.id.imgbutlock);
        this.forwardButton = (ImageButton) this.findViewById(R.id.imgbutforward);
        this.scrollView = (ProfileHorizontalScrollView) this.findViewById(R.id.profgraphscroll);
        this.graph = (ProfileViewGraph) this.findViewById(R.id.profgraph);
        this.mainView = (ProfileViewMain) this.findViewById(R.id.profmain);
        // These back references let the graph reach the scroll view and the main view, which
        // savePreferences, restorePosition and onDraw use.
        this.mainView.profileLayout = this;
        this.graph.owner = this;
        PlatformHelper.platform.registerScrollView(this.scrollView);

        // Any failure while building the images is dropped, so the listeners below are still
        // attached.
        try {
            // order of the two transition layers depends on the platform
            int normalIndex;
            if (PlatformHelper.platform.isTablet()) {
                normalIndex = 0;
            } else {
                normalIndex = 1;
                highlightedIndex = 0;
            }

            Drawable[] drawables = new Drawable[2];
            drawables[highlightedIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomin48_highlighted);
            drawables[normalIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomin48);
            TransitionDrawable tempDrawable = new TransitionDrawable(drawables);
            (this.zoomInButton).setImageDrawable(tempDrawable);
            Drawable[] drawables1 = new Drawable[2];
            drawables1[highlightedIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomout48_highlighted);
            drawables1[normalIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomout48);
            tempDrawable = new TransitionDrawable(drawables1);
            (this.zoomOutButton).setImageDrawable(tempDrawable);
            Drawable[] drawables2 = new Drawable[2];
            drawables2[highlightedIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.mylocation36_highlighted);
            drawables2[normalIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.mylocation36);
            tempDrawable = new TransitionDrawable(drawables2);
            (this.lockButton).setImageDrawable(tempDrawable);
            Drawable[] drawables3 = new Drawable[2];
            drawables3[highlightedIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right_highlighted);
            drawables3[normalIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right);
            tempDrawable = new TransitionDrawable(drawables3);
            (this.forwardButton).setImageDrawable(tempDrawable);
        } catch (Exception e) {
        }

        PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        // The forward button gets no listener here.
        this.zoomInButton.setOnClickListener(new ZoomInListener(this));
        this.zoomOutButton.setOnClickListener(new ZoomOutListener(this));
        this.lockButton.setOnClickListener(new ModeToggleListener(this));
    }

    /**
     * Ignores every argument except the context; the child fields are assigned only in
     * onFinishInflate.
     */
    public ProfileViewLayout(Context context, String profileMode, String profileFlag, boolean surroundRoute) {
        super(context);
    }
}

/*
 * Draws a horizontally scrollable profile graph of the selected tour, with grid lines, distance or
 * time labels, a cursor with a direction arrow for the selected column, and two movable markers. A
 * zoom value maps data columns to pixels as zoom / 1600. The view's own width is the parent's
 * width times zoom / 100, so the graph keeps about sixteen columns per parent pixel. When dirty is
 * set, onDraw rebuilds in a fixed order: save preferences, resize and recompute profileData,
 * transform its paths, restore scroll and markers, then refresh the marker figures. Scroll and
 * marker positions persist in default shared preferences as percentages, so they survive a change
 * of width or zoom.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GPSMate;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.GpsFormat;
import com.brilalix.mapengine.MapCatalog;

/**
 * owner must be set before savePreferences, restorePosition or a dirty onDraw run;
 * ProfileViewLayout sets it when it is inflated.
 */
public class ProfileViewGraph extends View {
    private Paint paint;
    /**
     * Scratch buffer reused by every drawLines call; only the first four entries are drawn at a
     * time.
     */
    private float[] linePoints;
    private Drawable buttonDrawable;
    private Drawable closeDrawable;
    public ProfileMarker markerA;
    public ProfileMarker markerB;
    public ProfileGraphData profileData;
    private Path fillPath;
    private Path seriesPath;
    private Path overlayPath;
    public ProfileViewLayout owner;
    /**
     * Horizontal zoom: a data column maps to zoom / 1600 pixels, so 1600 shows one column per
     * pixel and the default 200 shows eight columns per pixel.
     */
    public int zoom;
    /**
     * Width captured at the last rebuild; while it is zero, savePreferences stores no marker
     * positions and loadMarkers does nothing.
     */
    private int viewWidth;
    public static float zoomScale;
    public int touchMode;
    /**
     * Column where toggleMarker places a new marker; -1 until it is set.
     */
    public int cursor;
    private RectF bounds;
    /**
     * Set by invalidateProfile; the next onDraw clears it and rebuilds the paths and markers.
     */
    public boolean dirty;
    private Matrix matrix;
    /**
     * Static, so every instance shares the arrow direction, and the direction is kept between
     * draws when the column does not move.
     */
    private static boolean markerForward;
    private Path arrowPath;
    /**
     * Selected column at the previous draw; -1 suppresses the arrow on the first draw.
     */
    public int lastPosition;
    /**
     * Spacing of the axis labels, in the same units as totalDistance or duration; computed in
     * buildPaths.
     */
    private int labelStep;
    /**
     * Pixel height of one grid band, computed as height / gridDivisions with integer division.
     */
    public float unitHeight;
    private float strokeScale;
    private Path highlightPath;
    /**
     * Height at the previous draw, compared against the current height to detect a fullscreen
     * resize.
     */
    private int lastHeight;

    public static final float textSize;
    public static final float bottomMargin;
    public static final float markerWidth;

    /**
     * Sets only the scalar defaults; paint, markers, drawables and profileData are created in the
     * two-argument constructor.
     */
    public ProfileViewGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.zoom = 1600;
        this.viewWidth = 0;
        this.touchMode = 0;
        this.cursor = -1;
        this.bounds = new RectF();
        this.dirty = false;
        this.matrix = new Matrix();
        this.lastPosition = -1;
        this.strokeScale = 2.0F;
    }

    public ProfileViewGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.zoom = 1600;
        this.viewWidth = 0;
        this.touchMode = 0;
        this.cursor = -1;
        this.bounds = new RectF();
        this.dirty = false;
        this.matrix = new Matrix();
        this.lastPosition = -1;
        this.strokeScale = 2.0F;
        this.setBackgroundColor(ProfileViewMain.BACKGROUND_COLOR);
        this.paint = new Paint();
        this.linePoints = new float[16];
        this.markerA = new ProfileMarker(context, false);
        this.markerB = new ProfileMarker(context, true);
        // Marker B shows the info box; both markers start with a close control, and B loses it
        // once A is placed.
        this.markerB.setInfoVisible(true);
        this.markerA.setCloseEnabled(true);
        this.markerB.setCloseEnabled(true);

        int defaultSharedPreferences;
        // Fills the scratch buffer with placeholder coordinates; every draw overwrites the entries
        // it uses.
        for(defaultSharedPreferences = 0; defaultSharedPreferences <= 7; ++defaultSharedPreferences) {
            this.linePoints[defaultSharedPreferences * 2] = (float)(defaultSharedPreferences * 100);
            this.linePoints[defaultSharedPreferences * 2 + 1] = (float)(defaultSharedPreferences * 50);
        }

        // The stored zoom replaces the 1600 set above; with no saved value it is 200.
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity).getInt("data_profzoom", 200);
        this.zoom = defaultSharedPreferences;
        this.buttonDrawable = context.getResources().getDrawable(R.drawable.profile_marker_but);
        this.closeDrawable = context.getResources().getDrawable(R.drawable.profile_marker_close);
        // profileData and its track source reference each other: the source is given profileData
        // as its output.
        ProfileTrackSource source = new ProfileTrackSource();
        this.profileData = new ProfileGraphData(source);
        source.setOutput(this.profileData);
    }

    /**
     * The sizes set by super.onMeasure are replaced by the ones computed below.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.measureWidth(widthMeasureSpec);
        int height = this.measureHeight(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    /**
     * Width is either the exact spec size or one scroll window scaled by the zoom, capped when the
     * spec is AT_MOST.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        // 1073741824 is MeasureSpec.EXACTLY, so a fixed size from the parent is used as given.
        if (specMode == 1073741824) {
            result = specSize;
        } else {
            // The parent must be a HorizontalScrollView; its width minus padding is the visible
            // window.
            HorizontalScrollView parent = (HorizontalScrollView)this.getParent();
            result = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            // zoom / 100 is integer division, e.g. a 400 px window at zoom 250 becomes 800 px;
            // without a selected map the width stays one window wide.
            if (MapCatalog.getInstance().getSelectedMap() != null) {
                result *= this.zoom / 100;
            }

            // -2147483648 is MeasureSpec.AT_MOST, which limits the result to the spec size.
            if (specMode == -2147483648) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Returns the spec size in every mode.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (specMode == 1073741824) {
            result = specSize;
        } else if (specMode == -2147483648) {
            result = Math.min(specSize, specSize);
        } else {
            result = specSize;
        }

        return result;
    }

    /**
     * Clears lastSelectedColumn and runs one prepare pass in marker mode against the given
     * reference point, then stores a copy of the point as previousPoint.
     */
    public void setPosition(GeoPoint point) {
        if (this.profileData != null) {
            this.profileData.referencePoint = point;
            this.profileData.lastSelectedColumn = -1;
            this.profileData.markerMode = true;
            this.profileData.prepare();
            this.profileData.markerMode = false;
            this.profileData.previousPoint.copyFrom(point);
        }

    }

    /**
     * Runs one prepare pass with the visible markers attached, then turns marker B's figures into
     * differences from marker A, or from the profile start when A is hidden, and posts a redraw.
     */
    public void refreshMarkers() {
        if (this.profileData != null) {
            // Hidden markers are passed as null; both references are cleared right after prepare,
            // so later prepare calls run without them.
            this.profileData.leftMarker = this.markerA.isVisible() ? this.markerA : null;
            this.profileData.rightMarker = this.markerB.isVisible() ? this.markerB : null;
            this.profileData.markerMode = true;
            this.profileData.prepare();
            this.profileData.markerMode = false;
            this.profileData.leftMarker = null;
            this.profileData.rightMarker = null;
            if (this.markerB.isVisible()) {
                // Each marker moves to the column of the point it snapped to.
                this.markerB.markerX = this.profileData.rightMarkerX;
                int previousClimbUp;
                if (this.markerA.isVisible()) {
                    this.markerA.markerX = this.profileData.leftMarkerX;
                    // Climb totals become the difference between B and A.
                    this.markerB.climbUp -= this.markerA.climbUp;
                    this.markerB.climbDown -= this.markerA.climbDown;
                    // marker B lies before marker A: swap ascent and descent
                    if (this.markerA.distance > this.markerB.distance) {
                        // Ascent and descent trade places as absolute values, e.g. climbUp -40 and
                        // climbDown 120 become 120 and 40.
                        previousClimbUp = this.markerB.climbUp;
                        this.markerB.climbUp = Math.abs(this.markerB.climbDown);
                        this.markerB.climbDown = Math.abs(previousClimbUp);
                    }

                    // Distance becomes the span between the markers, e.g. A at 3000 and B at 1000
                    // give 2000.
                    this.markerB.distance -= this.markerA.distance;
                    this.markerB.distance = Math.abs(this.markerB.distance);
                    this.markerB.timeValue -= this.markerA.timeValue;
                } else {
                    // With B alone, its time is measured from the profile start.
                    this.markerB.timeValue -= this.profileData.startTime;
                }

                // The division by 100 comes after the subtraction, so the differences are taken on
                // the unscaled figures.
                this.markerB.climbUp /= 100;
                this.markerB.climbDown /= 100;
            }

            this.postInvalidate();
        }

    }

    /**
     * Centres the selected column in the scroll window, and only while profile mode is on. For
     * example, zoom 200 and column 3200 give x 400, and a 300 px window then scrolls to 250.
     */
    public void scrollToPosition(HorizontalScrollView scrollView) {
        if (this.profileData != null && MapCatalog.getInstance().profileMode > 0) {
            if (this.profileData.selectedColumn >= 0) {
                float position = (float)this.zoom / 1600.0F * (float)this.profileData.selectedColumn;
                int scrollWidth = scrollView.getMeasuredWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
                scrollView.scrollTo((int)(position - (float)(scrollWidth >> 1)), 0);
            }
        }

    }

    /**
     * Copies the four paths of profileData and maps them into view pixels: x is scaled by zoom /
     * 1600, y is unchanged, and both are then shifted by the offset. The source paths stay
     * untouched, so they can be rebuilt again at another zoom.
     */
    public void buildPaths(Bitmap background, int offsetX, int offsetY) {
        this.matrix.reset();
        float scale = (float) this.zoom / 1600.0F;
        this.matrix.preScale(scale, 1.0F);
        if (offsetX != 0 || offsetY != 0) {
            this.matrix.postTranslate((float) offsetX, (float) offsetY);
        }

        this.fillPath = new Path();
        this.highlightPath = new Path();
        this.fillPath.set(this.profileData.mainPath);
        this.fillPath.transform(this.matrix);
        this.highlightPath.set(this.profileData.secondaryPath);
        this.highlightPath.transform(this.matrix);
        this.seriesPath = new Path();
        this.seriesPath.set(this.profileData.solidPath);
        this.seriesPath.transform(this.matrix);
        this.overlayPath = new Path();
        this.overlayPath.set(this.profileData.dashedPath);
        this.overlayPath.transform(this.matrix);
        // The fill is closed along the bottom of the graph, or along its top when zoomScale is 5
        // or more.
        if (zoomScale < 5.0F) {
            this.fillPath.lineTo((float)(this.profileData.columns * this.zoom) / 1600.0F, (float)(this.profileData.height + offsetY));
            this.fillPath.lineTo(0.0F, (float)(this.profileData.height + offsetY));
        } else {
            this.fillPath.lineTo((float)(this.profileData.columns * this.zoom) / 1600.0F, (float)(0 + offsetY));
            this.fillPath.lineTo(0.0F, (float)(0 + offsetY));
        }

        this.fillPath.close();
        // Integer division: a height of 250 with 4 divisions gives 62, not 62.5.
        this.unitHeight = (float)(this.profileData.height / this.profileData.gridDivisions);
        // Each view has zoom * 4 / 100 label intervals (8 at zoom 200), so the total distance or
        // duration is split into that many parts and passed through niceStep.
        if (!AppState.timeBasedProfile) {
            labelStep = (int)GeoUnits.niceStep((float)this.profileData.totalDistance / ((float)this.zoom * 4.0F / 100.0F));
        } else {
            labelStep = (int)GeoUnits.niceStep((float)this.profileData.duration / ((float)this.zoom * 4.0F / 100.0F));
        }

    }

    /**
     * Only raises the flag without requesting a redraw, so the rebuild waits for the next onDraw.
     */
    public void invalidateProfile() {
        this.dirty = true;
    }

    /**
     * Has an effect only when touchMode is 0. Marker A is placed when requested or when B alone is
     * showing; otherwise B is placed at the cursor.
     */
    public void toggleMarker(boolean active) {
        if (this.touchMode == 0 && (active || !this.markerA.isVisible() && this.markerB.isVisible())) {
            this.markerA.setVisible(true);
            this.markerA.markerX = this.cursor;
            // Once A exists, B's close control is turned off.
            this.markerB.setCloseEnabled(false);
            // Index 1 selects marker A and any other index selects marker B.
            this.navigateToMarker(1);
        } else if (this.touchMode == 0) {
            this.markerB.setVisible(true);
            this.markerB.markerX = this.cursor;
            this.navigateToMarker(2);
        }

    }

    /**
     * Recomputes the marker figures, then pans the map to the chosen marker's point, but only when
     * GPSMate.fragmentLock is positive. Any exception, including one from the cast of the current
     * activity to GPSMate, is dropped, and the call then ends quietly.
     */
    public void navigateToMarker(int markerIndex) {
        try {
            this.refreshMarkers();
            GeoPoint point;
            if (markerIndex == 1) {
                point = this.markerA.point;
            } else {
                point = this.markerB.point;
            }

            GPSMate activity = (GPSMate) AppState.currentActivity;
            if (GPSMate.fragmentLock > 0) {
                activity.showLocationAnimated((Fragment)null, point, true, false);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Stores the zoom, the scroll centre and both marker columns as percentages of the layout from
     * the last rebuild, so restorePosition and loadMarkers can map them onto a new width.
     */
    public void savePreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("data_profzoom", this.zoom);
        // Centre of the visible window as a percentage of viewWidth: with viewWidth 800 and zoom
        // 200 the window is 400 px, so at scrollX 100 the centre 300 is stored as 37.5.
        float cxpos = (float)(this.owner.scrollView.getScrollX() + (this.viewWidth * 100 / this.zoom >> 1)) * 100.0F;
        if (this.viewWidth <= 0) {
            cxpos = 0.0F;
        } else {
            cxpos /= (float)this.viewWidth;
        }

        editor.putFloat("data_profcxpos", cxpos);
        if (this.viewWidth > 0) {
            // Column count of that layout, the same formula onDraw uses for profileData.columns;
            // e.g. 800 px at zoom 200 gives 6400.
            int columns = this.viewWidth * 1600 / this.zoom;
            float markerX = (float)this.markerA.markerX;
            float position;
            if (columns <= 0) {
                position = 0.0F;
            } else {
                position = markerX * 100.0F / (float)columns;
            }

            // A hidden marker is saved as -1.
            if (!this.markerA.isVisible()) {
                position = -1.0F;
            }

            editor.putFloat("prefprof_markerAcx", position);
            position = (float)this.markerB.markerX;
            if (columns <= 0) {
                position = 0.0F;
            } else {
                position = position * 100.0F / (float)columns;
            }

            if (!this.markerB.isVisible()) {
                position = -1.0F;
            }

            editor.putFloat("prefprof_markerBcx", position);
        }

        // commit writes the values synchronously before returning.
        editor.commit();
    }

    /**
     * Scrolls so the saved centre percentage sits in the middle of the scroll view: 37.5 percent
     * of an 800 px graph is 300, and subtracting half of a 400 px window gives 100.
     */
    public void restorePosition() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        float cxpos = preferences.getFloat("data_profcxpos", 0.0F);
        int width = this.owner.scrollView.getWidth();
        this.owner.scrollView.scrollTo((int)(cxpos * (float)this.getWidth() / 100.0F) - (width >> 1), 0);
    }

    /**
     * Turns the saved percentages back into columns of the current layout; it does nothing until
     * viewWidth is known.
     */
    public void loadMarkers() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        if (this.viewWidth > 0) {
            int columns = this.viewWidth * 1600 / this.zoom;
            float cxposA = preferences.getFloat("prefprof_markerAcx", -1.0F);
            // A saved -1, or a missing key, gives a negative column (e.g. -64 with 6400 columns),
            // and the visibility check below then hides the marker.
            float position = (float)columns * cxposA / 100.0F;
            this.markerA.markerX = (int)position;
            float cxposB = preferences.getFloat("prefprof_markerBcx", -1.0F);
            position = (float)columns * cxposB / 100.0F;
            this.markerB.markerX = (int)position;
            this.markerA.setVisible(this.markerA.markerX >= 0);
            this.markerB.setVisible(this.markerB.markerX >= 0);
            // B keeps its close control only while A is hidden.
            this.markerB.setCloseEnabled(this.markerA.markerX < 0);
        }

    }

    /**
     * Rebuilds when dirty, then draws the profile, the selected-column cursor and both markers;
     * with no selected map it draws a prompt instead.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (MapCatalog.getInstance().getSelectedMap() != null) {
            // In the fullscreen override, a height change forces a rebuild because the graph
            // height sets the vertical scale.
            if (AppState.overrideFullscreen && this.lastHeight != -1 && this.lastHeight != this.getHeight()) {
                this.invalidateProfile();
            }

            this.lastHeight = this.getHeight();
            if (this.dirty) {
                this.dirty = false;
                // Saved before viewWidth is updated, so the percentages refer to the old layout
                // and can be re-applied to the new one by restorePosition and loadMarkers.
                this.savePreferences();
                // The shared paths are emptied so that the rebuild starts from empty paths.
                this.profileData.mainPath.rewind();
                this.profileData.solidPath.rewind();
                this.profileData.dashedPath.rewind();
                this.profileData.secondaryPath.rewind();
                // Columns follow the new width at the current zoom; the height leaves room for the
                // top text band and the bottom labels.
                this.profileData.columns = this.getWidth() * 1600 / this.zoom;
                this.profileData.height = this.getHeight() - ProfileViewMain.TEXT_SIZE - (int)bottomMargin;
                this.viewWidth = this.getWidth();
                this.profileData.computeScales();
                this.profileData.prepare();
                // The graph is drawn below a text band ProfileViewMain.TEXT_SIZE pixels tall.
                this.buildPaths((Bitmap)null, 0, ProfileViewMain.TEXT_SIZE);
                this.restorePosition();
                // Runs before refreshMarkers, so those statistics use the reloaded marker
                // positions.
                this.loadMarkers();
                this.refreshMarkers();
                this.setPosition(GeoService.position);
                HorizontalScrollView scrollView = (HorizontalScrollView)this.getParent();
                this.scrollToPosition(scrollView);
                this.owner.mainView.postInvalidate();
            }

            this.drawProfile(canvas, 0, ProfileViewMain.TEXT_SIZE);
            // Draws the cursor for the selected column: a vertical line whose top is lowered by
            // half the arrow width, plus an arrow beside it.
            if (this.profileData.selectedColumn >= 0) {
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setStrokeWidth(2.0F * AppState.densityScale);
                this.paint.setColor(-16776961);
                // Pixel x of the selected column, e.g. column 3200 at zoom 200 is 400.
                float offsetX = (float)this.zoom / 1600.0F * (float)this.profileData.selectedColumn;
                float arrowWidth = 15.0F * AppState.densityScale;
                float[] points = this.linePoints;
                this.linePoints[2] = offsetX;
                points[0] = offsetX;
                this.linePoints[1] = (float) ProfileViewMain.TEXT_SIZE;
                this.linePoints[3] = this.linePoints[1] + (float)this.profileData.height;
                this.linePoints[1] += arrowWidth / 2.0F;
                canvas.drawLines(this.linePoints, 0, 4, this.paint);
                float arrowX;
                // Direction follows the column's last move; when the column has not moved, the
                // previous direction stays.
                if (this.profileData.selectedColumn > this.lastPosition) {
                    markerForward = true;
                } else if (this.profileData.selectedColumn < this.lastPosition) {
                    markerForward = false;
                }

                // No arrow is drawn on the very first draw, when no previous column is known.
                if (this.lastPosition != -1) {
                    float arrowDirection = markerForward ? 0.5F : -0.5F;
                    arrowX = offsetX + arrowDirection * arrowWidth;
                    // The arrow sits half its width toward the direction of travel and is moved to
                    // the other side when it would leave the graph.
                    if (arrowX < 0.0F) {
                        arrowX = offsetX + 0.5F * arrowWidth;
                    } else if (arrowX > (float)(this.profileData.columns * this.zoom) / 1600.0F) {
                        arrowX = offsetX - 0.5F * arrowWidth;
                    }

                    this.drawArrow(canvas, arrowX, (float)ProfileViewMain.TEXT_SIZE, arrowWidth, markerForward);
                }

                this.lastPosition = this.profileData.selectedColumn;
            }

            HorizontalScrollView scrollView = (HorizontalScrollView)this.getParent();
            this.markerA.configure(scrollView, this.getWidth(), this.profileData.height);
            this.markerB.configure(scrollView, this.getWidth(), this.profileData.height);
            this.markerA.draw(canvas, this.paint, this.zoom, ProfileViewMain.TEXT_SIZE);
            this.markerB.draw(canvas, this.paint, this.zoom, ProfileViewMain.TEXT_SIZE);
        } else {
            // Without a selected map, the zoom falls back to 100 and the view is re-measured
            // before the two-line prompt is centred.
            this.zoom = 100;
            this.requestLayout();
            this.paint.setAntiAlias(true);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-65536);
            this.paint.setTextAlign(Paint.Align.CENTER);
            this.paint.setTextSize(20.0F * AppState.densityScale);
            int middleX = this.getWidth() >> 1;
            int middleY = this.getHeight() >> 1;
            canvas.drawText(AppState.currentActivity.getApplicationContext().getResources().getString(R.string.info_selecttour1),
                    (float)middleX, (float)middleY, this.paint);
            canvas.drawText(AppState.currentActivity.getApplicationContext().getResources().getString(R.string.info_selecttour2),
                    (float)middleX, (float)middleY + this.paint.getTextSize(), this.paint);
        }

    }

    /**
     * Paints in layers: fill, the main line, the second line, the optional secondary profile, grid
     * lines, then vertical ticks with two rows of labels. The paint object is shared with onDraw,
     * so each layer sets its own style, width and colour.
     */
    public void drawProfile(Canvas canvas, int offsetX, int offsetY) {
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(ProfileViewMain.LIGHT_BLUE_COLOR);
        canvas.drawPath(this.fillPath, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.strokeScale * AppState.densityScale);
        this.paint.setColor(ProfileViewMain.RED_COLOR);
        if (this.seriesPath != null) {
            canvas.drawPath(this.seriesPath, this.paint);
        }

        this.paint.setColor(Color.rgb(0, 160, 0));
        if (this.overlayPath != null) {
            canvas.drawPath(this.overlayPath, this.paint);
        }
        if (AppState.showSecondaryProfile) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokeScale * AppState.densityScale);
            this.paint.setColor(-16777216);
            canvas.drawPath(this.highlightPath, this.paint);
        }

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(1.0F);
        this.paint.setColor(-3355444);

        // Grid lines run from the bottom line (gridDivisions) up to the top one; a zero unitHeight
        // stops the loop before anything is drawn.
        for(int line = this.profileData.gridDivisions; line >= 0; --line) {
            if (this.unitHeight == 0.0F) {
                break;
            }

            int horizontalStep = (int)((float)line * this.unitHeight);
            this.linePoints[0] = (float)(0 + offsetX);
            this.linePoints[1] = this.linePoints[3] = (float)(horizontalStep + offsetY);
            this.linePoints[2] = (float)(this.getWidth() * 1600 / this.zoom + offsetX);
            canvas.drawLines(this.linePoints, 0, 4, this.paint);
        }

        this.paint.setTextSize(textSize);
        // Ticks run from the top of the graph to 8 px below its bottom.
        this.linePoints[1] = (float)(0 + offsetY);
        this.linePoints[3] = (float)(this.profileData.height + 8 + offsetY);
        int totalSampleIdx;
        int totalDistanceWidth;
        if (!AppState.timeBasedProfile) {
            // Index of the final sample. The final label shows the total distance.
            totalSampleIdx = (int)(this.profileData.totalDistance / this.profileData.stepSize);
            totalDistanceWidth = (int)this.paint.measureText(GeoUnits
                    .formatDistanceDouble("%.2f", (double)(int)this.profileData.totalDistance));
        } else {
            totalSampleIdx = (int)((float)this.profileData.duration / this.profileData.stepSize);
            totalDistanceWidth = (int)this.paint.measureText(GeoUnits.formatDistanceDouble("%.2f", this.profileData.totalDistance));
        }

        int skipDistanceWidth = (int)((float)this.labelStep / this.profileData.stepSize);

        int last;
        // Tick indexes run from 0 to zoom * 4 / 100 inclusive, e.g. 9 ticks at zoom 200; the last
        // one is moved to the final sample so that it marks the total.
        for(last = 0; last <= this.zoom * 4 / 100; ++last) {
            int currentHorizontalPosition = (int)((float)(this.labelStep * last) / this.profileData.stepSize);
            if (last == this.zoom * 4 / 100) {
                currentHorizontalPosition = totalSampleIdx;
            }

            this.linePoints[0] = (float)(this.zoom * currentHorizontalPosition / 1600);
            // the last label is always drawn, the others only left of it
            if (last != this.zoom * 4 / 100 && !(this.linePoints[0] < (float)(this.zoom * totalSampleIdx / 1600))) {
                continue;
            }

            // The sample index is capped at the last entry of sampleTimes before being used as an
            // array index.
            if (currentHorizontalPosition > this.profileData.sampleTimes.length - 1) {
                currentHorizontalPosition = this.profileData.sampleTimes.length - 1;
            }

            this.linePoints[0] += (float)offsetX;
            this.linePoints[2] = this.linePoints[0];
            this.paint.setColor(-3355444);
            canvas.drawLines(this.linePoints, 0, 4, this.paint);
            // Alignment is set only at the first, second and final tick, so middle ticks inherit
            // centred text while the ends stay inside the graph.
            if (last == 0) {
                this.paint.setTextAlign(Paint.Align.LEFT);
            } else if (last == 1) {
                this.paint.setTextAlign(Paint.Align.CENTER);
            } else if (last == this.zoom * 4 / 100) {
                this.paint.setTextAlign(Paint.Align.RIGHT);
            }

            int labelOffset = (int)textSize;
            int labelWidth;
            int labelTime;
            String timeText;
            String timeStr;
            GpsFormat timeFormat;
            // In time mode the sample value goes on the lower row and the clock time on the upper
            // one; distance mode puts the distance on top and the clock time below.
            if (AppState.timeBasedProfile) {
                int labelPos = (int)textSize;
                labelWidth = (int)this.paint.measureText(GeoUnits.formatDistanceDouble("%.2f",
                        (double)this.profileData.sampleTimes[currentHorizontalPosition]));
                // A label is drawn only when its right half ends left of where the final label
                // begins (final x minus the total label width), so it cannot overlap the total.
                if (last == this.zoom * 4 / 100
                        || (float)(labelWidth >> 1) + this.linePoints[0] < (float)(this.zoom * totalSampleIdx / 1600 - totalDistanceWidth)) {
                    this.paint.setColor(ProfileViewMain.TEXT_COLOR);
                    canvas.drawText(GeoUnits.formatDistanceDouble("%.2f", (double)this.profileData.sampleTimes[currentHorizontalPosition]),
                            this.linePoints[0], (float)labelPos + this.linePoints[3] + textSize, this.paint);
                    this.paint.setColor(ProfileViewMain.BLUE_COLOR);
                    labelTime = this.labelStep * last + 30;
                    if (last == this.zoom * 4 / 100) {
                        labelTime = this.profileData.duration;
                    }

                    // Both modes show absolute time unless showRelativeTime is set: here startTime
                    // is added to a relative offset, while distance mode subtracts it from an
                    // absolute sample time.
                    if (!AppState.showRelativeTime) {
                        labelTime += this.profileData.startTime;
                    }

                    timeStr = "%d:%02d";
                    // Only the hour and minute fields are printed, formatted as H:MM.
                    timeFormat = Clock.toFields(labelTime);
                    timeText = String.format(timeStr, new Object[]{Integer.valueOf(timeFormat.hour), Integer.valueOf(timeFormat.minute)});
                    canvas.drawText(timeText, this.linePoints[0], 0 + this.linePoints[3] + textSize, this.paint);
                }
            } else {
                int distance = this.labelStep * last;
                if (last == this.zoom * 4 / 100) {
                    distance = (int)this.profileData.totalDistance;
                }

                labelWidth = (int)this.paint.measureText(GeoUnits.formatDistanceDouble("%.2f", (double)distance));
                if (last == this.zoom * 4 / 100
                        || (float)(labelWidth >> 1) + this.linePoints[0] < (float)(this.zoom * totalSampleIdx / 1600 - totalDistanceWidth)) {
                    this.paint.setColor(ProfileViewMain.TEXT_COLOR);
                    canvas.drawText(GeoUnits.formatDistanceDouble("%.2f", (double)distance), this.linePoints[0],
                            0 + this.linePoints[3] + textSize, this.paint);
                    this.paint.setColor(ProfileViewMain.BLUE_COLOR);
                    labelTime = this.profileData.sampleTimes[currentHorizontalPosition] + 30;
                    if (AppState.showRelativeTime) {
                        labelTime -= this.profileData.startTime;
                    }

                    timeStr = "%d:%02d";
                    timeFormat = Clock.toFields(labelTime);
                    timeText = String.format(timeStr, new Object[]{Integer.valueOf(timeFormat.hour), Integer.valueOf(timeFormat.minute)});
                    canvas.drawText(timeText, this.linePoints[0], this.linePoints[3] + (float) labelOffset + textSize, this.paint);
                }
            }
        }

    }

    /**
     * Builds an arrow with its tip at (offsetX, offsetY), measured in sevenths of arrowWidth: the
     * head reaches 3/7 above and below and 3/7 back, and the shaft is 2/7 thick and ends 7/7 from
     * the tip. For forward the body extends to the left, so the tip points right; the fill uses
     * whatever paint onDraw has set.
     */
    private void drawArrow(Canvas canvas, float offsetX, float offsetY, float arrowWidth, boolean forward) {
        if (this.arrowPath == null) {
            this.arrowPath = new Path();
        }

        this.arrowPath.reset();
        float direction;
        if (forward) {
            direction = -arrowWidth;
        } else {
            direction = arrowWidth;
        }

        this.arrowPath.moveTo(offsetX + 0.0F, offsetY + 0.0F);
        this.arrowPath.lineTo(offsetX + direction * 3.0F / 7.0F, offsetY + arrowWidth * 3.0F / 7.0F);
        this.arrowPath.lineTo(offsetX + direction * 3.0F / 7.0F, offsetY + arrowWidth * 1.0F / 7.0F);
        this.arrowPath.lineTo(offsetX + direction * 7.0F / 7.0F, offsetY + arrowWidth * 1.0F / 7.0F);
        this.arrowPath.lineTo(offsetX + direction * 7.0F / 7.0F, offsetY + arrowWidth * -1.0F / 7.0F);
        this.arrowPath.lineTo(offsetX + direction * 3.0F / 7.0F, offsetY + arrowWidth * -1.0F / 7.0F);
        this.arrowPath.lineTo(offsetX + direction * 3.0F / 7.0F, offsetY + -3.0F * arrowWidth / 7.0F);
        this.arrowPath.close();
        canvas.drawPath(this.arrowPath, this.paint);
    }

    static {
        // These values read AppState.densityScale once, when the class loads, so the scale must be
        // set before the class is first used; at a density of 2, textSize is 26 and bottomMargin
        // is 72.
        textSize = 13.0F * AppState.densityScale;
        bottomMargin = 2.0F * textSize + 20.0F;
        markerWidth = 26.0F * AppState.densityScale;
        zoomScale = 1.0F;
        markerForward = true;
    }
}

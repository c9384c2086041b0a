/*
 * Draws a map view through a MapController and turns touch, key and position events into map
 * moves, zoom changes and waypoint edits. onDraw paints the map, then overlays it with the route
 * through the MapCatalog waypoints, the target circle, the vehicle marker at the GPS position and
 * the position marker at the controller's center, plus a course/distance/slope label. onTouchEvent
 * tracks a touchMode: 0 for a tap, 1 for a one-finger pan, 2 for dragging the position marker
 * (which moves the controller center and the selected waypoint), 3 for a two-finger pinch zoom.
 * Listener callbacks only set fields such as mapStatePending, and onDraw consumes them on its next
 * pass. When AppState.rotateMap is on, the map is an oversized square drawn under a rotated
 * canvas, and toScreen/toMapPoint convert points between map space and the rotated view. A Handler
 * created in the constructor runs the delayed runnables for repaint, context menu, route blink and
 * recentering.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PixelXorXfermode;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.MarkerGeometry;
import com.brilalix.mapoverlay.MarkerPainter;

import java.lang.ref.WeakReference;

public class AndroidTrackingView extends View implements GestureDetector.OnGestureListener, GeoServiceListener
{
    /**
     * Density-scaled threshold in pixels for starting a pan or drag. At density 2.0 it is 14 px,
     * and ACTION_MOVE ignores smaller moves along both axes until a drag mode is active.
     */
    public static final int TOUCH_SLOP = ( int )( 7.0F * AppState.densityScale );
    public static final int BACKGROUND_COLOR = Color.rgb( 195, 217, 255 );
    /**
     * Milliseconds a press must last before the upper-right and upper-left handle areas react on
     * release. The lower-left handle reacts only to releases between this value and 750 ms.
     */
    public static int longPressDelay = 200;

    // margin around the position marker for the touch handles
    private int posMarkerOffset = ( int )( 24.0F * AppState.densityScale );

    // global blinking effect toggle
    private static boolean blinkState = false;
    /**
     * toggleBlink copies blinkState here whenever it changes value.
     */
    private static boolean lastBlinkState = false;

    /**
     * Built by loadPosMarker. Its width and height also size the marker hit box used in
     * ACTION_MOVE, the handle rectangles and the drag offset.
     */
    private Bitmap posMarkerBitmap;
    /**
     * updateMapSize offsets clipRectOffset by this rectangle's top-left corner, and onDraw
     * intersects clipRectOffset with it.
     */
    private Rect clipRect = new Rect();
    private Rect tmpRect = new Rect();
    private Rect clipRectOffset = new Rect();
    private Rect mapRect = new Rect();
    /**
     * Filtered compass heading reduced modulo 360 at the start of each onDraw.
     */
    private int heading;
    /**
     * Always the negated heading. It is used for canvas rotation and by toScreen/toMapPoint.
     */
    private int rotation;
    private float scale = 1.0f;

    /**
     * The view's own flag for the grey target circle. It is separate from mapController.hasTarget,
     * which controls the position marker and its handles.
     */
    public boolean hasTarget;
    /**
     * Set on release from the lift point while hasTarget is set and no radius drag happened.
     * onDraw centers the target circle here.
     */
    public GeoPoint targetPosition;
    /**
     * Pixel radius of the target circle, updated while the marker is dragged.
     */
    public int targetRadius;
    public MarkerGeometry labelMarker;
    /**
     * Set while ACTION_MOVE updates targetRadius. ACTION_UP reads it and then clears it, so the
     * target is re-anchored at the lift point only after a touch that did not resize the circle.
     */
    public boolean targetDragged = false;
    public Point targetPoint = new Point();
    /**
     * Reused as the output of toMapInto when a pan updates the overlay center.
     */
    private GeoPoint mapCenterPosition = new GeoPoint();
    private Point tmpPoint = new Point();
    private Rect mapRectCopy = new Rect();
    private Rect clipRectCopy = new Rect();
    private boolean pendingLayout = false;
    /**
     * When true, isQuickTap fails, so a release never moves the marker to the tap point.
     */
    public boolean suppressTap = false;

    /**
     * Index of the waypoint that drawWaypoint found selected or under the marker during the last
     * drawRouteSegments pass. It is reset to -1 at the start of every pass, and the delete handle
     * removes this index.
     */
    int selectedIndex = -1;
    public boolean editMode = false;
    /**
     * Screen bounds of the position marker from the last draw. clearTour sets right to -1.
     */
    private Rect markerBounds = new Rect();
    private Paint paint = new Paint();
    /**
     * Mirror setting the current marker bitmap was built with. onDraw rebuilds the bitmap when
     * AppState.mirrorMarker no longer matches.
     */
    private boolean lastFlipped = false;

    /**
     * Screen coordinates x0, y0, x1, y1 of the route segment being processed. The end pair is
     * copied into the start pair after each segment.
     */
    private float[] segmentCoords = new float[ 4 ];

    /**
     * Created in the two-argument constructor. It runs every posted runnable, and cancelCallbacks
     * empties it completely.
     */
    public Handler handler = null;
    /**
     * Set by onPositionChanged when fixFlag is 0 and consumed by the next onDraw, which forwards
     * MapState to the controller.
     */
    private boolean mapStatePending = false;

    /**
     * Screen point of GeoService.position in map space. onDraw adds offsetX/offsetY before drawing
     * the vehicle marker there.
     */
    private Point compassPoint = new Point();
    public Point viewCenter = new Point();

    /**
     * The three handle rectangles are relative to the marker center and are rebuilt by
     * loadPosMarker. They cover one quadrant each, and which quadrant depends on mirroring.
     */
    private Rect leftHandleRect = new Rect();
    private Rect bottomHandleRect = new Rect();
    private Rect rightHandleRect = new Rect();
    /**
     * Scratch rectangle shared by the three handle tests. Each test overwrites it before use.
     */
    private Rect hitRect = new Rect();
    Paint labelPaint = new Paint();
    /**
     * Allocated with three entries in the constructor. onDraw only checks it for null before
     * rotating the canvas.
     */
    public float[] orientationValues;
    /**
     * A new Matrix is the identity. onDraw sets it on the rotated canvas after drawing the map,
     * which replaces the rotation and translation before the restore.
     */
    private Matrix canvasMatrix = new Matrix();

    // rendering control
    private Bitmap cachedBitmap = null;
    private WeakReference cachedRef = null;
    /**
     * Snapshot of center, zoom and dragging state from the last draw that refreshed it. onDraw
     * compares against it to skip its bookkeeping when nothing moved.
     */
    private int lastCenterLongitude = 0;
    private int lastCenterLatitude = 0;
    private int lastZoom = 0;
    private boolean lastDragging = false;
    public MapController mapController;
    /**
     * True when the GestureDetector consumed the current event. onFling returns true, so a release
     * that ends in a fling adds no waypoint on tap.
     */
    private boolean gestureHandled = false;
    private MarkerPainter compassOverlay;
    private Xfermode xferMode;
    /**
     * When non-null, onDraw hands this canvas to the controller first, and then replaces it with
     * the real canvas before drawing.
     */
    private Canvas overlayCanvas;

    /**
     * Set by onSizeChanged and selectView. onDraw then recomputes the map size, bounds and
     * viewRect, and clears the flag.
     */
    public boolean needsLayout = true;
    /**
     * Starts true, and release sets it again. onDraw's change-tracking block runs only while this
     * is false, and the end of every onDraw clears it.
     */
    public boolean needsRedraw = true;
    /**
     * Offset of the map square within the view, set by updateMapSize. It is zero without rotation
     * and negative with rotation, because the square then spans the view diagonal.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Degrees passed to the north arrow at the end of onDraw. It is the map rotation plus the
     * active layer bearing.
     */
    private int bearingDeg = 0;

    /**
     * Last touch position that was handled. Move deltas are measured from it, and it advances only
     * when a move is acted on, so sub-slop moves accumulate from the down point.
     */
    private Point testPoint = new Point();
    Point auxPoint = new Point();

    /**
     * Reset on every down and release. A pinch sets pinchActive, and a marker drag sets
     * dragActive.
     */
    private boolean dragActive = false;
    private boolean pinchActive = false;
    private boolean firstMove = true;

    /**
     * Rotation by the current map angle, set in onDraw. A pan rotates its pixel delta through it
     * so finger movement follows the turned map.
     */
    private Matrix rotationMatrix = new Matrix();
    /**
     * 0 means no drag yet (a tap), 1 a map pan, 2 a marker drag, and 3 a pinch zoom. Release and
     * the handle code branch on it.
     */
    int touchMode = 0;
    /**
     * Reused during pinch setup: it first holds the view center and then the midpoint between the
     * two fingers.
     */
    private Point pinchCenter = new Point();
    private Point dragTarget = new Point();
    private Point centerScreenPoint = new Point();
    public Point tapPoint = new Point();
    /**
     * Time of ACTION_DOWN in milliseconds. Every handle and tap timing check measures elapsed time
     * from it.
     */
    private long touchDownTime;
    private GestureDetector gestureDetector;

    /**
     * Removes a pending RecenterTask, which a pan or pinch release posts 2500 ms ahead. A new
     * touch or a GPS-mode position update therefore stops the automatic recentering.
     */
    public void cancelFollow()
    {
        handler.removeCallbacks( followRunnable );
    }

    @Override
    public void onPositionChanged( GeoPoint point, int bearing, int fixFlag )
    {

        // A MapState coordinate equal to 0 is taken as absent, so a fix exactly on the equator or
        // prime meridian keeps the previous value for that axis.
        if ( MapState.getInstance().longitude != 0 )
        {
            mapController.viewState.fixLongitude = MapState.getInstance().longitude;
        }
        if ( MapState.getInstance().latitude != 0 )
        {
            mapController.viewState.fixLatitude = MapState.getInstance().latitude;
        }

        // In any non-zero GPS mode the view jumps to the fix: center and target both take the fix
        // coordinates before the bounds are recomputed.
        if ( mapController.gpsMode != 0 )
        {
            cancelFollow();

            mapController.viewState.centerLongitude = mapController.viewState.fixLongitude;
            mapController.viewState.centerLatitude = mapController.viewState.fixLatitude;
            mapController.viewState.targetLongitude = mapController.viewState.fixLongitude;
            mapController.viewState.targetLatitude = mapController.viewState.fixLatitude;
            mapController.updateBounds();
        }
        // The second layout flag is true only when the service exists, the GPS position lies
        // inside boundsRect and follow mode is on. Latitude is tested from bottom up to top, so
        // top holds the larger latitude.
        if ( AppState.geoService != null && ( GeoService.position.longitude >= mapController.boundsRect.left ) && ( GeoService.position.longitude <= mapController.boundsRect.right ) && ( GeoService.position.latitude >= mapController.boundsRect.bottom ) && ( GeoService.position.latitude <= mapController.boundsRect.top ) && AppState.followMode != 0 )
        {
            mapController.setLayoutFlags( true, true );
        }
        else
        {
            mapController.setLayoutFlags( true, false );
        }

        // The controller update is deferred to onDraw instead of running inside this callback.
        if ( fixFlag == 0 )
        {
            mapStatePending = true;
        }
    }

    @Override
    public void onSatellitesChanged( int count )
    {
    }

    @Override
    public void onHeadingChanged( int heading )
    {
    }

    /**
     * Only the superclass is initialised here. The controller, handler, bitmaps, gesture detector
     * and runnables set up by the two-argument constructor stay null on this path.
     */
    public AndroidTrackingView( Context contextArg, AttributeSet attrSet, int defStyle )
    {
        super( contextArg, attrSet, defStyle );
    }

    private Bitmap foundMarkerBitmap;
    private Bitmap targetFlagBitmap;
    private Bitmap airplaneBitmap;
    private Bitmap shipBitmap;

    @Override
    public void finalize()
    {
        // Any Throwable from the superclass finalizer or from release is discarded, so a failing
        // release during finalization goes unnoticed.
        try
        {
            super.finalize();
            release();
        }
        catch ( Throwable e )
        {

        }
    }

    public static void toggleBlink()
    {
        // Bit 1024 of the clock flips every 1024 ms, giving a 2048 ms blink period. At 5000 ms the
        // remainder above 4096 is 904, so the bit is 0 and the state is false; at 6000 ms it is
        // 1904, so the state is true. The field is static, so every instance shares it, and this
        // method does not redraw anything.
        blinkState = ( System.currentTimeMillis() & 1024l ) != 0;

        if ( blinkState != lastBlinkState )
        {
            lastBlinkState = blinkState;
        }
    }

    private Runnable redrawRunnable;

    /**
     * Does nothing until both the handler and the repaint task exist, as the two-argument
     * constructor guarantees.
     */
    public void scheduleRedraw()
    {
        if ( handler != null && redrawRunnable != null )
        {
            handler.postDelayed( redrawRunnable, 1 );
        }
    }

    /**
     * Posted 750 ms after a press that starts in the menu handle area. It is removed on release,
     * on a second-finger lift and on any move past the slop, so it fires only on a steady long
     * press.
     */
    private Runnable contextMenuRunnable;

    /**
     * Posted 400 ms ahead by drawWaypoint when the marker touches an unselected waypoint. It is
     * removed whenever a draw pass finds nothing selected.
     */
    private Runnable routeBlinkRunnable;

    private boolean tourEdited = false;
    private boolean tourStored = false;

    private Runnable followRunnable;

    public double originX;
    public double originY;

    private static Path arrowPath = null;
    private static PathEffect arrowDashEffect = null;
    private static PathEffect arrowDashEffect2 = null;

    /**
     * The bitmaps load through AppState.currentActivity, so that activity must be set before the
     * view is built. The static arrow path and dash effects are built only by the first instance,
     * with the density scale of that moment.
     */
    public AndroidTrackingView( Context activity, AttributeSet attrSet )
    {
        super( activity, attrSet );

        setFocusable( true );
        setFocusableInTouchMode( true );
        setBackgroundColor( BACKGROUND_COLOR );

        // The detector reports to this view, and double taps go to a TrackingTapListener. Its
        // return value sets gestureHandled in onTouchEvent.
        gestureDetector = new GestureDetector( activity, this );
        gestureDetector.setOnDoubleTapListener( new TrackingTapListener( this ) );
        orientationValues = new float[ 3 ];
        // The controller links back to this view through setView, and onDraw restores that link on
        // every pass.
        mapController = new MapController( null, MapCatalog.getInstance() );
        mapController.active = true;
        mapController.setView( this );


        compassOverlay = new MarkerPainter();

        xferMode = new PixelXorXfermode( Color.BLACK );

        loadPosMarker();

        foundMarkerBitmap = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.foundmarker );
        targetFlagBitmap = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.targetflag64 );
        airplaneBitmap = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.airplane32 );
        shipBitmap = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.ship );

        // Arrow size of 6 density-independent pixels, for example 9 px at density 1.5.
        float dashScale = 6 * AppState.densityScale;


        if ( arrowPath == null )
        {
            arrowPath = new Path();
            // Chevron that points along +x. At dashScale 9 its corners are (3,0), (0,-3), (6,-3),
            // (9,0), (6,3) and (0,3).
            arrowPath.moveTo( dashScale / 3, 0 );
            arrowPath.lineTo( 0, -dashScale / 3 );
            arrowPath.lineTo( 2 * dashScale / 3, -dashScale / 3 );
            arrowPath.lineTo( dashScale, 0 );
            arrowPath.lineTo( 2 * dashScale / 3, dashScale / 3 );
            arrowPath.lineTo( 0, dashScale / 3 );
        }
        if ( arrowDashEffect == null )
        {
            // ROTATE turns each stamped chevron along the path direction. One chevron is stamped
            // every dashScale pixels, so the route shows arrows in travel order.
            arrowDashEffect = new PathDashPathEffect( arrowPath, dashScale, 0, PathDashPathEffect.Style.ROTATE );
        }
        if ( arrowDashEffect2 == null )
        {
            // Same chevron at twice the spacing, starting half a spacing in.
            arrowDashEffect2 = new PathDashPathEffect( arrowPath, 2 * dashScale, dashScale, PathDashPathEffect.Style.ROTATE );
        }

        if ( handler == null )
        {
            // A Handler built with no arguments binds to the constructing thread's Looper, so all
            // the runnables below run on that thread.
            handler = new Handler();
        }
        if ( redrawRunnable == null )
        {
            redrawRunnable = new TrackingRepaintTask( this );
        }
        // Triggers the first repaint task one millisecond after construction.
        handler.postDelayed( redrawRunnable, 1 );

        if ( routeBlinkRunnable == null )
        {
            routeBlinkRunnable = new TrackingRefreshTask( this );
        }
        if ( contextMenuRunnable == null )
        {
            contextMenuRunnable = new TrackingUpdater( this );
        }

        if ( followRunnable == null )
        {
            followRunnable = new RecenterTask( this );
        }

        originX = 0.0;
        originY = 0.0;
    }

    public void cancelCallbacks()
    {
        // Removes every callback and message on the handler, including ones posted through the
        // public handler field by other code.
        handler.removeCallbacksAndMessages( null );
    }

    /**
     * postInvalidate queues the redraw for the UI thread, so callers on other threads can use this
     * method too.
     */
    public void refresh()
    {
        try
        {
            // A failing menu refresh is ignored, and the invalidation is still posted.
            PlatformHelper.platform.refresh( AppState.currentActivity );
        }
        catch ( Exception e )
        {
        }
        postInvalidate();
    }

    /**
     * Composes the marker into a new transparent ARGB bitmap the size of the base image. Mirroring
     * uses a scale of -1 followed by a shift of the width, so with a 64 px image pixel x=10 lands
     * at x=54. The delete overlay goes to the top-left corner, or to the top-right when mirrored.
     * The menu overlay is drawn with the same matrix as the base. Every decoded source bitmap is
     * recycled once it has been drawn.
     */
    private void loadPosMarker()
    {
        Bitmap marker = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.posmarker );
        // create marker bitmap
        if ( posMarkerBitmap != null )
            posMarkerBitmap.recycle();

        posMarkerBitmap = Bitmap.createBitmap( marker.getWidth(),
                marker.getHeight(), Bitmap.Config.ARGB_8888 );

        posMarkerBitmap.eraseColor( 0 );
        Matrix matrix = new Matrix();
        if ( AppState.mirrorMarker )
        {
            matrix.preScale( -1, 1 );
            matrix.postTranslate( marker.getWidth(), 0 );
        }
        Canvas canvas = new Canvas( posMarkerBitmap );
        canvas.drawBitmap( marker, matrix, paint );

        if ( AppState.showDeleteHandle || AppState.showMenuHandle )
        {
            if ( AppState.showDeleteHandle )
            {
                Bitmap deleteHandle = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.posmarkerback_solo );
                float x = AppState.mirrorMarker ? marker.getWidth() - deleteHandle.getWidth() : 0.0f;

                canvas.drawBitmap( deleteHandle, x, 0, paint );
                deleteHandle.recycle();
            }
            if ( AppState.showMenuHandle )
            {
                Bitmap menuHandle = BitmapFactory.decodeResource( AppState.currentActivity.getApplicationContext().getResources(), R.drawable.posmarkerplus );
                canvas.drawBitmap( menuHandle, matrix, paint );
                menuHandle.recycle();
            }
        }
        marker.recycle();

        // recompute the position of the touch handles
        if ( !AppState.mirrorMarker )
        {
            // Each half-extent is half the bitmap plus posMarkerOffset. For a 64x64 marker at
            // density 1 that is 32+24=56, so leftHandleRect spans x -56..0 and y 0..56, the
            // lower-left quadrant with y pointing down. bottomHandleRect takes the upper-left
            // quadrant and rightHandleRect the upper-right.
            leftHandleRect.left = -( ( posMarkerBitmap.getWidth() / 2 ) + posMarkerOffset );
            leftHandleRect.right = 0;
            leftHandleRect.top = 0;
            leftHandleRect.bottom = ( posMarkerBitmap.getHeight() / 2 ) + posMarkerOffset;

            bottomHandleRect.left = -( ( posMarkerBitmap.getWidth() / 2 ) + posMarkerOffset );
            bottomHandleRect.right = 0;
            bottomHandleRect.top = -( ( posMarkerBitmap.getHeight() / 2 ) + posMarkerOffset );
            bottomHandleRect.bottom = 0;

            rightHandleRect.left = 0;
            rightHandleRect.right = ( posMarkerBitmap.getWidth() / 2 ) + posMarkerOffset;
            rightHandleRect.top = -( ( posMarkerBitmap.getHeight() / 2 ) + posMarkerOffset );
            rightHandleRect.bottom = 0;
        }
        else
        {
            // Mirrored layout: the first two rectangles move to the right-hand quadrants, and
            // rightHandleRect moves to the upper-left.
            leftHandleRect.left = 0;
            leftHandleRect.right = ( posMarkerBitmap.getWidth() / 2 ) + posMarkerOffset;
            leftHandleRect.top = 0;
            leftHandleRect.bottom = ( posMarkerBitmap.getHeight() / 2 ) + posMarkerOffset;

            bottomHandleRect.left = 0;
            bottomHandleRect.right = ( posMarkerBitmap.getWidth() / 2 ) + posMarkerOffset;
            bottomHandleRect.top = -( ( posMarkerBitmap.getHeight() / 2 ) + posMarkerOffset );
            bottomHandleRect.bottom = 0;

            rightHandleRect.left = -( ( posMarkerBitmap.getWidth() / 2 ) + posMarkerOffset );
            rightHandleRect.right = 0;
            rightHandleRect.top = -( ( posMarkerBitmap.getHeight() / 2 ) + posMarkerOffset );
            rightHandleRect.bottom = 0;
        }

        lastFlipped = AppState.mirrorMarker;
    }

    public void onSizeUpdate()
    {
    }

    public void release()
    {
        // onDraw sets trackingView back to this view at its start, so the detach lasts only until
        // the next draw.
        mapController.trackingView = null;
        onSizeUpdate();
        handler.removeCallbacks( followRunnable );
        if ( mapController.drawState.tileCache != null )
        {
            mapController.drawState.tileCache.clear();
        }
        // Makes the next onDraw skip its change-tracking block, as after construction.
        needsRedraw = true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean handled = true;

        if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
        {
            // D-pad keys pan by 2 units in the controller's panBy convention: up passes +2 on the
            // second axis and right passes +2 on the first.
            mapController.panBy( 0, 2 );
        }
        else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
        {
            mapController.panBy( 0, -2 );
        }
        else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
        {
            mapController.panBy( 2, 0 );
        }
        else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
        {
            mapController.panBy( -2, 0 );
        }
        else if ( keyCode == KeyEvent.KEYCODE_SEARCH )
        {
            // Search opens dialog 61 of the secondary activity, and the key counts as handled.
            AppState.secondaryActivity.showDialog( 61 );
        }
        else
        {
            // Any other key goes to View's default handling, and its result becomes the return
            // value.
            handled = super.onKeyDown( keyCode, event );
        }
        return handled;
    }

    @Override
    public void onLongPress( MotionEvent event )
    {
    }

    @Override
    public boolean onSingleTapUp( MotionEvent event )
    {
        return false;
    }

    /**
     * Euclidean distance between pointers 0 and 1, for example (100,200) and (400,600) give 500.
     * If reading pointer 1 throws, both components stay 0 and the result is 0, which the pinch
     * branch of ACTION_MOVE skips.
     */
    private float pinchDistance( MotionEvent event )
    {
        float x = 0;
        float y = 0;
        try
        {
            x = event.getX( 0 ) - event.getX( 1 );
            y = event.getY( 0 ) - event.getY( 1 );
        }
        catch ( Exception e )
        {

        }
        return ( float )Math.sqrt(( double )( y * y + x * x ));
    }

    /**
     * Midpoint of the first two pointers, truncated to int. There is no exception guard, so two
     * pointers must be present.
     */
    private void pinchCenter( Point out, MotionEvent event )
    {
        out.set( ( int )( ( event.getX( 0 ) + event.getX( 1 ) ) / 2.0f ),
                ( int )( ( event.getY( 0 ) + event.getY( 1 ) ) / 2.0f ) );
    }

    /**
     * Pinch start state: the map point under the view center and under the finger midpoint, the
     * finger distance and the zoom level.
     */
    private GeoPoint pinchStartGeo;
    private GeoPoint pinchMidpointGeo;
    private float pinchStartDistance;
    private int pinchStartZoom;

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // The detector sees each event before the switch, so gestureHandled already describes this
        // event when ACTION_UP checks it.
        gestureHandled = false;
        if ( gestureDetector.onTouchEvent( event ) )
        {
            gestureHandled = true;
        }

        float x = event.getX();
        float y = event.getY();

        System.currentTimeMillis();

        switch ( event.getAction() )
        {
            // A new press resets all drag state, stops recentering and records the start point and
            // time. Outside swipe mode it also starts the fragment's drag with (0, 0).
            case MotionEvent.ACTION_DOWN:
                dragActive = false;
                MapController.rendering = false;
                touchMode = 0;
                firstMove = true;
                cancelFollow();
                testPoint.x = ( int )x;
                testPoint.y = ( int )y;
                touchDownTime = System.currentTimeMillis();
                if ( !AppState.swipeMode )
                {
                    mapController.layout.mapFragment.beginDrag( 0, 0 );
                }
                mapController.layout.helper.showControls();
                mapController.layout.helper.scheduleHide();

                // Marker position in rotated view coordinates, the origin for the handle
                // rectangles.
                mapController.toScreenPoint( mapController.getCenter(), centerScreenPoint );
                toScreen( centerScreenPoint );

                // The -1..1000000 window accepts any elapsed time, so this only checks that the
                // marker is shown, the menu handle is enabled and the press lies in that
                // rectangle.
                if ( isInLeftHandleRange( testPoint, centerScreenPoint, -1, 1000000 ) )
                {
                    handler.postDelayed( contextMenuRunnable, 750 );
                }
                break;

            case MotionEvent.ACTION_UP:
                testPoint.x = ( int )x;
                testPoint.y = ( int )y;
                handler.removeCallbacks( contextMenuRunnable );
                // In swipe mode the release returns early and skips the common reset below, so
                // touchMode and the fragment drag state stay as set.
                if ( AppState.swipeMode )
                    break;
                // Only taps and marker drags reach the handle and tap logic. Pans and pinches take
                // the else branch, which posts recentering after 2500 ms.
                if (( touchMode != 3 ) && ( touchMode != 1 ))
                {
                    if ( mapController.getCenter() != null )
                    {
                        mapController.toScreenPoint( mapController.getCenter(), centerScreenPoint );
                        toScreen( centerScreenPoint );

                        if ( hasTarget && !targetDragged )
                        {
                            targetPoint.set( testPoint.x, testPoint.y );
                            targetPosition = mapController.toMapDefault( targetPoint );
                        }
                        targetDragged = false;
                        // The three handle tests are checked in this order, so a point in an
                        // overlapping area triggers only the first match. This branch needs a
                        // press longer than longPressDelay with the marker shown.
                        if ( isInRightHandleRange( testPoint, centerScreenPoint ) )
                        {
                            // With active guidance the waypoints are written into the tour and
                            // then cleared. Without guidance, two or more waypoints open dialog 58
                            // and fewer are cleared directly.
                            if ( AppState.geoService.guidance != null )
                            {
                                onRouteEdit();
                                clearTour();
                            }
                            else if ( MapCatalog.getInstance().waypoints.size() >= 2 )
                            {
                                AppState.secondaryActivity.showDialog( 58 );
                            }
                            else
                            {
                                clearTour();
                            }
                        }
                        else if ( isInBottomHandleRange( testPoint, centerScreenPoint ) )
                        {
                            // Delete handle: it acts only while more than one waypoint exists. It
                            // removes the index that the last draw marked as selected, or else the
                            // last waypoint, so with 3 waypoints and none selected index 2 goes.
                            if ( MapCatalog.getInstance().waypoints.size() > 1 )
                            {
                                if ( selectedIndex != -1 )
                                {
                                    MapCatalog.getInstance().waypoints.remove( selectedIndex );
                                    postInvalidate();
                                    MapCatalog.getInstance().selectedWaypoint = -1;
                                    selectedIndex = -1;
                                }
                                else
                                {
                                    MapCatalog.getInstance().waypoints.remove( MapCatalog.getInstance().waypoints.size() - 1 );
                                    postInvalidate();
                                }
                            }
                        }
                        else if ( isInLeftHandleRange( testPoint, centerScreenPoint, longPressDelay, 750 ) )
                        {
                            handler.removeCallbacks( contextMenuRunnable );
                            openWaypointMenu();
                        }
                        else if ( !mapController.layout.helper.hitTest( testPoint.x, testPoint.y ) && isQuickTap() && touchMode != 2 )
                        {
                            // Guidance plus a visible marker turns the tap into a two-point leg.
                            // Existing waypoints are saved first, the list is padded to two with
                            // copies of the old center, index 0 is set to the old center and index
                            // 1 to the tapped point.
                            if ( AppState.geoService.guidance != null && mapController.hasTarget )
                            {
                                onRouteEdit();
                                mapController.redraw();
                                int count = MapCatalog.getInstance().waypoints.size();
                                // With 0 waypoints this loop adds two, and with 1 it adds one.
                                // Both new entries start at the current center.
                                while ( count < 2 )
                                {
                                    MapCatalog.getInstance().waypoints.add( new PointState() );
                                    MapCatalog.getInstance().waypoints.lastElement().setPosition( mapController.getCenter() );
                                    count++;
                                }
                                MapCatalog.getInstance().waypoints.get( 0 ).setPosition( mapController.getCenter() );
                                tapPoint.set( testPoint.x, testPoint.y );
                                // setCenter expects unrotated map-space pixels, so the tap is
                                // converted back out of the rotated view first.
                                toMapPoint( tapPoint );
                                mapController.setCenter( tapPoint, false );
                                mapController.layout.mapFragment.overlayController.addLabel( mapController.layout.mapFragment, mapController.getCenter() );
                                MapCatalog.getInstance().waypoints.get( 1 ).setPosition( mapController.getCenter() );
                            }
                            else
                            {
                                tapPoint.set( testPoint.x, testPoint.y );
                                toMapPoint( tapPoint );
                                mapController.setCenter( tapPoint, false );
                                mapController.layout.mapFragment.overlayController.addLabel( mapController.layout.mapFragment, mapController.getCenter() );
                                // Adds and selects a waypoint at the tapped point only when the
                                // option is on and the gesture detector did not take the event.
                                if ( AppState.addWaypointOnTap && !gestureHandled )
                                {
                                    MapCatalog.getInstance().waypoints.add( new PointState( mapController.getCenter() ) );
                                    MapCatalog.getInstance().selectedWaypoint = MapCatalog.getInstance().waypoints.size() - 1;
                                }
                            }
                        }
                        // Runs after any tap or marker-drag release: the overlay selection is
                        // reset and the elevation of the new center is requested.
                        mapController.layout.mapFragment.overlayController.resetSelection( 0 );
                        PlacesSearch.requestElevation( mapController.getCenter(), true );
                        // Ending a marker drag hands the selected waypoint to pendingWaypoint and
                        // stops the blink. drawWaypoint does not restart blinking for the pending
                        // index.
                        if ( touchMode == 2 && MapCatalog.getInstance().selectedWaypoint != -1 )
                        {
                            MapCatalog.getInstance().pendingWaypoint = MapCatalog.getInstance().selectedWaypoint;
                            handler.removeCallbacks( routeBlinkRunnable );
                            MapCatalog.getInstance().selectedWaypoint = -1;
                        }
                    }
                }
                else
                {
                    handler.postDelayed( followRunnable, 2500 );
                    dragActive = false;
                    MapController.rendering = false;
                    touchMode = 0;
                    mapController.redraw();
                }
                // Common reset for every release outside swipe mode. The fragment drag ends with
                // beginDrag(1, 0).
                pinchActive = false;
                dragActive = false;
                MapController.rendering = false;
                touchMode = 0;
                postInvalidate();
                mapController.layout.mapFragment.beginDrag( 1, 0 );
                break;

            case MotionEvent.ACTION_POINTER_UP:
            // 262 is ACTION_POINTER_UP plus 256, the encoding for pointer index 1 lifting. The
            // remaining finger is then index 0, otherwise index 1. testPoint moves to the
            // remaining finger so the next delta does not jump.
            case 262:
            {
                pinchIndex = 0;
                handler.removeCallbacks( contextMenuRunnable );
                int index = event.getAction() == 262 ? 0 : 1;
                testPoint.x = ( int )event.getX( index );
                testPoint.y = ( int )event.getY( index );
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            // The plus-256 case is the encoded second-pointer-down action. A pinch starts only
            // when no marker drag is in progress and the fingers are more than 10 px apart.
            case MotionEvent.ACTION_POINTER_DOWN + 256:
                pinchStartDistance = pinchDistance( event );
                if ( touchMode != 2 && pinchStartDistance > 10.0f )
                {
                    pinchIndex = 1;
                    pinchActive = true;
                    touchMode = 3;
                    pinchCenter.x = mapController.width >> 1;
                    pinchCenter.y = mapController.height >> 1;
                    // The map point under the view center is captured before pinchCenter is
                    // overwritten with the finger midpoint.
                    pinchStartGeo = mapController.toMap( pinchCenter, false, pinchStartGeo );
                    pinchCenter( pinchCenter, event );
                    pinchMidpointGeo = mapController.toMap( pinchCenter, false, pinchMidpointGeo );
                    pinchStartZoom = mapController.viewState.zoomLevel;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // deltaX is previous minus current and deltaY is current minus previous: moving
                // from (100,100) to (90,120) gives deltaX=10 and deltaY=20, the signs moveByOffset
                // receives.
                int deltaX = testPoint.x - ( int )x;
                int deltaY = ( int )y - testPoint.y;

                if ( AppState.swipeMode )
                {
                    // horizontal swipe steps the map
                    if ( AppState.vehicleMode == 1 )
                    {
                        // In vehicle mode 1 a swipe longer than a third of the screen width steps
                        // the zoom index once. At width 720 the third is 240, so a 250 px leftward
                        // swipe gives deltaX=250 and steps +1. testPoint resets so the next step
                        // needs another third.
                        int third = AppState.screenWidth / 3;
                        if ( deltaX > third )
                        {
                            mapController.setZoomIndexSimple( 1 );
                            testPoint.x = ( int )x;
                            testPoint.y = ( int )y;
                        }
                        if ( deltaX < -third )
                        {
                            mapController.setZoomIndexSimple( -1 );
                            testPoint.x = ( int )x;
                            testPoint.y = ( int )y;
                        }
                    }

                    break;
                }

                // Before a pan or marker drag starts, moves inside the slop in both axes are
                // ignored without updating testPoint.
                if (( touchMode != 1 ) && ( touchMode != 2 ) )
                {
                    if ( Math.abs( deltaX ) < TOUCH_SLOP )
                    {
                        if ( Math.abs( deltaY ) < TOUCH_SLOP )
                        {
                            break;
                        }
                    }
                }
                handler.removeCallbacks( contextMenuRunnable );
                mapController.toScreenPoint( mapController.getCenter(), centerScreenPoint );
                toScreen( centerScreenPoint );
                // The marker drag starts when the previous touch point lies in the marker bitmap's
                // box around its center while the marker is shown, or continues once touchMode is
                // 2. A pan already under way never switches to a drag.
                if (( touchMode != 1 ) && ( mapController.getCenter() != null ) && mapController.hasTarget && ( testPoint.x >= ( centerScreenPoint.x - ( posMarkerBitmap.getWidth() / 2 ) ) ) && ( testPoint.x <= ( centerScreenPoint.x + ( posMarkerBitmap.getWidth() / 2 ) ) ) && ( testPoint.y >= ( centerScreenPoint.y - ( posMarkerBitmap.getHeight() / 2 ) ) ) && ( testPoint.y <= ( centerScreenPoint.y + ( posMarkerBitmap.getHeight() / 2 ) ) ) || ( touchMode == 2 ) )
                {
                    if ( hasTarget && ( targetPoint != null ) )
                    {

                        // Radius is the distance from the finger to targetPoint shifted by half
                        // the marker size. With a 64 px marker, targetPoint (100,100) and the
                        // finger at (162,172), the offsets are 30 and 40, so the radius is 50.
                        targetRadius = ( int ) Math.sqrt(( double )(( x - ( float )targetPoint.x - ( posMarkerBitmap.getWidth() / 2 ) ) * ( x - ( float )targetPoint.x - ( posMarkerBitmap.getWidth() / 2 ) ) + ( y - ( float )targetPoint.y - ( posMarkerBitmap.getHeight() / 2 ) ) * ( y - ( float )targetPoint.y - ( posMarkerBitmap.getHeight() / 2 ) )) );
                        targetDragged = true;

                    }
                    if ( firstMove )
                    {
                        mapController.layout.mapFragment.overlayController.resetSelection( 0 );
                    }
                    firstMove = false;
                    dragActive = true;
                    MapController.rendering = true;
                    touchMode = 2;
                    // The marker center is placed half a bitmap left of the finger (right when
                    // mirrored) and half a bitmap above it, so the finger holds a corner. A 64 px
                    // marker with the finger at (300,400) puts the center at (268,368).
                    dragTarget.x = ( AppState.mirrorMarker ? posMarkerBitmap.getWidth() / 2 : -posMarkerBitmap.getWidth() / 2 ) + ( int )x;
                    dragTarget.y = ( int )y - posMarkerBitmap.getHeight() / 2;
                    toMapPoint( dragTarget );
                    mapController.setCenter( dragTarget, false );
                    mapController.layout.mapFragment.overlayController.addLabel( mapController.layout.mapFragment, mapController.getCenter() );
                    // While dragging, waypoint 1 follows the marker under guidance, and otherwise
                    // the selected waypoint does.
                    if ( MapCatalog.getInstance().waypoints.size() != 0 )
                    {
                        if ( AppState.geoService.guidance != null )
                        {
                            if ( MapCatalog.getInstance().waypoints.size() >= 2 )
                            {
                                MapCatalog.getInstance().waypoints.get( 1 ).setPosition( mapController.getCenter() );
                            }
                        }
                        else if ( MapCatalog.getInstance().selectedWaypoint != -1 )
                        {
                            MapCatalog.getInstance().waypoints.get( MapCatalog.getInstance().selectedWaypoint ).setPosition( mapController.getCenter() );
                        }
                    }
                    invalidate();
                    testPoint.x = ( int )x;
                    testPoint.y = ( int )y;
                    break;
                }

                if ( touchMode == 3 )
                { // zoom
                    float pinchDist = pinchDistance( event );
                    if ( pinchDist != 0.0f )
                    {
                        // Keeps the map point under the finger midpoint fixed while zooming: new
                        // center = midpoint - (midpoint - start center) * startDistance /
                        // currentDistance. With the midpoint at longitude 1000, the start center
                        // at 0 and the fingers twice as far apart, the center becomes 500.
                        mapController.viewState.targetLongitude = pinchMidpointGeo.longitude - ( int )(( float )( pinchMidpointGeo.longitude - pinchStartGeo.longitude ) * pinchStartDistance / pinchDist );
                        mapController.viewState.targetLatitude = pinchMidpointGeo.latitude - ( int )(( float )( pinchMidpointGeo.latitude - pinchStartGeo.latitude ) * pinchStartDistance / pinchDist );

                        // Results beyond ±180 longitude or ±90 latitude are pulled back to ±170
                        // and ±80, in the same fixed-point units.
                        if ( mapController.viewState.targetLongitude > CoordinateMath.toFixedCoordinate( 180.0f, 0.0f, 0.0f ) )
                        {
                            mapController.viewState.targetLongitude = CoordinateMath.toFixedCoordinate( 170.0f, 0.0f, 0.0f );
                        }
                        if ( mapController.viewState.targetLongitude < CoordinateMath.toFixedCoordinate( -180.0f, 0.0f, 0.0f ) )
                        {
                            mapController.viewState.targetLongitude = CoordinateMath.toFixedCoordinate( -170.0f, 0.0f, 0.0f );
                        }
                        if ( mapController.viewState.targetLatitude > CoordinateMath.toFixedCoordinate( 90.0f, 0.0f, 0.0f ) )
                        {
                            mapController.viewState.targetLatitude = CoordinateMath.toFixedCoordinate( 80.0f, 0.0f, 0.0f );
                        }
                        if ( mapController.viewState.targetLatitude < CoordinateMath.toFixedCoordinate( -90.0f, 0.0f, 0.0f ) )
                        {
                            mapController.viewState.targetLatitude = CoordinateMath.toFixedCoordinate( -80.0f, 0.0f, 0.0f );
                        }
                        // Center, target and fix all take the same value, so later code sees one
                        // consistent position.
                        mapController.viewState.centerLongitude = mapController.viewState.targetLongitude;
                        mapController.viewState.centerLatitude = mapController.viewState.targetLatitude;
                        mapController.viewState.fixLongitude = mapController.viewState.targetLongitude;
                        mapController.viewState.fixLatitude = mapController.viewState.targetLatitude;
                        setScaleFactor( pinchDist / pinchStartDistance );
                    }
                    break;
                }
                // Any other move is a pan. A locked GPS lock is released first: the route cursor
                // resets and the current GPS mode is reapplied.
                MapController.rendering = true;
                touchMode = 1;
                if ( mapController.locked )
                {
                    mapController.locked = false;
                    AppState.geoService.navRoute.resetCursor();
                    mapController.setModeKeep( mapController.gpsMode, true );
                }
                if ( AppState.rotateMap )
                {
                    // Runs through rotationMatrix so the screen drag maps onto the turned map
                    // axes.
                    pointBuffer[ 0 ] = deltaX;
                    pointBuffer[ 1 ] = deltaY;

                    rotationMatrix.mapPoints( pointBuffer );
                    deltaX = ( int )pointBuffer[ 0 ];
                    deltaY = ( int )pointBuffer[ 1 ];
                }

                moveByOffset( deltaX, deltaY );
                // The view center is taken back to map space, so the overlay gets the geographic
                // point now under the middle of the view.
                viewCenter.set( getWidth() >> 1, getHeight() >> 1 );
                toMapPoint( viewCenter );

                mapCenterPosition = mapController.toMapInto( viewCenter, mapCenterPosition );
                mapController.layout.mapFragment.overlayController.updateCenter( mapController.layout.mapFragment, mapCenterPosition, false, false );
                testPoint.x = ( int )x;
                testPoint.y = ( int )y;
                break;

            default:
                break;
        }

        // Every touch event is reported as consumed.
        return true;
    }

    public void addWaypoint()
    {
        int index;

        // With fewer than two waypoints this opens the layout's context menu in state 3 instead of
        // adding a point.
        if ( MapCatalog.getInstance().waypoints.size() < 2 )
        {
            mapController.layout.state = 3;
            AppState.currentActivity.openContextMenu( mapController.layout );
        }
        else
        {
            GeoPoint p = new GeoPoint();
            // The center is copied before the route pass and reapplied afterwards.
            p.copyFrom( mapController.getCenter() );
            // Hit-test only: returns the index of the first segment whose end is waypoint i that
            // the marker crosses, or -1. For waypoints A, B, C with the marker on B-C it returns
            // 2, and the insertion gives A, B, new, C.
            index = drawRouteSegments( null, true );
            if ( index != -1 )
            {
                MapCatalog.getInstance().waypoints.add( index, new PointState( mapController.getCenter() ) );
                MapCatalog.getInstance().selectedWaypoint = index;
            }
            else
            {
                MapCatalog.getInstance().waypoints.add( new PointState( mapController.getCenter() ) );
                MapCatalog.getInstance().selectedWaypoint = MapCatalog.getInstance().waypoints.size() - 1;
            }
            mapController.setCenterXY( p.longitude, p.latitude );
            mapController.layout.mapFragment.overlayController.addLabel( mapController.layout.mapFragment, mapController.getCenter() );
        }
    }

    /** Sets the position marker to the given point and shows it; redraws when asked to. */
    public void showPositionMarker( GeoPoint position, boolean redraw )
    {
        mapController.setCenterXY( position.longitude, position.latitude );
        // The controller's hasTarget is what makes onDraw show the marker and lets the handle
        // tests succeed.
        mapController.hasTarget = true;
        if ( redraw )
            mapController.redraw();
    }

    /** Shows the view at the given fragment slot: redraws the map with the new layout. */
    public void selectView( int index, boolean animate )
    {
        // The next onDraw recomputes map size and bounds because of needsLayout.
        needsLayout = true;
        postInvalidate();
    }

    public void openWaypointMenu()
    {
        // State 3 is set before the menu opens, the same pair of steps addWaypoint takes with
        // fewer than two waypoints.
        mapController.layout.state = 3;
        AppState.currentActivity.openContextMenu( mapController.layout );
    }

    public void moveByOffset( int dx, int dy )
    {
        // The controller's own width and height are passed, and with rotation these are the
        // diagonal square, not the view.
        mapController.moveByOffset( dx, dy, mapController.width, mapController.height );
    }

    public void moveCenter( GeoPoint position, boolean moveTop )
    {
        mapController.setCenterAnimated( position, moveTop );
    }

    public void setScale( int zoom, boolean animated )
    {
        mapController.setScaleValue( zoom, animated );
    }

    private void setScaleFactor( float factor )
    {
        // The start zoom is divided by the finger-distance ratio: spreading from 200 to 400 px
        // with a start value of 1000 requests 500.
        mapController.zoomToScale( ( int )(( float )pinchStartZoom / factor ) );
    }

    /**
     * The rectangle is moved to the marker's screen center before testing. The test also needs the
     * marker shown and a press longer than longPressDelay.
     */
    private boolean isInRightHandleRange( Point pos, Point origin )
    {
        long currentTimeMillis = System.currentTimeMillis();
        hitRect.set( rightHandleRect );
        hitRect.offset( origin.x, origin.y );
        return mapController.hasTarget && currentTimeMillis - touchDownTime > longPressDelay && hitRect.contains( pos.x, pos.y );
    }

    /**
     * Same test on the other rectangle, additionally requiring the delete handle option.
     */
    private boolean isInBottomHandleRange( Point pos, Point origin )
    {
        long currentTimeMillis = System.currentTimeMillis();
        hitRect.set( bottomHandleRect );
        hitRect.offset( origin.x, origin.y );
        return mapController.hasTarget && AppState.showDeleteHandle && currentTimeMillis - touchDownTime > longPressDelay && hitRect.contains( pos.x, pos.y );
    }

    /**
     * The elapsed press time must lie strictly between start and stop, and the menu handle option
     * must be on.
     */
    private boolean isInLeftHandleRange( Point pos, Point origin, int start, int stop )
    {
        long currentTimeMillis = System.currentTimeMillis();
        hitRect.set( leftHandleRect );
        hitRect.offset( origin.x, origin.y );
        return mapController.hasTarget && AppState.showMenuHandle && currentTimeMillis - touchDownTime > start && currentTimeMillis - touchDownTime < stop
                && hitRect.contains( pos.x, pos.y );
    }

    private boolean isQuickTap()
    {
        long currentTimeMillis = System.currentTimeMillis();
        // The 750 ms bound makes the 1500 ms one redundant. Either the controls are visible and
        // the press lasted over 20 ms, or the marker is shown: a 10 ms tap with controls visible
        // and no marker fails.
        return !suppressTap && currentTimeMillis - touchDownTime < 1500 && currentTimeMillis - touchDownTime < 750
                && ( mapController.layout.helper.controlsVisible && currentTimeMillis - touchDownTime > 20 || mapController.hasTarget );
    }

    /**
     * Empties the waypoint list and route length, drops any selection and the marker, marks the
     * overlay cleared and refreshes it.
     */
    public void clearTour()
    {
        dragActive = false;
        touchMode = 0;
        markerBounds.right = -1;
        MapCatalog.getInstance().waypoints.removeAllElements();
        MapCatalog.getInstance().routeLength = 0.0;
        MapCatalog.getInstance().selectedWaypoint = -1;
        mapController.hasTarget = false;
        tourEdited = false;
        mapController.layout.mapFragment.overlayController.setCleared( true );
        invalidate();
        mapController.layout.mapFragment.overlayController.refresh( mapController.layout.mapFragment );
    }

    private void onRouteEdit()
    {
        saveTour();
    }

    /**
     * Needs non-null guidance, which every caller checks first. Waypoints are added in order, and
     * the loop stops at the first one addPoint refuses, so later points are not written.
     */
    public void saveTour()
    {
        MarkerGeometry markerGeometry = new MarkerGeometry();
        int index = 0;

        boolean worked = true;
        while ( worked && index < MapCatalog.getInstance().waypoints.size() )
        {
            Settings2 label = MapCatalog.getInstance().waypoints.get( index ).label;
            boolean hasLabel = label != null;
            worked = AppState.geoService.guidance.addPoint( 1, 1, 0, 0, hasLabel, 0, MapCatalog.getInstance().waypoints.get( index ).position );
            if ( hasLabel )
            {
                // For a labelled waypoint the marker record is written first. Its text is then
                // stored relative to the tour file's length minus the per-format point size and 64
                // bytes.
                AppState.geoService.guidance.writeMarker( AppState.geoService.guidance.getTour(), label.iconKey );
                markerGeometry.fileOffset = -1;
                try
                {
                    // If length() throws, fileOffset keeps -1 before the subtraction.
                    markerGeometry.fileOffset = ( int )AppState.geoService.guidance.getTour().file.length();
                }
                catch ( Exception e )
                {
                }
                markerGeometry.fileOffset -= GeoPoint.byteSizeForLevel( AppState.geoService.guidance.getTour().formatVersion ) + 16 + 32;
                markerGeometry.marker = AppState.geoService.guidance.getTour();
                markerGeometry.iconKey = label.iconKey;
                LabelLayer.writeLabelText( markerGeometry, label.name, label.description );
            }
            ++index;
        }
        if ( !worked )
        {
            // A refused point shows dialog 24 with the info title and the tour-point limit
            // message.
            DialogFactory.getInstance().titleResId = R.string.info;
            DialogFactory.getInstance().messageResId = R.string.dlg_max_tourpointsplan;
            AppState.secondaryActivity.showDialog( 24 );
        }
    }

    @Override
    public boolean onScroll( MotionEvent arg1, MotionEvent arg2, float arg3, float arg4 )
    {
        return false;
    }

    @Override
    public void onShowPress( MotionEvent arg1 )
    {
    }

    @Override
    public boolean onDown( MotionEvent arg1 )
    {
        return false;
    }

    /**
     * Returning true marks fling gestures as handled, which sets gestureHandled for that release.
     */
    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        return true;
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        // The next draw recomputes map size, and the tile cache is re-enabled after the size
        // change.
        needsLayout = true;
        onSizeUpdate();
        if ( mapController.drawState.tileCache != null )
        {
            mapController.drawState.tileCache.enabled = true;
        }
    }

    private float[] matrixValues = new float[ 9 ];
    private float[] pointBuffer = new float[ 2 ];
    private Matrix rotateMatrix = new Matrix();
    private Path routePath = new Path();
    private int pinchIndex;

    /**
     * Converts a map-space point to the rotated view. The point is encoded as a translation,
     * shifted by the map offset and rotated about the view center, then read back from the
     * translation entries 2 and 5. In a 480x800 view, a point at (240,300) after the offset,
     * rotated 90 degrees, becomes (340,400). Without rotation the point is left as it is.
     */
    public void toScreen( Point point )
    {
        if ( AppState.rotateMap )
        {
            rotateMatrix.reset();
            rotateMatrix.postTranslate( point.x + offsetX, point.y + offsetY );
            rotateMatrix.postRotate( rotation, getWidth() >> 1, getHeight() >> 1 );
            rotateMatrix.getValues( matrixValues );
            point.x = ( int )matrixValues[ 2 ];
            point.y = ( int )matrixValues[ 5 ];
        }
    }

    /**
     * Inverse of toScreen: undoes the rotation about the view center, then subtracts the offset.
     * Both directions truncate to int, so a round trip can drift by a pixel.
     */
    private void toMapPoint( Point point )
    {
        if ( AppState.rotateMap )
        {
            rotateMatrix.reset();
            rotateMatrix.postTranslate( point.x, point.y );
            rotateMatrix.postRotate( -rotation, getWidth() >> 1, getHeight() >> 1 );
            rotateMatrix.postTranslate( -offsetX, -offsetY );
            rotateMatrix.getValues( matrixValues );
            point.x = ( int )matrixValues[ 2 ];
            point.y = ( int )matrixValues[ 5 ];
        }
    }

    private void drawTarget( Canvas canvas )
    {
        mapController.toScreenPoint( MapCatalog.getInstance().pending, tmpPoint );
        toScreen( tmpPoint );
        // The flag's bottom-left corner sits on the pending point.
        canvas.drawBitmap( targetFlagBitmap, tmpPoint.x, tmpPoint.y - targetFlagBitmap.getHeight(), labelPaint );
    }

    private int drawRoute( Canvas canvas )
    {
        return drawRouteSegments( canvas, false );
    }

    private MarkerGeometry waypointMarker = new MarkerGeometry();
    private Point segmentPoint = new Point();
    private boolean lastRotated = false;

    /**
     * One pass draws the route, finds a segment hit, sums routeLength and marks the selected
     * waypoint. With a null canvas drawWaypoint is skipped, so selectedIndex stays -1 and the
     * blink is cancelled below. A hit ends the loop early, so routeLength then covers only
     * segments up to the hit.
     */
    public int drawRouteSegments( Canvas canvas, boolean findHit )
    {
        labelPaint.setColor( Color.BLACK );
        labelPaint.setStyle( Paint.Style.STROKE );
        MapCatalog.getInstance().routeLength = 0.0;
        this.selectedIndex = -1;
        // tmpPoint holds the marker's screen position for the segment hit test and for the
        // near-waypoint check in drawWaypoint.
        mapController.toScreenPoint( mapController.getCenter(), tmpPoint );
        toScreen( tmpPoint );
        this.routePath.rewind();

        int hitIndex = -1;
        for ( int mIndex = 1; mIndex < MapCatalog.getInstance().waypoints.size() && hitIndex == -1; mIndex++ )
        {
            // The first segment also projects waypoint 0 and starts the path there. Later segments
            // start from the previous end.
            if ( mIndex == 1 )
            {
                mapController.toScreenPoint( MapCatalog.getInstance().waypoints.get( mIndex - 1 ).position, this.segmentPoint );
                toScreen( this.segmentPoint );
                this.segmentCoords[ 0 ] = ( float )this.segmentPoint.x;
                this.segmentCoords[ 1 ] = ( float )this.segmentPoint.y;
                this.routePath.moveTo( this.segmentPoint.x, this.segmentPoint.y );
            }

            mapController.toScreenPoint( MapCatalog.getInstance().waypoints.get( mIndex ).position, this.segmentPoint );
            toScreen( this.segmentPoint );
            this.segmentCoords[ 2 ] = ( float )this.segmentPoint.x;
            this.segmentCoords[ 3 ] = ( float )this.segmentPoint.y;
            this.routePath.lineTo( this.segmentPoint.x, this.segmentPoint.y );

            if ( canvas != null )
            {
                // Waypoint 0 is drawn once, on the first segment, and every later waypoint as a
                // segment end.
                if ( mIndex == 1 )
                    this.drawWaypoint( mIndex - 1, canvas, this.segmentCoords[ 0 ], this.segmentCoords[ 1 ], this.tmpPoint );

                this.drawWaypoint( mIndex, canvas, this.segmentCoords[ 2 ], this.segmentCoords[ 3 ], this.tmpPoint );
                this.labelPaint.setColor( Color.BLACK );
                if ( MapCatalog.getInstance().waypoints.get( mIndex ).label != null )
                {
                    PointState waypoint = MapCatalog.getInstance().waypoints.get( mIndex );
                    this.waypointMarker.iconKey = waypoint.label.iconKey;
                    this.waypointMarker.text = waypoint.label.name;
                    // Both label corners are placed at the waypoint's rotated screen point.
                    this.waypointMarker.corners[ 0 ] = mapController.toScreenWithFlag( waypoint.position, true, this.waypointMarker.corners[ 0 ] );
                    toScreen( this.waypointMarker.corners[ 0 ] );
                    this.waypointMarker.corners[ 1 ].set( this.waypointMarker.corners[ 0 ].x, this.waypointMarker.corners[ 0 ].y );
                    LabelLayer.getInstance().drawMarker( canvas, this.waypointMarker, null );
                }
            }

            hitIndex = findHit && this.segmentCoordsHit( this.segmentCoords, this.tmpPoint ) ? mIndex : hitIndex;

            // The end of this segment becomes the start of the next.
            this.segmentCoords[ 0 ] = this.segmentCoords[ 2 ];
            this.segmentCoords[ 1 ] = this.segmentCoords[ 3 ];
            MapCatalog.getInstance().routeLength += GeoUnits.distanceBetween( MapCatalog.getInstance().waypoints.get( mIndex - 1 ).position, MapCatalog.getInstance().waypoints.get( mIndex ).position );
        }

        this.labelPaint.setColor( Color.BLACK );
        // The route is stroked 4 dp wide with chevrons along it. The path effect is removed
        // afterwards so later shapes drawn with labelPaint are solid.
        if ( canvas != null && !this.routePath.isEmpty() )
        {
            this.labelPaint.setStyle( Paint.Style.STROKE );
            labelPaint.setStrokeWidth( 4 * AppState.densityScale );
            this.labelPaint.setColor( 0xffffbb33 );
            this.labelPaint.setPathEffect( arrowDashEffect );
            canvas.drawPath( this.routePath, this.labelPaint );
            this.labelPaint.setPathEffect( ( PathEffect )null );
        }

        // With nothing selected or under the marker, the blink stops and the pending waypoint is
        // dropped.
        if ( this.selectedIndex == -1 )
        {
            this.handler.removeCallbacks( this.routeBlinkRunnable );
            MapCatalog.getInstance().routeBlinkActive = false;
            MapCatalog.getInstance().pendingWaypoint = -1;
        }

        if ( AppState.geoService != null )
        {
            if ( MapCatalog.getInstance().waypoints.size() >= 2 )
            {
                // Reports the summed length with two or more waypoints, and -1 otherwise.
                AppState.geoService.onDistanceChanged( Color.BLACK, MapCatalog.getInstance().routeLength );
            }
            else
            {
                AppState.geoService.onDistanceChanged( Color.BLACK, -1.0D );
            }
        }

        return hitIndex;
    }

    /**
     * The selected waypoint gets an 8 dp ring. Any other waypoint gets a 4 dp dot, colored like
     * the selection when it lies within 8 dp of the marker on both axes.
     */
    private void drawWaypoint( int index, Canvas canvas, float cx, float cy, Point point )
    {
        int hitRadius = ( int )( 8.0F * AppState.densityScale );
        if ( MapCatalog.getInstance().selectedWaypoint == index )
        {
            this.selectedIndex = index;
            this.labelPaint.setColor( -256 );
            this.labelPaint.setStyle( Paint.Style.STROKE );
            this.labelPaint.setStrokeWidth( 1.5F * AppState.densityScale );
            canvas.drawCircle( cx, cy, 8.0F * AppState.densityScale, this.labelPaint );
            this.labelPaint.setStrokeWidth( 2.0F * AppState.densityScale );
        }
        else
        {
            if ( Math.abs( point.x - cx ) < hitRadius && Math.abs( point.y - cy ) < hitRadius )
            {
                this.selectedIndex = index;
                // Blinking is scheduled only during a touch, when no blink is active, nothing is
                // selected and the waypoint is not the pending one. routeBlinkActive is set first,
                // so a pass posts the task at most once.
                if ( this.touchMode != 0 && !MapCatalog.getInstance().routeBlinkActive && MapCatalog.getInstance().selectedWaypoint == -1 && MapCatalog.getInstance().pendingWaypoint != index )
                {
                    MapCatalog.getInstance().routeBlinkActive = true;
                    this.handler.postDelayed( this.routeBlinkRunnable, 400L );
                }

                this.labelPaint.setColor( -256 );
            }
            else
            {
                this.labelPaint.setColor( -16736256 );
            }

            this.labelPaint.setStyle( Paint.Style.FILL );
            canvas.drawCircle( cx, cy, 4.0F * AppState.densityScale, this.labelPaint );
        }

    }

    private float dot( float x0, float y0, float x1, float y1 )
    {
        return 0.0F + x0 * x1 + y0 * y1;
    }

    // tests whether the circle around the center point intersects the segment
    private boolean segmentCoordsHit( float[] coords, Point center )
    {
        boolean result = false;
        // Radius of 4.5 dp, truncated, so 9 px at density 2.
        int hitRadius = ( int )( 4.5F * AppState.densityScale );
        float xSpan = coords[ 0 ] - coords[ 2 ];
        float ySpan = coords[ 1 ] - coords[ 3 ];
        float xOff = coords[ 2 ] - ( float )center.x;
        float yOff = coords[ 3 ] - ( float )center.y;
        // Solves |P2 + t*(P1 - P2) - center|^2 = r^2 as a*t^2 + b*t + c = 0. A root in [0,1] means
        // the circle boundary crosses the segment itself rather than its extension.
        float a = this.dot( xSpan, ySpan, xSpan, ySpan );
        float b = this.dot( xOff, yOff, xSpan, ySpan ) * 2.0F;
        float c = this.dot( xOff, yOff, xOff, yOff ) - ( float )( hitRadius * hitRadius );
        // Segment (0,0)-(10,0), center (5,3), r=4: a=100, b=-100, c=18, discriminant 2800, roots
        // 0.24 and 0.76, so it is a hit. A segment lying wholly inside the circle has roots
        // outside [0,1] and is not a hit. A zero-length segment gives a=0 and no hit.
        double discriminant = ( double )( b * b - c * ( 4.0F * a ) );
        if ( discriminant >= 0.0D )
        {
            double sqrt = Math.sqrt( discriminant );
            double sPlus = ( ( double )( -b ) + sqrt ) / ( double )( 2.0F * a );
            double sMinus = ( ( double )( -b ) - sqrt ) / ( double )( 2.0F * a );
            if ( sPlus >= 0.0D && sPlus <= 1.0D || sMinus >= 0.0D && sMinus <= 1.0D )
                result = true;

        }
        return result;
    }

    // replaces the given bearing by the course of the current vehicle mode when available
    private int vehicleBearing( int bearing )
    {
        switch ( AppState.vehicleMode )
        {
            case 0:
            case 1:
                // 450 - bearing is 90 - bearing shifted by 360 so the result stays positive:
                // bearing 30 gives 420, the same direction as 60. Modes 0 and 1 override only when
                // MapState speed exceeds 30. Mode 2 always overrides. Other modes return the
                // argument unchanged.
                if ( MapState.getInstance().speed > 30 )
                    bearing = ( int )( 450.0f - MapState.getInstance().bearing );
                break;
            case 2:
                // Mode 2 reads the filtered GeoService bearing instead of MapState.
                bearing = ( int )( 450.0f - GeoService.bearingFilter.getValue() );
                break;
            default:
                break;
        }
        return bearing;
    }

    private void prepareLayout()
    {
    }

    private void updateMapSize()
    {
        int w = getWidth();
        int h = getHeight();
        if ( AppState.rotateMap )
        {
            // use the diagonal so that the rotated map always covers the view
            h = ( int )Math.sqrt(( double )( h * h + w * w ));
            // A 480x800 view gives a diagonal of 932, so the map becomes 932x932.
            w = h;
        }
        mapController.setSize( w, h );
        // Shift applies to the difference: (480-932)>>1 is -226 and (800-932)>>1 is -66, which
        // centers the square on the view.
        offsetX = getWidth() - w >> 1;
        offsetY = getHeight() - h >> 1;
        // mapRect is the square in view coordinates, and clipRectOffset is that square shifted by
        // clipRect's corner.
        mapRect.set( offsetX, offsetY, w + offsetX, h + offsetY );
        clipRectOffset.set( mapRect );
        clipRectOffset.offset( clipRect.left, clipRect.top );
    }

    private String slopeText = "-";
    private Rect viewRect = new Rect();
    private RectF labelRect = new RectF();

    private Rect offscreenRectA = new Rect( -10000, 0, 0, 0 );
    private Rect offscreenRectB = new Rect( -10000, 0, 0, 0 );

    @Override
    protected void onDraw( Canvas canvas )
    {
        // Re-establishes the controller's back-reference that release clears.
        mapController.trackingView = this;
        if ( lastFlipped != AppState.mirrorMarker )
        {
            loadPosMarker();
        }
        // Layout also reruns when rotation was toggled since the last refreshed draw, because the
        // map size depends on it.
        if ( needsLayout || lastRotated != AppState.rotateMap )
        {
            needsLayout = false;
            prepareLayout();
            updateMapSize();
            viewRect.left = 0;
            viewRect.top = 0;
            viewRect.right = mapController.width;
            viewRect.bottom = mapController.height;

            mapController.redraw();
            mapController.updateBounds();
        }
        if ( overlayCanvas != null )
        {
            mapController.setCanvas( overlayCanvas );
        }
        // Applies the location update deferred by onPositionChanged, here on the drawing thread.
        if ( mapStatePending )
        {
            mapStatePending = false;
            mapController.onLocationChanged( MapState.getInstance() );
        }


        // A heading of 370 gives 10, a base bearing of 80 before vehicleBearing, and a rotation of
        // -10 so the map turns against the heading.
        heading = GeoService.headingFilter.getValue() % 360;
        int bearing = vehicleBearing( ( int )( 90.0F - heading ) );
        rotation = -heading;

        compassPoint = mapController.toScreenPoint( GeoService.position, compassPoint );
        viewCenter.x = getWidth() >> 1;
        viewCenter.y = getHeight() >> 1;

        // The save is paired with the restore after the map is drawn. The canvas rotates only
        // while orientationValues exists.
        if ( AppState.rotateMap )
        {
            canvas.save();
            if ( orientationValues != null )
            {
                canvas.rotate( rotation, viewCenter.x, viewCenter.y );
                rotationMatrix.reset();
                rotationMatrix.setRotate( rotation );
            }
        }

        if ( cachedRef == null )
        {
        }

        // Governs only the snapshot bookkeeping: the map is drawn below in every case. It is
        // skipped when nothing changed and either no drag was recorded or rendering is still on.
        checkState:
        {
            if ( !needsRedraw )
            {
                if ( mapController.viewState.centerLongitude == lastCenterLongitude && mapController.viewState.centerLatitude == lastCenterLatitude && mapController.viewState.zoomLevel == lastZoom && !mapController.fullRedraw && !mapController.drawState.dirty && lastRotated == AppState.rotateMap )
                {
                    if ( !lastDragging )
                    {
                        break checkState;
                    }
                    if ( MapController.rendering )
                    {
                        break checkState;
                    }

                }

                lastCenterLongitude = mapController.viewState.centerLongitude;
                lastCenterLatitude = mapController.viewState.centerLatitude;
                lastZoom = mapController.viewState.zoomLevel;

                if ( !needsRedraw )
                {
                    mapController.fullRedraw = false;
                }
                lastDragging = MapController.rendering;

                try
                {
                    // Without rotation, bearingDeg is the active layer bearing converted from
                    // radians, so π/2 gives 90.
                    if ( !GeoService.dataLoading && AppState.geoService != null )
                    {
                        lastRotated = AppState.rotateMap;
                        if ( !AppState.rotateMap )
                        {
                            bearingDeg = 0;
                            if ( mapController.getActiveLayer() != null )
                            {
                                bearingDeg += ( int )( 180.0 * mapController.getActiveLayer().bearing / Math.PI );
                            }
                        }

                    }
                }
                catch ( Exception e )
                {
                    Log.i( "andtv", "exception" );
                }
            }

        }


        clipRectOffset.setIntersect( clipRectOffset, clipRect );
        clipRectCopy.set( clipRectOffset );
        mapRectCopy.set( mapRect );
        mapController.setCanvas( canvas );
        // The oversized rotated map is shifted by the offsets before it is drawn into viewRect.
        if ( AppState.rotateMap )
            canvas.translate( offsetX, offsetY );
        mapController.drawInRect( viewRect );
        if ( AppState.rotateMap )
            canvas.setMatrix( canvasMatrix );


        if ( AppState.rotateMap )
        {
            canvas.restore();
        }
        // The controller's overlays and the fragment overlay are drawn on the unrotated canvas.
        mapController.drawOn( canvas, this );

        mapController.layout.mapFragment.drawOverlay( canvas, this );

        // Balanced by the restore after the vehicle marker is drawn. The target circle and compass
        // rotate with the map; the route is drawn unrotated, as toScreen already rotates it.
        canvas.save();
        if ( AppState.rotateMap && orientationValues != null )
        {
            canvas.rotate( rotation, viewCenter.x, viewCenter.y );
        }
        // Translucent grey disc of targetRadius at targetPosition, drawn under the map rotation.
        if ( hasTarget && targetPoint != null )
        {
            labelPaint.setColor( 0x90a0a0a0 );
            labelPaint.setStyle( Paint.Style.FILL );

            Point screenTarget = mapController.toScreenDefault( targetPosition );

            canvas.drawCircle( screenTarget.x, screenTarget.y, targetRadius, labelPaint );

            labelPaint.setStyle( Paint.Style.STROKE );
            labelPaint.setColor( Color.BLACK );
        }
        canvas.restore();
        // The route is drawn between the two saves without canvas rotation, because
        // drawRouteSegments rotates its points through toScreen.
        drawRoute( canvas );
        canvas.save();
        if ( AppState.rotateMap && orientationValues != null )
        {
            canvas.rotate( rotation, viewCenter.x, viewCenter.y );
        }
        // The vehicle color follows the shared blink state.
        if ( blinkState )
        {
            labelPaint.setColor( Color.YELLOW );
        }
        else
        {
            labelPaint.setColor( 0xffff0000 );
        }
        labelPaint.setStyle( Paint.Style.STROKE );
        labelPaint.setStrokeWidth( 3 );

        // Speed times 36/100 in integer math, held to 60..160 before density scaling: speed 200
        // gives 72, 100 gives 36 raised to 60, and 500 gives 180 capped at 160.
        int radius = 36 * MapState.getInstance().speed / 100;
        if ( radius <= 60 )
        {
            radius = 60;
        }
        if ( radius > 160 )
        {
            radius = 160;
        }

        // toScreenPoint gave map-space coordinates. Adding the offset places them in the view, and
        // the canvas rotation does the turning.
        compassPoint.x = compassPoint.x + offsetX;
        compassPoint.y = compassPoint.y + offsetY;

        if ( AppState.vehicleMode == 0 )
        {
            // Mode 0 draws the compass marker. With heading highlight on it switches between the
            // two colors with the blink, and otherwise it is black.
            compassOverlay.drawMarker( canvas, compassPoint, ( int )( radius * AppState.densityScale ), bearing, 0, false, AppState.highlightHeading ? ( blinkState ? 0xffff0000 : 0xffffff00 ) : 0xff000000 );
        }
        else if ( AppState.vehicleMode == 1 )
        {
            mapController.drawScaleCircle( 5.0F, canvas, labelPaint, compassPoint, bearing );

            int size = this.airplaneBitmap.getWidth() / 6;

            rotateMatrix.reset();
            // The airplane rotates about (size,size), a sixth of its width, and that pivot is then
            // moved onto the vehicle point.
            rotateMatrix.postRotate( 135 - bearing, size, size );
            rotateMatrix.postTranslate( compassPoint.x - size, compassPoint.y - size );
            canvas.drawBitmap( airplaneBitmap, rotateMatrix, labelPaint );
        }
        else if ( AppState.vehicleMode == 2 )
        {
            mapController.drawScaleCircle( 1.0F, canvas, labelPaint, compassPoint, bearing );
            int size = 0;
            rotateMatrix.reset();
            // Size 0 puts both the pivot and the placement at the ship bitmap's top-left corner.
            rotateMatrix.postRotate( 135 - bearing, size, size );
            rotateMatrix.postTranslate( compassPoint.x - size, compassPoint.y - size );
            canvas.drawBitmap( shipBitmap, rotateMatrix, labelPaint );

        }

        canvas.restore();

        // The found marker is drawn only while its longitude differs from the fixed-point value of
        // 190 degrees. The bitmap's bottom-right corner sits on the point.
        if ( MapCatalog.getInstance().markerPoint.longitude != CoordinateMath.toFixedCoordinate( 190.0f, 0.0f, 0.0f ) )
        {
            mapController.toScreenPoint( MapCatalog.getInstance().markerPoint, tmpPoint );
            toScreen( tmpPoint );
            canvas.drawBitmap( foundMarkerBitmap, tmpPoint.x - foundMarkerBitmap.getWidth(), tmpPoint.y - foundMarkerBitmap.getHeight(), labelPaint );
        }
        if ( AppState.showTargetFlag && MapCatalog.getInstance().pending != null )
            drawTarget( canvas );


        mapController.toScreenPoint( mapController.getCenter(), tmpPoint );
        toScreen( tmpPoint );

        mapController.toScreenPoint( mapController.getCenter(), tmpPoint );
        toScreen( tmpPoint );

        if ( mapController.hasTarget )
        {
            // The marker is centered on the controller center, and markerBounds records where it
            // landed.
            canvas.drawBitmap( posMarkerBitmap, tmpPoint.x - posMarkerBitmap.getWidth() / 2, tmpPoint.y - posMarkerBitmap.getHeight() / 2, labelPaint );
            markerBounds.left = tmpPoint.x - posMarkerBitmap.getWidth() / 2;
            markerBounds.right = tmpPoint.x + posMarkerBitmap.getWidth() / 2;
            markerBounds.top = tmpPoint.y - posMarkerBitmap.getHeight() / 2;
            markerBounds.bottom = tmpPoint.y + posMarkerBitmap.getHeight() / 2;

            // For a selected waypoint after the first, a label 108 dp wide and 10 dp tall, 20 dp
            // above the marker, shows course, distance and slope from the previous waypoint.
            if ( MapCatalog.getInstance().selectedWaypoint > 0 )
            {
                int course = GeoUnits.bearingBetween( MapCatalog.getInstance().waypoints.get( MapCatalog.getInstance().selectedWaypoint - 1 ).position, MapCatalog.getInstance().waypoints.get( MapCatalog.getInstance().selectedWaypoint ).position );
                double dist = GeoUnits.distanceBetween( MapCatalog.getInstance().waypoints.get( MapCatalog.getInstance().selectedWaypoint - 1 ).position, MapCatalog.getInstance().waypoints.get( MapCatalog.getInstance().selectedWaypoint ).position );

                float cornerRadius = 3 * AppState.densityScale;
                labelRect.left = tmpPoint.x - 54 * AppState.densityScale;
                labelRect.right = tmpPoint.x + 54 * AppState.densityScale;
                labelRect.top = tmpPoint.y - posMarkerBitmap.getHeight() / 2 - 20 * AppState.densityScale;
                labelRect.bottom = labelRect.top + 10 * AppState.densityScale;
                labelPaint.setStyle( Paint.Style.FILL );
                labelPaint.setTextSize( 9 * AppState.densityScale );

                labelPaint.setTextAlign( Paint.Align.CENTER );
                labelPaint.setColor( 0x80000000 ); // semi-transparent black
                canvas.drawRoundRect( labelRect, cornerRadius, cornerRadius, labelPaint );
                slopeText = "-";
                if ( dist != 0 && AppState.heightDifference != 0 )
                {
                    // The slope appears as an angle and a percentage: a height difference of 50
                    // over a distance of 1000 gives atan(0.05), about 2.86, printed as 3°(5%).
                    slopeText = String.format( "%.0f\u00B0(%.0f%%)", 180.0 * Math.atan( AppState.heightDifference / dist ) / Math.PI, 100 * AppState.heightDifference / dist );
                }
                labelPaint.setColor( Color.WHITE );

                // The text is centered on the label, and its baseline sits 1.5 dp above the
                // label's bottom edge.
                canvas.drawText( String.format( "%d\u00B0 / %s / %s", Integer.valueOf( course ), GeoUnits.formatDistanceDouble( "%.3f", dist ), slopeText ), ( int )( labelRect.left + labelRect.right ) >> 1, labelRect.bottom - 1.5f * AppState.densityScale, labelPaint );
            }

        }


        if ( AppState.rotateMap )
        {
            // With rotation, the north arrow gets the map rotation plus the layer bearing. Without
            // rotation it keeps the value from the change-tracking block.
            bearingDeg = rotation;
            if ( mapController.getActiveLayer() != null )
            {
                bearingDeg += ( int )( 180.0 * mapController.getActiveLayer().bearing / Math.PI );
            }
        }
        mapController.layout.northArrow.setHeading( bearingDeg );
        // Clearing this lets the next draw run the change-tracking block again.
        needsRedraw = false;
    }

}

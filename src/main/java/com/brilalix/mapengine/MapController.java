/*
 * Controls one map view on Android: it keeps the view's center, target and GPS fix in a ViewState,
 * keeps the current scale inside a ZoomLevels list, and keeps one active map layer. It converts
 * between screen points and map coordinates either through the active layer's own view or through
 * an OSM-style projector that updateProjector re-anchors to the view center. Movement, zoom and
 * tracking methods change viewState, then call updateCurrentElement to pick a layer for the fix
 * position, then updateBounds, then redraw. drawInRectWith paints base layers, GPS layers, markers
 * and buffered route points. Many Point and GeoPoint fields are reused scratch objects, so a
 * returned point can be overwritten by the next conversion call.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapoverlay.ScaleBarView;

import java.util.Vector;

/**
 * width, height, originX, originY, canvas and redraw are not declared here and are inherited from
 * OverlayLayer. The methods read them as the view's pixel size, drawing offset and target canvas.
 */
public class MapController extends OverlayLayer {
	/**
	 * Constant false, so any check against it always sees the feature as enabled.
	 */
	public static final boolean isFeatureDisabled() {
		return false;
	}

	public float rotation = 0f;
	/**
	 * Static, so every instance shares it. While it is true, drawInRectWith returns after the base
	 * layers, and the GPS-layer and marker passes need one of their other conditions to draw
	 * anything.
	 */
	public static volatile boolean rendering;
	/**
	 * Each constructor call replaces this shared object, so instances created later hold a
	 * different lock than earlier ones.
	 */
	public static Object lock;
	/**
	 * Both dash effects are built only by the first constructor call, using that instance's
	 * density, and every later instance reuses them.
	 */
	public static PathEffect dashEffectPlain = null;
	public static PathEffect dashEffectOffset = null;
	/**
	 * Supplies the visible map lists by group: group 0 is drawn as base maps, group 1 as GPS
	 * layers and group 2 as markers.
	 */
	private MapCatalog engine;
	private ScaleBar activeLayer;
	/**
	 * setLayer stores the old active layer here only when its open argument is false.
	 */
	private ScaleBar previousLayer;
	/**
	 * Each constructor copies the current value into instanceId and then increments it, so
	 * instances get ids 1, 2, 3 and so on.
	 */
	private static int instanceCount = 1;

	/**
	 * Static, so only the very first onLocationChanged call across all instances runs the initial
	 * move.
	 */
	private static boolean firstLayout = true;
	/**
	 * Set by updateProjector to the resolution of the whole OSM zoom level nearest the current
	 * scale; projectToScreen and projectToMap rescale by metersPerPixel / zoomLevel to reach the
	 * exact scale.
	 */
	public int metersPerPixel;
	public ZoomLevels zoomLevels;
	/**
	 * lastScale holds the zoom level of the last move or nearest-overlay search, and
	 * findNearestOverlay compares against it to tell zooming in from zooming out. initialScale
	 * starts at 25000 and is cleared by setZoomIndex.
	 */
	private int lastScale, initialScale;
	public boolean moved, needsRelayout;
	/**
	 * When true, drawInRectWith stops after the base layers.
	 */
	public volatile boolean drawingActive;
	public boolean drawPending;
	public int layerCount, layerIndex;
	private int lastZoom = 0;

	public boolean gpsCentered;
	public boolean active;
	public boolean hasTarget = false;
	public boolean locked = false;
	/**
	 * Density-scaled stroke width and dash base; crossWidth is the stroke width of the bearing
	 * line in drawScaleCircle.
	 */
	private float dashUnit = 2.0f * AppState.densityScale;
	private float crossWidth = 3.0f * AppState.densityScale;
	public AndroidTrackingView trackingView;
	public ViewState viewState;

	public int gpsMode;
	public int progress = 0;
	public boolean inactive = false;
	public TrackingViewLayout layout;
	public ScaleBarView scaleBar;
	OsmProjection projector;

	/**
	 * left starts at -1; panBy, moveBy and setCenterXY set it to 0.
	 */
	private Rect dirtyRect;
	private Rect clipRect = new Rect();
	private Point circlePoint = new Point();
	private Paint paint = new Paint();
	private CoordConverter converter = new CoordConverter();
	private Matrix flipMatrix = new Matrix();
	/**
	 * Starts at -1, which no mode value equals, so the first setMode call always rebuilds the lock
	 * button icon.
	 */
	private int lastMode = -1;
	/**
	 * Scratch holder for the fix position and for route points popped by resetToStart and
	 * centerOnLastPoint.
	 */
	GeoPoint centerCoord = new GeoPoint();
	GeoPoint targetCoord = new GeoPoint();
	private Point tapPoint = new Point();
	private Point mapPoint = new Point();
	Point scratchPoint = new Point();
	/**
	 * tmpPoint receives the layer-view result in toScreen, tmpPoint2 is the object returned by
	 * toLayerPointScaled, and tmpPoint3 is fed to the projector in projectToMap. Callers must copy
	 * a returned point before converting again.
	 */
	private Point tmpPoint = new Point(), tmpPoint2 = new Point(),
			tmpPoint3 = new Point();
	/**
	 * viewMin and viewMax are shared scratch used by updateBounds, moveBy, findNearestOverlay and
	 * toLayerRect, so none of these may run nested inside another.
	 */
	private Point viewMin = new Point();
	private Point viewMax = new Point();
	/**
	 * Holds x0, y0, x1, y1 of the single bearing line that drawScaleCircle passes to drawLines.
	 */
	private float[] lineCoords = new float[4];
	private Object cache;
	public boolean fullRedraw;
	/**
	 * Map-coordinate rectangle of the visible area, refreshed by updateBounds; fitBounds divides
	 * by its width or height.
	 */
	public Rect boundsRect;
	/**
	 * right is -1 and left is 0, so the rectangle has negative width and counts as empty.
	 */
	public Rect emptyRect;
	public MapElement drawState;
	public Vector layerList;
	/**
	 * Values last written to the quick-select button, so its text is only reset when the index or
	 * count changes.
	 */
	public int lastLayerIndex, lastLayerCount;
	/**
	 * Static fix position last handled by the centered-tracking branch of onLocationChanged, used
	 * to skip redraws when the fix has not moved.
	 */
	private static int lastCenterX, lastCenterY;
	public int instanceId;
	public ConnectivityManager connectivity;
	public NetworkInfo networkInfo;

	// ============== Draw ===============

	public MapController(Object view, MapCatalog engine) {
		super(view);
		this.engine = engine;
		this.activeLayer = null;
		this.previousLayer = null;
		// Scale list the zoom steps walk through; updateScaleBarFor later adds the steps around
		// the active layer's base scale.
		this.zoomLevels = new ZoomLevels(1000, 500000000);
		lastScale = 0;
		moved = false;
		needsRelayout = false;
		MapController.rendering = false;
		drawingActive = false;
		layerCount = 0;
		layerIndex = 0;
		cache = null;
		fullRedraw = true;
		this.boundsRect = new Rect();
		this.emptyRect = new Rect();
		emptyRect.left = 0;
		emptyRect.right = -1;

		// Refilled by updateLayerCounter on each full redraw.
		layerList = new Vector();

		this.viewState = new ViewState();
		// All coordinates start at 0 here and are replaced below by the saved fix.
		viewState.fixLongitude = viewState.targetLongitude = 0;
		viewState.fixLatitude = viewState.targetLatitude = 0;
		viewState.zoomLevel = 25000;
		viewState.targetLongitude = 0;

		viewState.targetLatitude = 0;
		viewState.centerLongitude = viewState.targetLongitude;
		viewState.centerLatitude = viewState.targetLatitude;
		dirtyRect = new Rect();
		dirtyRect.left = -1;
		// The projector needs at least one fix in its list, because updateProjector writes through
		// fixes.get(0) and would throw on an empty list. Only the first of the two added fixes is
		// written in this code.
		projector = new OsmProjection();
		projector.fixes.add(new GeoFix());
		projector.fixes.add(new GeoFix());
		lock = new Object();

		// The starting scale is 25000, selected in the list and stored as the zoom level before
		// updateBounds computes the first visible rectangle.
		initialScale = 25000;
		zoomLevels.selectClosest(initialScale);
		viewState.zoomLevel = initialScale;
		this.updateBounds();

		this.gpsCentered = false;
		if (gpsMode == 2) {
			MapState.getInstance().fix.longitude = 0;
			MapState.getInstance().fix.latitude = 0;
		}

		// Center, target and fix all start at the fix stored in MapState, so the first frame shows
		// the last known position.
		viewState.fixLongitude = viewState.targetLongitude = MapState.getInstance().fix.longitude;
		viewState.fixLatitude = viewState.targetLatitude = MapState.getInstance().fix.latitude;
		viewState.centerLongitude = viewState.targetLongitude;
		viewState.centerLatitude = viewState.targetLatitude;

		dashUnit = 2.0f * AppState.densityScale;
		// Dash and gap are each 2 * dashUnit. With density 1.5, dashUnit is 3, giving 6 px on and
		// 6 px off. The offset variant shifts the phase by one dash, so drawing black with one
		// effect and red with the other gives alternating black and red stripes.
		if (dashEffectPlain == null) {
			dashEffectPlain = new DashPathEffect(new float[] { dashUnit * 2.0f,
					dashUnit * 2.0f }, 0);
		}
		if (dashEffectOffset == null) {
			dashEffectOffset = new DashPathEffect(
					new float[] { dashUnit * 2.0f, dashUnit * 2.0f }, dashUnit * 2.0f);
		}

		// Needs AppState.currentActivity to be set at construction. networkInfo is read once here
		// and is not refreshed by this class.
		connectivity = (ConnectivityManager) AppState.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivity.getActiveNetworkInfo();
		drawState = new MapElement();
		instanceId = instanceCount;
		instanceCount++;
	}

	public boolean isTracking() {
		return gpsMode != 0;
	}

	/**
	 * Does nothing for a null layer. Otherwise it announces the layer, moves this view from the
	 * old layer to the new one, makes the new layer active, saves its label, rebuilds the scale
	 * steps around its base scale and requests a full redraw. The casts require every layer passed
	 * in to be a ScaleBar.
	 */
	public void setActiveLayer(AbstractLayer layer, boolean center,
			boolean rotate) {
		if (layer != null) {
			Toast.makeText(AppState.currentActivity,
					layer.label
							+ AppState.currentActivity
									.getString(R.string.toast_mapactivated),
					Toast.LENGTH_SHORT).show();
			ImageView img;
			// The provider logo view is shown only when the label contains the provider name
			// tested here, and a label that also contains "Satellite" gets the white logo.
			boolean isGoogle = layer.label.contains("Google");
			img = (ImageView) layout.findViewById(R.id.imgviewgoogle);
			if (img != null) {
				if (isGoogle) {
					img.setVisibility(View.VISIBLE);
					img.setImageResource(layer.label.contains("Satellite") ? R.drawable.logo_google_white
							: R.drawable.logo_google);
				} else {
					img.setVisibility(View.GONE);
				}
			}
			// The old layer's scales are removed and the view detached only if it holds this view
			// and the new layer is not an overlay.
			if (activeLayer != null
					&& ((ScaleBar) layer).isOverlay == false
					&& activeLayer.containsView(this)) {
				clearScaleBarFor(activeLayer);
				activeLayer.removeView(this);
			}
			// The layer is made visible and the draw state is marked loaded and dirty before the
			// layer becomes active, so the next draw uses the new layer.
			layer.setVisible(true);
			drawState.loaded = true;
			drawState.dirty = true;
			if (((ScaleBar) layer).isOverlay == false)
				layer.addView(this);
			drawState.visible = true;
			this.setLayer((ScaleBar) layer, rotate);
			// The key includes the fragment tag, so each map fragment keeps its own chosen layer.
			// commit writes synchronously.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(AppState.currentActivity);
			prefs.edit()
					.putString("pref_map" + layout.mapFragment.tag, layer.label)
					.commit();
			// The scale list is rebuilt before setScale, so the base scale is present as a step
			// when it is selected.
			updateScaleBarFor((ScaleBar) layer);
			// With center false the zoom jumps to the layer's base scale, which is 1:1; with
			// center true, the path used when a layer is picked for the current position, the
			// present zoom is kept.
			if (!center) {
				setScale(layer.getBaseScale(this));
			}
			updateScaleBarText();
			engine.hideOverlappingMaps(this, layer);
			// Requests a full redraw without invalidating the bitmap.
			setLayoutFlags(false, true);
		}
	}

	/**
	 * Passes rotate as false, so setLayer records the outgoing layer as previousLayer.
	 */
	public void setActiveLayerKeep(AbstractLayer layer, boolean center) {
		setActiveLayer(layer, center, false);
	}

	/**
	 * The bar is updated on the UI thread through post. Once the value reaches 100 or more, the
	 * field is reset to 0 after the update is posted.
	 */
	public void setProgress(int value) {
		progress = value;
		layout.progressBar.post(new ProgressUpdater(this));
		if (progress >= 100) {
			progress = 0;
		}
	}

	@Override
	public void drawInRect(Rect rect) {
		this.drawInRectWith(rect, null);
	}

	/**
	 * Nothing is drawn unless fullRedraw is set or no cache exists. The clip is widened by 2 px on
	 * every side so strokes that straddle the edge are repainted.
	 */
	@Override
	public void drawInRectWith(Rect rect, Object params) {
		clipRect.set(rect);
		this.drawPending = false;
		drawState.loaded = false;
		if (clipRect.left == 0 && clipRect.top == 0
				&& clipRect.right == width && clipRect.bottom == height) {
		}

		if (this.fullRedraw || cache == null) {
			clipRect.left -= 2;
			clipRect.top -= 2;
			clipRect.right += 2;
			clipRect.bottom += 2;
			this.drawLayers(clipRect);
			// A render pass that is still running skips the GPS layers, markers, route points and
			// layer counter for this call.
			if (rendering == true || this.drawingActive)
				return;
			this.drawGpsLayers(clipRect);
			this.drawMarkers(clipRect);

			if (AppState.geoService != null) {
				if (!AppState.geoService.navRoute.isEmpty()) {
					// Each buffered position is drawn once; previous() returns null after the oldest one.
					while (true) {
						GeoPoint gp = AppState.geoService.navRoute.previous();
						if (gp == null) {
							break;
						}
						circlePoint = toScreenPoint(gp, circlePoint);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(3.0f * AppState.densityScale);
						paint.setARGB(64, 0xC0, 0xC0, 0xC0);
						canvas.drawCircle(circlePoint.x, circlePoint.y,
								5.0f * AppState.densityScale, paint);

					}
				}
			}

			// The counter is refreshed only on a full redraw that reached this point.
			this.updateLayerCounter(canvas);

		}
	}

	/**
	 * Order: the enabled active layer, then borders and labels of the others, then a disabled
	 * active layer, then the overlay layers on top. Only layers with minZoom 0 or 7 take part.
	 */
	private void drawLayers(Rect rect) {
		AbstractLayer layer;
		if (activeLayer != null && activeLayer.enabled) {
			if (((WatermarkImageLayer) activeLayer).isOverlay == false) {
				activeLayer.draw(this, rect);
			}
		}
		for (int i = 0; i < engine.getVisibleMaps(0).size(); i++) {
			layer = (AbstractLayer) engine.getVisibleMaps(0)
					.get(i);
			if (layer.minZoom != 0
					&& layer.minZoom != 7)
				continue;
			if (((WatermarkImageLayer) layer).isOverlay == true)
				continue;
			// Only layers other than the active one whose getDistance for the current view and
			// zoom is positive get a border and label.
			if (layer.getDistance(this, viewState, viewState.zoomLevel,
					gpsMode > 0) > 0)
				if (layer != activeLayer) {
					if (layer.minZoom == 0
							|| layer.minZoom == 7)
						((WatermarkImageLayer) layer)
								.drawBorderAndLabel(this);
				}
		}

		if (activeLayer != null && activeLayer.enabled == false) {
			if (((WatermarkImageLayer) activeLayer).isOverlay == false)
				activeLayer.draw(this, rect);
		}
		// A second pass draws overlay layers last so they sit on top of all base maps. Layers with
		// minZoom 7 pass the filter of both groups 0 and 1.
		for (int i = 0; i < engine.getVisibleMaps(0).size(); i++) {
			layer = (AbstractLayer) engine.getVisibleMaps(0)
					.get(i);
			if (layer.minZoom != 0
					&& layer.minZoom != 7)
				continue;

			if (layer.getDistance(this, viewState, viewState.zoomLevel,
					gpsMode > 0) > 0)
				if (((WatermarkImageLayer) layer).isOverlay == true)
					layer.draw(this, rect);
		}
	}

	/**
	 * Clears the labels first, so drawOn paints only labels collected in this pass. Group 1 is
	 * drawn when nothing is rendering, when no layer is active, when the active layer has no item
	 * at this zoom (Integer.MIN_VALUE), or when its getDistance at its base scale is 0.
	 */
	private void drawGpsLayers(Rect rect) {
		AbstractLayer layer;
		LabelLayer.getInstance().clearLabels();

		if (rendering == false
				|| activeLayer == null
				|| activeLayer.getItemIndex(this, viewState.zoomLevel) == Integer.MIN_VALUE
				|| activeLayer.getDistance(this, viewState,
						activeLayer.getBaseScale(this), gpsMode > 0) == 0)
			for (int i = 0; i < engine.getVisibleMaps(1).size(); i++) {
				layer = (AbstractLayer) engine.getVisibleMaps(1).get(i);
				if (layer.available && layer.isVisible()) {
					if (layer.minZoom == 1 || layer.minZoom == 7) {
						layer.draw(this, rect);
					}
				}
			}
	}

	/**
	 * Uses the same gate as drawGpsLayers but draws only group-2 layers whose minZoom is exactly
	 * 2.
	 */
	private void drawMarkers(Rect rect) {
		AbstractLayer layer;
		if (rendering == false
				|| activeLayer == null
				|| activeLayer.getItemIndex(this, viewState.zoomLevel) == Integer.MIN_VALUE
				|| activeLayer.getDistance(this, viewState,
						activeLayer.getBaseScale(this), gpsMode > 0) == 0)
			for (int i = 0; i < engine.getVisibleMaps(2).size(); i++) {
				layer = (AbstractLayer) engine.getVisibleMaps(2).get(i);
				if (layer.available && layer.isVisible()) {
					if (layer.minZoom == 2)
						layer.draw(this, rect);
				}
			}
	}

	/**
	 * Paints the labels collected by the layer draws onto the given canvas.
	 */
	public void drawOn(Canvas canvas2, AndroidTrackingView view) {
		LabelLayer.getInstance().drawLabels(canvas2, this);
	}

	// ===========================================

	public void setLayoutFlags(boolean redraw, boolean triggerRedraw) {
		this.fullRedraw = triggerRedraw
				&& ((layout == null || layout.trackingView == null) || MapController.rendering == false);
		super.invalidate(redraw);
	}

	/**
	 * Every invalidate from outside goes through setLayoutFlags and so also asks for a full
	 * redraw.
	 */
	@Override
	public void invalidate(boolean bitmap) {
		setLayoutFlags(bitmap, true);
	}

	/**
	 * Converts the screen point to map coordinates and stores the result as the catalog's marked
	 * point, with the point's y value copied into recordId. The view center is not changed.
	 */
	public void setCenter(Point coordinate, boolean gpsLock) {
		hasTarget = true;
		MapCatalog.getInstance().markedPoint = this.toMapDefault(coordinate);
		MapCatalog.getInstance().markedPoint.recordId = coordinate.y;
	}

	/**
	 * Returns the shared marked point from the catalog, not the view center.
	 */
	public final GeoPoint getCenter() {
		return MapCatalog.getInstance().markedPoint;
	}

	/**
	 * Stores x as longitude and y as latitude on the marked point, then fills its UTM easting,
	 * northing, zone and band from the converter. The marked point must already exist, for example
	 * from setCenter.
	 */
	public void setCenterXY(int x, int y) {
		MapCatalog.getInstance().markedPoint.longitude = x;
		MapCatalog.getInstance().markedPoint.latitude = y;
		converter.convert(MapCatalog.getInstance().markedPoint.latitude,
				MapCatalog.getInstance().markedPoint.longitude);
		MapCatalog.getInstance().markedPoint.easting = converter.getEasting();
		MapCatalog.getInstance().markedPoint.northing = converter.getNorthing();
		MapCatalog.getInstance().markedPoint.utmZone = (short) converter.getZone();
		MapCatalog.getInstance().markedPoint.utmBand = (short) converter.getBand();
		this.dirtyRect.left = 0;
	}

	/**
	 * Uses index 1, the locked icon, while the screen is locked.
	 */
	public void updateButtonIcon() {
		Context applContext = AppState.currentActivity.getApplicationContext();
		int[] icons = { R.drawable.ic_menu_go, R.drawable.ic_menu_go_scrlocked };

		if (layout.contextButton != null)
			layout.contextButton.setBackgroundDrawable(applContext.getResources().getDrawable(
					icons[AppState.screenLocked ? 1 : 0]));
	}

	public void setModeSimple(int value) {
		setMode(value, false, false);
	}

	public void setModeKeep(int value, boolean gpsCentered) {
		setMode(value, gpsCentered, false);
	}

	/**
	 * The icon is rebuilt only when the mode changes or gpsCentered is true, which forces a
	 * refresh. Icon index is 3 when locked, otherwise gpsMode, so gpsMode must be 0 to 3. Tablets
	 * swap which of the two transition slots holds the highlighted icon. When the map is rotated,
	 * both icons are decoded, marked at density 160 and mirrored horizontally by a -1 x scale.
	 */
	public void setMode(int value, boolean gpsCentered, boolean locked) {
		if (lastMode != value || gpsCentered) {
			lastMode = value;
			MapCatalog.getInstance().gpsMode = gpsMode = value;
			Context applContext = AppState.currentActivity
					.getApplicationContext();
			ImageButton gpsButton = this.layout.lockButton;
			int[] icons = { R.drawable.mylocation36, R.drawable.locked236,
					R.drawable.locked36, R.drawable.lockedhistory36 };
			int[] highlightedIcons = { R.drawable.mylocation36_highlighted,
					R.drawable.locked236_highlighted,
					R.drawable.locked36_highlighted,
					R.drawable.lockedhistory36_highlighted };
			if (gpsButton != null) {
				int normalIndex, highlightIndex;
				if (PlatformHelper.platform.isTablet()) {
					normalIndex = 0;
					highlightIndex = 1;
				} else {
					normalIndex = 1;
					highlightIndex = 0;
				}
				Drawable[] drawables = new Drawable[2];

				if (this.rotation == 0) {
					drawables[highlightIndex] = applContext.getResources().getDrawable(
							highlightedIcons[this.locked ? 3 : this.gpsMode]);
					drawables[normalIndex] = applContext.getResources().getDrawable(
							icons[this.locked ? 3 : this.gpsMode]);
				} else {
					flipMatrix.reset();
					flipMatrix.setScale(-1.0f, 1.0f);
					Bitmap tempBitmap = BitmapFactory.decodeResource(
							applContext.getResources(),
							highlightedIcons[this.locked ? 3 : this.gpsMode]);
					tempBitmap.setDensity(160);
					Bitmap newBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
							tempBitmap.getWidth(), tempBitmap.getHeight(),
							flipMatrix, true);
					drawables[highlightIndex] = new BitmapDrawable(newBitmap);

					tempBitmap = BitmapFactory.decodeResource(
							applContext.getResources(),
							icons[this.locked ? 3 : this.gpsMode]);
					tempBitmap.setDensity(160);
					newBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
							tempBitmap.getWidth(), tempBitmap.getHeight(),
							flipMatrix, true);
					drawables[normalIndex] = new BitmapDrawable(newBitmap);
				}
				// The two branches put the transition into a different starting state depending on
				// which slot holds the highlighted icon.
				TransitionDrawable trDraw = new TransitionDrawable(drawables);
				gpsButton.setImageDrawable(trDraw);
				if (highlightIndex == 0) {
					trDraw.reverseTransition(0);
				} else {
					trDraw.setLevel(1);
				}
			}
		}
	}

	/**
	 * From mode 2 it drops straight to 0 and snaps the center to the target. From 0 or 1 toggleGps
	 * moves the mode one step forward.
	 */
	public void toggleMode() {
		if (gpsMode == 2) {
			gpsCentered = false;
			MapCatalog.getInstance().gpsMode = gpsMode = 0;
			if (gpsCentered == false) {
				setModeSimple(gpsMode);
				viewState.centerLongitude = viewState.targetLongitude;
				viewState.centerLatitude = viewState.targetLatitude;
			} else
				setModeKeep(gpsMode, true);
			this.updateCurrentElement();
			this.updateBounds();
			this.redraw();

		} else {
			toggleGps();
		}

	}

	public ScaleBar getActiveLayer() {
		return activeLayer;
	}

	/**
	 * Leaves tracking, moves the view to the route position popped into centerCoord, reselects a
	 * layer for it and redraws.
	 */
	public void resetToStart() {
		gpsCentered = false;
		MapCatalog.getInstance().gpsMode = gpsMode = 0;
		AppState.geoService.navRoute.popInto(centerCoord);
		if (centerCoord != null) {
			viewState.targetLongitude = centerCoord.longitude;
			viewState.centerLongitude = viewState.targetLongitude;
			viewState.targetLatitude = centerCoord.latitude;
			viewState.centerLatitude = viewState.targetLatitude;
		}
		setModeSimple(gpsMode);
		this.updateCurrentElement();
		this.updateBounds();
		redraw();
	}

	/**
	 * Moves 0 to 1 only when MapState has a position, and moves 1 to 2. Mode 2 is left as it is
	 * here; toggleMode handles it. The first switch to 1 also raises the catalog's default mode
	 * from 0 to 1.
	 */
	public void toggleGps() {
		if (gpsMode == 0) {

			// GPS mode stays 0 while both longitude and latitude are 0.
			if ((MapState.getInstance().longitude == 0) && (MapState.getInstance().latitude == 0)) {
				Toast.makeText(AppState.currentActivity, R.string.toast_infonogps, Toast.LENGTH_SHORT)
						.show();
			} else {
				MapCatalog.getInstance().gpsMode = gpsMode = 1;
				if (MapCatalog.getInstance().defaultGpsMode == 0) {
					MapCatalog.getInstance().defaultGpsMode = 1;
				}
			}
		} else if (gpsMode == 1) {
			MapCatalog.getInstance().gpsMode = gpsMode = 2;
		}

		setModeSimple(gpsMode);

		// Any tracking mode cancels a running follow in the tracking view and centers the view on
		// the current MapState position.
		if (gpsMode != 0) {
			layout.trackingView.cancelFollow();
			viewState.targetLongitude = MapState.getInstance().longitude;
			viewState.centerLongitude = viewState.targetLongitude;
			viewState.targetLatitude = MapState.getInstance().latitude;
			viewState.centerLatitude = viewState.targetLatitude;
			this.updateCurrentElement();
			this.updateBounds();
			redraw();
		}
	}

	/**
	 * A null argument means the active layer.
	 */
	public final ScaleBar layerOrDefault(ScaleBar layer) {
		return layer == null ? activeLayer : layer;
	}

	public final ScaleBar currentLayer() {
		return layerOrDefault(null);
	}

	/**
	 * open false keeps the outgoing layer as previousLayer. The title shows the layer label when
	 * there is a layer. Any exception from the platform refresh is dropped.
	 */
	public void setLayer(ScaleBar layer, boolean open) {
		if (!open) {
			previousLayer = activeLayer;
		}
		activeLayer = layer;
		if (layer != null)
			layout.mapFragment.setActivityTitle("GPS-Mate Free - " + layer.label);
		else
			layout.mapFragment.setActivityTitle("GPS-Mate Free");

		try {
			PlatformHelper.platform.refresh(AppState.currentActivity);
		} catch (Exception e) {
		}
	}

	/**
	 * Projects the fix position to the screen and asks findOverlay for a better layer there. The
	 * switch happens only for a different base layer (minZoom 0), and a nonzero tapPoint.x is
	 * applied as the suggested scale.
	 */
	public AbstractLayer updateCurrentElement() {
		centerCoord.longitude = viewState.fixLongitude;
		centerCoord.latitude = viewState.fixLatitude;
		this.toScreenPoint(centerCoord, mapPoint);
		AbstractLayer layer = this.findOverlay(mapPoint, tapPoint);
		if (layer != null) {
			if (layer != activeLayer) {
				if (layer.minZoom == 0) {
					setActiveLayerKeep(layer, true);
					if (tapPoint.x != 0) {
						setScale(tapPoint.x);
					}
				}
			}
		}
		return layer;
	}

	/**
	 * Called with a new position. When tracking, it keeps the fix on screen: near the middle it
	 * only swaps layers or scales, off-center it shifts the view, and off-screen it snaps the view
	 * to the fix.
	 */
	public void onLocationChanged(MapState location) {
		AbstractLayer layer;
		// Only the first call across all instances, and only when not tracking, recenters through
		// moveByOffset(0, 0, 0, 0).
		if (firstLayout) {
			if (gpsMode == 0)
				moveByOffset(0, 0, 0, 0);
			firstLayout = false;
		}
		// A center of 0,0 takes the saved fix position.
		if (this.viewState.targetLongitude == 0 && this.viewState.targetLatitude == 0) {
			this.viewState.targetLongitude = location.fix.longitude;
			this.viewState.targetLatitude = location.fix.latitude;
		}
		if (moved) {
			moved = false;
		}
		centerCoord.longitude = this.viewState.fixLongitude;
		centerCoord.latitude = this.viewState.fixLatitude;
		this.toScreenPoint(centerCoord, mapPoint);
		// A nonzero tapPoint.x after the search is a suggested scale.
		tapPoint.x = 0;
		layer = this.findOverlay(mapPoint, tapPoint);
		if (gpsMode > 0) {
			// True when the fix lies in the middle half of the screen on both axes. With width
			// 480, x must be in 120..359.
			if (mapPoint.x >= width * 1 / 4 && mapPoint.x < width * 3 / 4
					&& mapPoint.y >= height * 1 / 4
					&& mapPoint.y < height * 3 / 4 && !AppState.jumpToPosition) {
				// A different layer covers the fix: switch to it, apply any suggested scale and
				// recenter everything on the fix.
				if (layer != null && layer != activeLayer) {
					setActiveLayerKeep(layer, true);
					if (tapPoint.x != 0) {
						setScale(tapPoint.x);
					}
					this.viewState.centerLongitude = this.viewState.fixLongitude;
					this.viewState.centerLatitude = this.viewState.fixLatitude;
					this.viewState.targetLongitude = this.viewState.centerLongitude;
					this.viewState.targetLatitude = this.viewState.centerLatitude;
					this.updateBounds();
					centerCoord.longitude = this.viewState.fixLongitude;
					centerCoord.latitude = this.viewState.fixLatitude;
					this.toScreenPoint(centerCoord, mapPoint);
					redraw();
				} else if (tapPoint.x != this.viewState.zoomLevel
						&& tapPoint.x != 0) {
					setScale(tapPoint.x);
					this.updateBounds();
					redraw();
				} else if (gpsCentered && activeLayer != null
						&& activeLayer.bounds2.left == 0
						&& activeLayer.bounds2.bottom == 0
						&& activeLayer.bounds2.right == activeLayer.endX
						&& activeLayer.bounds2.top == activeLayer.endX) {
					this.viewState.centerLongitude = this.viewState.fixLongitude;
					this.viewState.centerLatitude = this.viewState.fixLatitude;
					this.viewState.targetLongitude = this.viewState.centerLongitude;
					this.viewState.targetLatitude = this.viewState.centerLatitude;
					this.updateBounds();
					if (lastCenterX != this.viewState.fixLongitude
							|| lastCenterY != this.viewState.fixLatitude) {
						redraw();
					}
					lastCenterX = this.viewState.fixLongitude;
					lastCenterY = this.viewState.fixLatitude;
				}
			} else {
				// While the fix is still on screen, the center moves 1.5 times the gap toward it,
				// going past the fix. For center 0 and fix 100: 100 * 3 = 300, * 2 = 600, / 4 =
				// 150.
				if (!AppState.jumpToPosition && mapPoint.x >= 0 && mapPoint.x < width
						&& mapPoint.y >= 0 && mapPoint.y < height) {
					this.viewState.centerLongitude += (this.viewState.fixLongitude - this.viewState.centerLongitude)
							* 3 * 2 / 4;
					this.viewState.centerLatitude += (this.viewState.fixLatitude - this.viewState.centerLatitude)
							* 3 * 2 / 4;
					this.viewState.targetLongitude = this.viewState.centerLongitude;
					this.viewState.targetLatitude = this.viewState.centerLatitude;
				} else {
					this.viewState.centerLongitude = this.viewState.fixLongitude;
					this.viewState.centerLatitude = this.viewState.fixLatitude;
					this.viewState.targetLongitude = this.viewState.centerLongitude;
					this.viewState.targetLatitude = this.viewState.centerLatitude;
				}
				this.updateBounds();
				centerCoord.longitude = this.viewState.fixLongitude;
				centerCoord.latitude = this.viewState.fixLatitude;
				this.toScreenPoint(centerCoord, mapPoint);

				redraw();
			}
		}
	}

	/**
	 * Sets the list position and zoom level only; callers must update bounds and redraw.
	 */
	public void setScale(int scale) {
		this.zoomLevels.selectExact(scale);
		viewState.zoomLevel = scale;

	}

	public void updateScaleBarFor(ScaleBar layer) {
		// The list is pruned against the base scale before the eight steps around it are added.
		this.zoomLevels.pruneScales(layer.getBaseScale(this));
		// Example: base scale 10000 adds 15000, 20000, 40000, 80000, 7500, 5000, 2500 and 10000.
		// Integer division rounds down, so 10001*3/4 is 7500.
		this.zoomLevels.addScale(layer.getBaseScale(this) * 3 / 2);
		this.zoomLevels.addScale(layer.getBaseScale(this) * 2);
		this.zoomLevels.addScale(layer.getBaseScale(this) * 4);
		this.zoomLevels.addScale(layer.getBaseScale(this) * 8);

		this.zoomLevels
				.addScale((layer.getBaseScale(this) + 1) * 3 / 4);
		this.zoomLevels.addScale((layer.getBaseScale(this) + 1) / 2);
		this.zoomLevels.addScale((layer.getBaseScale(this) + 1) / 4);

		this.zoomLevels.addScale(layer.getBaseScale(this)); // rate 1:1
	}

	/**
	 * Removes the same eight values, computed with the same formulas as updateScaleBarFor, so they
	 * match as long as getBaseScale returns the value it returned then. fillScales then runs with
	 * the base scale.
	 */
	public void clearScaleBarFor(ScaleBar layer) {
		this.zoomLevels
				.removeScale((layer.getBaseScale(this)) * 3 / 2);
		this.zoomLevels.removeScale((layer.getBaseScale(this)) * 2);
		this.zoomLevels.removeScale((layer.getBaseScale(this)) * 4);
		this.zoomLevels.removeScale((layer.getBaseScale(this)) * 8);

		this.zoomLevels
				.removeScale((layer.getBaseScale(this) + 1) * 3 / 4);
		this.zoomLevels.removeScale((layer.getBaseScale(this) + 1) / 2);
		this.zoomLevels.removeScale((layer.getBaseScale(this) + 1) / 4);

		this.zoomLevels.removeScale(layer.getBaseScale(this)); // rate 1:1
		this.zoomLevels.fillScales(layer.getBaseScale(this)); // rate 1:1
	}

	/**
	 * Projects two screen corners to map coordinates into boundsRect. With rotation on, the
	 * corners form a square around the center whose half-side is the half-diagonal plus 10 px, so
	 * any rotation stays covered. For 480x800: sqrt(240*240 + 400*400) = 466, giving corners
	 * (-236, -76) and (716, 876).
	 */
	public void updateBounds() {
		GeoPoint leftTop, rightBottom;
		if (AppState.rotateMap == true) {
			// enlarge the area so that a rotated view is still covered
			int diag = (int) Math.sqrt((this.width >> 1) * (width >> 1)
					+ (height >> 1) * (height >> 1));
			viewMin.x = (width >> 1) - diag - 10;
			viewMin.y = (height >> 1) - diag - 10;
			viewMax.x = (width >> 1) + diag + 10;
			viewMax.y = (height >> 1) + diag + 10;
		} else {
			viewMin.x = 0;
			viewMin.y = 0;
			viewMax.x = width + 0;
			viewMax.y = height + 0;
		}
		leftTop = this.projectToMap(viewMin);
		boundsRect.left = leftTop.longitude;
		boundsRect.top = leftTop.latitude;
		rightBottom = this.projectToMap(viewMax);
		boundsRect.right = rightBottom.longitude;
		boundsRect.bottom = rightBottom.latitude;

		// The scale bar is invalidated only when the zoom level differs from the last one seen
		// here.
		if (layout != null)
			if (lastZoom != viewState.zoomLevel) {
				lastZoom = viewState.zoomLevel;

				layout.scaleBar.invalidate();
			}
	}

	/**
	 * Drops tracking. Moves of more than 2 px on either axis go to moveByOffset with the offset
	 * tripled. Smaller moves shift the target by a fraction of the scale, using integer width /
	 * dx: dx 1 gives width, dx 2 gives width / 2, dx -1 gives -width.
	 */
	public void panBy(int dx, int dy) {
		drawState.loaded = true;
		drawState.dirty = true;
		setModeSimple(0);
		if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
			moveByOffset(dx * 3, dy * 3, 0, 0);
		} else {
			// From scale 1000000 up, the scale is divided before multiplying, which keeps the int
			// product smaller; 480 * 5000000 would already exceed Integer.MAX_VALUE.
			if (viewState.zoomLevel >= 1000000) {
				if (dx != 0)
					viewState.targetLongitude += viewState.zoomLevel
							/ MapTransform.cosineScale(viewState.targetLatitude)
							* (width / dx);
				if (dy != 0)
					viewState.targetLatitude += viewState.zoomLevel / 279
							* (height / dy);
			} else {
				if (dx != 0)
					viewState.targetLongitude += width
							/ dx
							* viewState.zoomLevel
							/ MapTransform.cosineScale(viewState.targetLatitude);
				if (dy != 0)
					viewState.targetLatitude += height / dy
							* viewState.zoomLevel / 279;
			}
			// A target past +-180 longitude or +-90 latitude is pulled back to +-170 or +-80, ten
			// degrees inside the limit.
			if (viewState.targetLongitude > CoordinateMath.toFixedCoordinate(180.0f,
					0.0f, 0.0f))
				viewState.targetLongitude = CoordinateMath.toFixedCoordinate(170.0f,
						0.0f, 0.0f);
			if (viewState.targetLongitude < CoordinateMath.toFixedCoordinate(-180.0f,
					0.0f, 0.0f))
				viewState.targetLongitude = CoordinateMath.toFixedCoordinate(-170.0f,
						0.0f, 0.0f);
			if (viewState.targetLatitude > CoordinateMath.toFixedCoordinate(90.0f,
					0.0f, 0.0f))
				viewState.targetLatitude = CoordinateMath.toFixedCoordinate(80.0f,
						0.0f, 0.0f);
			if (viewState.targetLatitude < CoordinateMath.toFixedCoordinate(-90.0f,
					0.0f, 0.0f))
				viewState.targetLatitude = CoordinateMath.toFixedCoordinate(-80.0f,
						0.0f, 0.0f);
			// Center, target and fix all end on the same point.
			viewState.centerLongitude = viewState.targetLongitude;
			viewState.centerLatitude = viewState.targetLatitude;
			viewState.fixLongitude = viewState.targetLongitude;
			viewState.fixLatitude = viewState.targetLatitude;
			lastScale = viewState.zoomLevel;
			this.updateCurrentElement();
			this.updateBounds();
			redraw();
			moved = true;
		}
		this.onLayoutDone();
		this.dirtyRect.left = 0;
	}

	private void onLayoutDone() {
	}

	public void moveByOffset(int dx, int dy, int width, int height) {
		moveBy(dx, dy, width, height, true);
	}

	/**
	 * Shifts the target by the map distance between the screen center and the center offset by
	 * (dx, -dy), so a positive dy moves upward in screen terms. The width and height parameters
	 * shadow the fields, which is why this.width and this.height are used. Any move leaves
	 * tracking, and the fix is overwritten with the new target.
	 */
	public void moveBy(int dx, int dy, int width, int height, boolean startNetworkQueue) {
		ScaleBar oLayer;
		setModeSimple(0);
		drawState.loaded = true;
		drawState.dirty = true;
		viewMin.set(this.width >> 1, this.height >> 1);

		viewMax.set(viewMin.x + dx, viewMin.y - dy);

		GeoPoint leftTop = toMapWithFlag(viewMin, false);

		GeoPoint rightBottom = toMapWithFlag(viewMax, false);

		viewState.targetLongitude += rightBottom.longitude - leftTop.longitude;
		viewState.targetLatitude += rightBottom.latitude - leftTop.latitude;

		if (viewState.targetLongitude > CoordinateMath.toFixedCoordinate(180.0f, 0.0f,
				0.0f))
			viewState.targetLongitude = CoordinateMath.toFixedCoordinate(170.0f, 0.0f,
					0.0f);
		if (viewState.targetLongitude < CoordinateMath.toFixedCoordinate(-180.0f, 0.0f,
				0.0f))
			viewState.targetLongitude = CoordinateMath.toFixedCoordinate(-170.0f, 0.0f,
					0.0f);
		if (viewState.targetLatitude > CoordinateMath.toFixedCoordinate(90.0f, 0.0f,
				0.0f))
			viewState.targetLatitude = CoordinateMath.toFixedCoordinate(80.0f, 0.0f,
					0.0f);
		if (viewState.targetLatitude < CoordinateMath.toFixedCoordinate(-90.0f, 0.0f,
				0.0f))
			viewState.targetLatitude = CoordinateMath.toFixedCoordinate(-80.0f, 0.0f,
					0.0f);
		viewState.centerLongitude = viewState.targetLongitude;
		viewState.centerLatitude = viewState.targetLatitude;
		viewState.fixLongitude = viewState.targetLongitude;
		viewState.fixLatitude = viewState.targetLatitude;
		lastScale = viewState.zoomLevel;
		this.updateCurrentElement();
		this.updateBounds();
		this.onLayoutDone();
		// Both branches redraw. With startNetworkQueue false nothing is redrawn and the caller
		// must redraw.
		if (startNetworkQueue) {
			oLayer = this.activeLayer;
			if (oLayer != null
					&& oLayer.isActiveNow()
					&& oLayer.getItemIndex(this, viewState.zoomLevel) != Integer.MIN_VALUE
					&& oLayer.getDistance(this, viewState,
							oLayer.getBaseScale(this) / 2,
							gpsMode > 0 ? true : false) != 0.0
					&& oLayer.isVisible() && oLayer.available) {
				redraw();

			} else {
				redraw();
			}
		}
		moved = true;
	}

	public void setCenterTo(GeoPoint point) {
		this.setCenterAnimated(point, true);
	}

	/**
	 * A null point is ignored. keep is passed on as startNetworkQueue, so keep false moves the
	 * view without a redraw.
	 */
	public void setCenterAnimated(GeoPoint point, boolean keep) {
		if (point != null) {
			viewState.targetLongitude = point.longitude;
			viewState.targetLatitude = point.latitude;
			viewState.centerLongitude = point.longitude;
			viewState.centerLatitude = point.latitude;
			moveBy(0, 0, 0, 0, keep);
		}
	}

	/**
	 * Centers on the midpoint of the two corners, using a shift that rounds toward negative
	 * infinity. The axis that limits the fit is chosen by comparing aspect ratios. Example: a 2000
	 * x 1000 box on a 480x800 screen gives 0.5 < 1.67, so width limits. With 4000 units visible,
	 * the factor is 0.5 * 1.25 = 0.625, and zoom 25000 becomes 15625 before the closest step is
	 * picked. With one corner null it centers on the other.
	 */
	public void fitBounds(GeoPoint leftTop, GeoPoint rightBottom) {
		if (leftTop != null && rightBottom != null) {
			viewState.targetLongitude = (rightBottom.longitude + leftTop.longitude) >> 1;
			viewState.targetLatitude = (rightBottom.latitude + leftTop.latitude) >> 1;
			viewState.centerLongitude = viewState.targetLongitude;
			viewState.centerLatitude = viewState.targetLatitude;
			int dx = Math.abs(rightBottom.longitude - leftTop.longitude);
			int dy = Math.abs(rightBottom.latitude - leftTop.latitude);
			float scalefactor;
			// When both spans are 0, 0f/0 is NaN, the comparison is false, and the width branch
			// yields a factor of 0.
			if ((float) dy / dx > (float) (height) / (float) (width))
				scalefactor = (float) dy / (float) (boundsRect.top - boundsRect.bottom);
			else
				scalefactor = (float) dx / (float) (boundsRect.right - boundsRect.left);
			scalefactor *= 1.25f; // extend
			zoomLevels.selectClosest((int) (viewState.zoomLevel * scalefactor));

			viewState.zoomLevel = zoomLevels.current;
			this.moveByOffset(0, 0, 0, 0);
		} else if (leftTop != null) {
			this.setCenterTo(leftTop);

		} else if (rightBottom != null) {
			this.setCenterTo(rightBottom);
		}
	}

	/**
	 * Makes the track visible and returns the point the reader holds after readFrom(1).
	 * setCenterTo ignores a null result.
	 */
	public static GeoPoint computeLocation(TrackOverlay layer) {
		layer.setVisible(true);
		TrackFileReader reader = new TrackFileReader(layer);
		reader.readFrom(1);
		GeoPoint location;
		location = reader.getCurrent();

		return location;
	}

	public void moveToLocation(TrackOverlay layer) {
		this.setCenterTo(computeLocation(layer));
	}

	/**
	 * m is pixels per centimetre, from dpiBase / 2.54. The distance uses the active layer's view
	 * scale times zoom over its base scale; without a layer it uses the projector's scale over
	 * metersPerPixel. factor is the OSM zoom for the current scale.
	 */
	public void updateScaleBarText() {
		int factor = OsmProjection.zoomForResolution(viewState.zoomLevel);
		float dist;
		float m = AppState.dpiBase / 2.54f;
		if (this.getActiveLayer() != null)
			dist = (m * (((float) this.getActiveLayer().getView(this).scaleAt(
					viewState.centerLongitude, viewState.centerLatitude)))
					* viewState.zoomLevel) / getActiveLayer().getBaseScale(this);
		else
			dist = m * (((float) this.projector.scaleAt(viewState.centerLongitude,
					viewState.centerLatitude)) * viewState.zoomLevel) / this.metersPerPixel;
		scaleBar.setScale(dist, factor);
	}

	/**
	 * Ignored unless the view is active. Centered tracking (mode 2) drops to following (mode 1).
	 * With correctedZoom, delta is an absolute list index; otherwise it is a relative step. Zoom
	 * listeners are notified after the redraw.
	 */
	public void setZoomIndex(int delta, boolean correctedZoom) {
		if (this.active) {
			if (gpsMode == 2) {
				MapCatalog.getInstance().gpsMode = gpsMode = 1;
			}
			drawState.loaded = true;
			drawState.dirty = true;
			initialScale = 0;
			if (correctedZoom) {
				this.zoomLevels.setIndex(delta);
				viewState.zoomLevel = this.zoomLevels.current;
			} else {
				viewState.zoomLevel = this.zoomLevels.step(delta);
			}
			this.updateCurrentElement();
			this.updateBounds();
			this.redraw();
			moved = true;
			this.updateScaleBarText();
			layout.mapFragment.zoomListener.onZoomChanged(layout.mapFragment, viewState.zoomLevel);
		}
	}

	public void setZoomIndexSimple(int delta) {
		setZoomIndex(delta, false);
	}

	public void zoomToScale(int zoom) {
		this.setScaleValue(zoom, true);
	}

	/**
	 * Scales outside 250..500000000 are ignored without feedback. The exact value becomes the zoom
	 * level even if it is not a list step, and only the list position is moved near it. center
	 * decides whether zoom listeners are notified.
	 */
	public void setScaleValue(int zoom, boolean center) {
		if (zoom >= 250 && zoom <= 500000000) {
			drawState.loaded = true;
			drawState.dirty = true;
			viewState.zoomLevel = zoom;
			this.zoomLevels.selectNearest(zoom, false);
			this.updateCurrentElement();
			this.updateBounds();
			this.redraw();
			moved = true;
			updateScaleBarText();
			if (center)
				layout.mapFragment.zoomListener.onZoomChanged(layout.mapFragment, viewState.zoomLevel);
		}
	}

	public void onLayerPoint(ScaleBar layer, Point point) {
	}

	/**
	 * Returns the view center in the layer view's pixel coordinates, written into the shared
	 * scratchPoint.
	 */
	public Point getLayerPoint(ScaleBar layer) {
		Point p;
		targetCoord.longitude = viewState.centerLongitude;
		targetCoord.latitude = viewState.centerLatitude;
		p = layer.getView(this).geoToScreen(targetCoord,
				scratchPoint);
		return p;
	}

	public void forceFullRedraw() {
		this.fullRedraw = true;
	}

	public void resetRotation() {
		rotation = 0f;
	}

	/** Applies restored settings: bounds, scale bar text and the lock button icon. */
	public void applySettings() {
		this.updateBounds();
		this.updateScaleBarText();
		this.updateButtonIcon();
	}

	/**
	 * Centers on the route position popped into centerCoord, with a redraw.
	 */
	public void centerOnLastPoint() {
		AppState.geoService.navRoute.popInto(centerCoord);
		this.setCenterTo(centerCoord);
	}

	/**
	 * && binds tighter than ||, so the projector path runs when there is no layer, or when the
	 * layer is unusable (no item at this zoom, or getDistance 0) and scaleFlag is false. scaleFlag
	 * true forces the layer path whenever a layer exists.
	 */
	public Point toScreen(GeoPoint point, boolean scaleFlag, boolean highPrecision,
			Point result) {
		Point p;
		ScaleBar layer = this.currentLayer();
		if (layer == null
				|| (layer.getItemIndex(this, viewState.zoomLevel) == Integer.MIN_VALUE || layer
						.getDistance(this, viewState,
								layer.getBaseScale(this), gpsMode > 0) == 0)
				&& scaleFlag == false) {
			p = this.projectToScreen(point, result);
		} else {
			// The layer view gives layer pixels in tmpPoint, which toLayerPointInto then scales to
			// screen pixels.
			tmpPoint = layer.getView(this).geoToScreen(point, highPrecision,
					tmpPoint);
			p = toLayerPointInto(tmpPoint, layer, highPrecision, result);
		}
		return p;
	}

	public Point toScreenWithFlag(GeoPoint point, boolean scaleFlag, Point target) {
		return this.toScreen(point, scaleFlag, false, target);
	}

	public Point toScreenPoint(GeoPoint point, Point target) {
		return this.toScreen(point, false, false, target);
	}

	public Point toScreenDefault(GeoPoint point) {
		return this.toScreen(point, false, false, null);
	}

	/**
	 * Uses the same layer test as toScreen but without scaleFlag. In the projector branch the
	 * projector's result is returned, so target only receives the zeroed easting and northing.
	 */
	public GeoPoint toMap(Point point, boolean highPrecision, GeoPoint target) {
		GeoPoint geo;
		if (target == null)
			target = new GeoPoint();

		ScaleBar layer = currentLayer();

		// easting and northing are cleared before either branch fills target.
		target.easting = 0;
		target.northing = 0;

		if (layer == null
				|| layer.getItemIndex(this, viewState.zoomLevel) == Integer.MIN_VALUE
				|| layer.getDistance(this, viewState,
						layer.getBaseScale(this), gpsMode > 0 ? true : false) == 0) {
			geo = projectToMap(point);
		} else {
			Point tPoint = toLayerPointScaled(point, layer,
					highPrecision);
			geo = layer.getView(this).screenToGeo(tPoint, highPrecision,
					target);
		}
		return geo;

	}

	public GeoPoint toMapDefault(Point point) {
		return this.toMap(point, false, null);
	}

	public GeoPoint toMapWithFlag(Point point, boolean highPrecision) {
		return this.toMap(point, highPrecision, null);
	}

	public GeoPoint toMapInto(Point point, GeoPoint target) {
		return this.toMap(point, false, target);
	}

	/**
	 * zoom 0 means the current zoom, and exp divides by a further 100. The result is shifted by
	 * the view origin. When center is null it comes from getLayerPoint, the shared scratchPoint.
	 */
	public Point toLayerPoint(Point point, ScaleBar layer, boolean exp,
			int zoom, Point center, Point result) {
		if (result == null)
			result = new Point();
		// layer must be non-null: the center and the base scale below both come from it.
		if (center == null) {
			if (layer != null) {
				center = this.getLayerPoint(layer);
			}
		}
		double scaleFactor = 1.0;
		int z = viewState.zoomLevel;
		if (zoom == 0)
			zoom = z;
		if (exp)
			scaleFactor = 100.0;
		// Example: width 480, point.x - center.x = 100, base scale 10000, zoom 20000 gives 240 +
		// 100*10000/20000 = 290. y uses the same formula with the sign flipped.
		result.x = (int) Math.floor(this.width / 2.0
				+ (double) (point.x - center.x) * layer.getBaseScale(this)
				/ (zoom * scaleFactor) + 0.5);
		result.y = (int) Math.floor(this.height / 2.0
				- (double) (point.y - center.y) * layer.getBaseScale(this)
				/ (scaleFactor * zoom) + 0.5);

		result.x += this.originX;
		result.y += this.originY;

		return result;
	}

	public Point toLayerPointInto(Point point, ScaleBar layer,
			boolean pointOriented, Point target) {
		return this.toLayerPoint(point, layer, pointOriented, 0, null, target);
	}

	/**
	 * Inverse of toLayerPoint: removes the origin, scales the offset from the screen center by
	 * zoom / base scale and adds the layer center. For width 480, x 290, base 10000 and zoom
	 * 20000: (290 - 240) * 2 = 100 plus the center. It returns the shared tmpPoint2.
	 */
	public Point toLayerPointScaled(Point point, ScaleBar layer, boolean exp) {
		Point result = tmpPoint2;
		double zoom = viewState.zoomLevel;
		double expFactor = 1.0;
		if (exp)
			expFactor = 100.0;
		tmpPoint2.x = point.x - this.originX;
		tmpPoint2.y = point.y - this.originY;

		result.x = (int) Math.floor((tmpPoint2.x - this.width / 2.0)
				* (zoom * expFactor) / layer.getBaseScale(this) + 0.5)
				+ getLayerPoint(layer).x;
		result.y = (int) Math.floor(expFactor * zoom
				* (this.height / 2.0 - tmpPoint2.y) / layer.getBaseScale(this) + 0.5)
				+ getLayerPoint(layer).y;
		return result;
	}

	public Point toLayerPointDefault(Point point, ScaleBar layer) {
		return this.toLayerPointScaled(point, layer, false);
	}

	public Rect toLayerRect(Rect bounds, ScaleBar layer) {
		Rect r = new Rect();
		viewMin.x = bounds.left;
		viewMin.y = bounds.top;
		Point point = this.toLayerPointDefault(viewMin, layer);
		// Copied at once, because the second conversion writes into the same tmpPoint2.
		viewMin.set(point.x, point.y);
		viewMax.x = bounds.right;
		viewMax.y = bounds.bottom;
		Point point2 = this.toLayerPointDefault(viewMax, layer);
		viewMax.set(point2.x, point2.y);
		r.left = viewMin.x;
		r.top = viewMin.y;
		r.right = viewMax.x;
		r.bottom = viewMax.y;
		return r;
	}

	/**
	 * updateProjector first anchors the projector at the view center. The projector's offset from
	 * the screen center is then rescaled by metersPerPixel / zoomLevel: with 20000 and 25000, x
	 * 340 on a 480 screen becomes 240 + 100 * 0.8 = 320, and y is mirrored.
	 */
	public Point projectToScreen(GeoPoint point, Point target) {
		updateProjector();
		Point screenPoint = projector.geoToScreen(point, target);
		screenPoint.x = (int) (Math.floor(0.5
				+ this.width / 2.0
				+ (screenPoint.x - width / 2.0) * metersPerPixel
				/ viewState.zoomLevel));
		screenPoint.y = (int) (Math.floor(0.5
				+ this.height / 2.0
				- (screenPoint.y - height / 2.0) * metersPerPixel
				/ viewState.zoomLevel));

		return screenPoint;
	}

	/**
	 * Reverses projectToScreen: x 320 becomes 240 + 80 * 25000 / 20000 = 340 before the projector
	 * converts it.
	 */
	public GeoPoint projectToMap(Point point) {
		updateProjector();
		double mpp = metersPerPixel;
		tmpPoint3.x = (int) (width / 2.0 + Math.floor(0.5 + (point.x - width
				/ 2.0)
				* viewState.zoomLevel / mpp));
		tmpPoint3.y = (int) (height / 2.0 + Math.floor(0.5
				+ (height / 2.0 - point.y) * viewState.zoomLevel
				/ mpp));

		return projector.screenToGeo(tmpPoint3);
	}

	/**
	 * No switch is offered while a visible active layer's maxZoom masked with 0x11 is 16, or is 17
	 * outside mode 2. Otherwise tracking searches by zoom and free browsing searches nearest.
	 */
	private AbstractLayer findOverlay(Point mapPoint, Point tapPoint) {
		if ((activeLayer != null && activeLayer.isVisible()
				&& (activeLayer.maxZoom & 0x11) == 16)
				|| (activeLayer != null && activeLayer.isVisible()
						&& (activeLayer.maxZoom & 0x11) == 17 && this.gpsMode != 2))
			return null;

		return this.gpsMode > 0 ? findOverlayByZoom(mapPoint, tapPoint)
				: findNearestOverlay(mapPoint, tapPoint);
	}

	private AbstractLayer findOverlayByZoom(Point mapPoint, Point tapPoint) {
		boolean flagFound = false;
		int zoomLevel = viewState.zoomLevel;
		// Mode 1 uses the nearest search without a scale suggestion; only mode 2 runs the loop
		// below over hidden base layers.
		if (this.gpsMode == 1)
			return findOverlayAt(mapPoint);
		int currentDiff = activeLayer != null ? activeLayer
				.getBaseScale(this) : zoomLevel;
		AbstractLayer layer, bestLayer = null;
		ScaleBar scaleBar;
		for (int i = 0; i < engine.getVisibleMaps(0).size(); i++) {
			layer = (AbstractLayer) engine.getVisibleMaps(0)
					.get(i);
			scaleBar = (ScaleBar) layer;
			if (layer.minZoom != 0)
				continue;
			if (scaleBar.enabled)
				continue;

			if (scaleBar.hitTestAt(this,
					scaleBar.getMaxZoom(this)) == false)
				continue;
			if (layer.available == false)
				continue;
			if (layer.isVisible() == false)
				continue;
			int zoomFound = 0, step = 0;
			boolean inScale;
			// try the scale steps while the layer still accepts them
			do {
				inScale = scaleBar.hitTestAt(this, scaleBar
						.getBaseScale(this)
						* ScaleBar.SCALE_STEPS[step]);
				if (inScale) {
					zoomFound = ScaleBar.SCALE_STEPS[step]
							* scaleBar.getBaseScale(this);
				}
				step++;
			} while (inScale && ScaleBar.SCALE_STEPS[step - 1] != 1);

			if (zoomFound != 0) {
				inScale = true;
			}

			boolean isImage = false;
			if (mapPoint != null) {
				isImage = scaleBar.containsPoint(this, mapPoint);
			}
			if (inScale || isImage) {
				// For layers whose maxZoom masked with 0x11 is 17, any scale hit makes them best,
				// and currentDiff becomes the mean of the resolutions of the first map info's min
				// and max zoom.
				if ((layer.maxZoom & 0x11) == 17
						&& mapPoint != null
						&& (activeLayer == null || !activeLayer.containsPoint(this, mapPoint))
						&& layer != activeLayer) {
					if (inScale) {
						TileMapLayer tLayer = (TileMapLayer) layer;
						int tScale = OsmProjection.resolutionForZoom(((MapLabel) tLayer.mapInfos
								.get(0)).minZoom);
						currentDiff = (OsmProjection.resolutionForZoom(((MapLabel) tLayer.mapInfos
								.get(0)).maxZoom) + tScale) / 2;
						bestLayer = layer;
					} else {
						isImage = flagFound;
					}
				} else if (((layer.getBaseScale(this) < currentDiff) || (isImage && flagFound == false))
						&& (isImage || (inScale && flagFound == false))) {
					currentDiff = layer.getBaseScale(this);
					bestLayer = layer;
				} else {
					isImage = flagFound;
				}
			} else {
				isImage = flagFound;
			}

			if (layer == activeLayer) {
				if (tapPoint.x != 0) {
					tapPoint.x = zoomFound;
				}
			}
			// flagFound carries whether the latest choice contained mapPoint. Layers not chosen
			// copy it forward, so a layer that contains the point outranks later scale-only hits.
			flagFound = isImage;
		}

		return bestLayer;
	}

	/**
	 * Searches from the screen center, or from mapPoint while tracking. It runs only without a
	 * usable active layer, when the active layer misses that point, or at the minimum scale 250.
	 * Zooming in allows only base scales at or below the active layer's; zooming out, at or above.
	 * The smallest distance between base scale and zoom wins, and a layer containing the point is
	 * preferred.
	 */
	private AbstractLayer findNearestOverlay(Point mapPoint, Point tapPoint) {
		AbstractLayer best = null;
		int bestDiff = Integer.MAX_VALUE;
		viewMin.set(width >> 1, height >> 1);
		if (gpsMode > 0) {
			if (mapPoint != null)
				viewMin.set(mapPoint.x, mapPoint.y);
		}
		ScaleBar scaleBar;
		AbstractLayer layer;
		boolean flagFound = false;
		int currentDiff = activeLayer != null ? activeLayer
				.getBaseScale(this) : 0;
		if (activeLayer == null
				|| activeLayer.getItemIndex(this, viewState.zoomLevel) == Integer.MIN_VALUE
				|| (activeLayer.containsPoint(this, viewMin) == false || viewState.zoomLevel == 250)) {
			boolean smaller, greater;
			smaller = viewState.zoomLevel < lastScale;
			greater = viewState.zoomLevel > lastScale;

			for (int i = 0; i < engine.getVisibleMaps(0).size(); i++) {
				layer = (AbstractLayer) engine.getVisibleMaps(0).get(i);
				scaleBar = (ScaleBar) layer;
				boolean inArea;
				if (layer.minZoom == 0 && layer.available && layer.isVisible()) {
					boolean inScale = scaleBar.hitTestAt(this,
							scaleBar.getBaseScale(this));
					inArea = scaleBar.containsPoint(this, viewMin);
					if ((inScale || inArea)
							&& (activeLayer == null
									|| greater && layer.getBaseScale(this) >= currentDiff
									|| smaller && layer.getBaseScale(this) <= currentDiff
									|| !scaleBar.enabled && activeLayer != null
											&& !activeLayer.containsPoint(this, viewMin)
									|| !scaleBar.enabled && activeLayer != null
											&& !activeLayer.hitTestAt(this, viewState.zoomLevel))
							&& layer != activeLayer
							&& (Math.abs(layer.getBaseScale(this)
									- viewState.zoomLevel) < bestDiff
									|| (inArea && flagFound == false))
							&& (inArea || inScale && flagFound == false)) {
						bestDiff = Math.abs(layer.getBaseScale(this)
								- viewState.zoomLevel);
						best = layer;
					} else {
						inArea = flagFound;
					}
				} else {
					inArea = flagFound;
				}
				flagFound = inArea;
			}

			// A winner with no item at this zoom is checked against its nearer zoom limit. When
			// not tracking and that limit is more than 25% away, the winner is dropped unless
			// maxZoom bit 0 is set. Otherwise the limit becomes the scale suggestion: zoom 20000
			// with a minimum of 24000 is 20% away, so 24000 is suggested.
			if (best != null && best != activeLayer
					&& best.getItemIndex(this, viewState.zoomLevel) == Integer.MIN_VALUE) {
				if (Math.abs((((ScaleBar) best).getMinZoom(this))
						- viewState.zoomLevel) < Math
						.abs((((ScaleBar) best).getMaxZoom(this))
								- viewState.zoomLevel)) {
					double percentDiff = Math
							.abs((double) ((ScaleBar) best).getMinZoom(this)
									- viewState.zoomLevel)
							* 100.0 / viewState.zoomLevel;
					if (gpsMode <= 0 && !(percentDiff <= 25.0)) {
						if ((best.maxZoom & 1) == 0)
							best = null;
					} else if (tapPoint != null && tapPoint.x != 0) {
						tapPoint.x = ((ScaleBar) best).getMinZoom(this);
					}
				} else {
					double percentDiff = Math
							.abs((double) ((ScaleBar) best).getMaxZoom(this)
									- viewState.zoomLevel)
							* 100.0 / viewState.zoomLevel;
					if (gpsMode <= 0 && !(percentDiff <= 25.0)) {
						if ((best.maxZoom & 1) == 0)
							best = null;
					} else if (tapPoint != null && tapPoint.x != 0) {
						tapPoint.x = ((ScaleBar) best).getMaxZoom(this);
					}
				}
			}
		}
		// Recorded even when no search ran, so the next call compares against the current zoom.
		lastScale = viewState.zoomLevel;
		return best;
	}

	/**
	 * A null tapPoint means no scale suggestion is written.
	 */
	private AbstractLayer findOverlayAt(Point mapPoint) {
		return this.findNearestOverlay(mapPoint, null);
	}

	/**
	 * layerIndex is the 1-based position of the active layer in the refilled list and stays 0 for
	 * an empty list. The text, for example "2/" above "5", is set only when index or count
	 * changed.
	 */
	private void updateLayerCounter(Canvas canvas) {
		layout.mapFragment.fillAvailableItems(layerList);
		layerCount = layerList.size();
		layerIndex = 0;
		if (layerCount >= 1) {
			for (int i = 0; i < layerList.size(); i++) {
				if (i >= layerCount)
					break;
				if (layerList.get(i) == this.getActiveLayer()) {
					layerIndex = i;
					break;
				}
			}
			layerIndex++;
		}
		if (layout != null)
			if (layout.quickSelectButton != null)
				if (layerIndex != lastLayerIndex
						|| layerCount != lastLayerCount) {
					layout.quickSelectButton.setText(String.format("%d/\n%d",
							layerIndex, layerCount));
				}

		lastLayerIndex = layerIndex;
		lastLayerCount = layerCount;
	}

	/**
	 * Draws a range ring and a bearing line at tPoint. The local metersPerPixel uses the same
	 * formula as updateScaleBarText without the per-centimetre factor. Radius 0.5 at 10 gives 1852
	 * * 0.5 / 10 = 92 px.
	 */
	public void drawScaleCircle(float scaleRadius, Canvas canvas2, Paint paint,
			Point tPoint, int bearing) {
		int circleSize;
		float metersPerPixel;
		if (activeLayer != null)
			metersPerPixel = ((float) activeLayer.getView(this).scaleAt(viewState.centerLongitude,
					viewState.centerLatitude) * viewState.zoomLevel)
					/ activeLayer.getBaseScale(this);
		else
			metersPerPixel = ((float) projector.scaleAt(viewState.centerLongitude,
					viewState.centerLatitude) * viewState.zoomLevel)
					/ this.metersPerPixel;
		// radius is given in nautical miles
		circleSize = (int) (1852.0f * scaleRadius / metersPerPixel);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dashUnit);
		paint.setPathEffect(dashEffectPlain);
		paint.setColor(Color.BLACK);
		// Black then red with phase-shifted dashes give an alternating striped ring.
		canvas2.drawCircle(tPoint.x, tPoint.y, circleSize, paint);
		paint.setPathEffect(dashEffectOffset);
		paint.setColor(Color.RED);
		canvas2.drawCircle(tPoint.x, tPoint.y, circleSize, paint);

		lineCoords[0] = tPoint.x;
		lineCoords[1] = tPoint.y;
		// The line is as long as the screen diagonal, so it reaches the edge from any point on
		// screen. Bearing 0 points right and 90 points up, because y is subtracted.
		int diag = (int) Math.sqrt((width * width) + (height * height));
		lineCoords[2] = lineCoords[0]
				+ (float) (diag * Math.cos((float) bearing * Math.PI / 180.0)); // px
		lineCoords[3] = lineCoords[1]
				- (float) (diag * Math.sin((float) bearing * Math.PI / 180.0)); // py
		paint.setStrokeWidth(crossWidth);

		paint.setPathEffect(dashEffectPlain);
		paint.setColor(Color.BLACK);
		canvas2.drawLines(lineCoords, 0, 4, paint);
		paint.setPathEffect(dashEffectOffset);
		paint.setColor(Color.RED);
		canvas2.drawLines(lineCoords, 0, 4, paint);
		// The paint belongs to the caller, so its path effect is cleared afterwards.
		paint.setPathEffect(null);
	}

	/**
	 * Anchors fix 0 to the view center at the screen center, and derives the angle factors and
	 * Mercator center from the nearest whole OSM zoom level.
	 */
	private void updateProjector() {
		projector.fixes.get(0).screenX = this.width / 2;
		projector.fixes.get(0).screenY = this.height / 2;
		projector.fixes.get(0).geoX = viewState.centerLongitude;
		projector.fixes.get(0).geoY = viewState.centerLatitude;
		int zoom = OsmProjection.zoomForResolution((int) (double) viewState.zoomLevel);
		// Each zoom step halves inverseSinAngle: zoom 0 gives worldSize*360/256, zoom 1 gives
		// worldSize*360/512. inverseCosAngle is negated because screen y grows downward.
		projector.inverseSinAngle = projector.metersPerDegree * 360.0 / ((1 << zoom) * 256);
		projector.inverseCosAngle = -projector.inverseSinAngle;
		// Mercator y of the center latitude: ln(tan(lat) + sec(lat))
		projector.mercatorCenterY = projector.fixes.get(0).geoY;
		projector.mercatorCenterY /= 1.7453292519943295E06;
		projector.mercatorCenterY *= Math.PI;
		projector.mercatorCenterY /= 180.0;
		projector.mercatorCenterY = Math.log(Math
				.tan(projector.mercatorCenterY)
				+ 1.0 / Math.cos(projector.mercatorCenterY));

		// Converting the scale to a zoom and back snaps it to that zoom's resolution; the
		// projection methods then correct for the remaining difference from the exact scale.
		metersPerPixel = OsmProjection.resolutionForZoom(OsmProjection
				.zoomForResolution(viewState.zoomLevel));
	}
}

/*
 * Draws a bitmap loaded from imagePath as a map layer, framed by a status-colored border and its
 * label. draw turns the requested view rectangle into image pixels through geographic coordinates
 * (toScreenRect), clips it to the image extent and bounds2, derives source offsets, and drawBitmap
 * maps that part back into the view (toMapRect). The image is decoded when the first view attaches
 * and recycled when the last one leaves. Image bounds are y-up: bottom is 0 and top is the image
 * height.
 */
package com.brilalix.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.GeoPoint;

import java.io.FileInputStream;
import java.io.InputStream;

public class WatermarkImageLayer extends ScaleBar {
	
	/**
	 * Built once by the first instance and shared by every later one.
	 */
	public static BitmapDrawable watermarkDrawable=null;

	Paint paint = new Paint();

	/**
	 * Source offsets of the clipped rectangle within the bitmap, set in draw and read by
	 * drawBitmap.
	 */
	protected int offsetX;
	protected int offsetY;

	/**
	 * Scratch objects reused on each draw; toScreenRect and toMapRect return screenRect and
	 * mapRect themselves, so each call overwrites the previous result.
	 */
	private CoordConverter tileHelper = new CoordConverter();
	private GeoPoint geoPoint = new GeoPoint();
	private Point bottomLeftPoint = new Point();
	private Point topRightPoint = new Point();
	private Point tileOrigin = new Point();
	
	private Rect labelRect = new Rect();
	
	private Rect screenRect = new Rect();
	private Rect mapRect = new Rect();

	private Point topLeftPoint = new Point();
	private Point bottomRightPoint = new Point();
	private GeoPoint topLeftGeo = new GeoPoint();
	private GeoPoint bottomRightGeo = new GeoPoint();
	
	private Rect destRect= new Rect();
	public String sourcePath;


	public WatermarkImageLayer() {
		super();

		bounds2.left = 0;
		bounds2.right = 0;
		bounds2.top = 0;
		bounds2.bottom = 0;
		
		minZoom = 0;

		if (watermarkDrawable == null) {

			watermarkDrawable = new BitmapDrawable(Bitmap.createBitmap(256, 256,
					Bitmap.Config.RGB_565));
			watermarkDrawable.getBitmap().eraseColor(AndroidTrackingView.BACKGROUND_COLOR);
			
			// The Paint is styled only here, so later instances start from a default Paint until
			// drawBorderAndLabel sets it.
			paint.setAntiAlias(true);
			paint.setColor(0xFF00A000);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(28);
			
			Canvas c = new Canvas(watermarkDrawable.getBitmap());
			c.drawText("Please use", 128, 64, paint);
			c.drawText("unlimited", 128, 128, paint);
			c.drawText("GPS-Mate", 128, 192, paint);
			
	        RectF rect=new RectF();
	        rect.top=5;
	        rect.left=5;
	        rect.bottom=251;
	        rect.right=251;

	        // A 16-pixel stroke on a rectangle inset 5 pixels spans 8 pixels either side, so 3
	        // pixels of it fall past the bitmap edge.
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(16);
	        paint.setColor(0xFF92BAFF);
	        c.drawRect(rect, paint);    
	        c.drawRoundRect(rect, 20, 20,paint);    


		}

	}

	/**
	 * Loading happens only when no view was attached before the call; a failure to open or decode,
	 * including OutOfMemoryError, is swallowed.
	 */
	@Override
	public void addView(MapController view) {
		if (hasViews()) {
			super.addView(view);
		} else {
			super.addView(view);

				try {
					InputStream is;
						is = new FileInputStream(imagePath);
					tag = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
				}

			
		// bounds2 covers the whole image, y-up: an 800 by 600 image gives left 0, right 800,
		// bottom 0, top 600.
		if (tag != null) {
			bounds2.left = 0;
			bounds2.bottom = 0;
			bounds2.right = ((Bitmap) tag).getWidth();
			bounds2.top = ((Bitmap) tag).getHeight();
		} 
		
		}
	}

	@Override
	public boolean removeView(MapController view) {
		// When the last view is removed, the Bitmap in tag is recycled and tag is cleared.
		boolean removed = super.removeView(view);
		if (!hasViews() && tag != null) {
			((Bitmap) tag).recycle();
			tag = null;
		}
		return removed;
	}

	@Override
	public void draw(MapController view, Rect r) {

		// The frame is drawn before the checks so hidden or unavailable layers still show their
		// status color.
		drawBorderAndLabel(view);

		if (!isActiveNow() || !isVisible() || !available)
			return;

		if (getItemIndex(view, view.viewState.zoomLevel) == Integer.MIN_VALUE)
			return;

		Rect br;
		br = toScreenRect(view, r);

		if (isVisible() && hasViews()) {
			
			// Rectangles wholly outside the 0..endX by 0..endY extent are dropped and the rest
			// clamped; with endX 800, left -50 becomes 0.
			if (br.left >= endX || br.right < 0) {
				return;
			}
			if (br.bottom >= endY || br.top < 0) {
				return;
			}

			if (br.left < 0)
				br.left = 0;
			if (br.right > endX)
				br.right = endX;

			if (br.bottom < 0)
				br.bottom = 0;
			if (br.top > endY)
				br.top = endY;

			// With fixedOffset, a rectangle reaching beyond bounds2 resets the bounds to the full
			// image and zeroes the offsets; otherwise offsets are measured from bounds2, turning
			// the y-up top into a row from the top, so top 600 and br.top 450 give offsetY 150.
			if (fixedOffset) {
				if (br.left<bounds2.left || br.right>bounds2.right ||
				br.bottom<bounds2.bottom || br.top>bounds2.top){
				resetImageBounds(imagePath, br,view.drawState.drawFlag);
				offsetY = 0;offsetX =0;
			} else {

				offsetX = br.left - bounds2.left;
				offsetY = bounds2.top - br.top;
			}

			} else {

				// Without fixedOffset the rectangle is clamped into bounds2 before the offsets are
				// taken.
				if (br.left < bounds2.left)
					br.left = bounds2.left;
				if (br.right > bounds2.right)
					br.right = bounds2.right;
				if (br.bottom < bounds2.bottom)
					br.bottom = bounds2.bottom;
				if (br.top > bounds2.top)
					br.top = bounds2.top;

				offsetX = br.left - bounds2.left;
				offsetY = bounds2.top - br.top;
			}

			if (tag != null) {
				drawBitmapSimple(view, br, true);
			}
				drawBorderAndLabel(view);

		}
	}
	
	/**
	 * Frames the layer's full pixel extent, converted through geographic coordinates into the
	 * view's screen, with two rectangles 2 pixels apart, and clips the label into a 20-pixel strip
	 * along the bottom; when anchor is null it also reports the view centre's layer point through
	 * onLayerPoint.
	 */
	protected void drawBorderAndLabel(MapController view) {

		// The zone comes from the first anchor of primaryView, so its anchors list must not be
		// empty.
		tileHelper.convert(view.viewState.centerLatitude,view.viewState.centerLongitude,(byte)primaryView.anchors.get(0).zone);

		if (anchor == null) {
			geoPoint.longitude = view.viewState.centerLongitude;
			geoPoint.latitude = view.viewState.centerLatitude;
			geoPoint.easting = tileHelper.getEasting();
			geoPoint.northing = tileHelper.getNorthing();
			geoPoint.utmZone = (short) tileHelper.getZone();
			geoPoint.utmBand = (short) tileHelper.getBand();
			view.onLayerPoint(this, primaryView.geoToScreen(geoPoint, tileOrigin));
		}
			
		int color=0;
		
		// red: unavailable, green: selected layer, black: visible, yellow: hidden
		if(!available){
			color=0xFFFF0000;
		} else if(isVisible()){
			if(this == view.getActiveLayer())
				color=0xFF00A000;
			else
				color=0xFF000000;
		}else{
			color=0xFFFFFF00;
		}

		int padding=1;
		int margin=2;
		
		bottomLeftPoint.x=0;
		bottomLeftPoint.y=endY;
		topRightPoint.x=endX;
		topRightPoint.y=0;
		
	    geoPoint=primaryView.screenToGeo(bottomLeftPoint, false, geoPoint);
		// isFeatureDisabled picks projectToScreen over toScreenPoint here, as in toScreenRect and
		// toMapRect.
		if(MapController.isFeatureDisabled())
			bottomLeftPoint=view.projectToScreen(geoPoint, bottomLeftPoint);
		else
			bottomLeftPoint=view.toScreenPoint(geoPoint, bottomLeftPoint);

	    geoPoint=primaryView.screenToGeo(topRightPoint, false, geoPoint);
		if(MapController.isFeatureDisabled())
			topRightPoint=view.projectToScreen(geoPoint, topRightPoint);
		else
			topRightPoint=view.toScreenPoint(geoPoint, topRightPoint);
	    
		paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        view.canvas.drawRect(bottomLeftPoint.x, bottomLeftPoint.y, topRightPoint.x, topRightPoint.y, paint);     

        view.canvas.drawRect(bottomLeftPoint.x+padding+padding, bottomLeftPoint.y-padding-padding, topRightPoint.x-padding-padding, topRightPoint.y+padding+padding, paint);     
        
        // A frame from x 10 to 500 and y 20 to 400 gives a label rectangle left 14, right 496,
        // bottom 399, top 379.
        labelRect.left=Math.min(bottomLeftPoint.x, topRightPoint.x)+margin+margin;
        labelRect.bottom=Math.max(bottomLeftPoint.y, topRightPoint.y)-margin+padding;
		labelRect.right=Math.max(bottomLeftPoint.x, topRightPoint.x)-margin-margin;
        labelRect.top=labelRect.bottom-20;

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paint.setColor(0xFF000000);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(18);

        view.canvas.save();
        view.canvas.clipRect(labelRect);
        view.canvas.drawText(label, labelRect.left, labelRect.bottom, paint);        
		view.canvas.restore();
        
	}
	
	/**
	 * Converts a rectangle in the view's screen coordinates into the layer's image pixels: each
	 * corner goes to geographic coordinates through the view, then to pixels through primaryView.
	 */
	Rect toScreenRect(MapController view, Rect r) {
			
			topLeftPoint.x = r.left;
			topLeftPoint.y = r.top;
			
			bottomRightPoint.x = r.right;
			bottomRightPoint.y = r.bottom;
			
			//convert from active view coordinates to geo

			if(MapController.isFeatureDisabled()){
				topLeftGeo=view.projectToMap(topLeftPoint);
				bottomRightGeo=view.projectToMap(bottomRightPoint);
			}else{

				Point p;
		
				p=view.toLayerPointScaled(topLeftPoint,this,false);
				topLeftGeo = primaryView.screenToGeo(p,false,topLeftGeo);
					
				p=view.toLayerPointScaled(bottomRightPoint, this,false);
				bottomRightGeo = primaryView.screenToGeo(p,false,bottomRightGeo);

			}
			
			//convert again to layer view coordinates
			
			topLeftPoint = primaryView.geoToScreen(topLeftGeo,topLeftPoint);
			bottomRightPoint = primaryView.geoToScreen(bottomRightGeo,bottomRightPoint);
			
			screenRect.left = topLeftPoint.x;
			screenRect.top = topLeftPoint.y;
			screenRect.right = bottomRightPoint.x;
			screenRect.bottom = bottomRightPoint.y;
			return screenRect;

		}
	
	/**
	 * The reverse of toScreenRect: image pixels go through primaryView to geographic coordinates,
	 * then to the view's screen.
	 */
	Rect toMapRect(MapController view, Rect r) {
			
			topLeftPoint.x = r.left;
			topLeftPoint.y = r.top;
			
			bottomRightPoint.x = r.right;
			bottomRightPoint.y = r.bottom;
			
			topLeftGeo = primaryView.screenToGeo(topLeftPoint,false,topLeftGeo);
			bottomRightGeo = primaryView.screenToGeo(bottomRightPoint,false,bottomRightGeo);
				
			if(MapController.isFeatureDisabled()){
				topLeftPoint=view.projectToScreen(topLeftGeo, topLeftPoint);
				bottomRightPoint=view.projectToScreen(bottomRightGeo, bottomRightPoint);
			} else {
				topLeftPoint=view.toScreenPoint(topLeftGeo, topLeftPoint);
				bottomRightPoint=view.toScreenPoint(bottomRightGeo, bottomRightPoint);
			}
			
			mapRect.left = topLeftPoint.x;
			mapRect.top = topLeftPoint.y;
			mapRect.right = bottomRightPoint.x;
			mapRect.bottom = bottomRightPoint.y;
			return mapRect;
		}
	
	/**
	 * Resets endX, endY and bounds2 to the full loaded bitmap, y-up as in addView; tag must hold a
	 * Bitmap.
	 */
	@Override
	public void resetImageBounds(String imageFile, Rect r,boolean force) {

		endX = (((Bitmap) tag).getWidth());
		endY = (((Bitmap) tag).getHeight());

		bounds2.bottom = 0;
		bounds2.left = 0;
		bounds2.right = endX;
		bounds2.top = endY;	
	
	}

	protected void drawBitmap(MapController view, Rect br, boolean interpolate,boolean flicker) {

		Rect tr = toMapRect(view, br);
		
		destRect.set(br);
		
		// The source rectangle starts at the offsets and keeps br's size, its height being top
		// minus bottom because br is y-up; offsets (100, 150) with br 300 wide and 300 high give
		// source (100, 150) to (400, 450).
		destRect.left=offsetX;
		destRect.top=offsetY;
		destRect.right = destRect.left + (br.right - br.left);
		destRect.bottom = destRect.top + (br.top - br.bottom);


		paint.setFilterBitmap(true);
		view.canvas.drawBitmap(((Bitmap)tag), destRect, tr, paint);

	}

	protected void drawBitmapSimple(MapController view, Rect br,boolean flicker) {
		drawBitmap(view, br, flicker, false);
	}
	
	protected boolean hitTest(int x, int y) {
		return false;
	}

}

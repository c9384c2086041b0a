/*
 * Draws map markers: an icon scaled by display density and standing on the first corner, plus an
 * optional translucent rounded label box above it. Icons come from two maps filled by loadIcons,
 * which empties a map and, for the fallback map, adds a bundled drawable under the default key
 * before a thread scans a directory. A lookup tries the primary map, then the fallback map, then
 * the default key. The Paint, Point and Rect fields are reused by every draw call.
 */
package com.brilalix.mapoverlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brilalix.app.AppState;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

public class MarkerRenderer {
	/**
	 * Key under which loadIcons seeds the fallback map; drawIcon uses it when the marker's own key
	 * finds nothing.
	 */
	public static String defaultIconKey = "unknown"; 
	public TreeMap primaryIcons;
	public TreeMap fallbackIcons;
	protected static MarkerRenderer instance;
	private Paint paint = new Paint();
	private TextPaint textPaint = null;
	private Point direction = new Point();
	private Point anchor = new Point();
	private RectF textRect  = new RectF();
	private Point iconSize = new Point(16, 37);
	private Rect iconSrcRect = new Rect();
	
	/**
	 * Creates the shared instance lazily from LabelLayer on the first call.
	 */
	public static MarkerRenderer getInstance()
	{
		if (instance == null)
			instance = com.brilalix.mapengine.LabelLayer.getInstance(); // one shared LabelLayer
		return instance;
	}
	
	protected MarkerRenderer()
	{
		if (primaryIcons == null)
			primaryIcons = new TreeMap(new CaseInsensitiveComparator());
		if (fallbackIcons == null)
			fallbackIcons = new TreeMap(new CaseInsensitiveComparator());
	}
	
	public Vector pending = new Vector();
	
	protected void draw(Canvas canvas, MarkerGeometry markerInfo)
	{
		drawMarker(canvas, markerInfo, null);
	}
	
	/**
	 * direction records which side of corner 0 corner 1 lies on. Example: dx 5, dy -3 gives (0,1);
	 * dx -5, dy -3 gives (1,1); dx -5, dy 3 gives (1,0); dx 0 or more with dy 0 or more gives
	 * (0,0).
	 */
	public void drawMarker(Canvas canvas, MarkerGeometry markerInfo, Bitmap icon) 
	{
		int dx = markerInfo.corners[1].x - markerInfo.corners[0].x;
 	    int dy = markerInfo.corners[1].y - markerInfo.corners[0].y;
 	    direction.y = 0;
 	    direction.x = 0;
 	    if (dx >= 0 && dy < 0)
 	    	direction.y = 1;
 	    else if (dx < 0 && dy < 0)
 	    {
 	    	direction.x = 1;
 	    	direction.y = 1;
 	    }
 	    else if (dx < 0 && dy >= 0)
 	    	direction.x = 1;
 	    // The returned icon height lets the label box sit right above the icon.
 	    int iconHeight = drawIcon(canvas, markerInfo.iconKey, markerInfo.corners, direction, markerInfo.bounds, anchor, icon);
		if (AppState.showPoiName)
		{
			if (markerInfo.text != null && !markerInfo.text.equals(""))
			{
				// Three density-scaled pixels serve as text padding and as the corner radius; at
				// density 2 that is 6 px.
				float mx = 3 * AppState.densityScale;
				paint.setColor(Color.WHITE);
		    	paint.setTextAlign(Align.LEFT);
		    	paint.setTextSize(12 * AppState.densityScale);
				// The TextPaint copies paint's settings once, on first use, so later changes to
				// paint do not reach it.
				if (textPaint == null)
					textPaint = new TextPaint(paint);
           		// Text wraps at 90 percent of the canvas width; the box width follows the first
           		// line only, while its height covers every line.
           		StaticLayout layout = new StaticLayout(markerInfo.text, textPaint, canvas.getWidth()*9/10, Alignment.ALIGN_NORMAL, 1, 0, false);
           		float textWidth = layout.getLineWidth(0);
           		// Example: corner x 100, text width 40 and mx 3 give a box from 77 to 123.
           		textRect.left = markerInfo.corners[0].x - textWidth/2 - mx;
           		textRect.right = textWidth/2 + markerInfo.corners[0].x + mx;
           		// The box bottom sits iconHeight above the anchor. Its height is the layout
           		// height plus two paddings.
           		textRect.top = markerInfo.corners[0].y - layout.getHeight() - iconHeight - 2*mx;
           		textRect.bottom = markerInfo.corners[0].y - iconHeight;
           		// Color.TRANSPARENT is 0, so the sum is black at alpha 0x80.
           		paint.setColor(Color.TRANSPARENT+Color.argb(0x80, 0, 0, 0));
           		canvas.drawRoundRect(textRect, mx, mx, paint);
           		// save and restore keep the translation from affecting later drawing on the
           		// canvas.
           		canvas.save();
           		canvas.translate(textRect.left+mx, textRect.top+mx);
           		layout.draw(canvas);
           		canvas.restore();        			
 	 	    }
		}
	}
	
	public Bitmap getIcon(String key)
	{
		return getIcon(key, false);
	}
	/**
	 * With fallbackOnly true only primaryIcons is searched; otherwise a miss there falls through
	 * to fallbackIcons.
	 */
	public Bitmap getIcon(String key, boolean fallbackOnly)
	{
		Bitmap icon = (Bitmap) primaryIcons.get(key);
		if (icon == null && !fallbackOnly)
		{
			icon = (Bitmap) fallbackIcons.get(key);
		}
		return icon;
	}
	
	/**
	 * Returns the drawn height. All four bounds edges are finally set from the bitmap itself: half
	 * its pixel size times densityScale, centred on corner 0 with the bottom edge on it. Example:
	 * a 48x64 icon at density 1.5 becomes 36x48 and spans x-18 to x+18 and y-48 to y. If neither
	 * the key nor the default key yields an icon, getWidth throws NullPointerException.
	 */
	public int drawIcon(Canvas canvas, String iconKey, Point[] corners, Point direction, Rect bounds, Point anchor, Bitmap icon)
	{
		int touchOffset;
		touchOffset = (int)(20f*AppState.densityScale);
		if (iconSize.x < 0)
		{
	 	    bounds.left = corners[1].x - direction.x*touchOffset; 
	 	    bounds.top = corners[1].y - direction.y*touchOffset;
	 	    // anchor is a parameter, so this only rebinds the local reference; the caller's Point
	 	    // is left unchanged.
	 	    anchor = corners[1];
		}
		else
		{
	 	    bounds.left = (int)(corners[0].x - (iconSize.x >> 1) * AppState.densityScale); 
	 	    bounds.top = (int)(corners[0].y - (iconSize.y >> 1) * AppState.densityScale);
	 	    anchor = corners[0];
			direction.x = direction.y = 0;
		}
 	    bounds.right = bounds.left + 32;
 	    bounds.bottom = bounds.top + 37; 	
    	paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
    	paint.setTextAlign(Align.CENTER);
		if (icon == null)
			icon = getIcon(iconKey);
		if (icon == null)
			icon = getIcon(defaultIconKey);
		iconSrcRect.left = 0;
		iconSrcRect.top = 0;
		iconSrcRect.right = icon.getWidth(); 
		iconSrcRect.bottom = icon.getHeight();
		int imageW;
		imageW = (int)(icon.getWidth() * AppState.densityScale / 2);
 		bounds.left = corners[0].x - (imageW >> 1);
		bounds.right = bounds.left + imageW;  
 		int imageH;
		imageH = (int)(icon.getHeight() * AppState.densityScale / 2);
		bounds.top = corners[0].y - imageH; 
		bounds.bottom = bounds.top + imageH;  
 		canvas.drawBitmap(icon, iconSrcRect, bounds, paint);
		return imageH;
	}

	/**
	 * Empties the map at once and refills it on a thread, so lookups miss until the scan reaches
	 * each file. The fallback map gets the bundled icon first, so the default key resolves right
	 * away.
	 */
	public void loadIcons(String dirPath, TreeMap icons)
	{
		icons.clear();
		if (icons == this.fallbackIcons)
		{
			Bitmap icon = BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), com.brilalix.gpsmated.R.drawable.qm);
			// Density 240 is DENSITY_HIGH, which sets how the canvas scales this bitmap.
			icon.setDensity(240);	
			fallbackIcons.put(defaultIconKey, icon);
		}
		new Thread(new DirectoryLoadTask(this, dirPath, icons)).start();
	}
	
	/**
	 * Keys are the file name without its last extension, e.g. Fuel.png gives Fuel; only names
	 * ending in .png or .PNG are loaded. If the directory is missing, listFiles returns null and
	 * the first access throws, leaving the map as it was. A file that fails to decode is stored
	 * with a null bitmap.
	 */
	final void scanIconDirectory(String dirPath, TreeMap icons)
	{
		int i = 0;
		File dirFiles = new File(dirPath);
		File[] files = dirFiles.listFiles();
		// runs until the index leaves the array and the exception ends the scan
	    try
	    {
		    do
		    {
		    	if (files[i].isFile()) 
		    	{
		    		if (files[i].getName().endsWith(".PNG") || files[i].getName().endsWith(".png"))
		    		{
		    			String base = new String();
		    			base = files[i].getName().substring(0, files[i].getName().lastIndexOf("."));
		    			icons.put(base, BitmapFactory.decodeFile(files[i].getAbsolutePath()));
		    		}
		    	}
		    	i++;
		    }
		    while (1 > 0);
	    }
	    catch (Exception e)
	    {
	    }
	}
}

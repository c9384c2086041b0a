/*
 * Draws a direction arrow as two triangles that share the edge running back from the tip, rotated
 * by angle degrees and moved to pt. The upper triangle is filled with colorFront. The lower one is
 * filled with colorBack and then outlined in colorFront.
 */
package com.brilalix.mapoverlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.brilalix.app.AppState;

public class ArrowRenderer {
	private static int colorFront = 0xAA000000;
	private static int colorBack = 0xAAFFFFFF;
	
	private Path upperTemplate = null;
	private Path lowerTemplate = null;
	Path upperPath = new Path();
	Path lowerPath = new Path();
	
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();
	private int lastSize = -1;
	
	public void draw(Canvas canvas, Point pt, int sz, int angle) {
		int halfSize = sz / 2;
		// The templates depend only on sz, so they are rebuilt only when sz changes; lastSize
		// starts at -1, which forces a build on the first call.
		if (lastSize != sz) {
			upperTemplate = null;
			lowerTemplate = null;
		}
		lastSize = sz;
		while (angle < 0) angle += 360;
		// The loop above raises a negative angle by 360 until it is not negative, e.g. -90 becomes
		// 270; the remainder then keeps the angle below 720.
		angle = angle % 720;
		
		if (upperTemplate == null) {
			upperTemplate = new Path();
			// For sz = 60, halfSize = 30, so the upper triangle is (30,0), (-20,0), (-30,20) and the
			// lower one ends at (-30,-20) instead.
			upperTemplate.moveTo(halfSize + 0, 0);
			upperTemplate.lineTo(halfSize + (-5 * sz / 6), 0);
			upperTemplate.lineTo(halfSize + (-1 * sz),sz / 3);
			upperTemplate.close();				
		}
		
		if (lowerTemplate == null) {
			lowerTemplate = new Path();
			lowerTemplate.moveTo(halfSize + 0, 0);
			lowerTemplate.lineTo(halfSize + (-5 * sz / 6), 0);
			lowerTemplate.lineTo(halfSize + (-1 * sz),-sz / 3);
			lowerTemplate.close();				
		}
		// The rotation turns the template about its origin, and the translation then moves that
		// origin to pt, so the arrow turns around pt.
		matrix.reset();
		matrix.preRotate(angle);
		matrix.postTranslate(pt.x, pt.y);

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// Each template is copied into a reusable path before it is transformed, so the cached
		// shapes stay unrotated.
		upperPath.set(upperTemplate);
		upperPath.transform(matrix);
		lowerPath.set(lowerTemplate);
		lowerPath.transform(matrix);	
		paint.setColor(colorFront);
		canvas.drawPath(upperPath, paint);
		paint.setColor(colorBack);
		canvas.drawPath(lowerPath, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colorFront);
		// The outline is 1 pixel wide below size 50 and AppState.densityScale from 50 up.
		paint.setStrokeWidth(sz<50?1:AppState.densityScale);
		canvas.drawPath(lowerPath, paint);
	}
}

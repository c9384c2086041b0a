/*
 * Draws a rotated marker made of a colored ring, a two-stroke tip and a thin black outline with a
 * small cross at its center. drawMarker builds the shape in local coordinates in shape, rotates
 * and shifts it into points, then draws from points, so both arrays are reused fields.
 */
package com.brilalix.mapoverlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.brilalix.app.AppState;

public class MarkerPainter {

	Paint paint=new Paint();
	
	float[] shape=new float[22];
	float[] points=new float[22];
	
	/**
	 * Negative angles are raised in steps of 360 until non-negative. quarterWidth is a quarter of
	 * width, so width 40 gives 10.
	 */
	public void drawMarker(Canvas cv,Point pos,int width,int angle,int offset,boolean hilite,int color) {
		// Integer division, so width 6 gives 1, and seven tenths of that give 0.
		int quarterWidth=width/4;
		while (angle<0) angle=angle+360;
		angle=angle%720;
		
		// c is the fixed pixel gap between the colored tip points and the black outline points set
		// further out.
		int c=2;
		shape[0]=offset+0;shape[1]=0;
		shape[2]=offset+quarterWidth*7/10+c;shape[3]=quarterWidth*7/10;
		shape[4]=offset+width*2/3;shape[5]=0;
		shape[6]=offset+quarterWidth*7/10+c;shape[7]=-quarterWidth*7/10;
		shape[8]=offset+quarterWidth*7/10+c;shape[9]=quarterWidth*7/10+c;
		shape[10]=offset+width*2/3+c;shape[11]=0;
		shape[12]=offset+quarterWidth*7/10+c;shape[13]=-quarterWidth*7/10-c;
		shape[14]=offset-quarterWidth-c*2;shape[15]=quarterWidth+c*2;
		shape[16]=offset-quarterWidth-c*2;shape[17]=-quarterWidth-c*2;
		shape[18]=offset+width*2/3+c*2;shape[18]=quarterWidth+c*2;
		shape[20]=offset+width*2/3+c*2;shape[21]=-quarterWidth-c*2;
			
		// Each x,y pair is turned counterclockwise by angle, then y is subtracted from pos.y
		// because screen y grows downward: width 40, offset 0 and angle 90 move the tip (26,0) to
		// 26 pixels above pos.
		for (int i=0;i<=20;i+=2) {
			points[i]=(float)(shape[i]*Math.cos((float)angle*Math.PI/180)-shape[i+1]*Math.sin((float)angle*Math.PI/180));
			points[i+1]=(float)(shape[i]*Math.sin((float)angle*Math.PI/180)+shape[i+1]*Math.cos((float)angle*Math.PI/180));			
			points[i]+=pos.x;
			points[i+1]=pos.y-points[i+1];			
		}
		
		// With a null canvas only points is filled and nothing is drawn.
		if (cv!=null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(color);
			// Count 4 draws one segment, so values 2 to 5 and 4 to 7 give the two tip strokes,
			// which meet at points[4],points[5].
			cv.drawLines(points,2,4,paint);
			cv.drawLines(points,4,4,paint);
			cv.drawCircle(points[0],points[1],quarterWidth,paint);
			paint.setStrokeWidth(1);
			paint.setColor(Color.BLACK);
			cv.drawCircle(points[0],points[1],quarterWidth+2,paint);
			cv.drawLines(points,8,4,paint);
			cv.drawLines(points,10,4,paint);
			
			// Once the outline is drawn, values 2 to 5 are reused for an X reaching 3 scaled
			// pixels each way from the center.
			points[2]=points[0]-3*AppState.densityScale;points[3]=points[1]-3*AppState.densityScale;
			points[4]=points[0]+3*AppState.densityScale;points[5]=points[1]+3*AppState.densityScale;
			cv.drawLines(points,2,4,paint);

			points[2]=points[0]-3*AppState.densityScale;points[3]=points[1]+3*AppState.densityScale;
			points[4]=points[0]+3*AppState.densityScale;points[5]=points[1]-3*AppState.densityScale;
			cv.drawLines(points,2,4,paint);			
		}
		
	}
	
}

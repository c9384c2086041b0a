/*
 * Custom view that draws the scale column beside the profile graph. For each grid row it draws a
 * short tick, an altitude label and, optionally, a speed label; the top row also gets units and an
 * on-track or off-track icon. All scale data comes from profileLayout.graph, so profileLayout must
 * be assigned before the view draws. Nothing is drawn when no map is selected, when profileData is
 * null or when unitHeight is 0.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapengine.MapCatalog;

public class ProfileViewMain extends View {
	
	public ProfileViewLayout profileLayout;
	private Paint paint;
	private float[] points;
	/**
	 * Computed once when the class is initialized, so a later change to densityScale has no
	 * effect. For example, a scale of 2.0 gives 28.
	 */
	public static final int TEXT_SIZE = (int)(14 * AppState.densityScale);
	private Bitmap offTrackIcon,onTrackIcon;
	
	public static final int BACKGROUND_COLOR = Color.rgb(240,240,240);
	public static final int TEXT_COLOR = Color.rgb(32,32,32);
	public static final int BLUE_COLOR = Color.rgb(32,32,128);
	public static final int RED_COLOR = Color.rgb(160,0,0);
	public static final int LABEL_COLOR = RED_COLOR;
	public static final int LIGHT_BLUE_COLOR = Color.rgb(219,232,255);
	
	
	/**
	 * Unlike the two-argument constructor, this one leaves paint, points and both icons unset and
	 * keeps the default background.
	 */
	public ProfileViewMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public ProfileViewMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);        
        onTrackIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ontrack);
        offTrackIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_offtrack);
        paint = new Paint();
        // Holds one line as x0, y0, x1, y1 for drawLines. x0 also anchors the right-aligned
        // labels.
        points = new float[4];        
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
	
	/**
	 * Prefers 320 px. EXACTLY uses the given size, AT_MOST caps 320 at the limit (a limit of 200
	 * gives 200), and UNSPECIFIED gives 320.
	 */
	private int measureWidth(int measureSpec) {
        int result = 320;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
                result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(320, specSize);
        }
        return result;
	}

	/**
	 * Same rule as measureWidth, with a preferred height of 480 px.
	 */
	private int measureHeight(int measureSpec) {
        int result = 480;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
                result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(480, specSize);
        }
        return result;
	}

	
	@Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if(MapCatalog.getInstance().getSelectedMap() == null) return;
        
        profileLayout.scrollView.getLayoutParams();
        // The grid origin sits TEXT_SIZE below the view's top and at the scroll view's left edge.
        int top = TEXT_SIZE;
        int left = profileLayout.scrollView.getLeft();
        drawProfile(canvas,left,top);
    }
	
	public void drawProfile(Canvas canvas,int left,int top)
	{
		paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.FILL);		
		float speedLabel,altitudeLabel;

		// Text
		paint.setTextSize(ProfileViewGraph.textSize);
		paint.setTextAlign(Paint.Align.RIGHT); 
		
		if(profileLayout.graph.profileData==null) return;
		
		// The tick runs from left-8 to left-1, and labels are right-aligned at its left end.
		points[0] = left-9+1;
		points[2] = left-2+1;
		altitudeLabel = (profileLayout.graph.profileData.minAltitudeTicks);
		speedLabel = (profileLayout.graph.profileData.minSpeedTicks);
		boolean bottom=false;
		// Rows are walked from bottom (i = gridDivisions) to top (i = 0), so altitudeLabel and speedLabel start at
		// their minimum ticks and grow by one step per row.
		for(int i=profileLayout.graph.profileData.gridDivisions;i>=0;i--) {

			// Because this return comes before the first draw, a zero unitHeight leaves the whole
			// scale blank.
			if(profileLayout.graph.unitHeight==0) return;
			// For example, a unitHeight of 40 with 5 divisions places the rows at y = 200, 160,
			// 120, 80, 40 and 0.
			int y = (int)(i * profileLayout.graph.unitHeight);		
			points[1] = y+top;
			points[3] = y+top;				
			paint.setColor(0xFFCCCCCC);
			canvas.drawLines(points, paint);			

			// Altitude
			paint.setColor(LABEL_COLOR);
			canvas.drawText(Integer.valueOf((int)altitudeLabel).toString(),points[0],points[1],paint);
			
			// When unitHeight is 5 or more, only the top row (i = 0, y = 0) passes this test.
			if(y<5) {
				canvas.drawText(GeoUnits.getAltitudeUnit(),points[0],points[1]+profileLayout.graph.unitHeight/2,paint);
				
				// Centres the icon horizontally between x = 0 and the tick, and vertically within
				// the row below the top line.
				float iconX=(points[0]-onTrackIcon.getWidth())/2;
				float iconY=points[1]+profileLayout.graph.unitHeight+(profileLayout.graph.unitHeight-onTrackIcon.getHeight())/2;
				// A selectedColumn of 0 or more shows the on-track icon, and -1 or below shows the
				// off-track one.
				if(profileLayout.graph.profileData.selectedColumn>=0) {	            		
					canvas.drawBitmap(onTrackIcon, iconX,iconY, paint);
				}
				else {	        			
					canvas.drawBitmap(offTrackIcon, iconX,iconY, paint);
				}            	
			}
			
			
			// Only the first row drawn, the bottom one, starts at minAltitudeTicks. bottom stops a
			// later row from matching again when the step is 0, that is when max equals min.
			if(altitudeLabel==profileLayout.graph.profileData.minAltitudeTicks && !bottom) {
				
				// Swap the vertical order of the distance unit and the hour label
				int unitOffset = AppState.timeLabelFirst ? (int)ProfileViewGraph.textSize : 0;
				int hourOffset = AppState.timeLabelFirst ? 0 : (int)ProfileViewGraph.textSize;
				paint.setColor(TEXT_COLOR);
		        // The two bottom labels sit 8 px plus one text height below the line, and
		        // whichever comes second is one more text height lower.
		        canvas.drawText(GeoUnits.getDistanceUnit(),points[0],unitOffset+(points[1]+8)+ProfileViewGraph.textSize,paint);
		    	paint.setColor(BLUE_COLOR);		
		        canvas.drawText("h",points[0],hourOffset+(points[1]+8)+ProfileViewGraph.textSize,paint);
		        bottom=true;
			}
			
			if(AppState.profileSpeed) {
				// The speed scale skips the bottom row. speedLabel is in tenths: speedLabel=45 prints "4.5" and
				// speedLabel=120 prints "12".
				if(speedLabel!=profileLayout.graph.profileData.minSpeedTicks) {

					paint.setColor(Color.BLACK);							
					if(speedLabel<100) canvas.drawText(String.format("%.1f",speedLabel/10),points[0],points[1]+ProfileViewGraph.textSize*0.9f,paint);
					else canvas.drawText(String.format("%.0f",speedLabel/10),points[0],points[1]+ProfileViewGraph.textSize*0.9f,paint);						
			
					if(y<5) {
				   	  canvas.drawText(GeoUnits.getSpeedUnit(),points[0],points[1]+profileLayout.graph.unitHeight/2+ProfileViewGraph.textSize*0.9f,paint);
					}
				}
			}
			// The step is computed in float, so uneven steps are kept. For example, 0 to 250 over
			// 4 divisions gives 62.5, and the label prints the truncated value 62.
			altitudeLabel+=(profileLayout.graph.profileData.maxAltitudeTicks-profileLayout.graph.profileData.minAltitudeTicks)/(float)profileLayout.graph.profileData.gridDivisions;
			speedLabel+=(profileLayout.graph.profileData.maxSpeedTicks-profileLayout.graph.profileData.minSpeedTicks)/(float)profileLayout.graph.profileData.gridDivisions;
		}		
	}

}

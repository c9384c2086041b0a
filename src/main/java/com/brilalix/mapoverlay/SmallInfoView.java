/*
 * Draws a one- or two-row status bar: speed or heading, satellite count, altitude, coordinates and
 * a colored distance box. The geo and map callbacks turn incoming values into the text and
 * distance fields and then request a redraw, while onDraw reads those fields together with shared
 * AppState flags. Setters with an invalidateNow flag let one callback update several fields and
 * redraw once. A released tap switches screens through AppState unless the screen is locked, and
 * nothing is drawn until AppState.geoService exists and the info bar is visible.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.CoordinateConverter;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapbase.MapUpdateListener;
import com.brilalix.mapbase.SettingsStore;

public class SmallInfoView extends View implements GeoServiceListener,MapUpdateListener {

	/**
	 * Static, so all instances share it; the two-argument constructor resets it to 16 scaled
	 * pixels, and onDraw sizes every row and text from it.
	 */
	public static int textSize = 10;
	public static int defaultHeight=42;
	public String speedText="";
	public String altitudeText="H ---";
	public String targetAltitudeText="H ---";
	public String coordText="";
	public String coordXText="";
	public String coordYText="";
	public String targetCoordText="";
	public String targetCoordXText="";
	public String targetCoordYText="";	
	public String satelliteText="S -";
	/**
	 * A negative value means no distance of that color is known; onDraw and onDistanceChanged both
	 * test for below zero.
	 */
	private double blackDistance=-1;
	private double redDistance=-1;
	private double blueDistance=-1;
	/**
	 * One converter reused by both coordinate formatters for format 1, so X and Y each convert the
	 * same inputs again.
	 */
	private CoordConverter gridPosition=new CoordConverter();
	
	/**
	 * True shows the own position and altitude, false the target's; onDraw picks its text fields
	 * from this flag.
	 */
	private boolean primaryAltitude=true;
	private boolean enabled=true;

	private Paint paint;
	private RectF bounds;
	/**
	 * Holds one segment, x1 y1 x2 y2, for the edge lines drawn at the end of onDraw.
	 */
	private float[] linePoints;
	
	public void showPrimaryAltitude() {
		primaryAltitude=true;
	}
	
	public void showSecondaryAltitude() {
		primaryAltitude=false;
	}
    	

	/**
	 * Fills the texts with zero values; the setCoordinates call here already invalidates the view.
	 */
	public SmallInfoView(Context context,AttributeSet attrs) {	
		super(context, attrs);		
		paint=new Paint();
		bounds=new RectF();
		linePoints=new float[4];
		textSize=(int)(16*AppState.densityScale);		
		setCoordinates(0,0,false);
		setAltitude(0,true,false);
		setSpeed(0,false);	
	}
	/**
	 * Unlike the other constructor, this leaves textSize at its current shared value and the texts
	 * at their declared starting values.
	 */
	public SmallInfoView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		paint=new Paint();
		bounds=new RectF();
		linePoints=new float[4];
	}
	

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        
    }
    
    /**
     * AT_MOST caps at 320, so a limit of 500 gives 320 and a limit of 200 gives 200; UNSPECIFIED
     * gives 320.
     */
    private int measureWidth(int measureSpec) {
        int specSize = 0;
        int result=0;
        int specMode = MeasureSpec.getMode(measureSpec);
        specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {            
            result = Math.min(320, specSize);
        } else {
        	result=320;
        }
        return result;
    }
    
    /**
     * The spec is ignored: each visible row adds 16 scaled pixels, so density 2 with both rows
     * gives 64, and a hidden action bar gives 0.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;        
		if (!AppState.hideActionBar) {
	        if (AppState.infoBarVisible) {
	        	result=result+(int)(16*AppState.densityScale);
	        }
	        if (AppState.extraRowVisible) {
	            result=result+(int)(16*AppState.densityScale);
	        }		    		    
		}
        return result;
    }    
	
	/**
	 * A negative speed shows "?". The value is cut to an int before formatting, and
	 * GeoUnits.isSingleDigitSpeed decides whether one decimal or none is shown.
	 */
	public void setSpeed(float speed,boolean invalidateNow) {
		if (speed<0) {
			speedText="?";	
		} else {
			if (GeoUnits.isSingleDigitSpeed((int)speed)) {
				speedText=GeoUnits.formatSpeed("%.1f",(int)speed);
			} else {
				speedText=GeoUnits.formatSpeed("%.0f",(int)speed);
			}
		}
		if (invalidateNow) {
			invalidate();
		}
	}	

	public void setCoordinates(int longitude,int latitude) {
		setCoordinates(longitude,latitude,false,true);
	}
	public void setCoordinates(int longitude,int latitude,boolean targetCoords) {
		setCoordinates(longitude,latitude,targetCoords,true);
	}	
	/**
	 * The split X and Y texts are refreshed only while overrideFullscreen is set, so otherwise
	 * they keep their earlier values.
	 */
	public void setCoordinates(int longitude,int latitude,boolean targetCoords,boolean invalidateNow) {
		if (!targetCoords) {
			coordText=formatCoordinates(longitude,latitude);
		} else {
			targetCoordText=formatCoordinates(longitude,latitude);
		}
		if (AppState.overrideFullscreen) {
			if (!targetCoords) {
				coordXText=formatCoordinateX(longitude,latitude);
				coordYText=formatCoordinateY(longitude,latitude);
			} else {
				targetCoordXText=formatCoordinateX(longitude,latitude);
				targetCoordYText=formatCoordinateY(longitude,latitude);
			}
		}
		if (invalidateNow) {
			invalidate();
		}
	}
	

	public String formatCoordinates(int longitude,int latitude) {		
		if (AppState.coordinateFormat==0) {
			return formatCoordinateX(longitude,latitude)+" "+formatCoordinateY(longitude,latitude);
		} else {
			return formatCoordinateX(longitude,latitude)+", "+formatCoordinateY(longitude,latitude);			
		}
	}
	
	/**
	 * Format 0 returns the latitude here. Format 1 gives UTM zone, band and easting from the
	 * converter, and other formats give the grid X value, with "GK" added in landscape. Portrait
	 * means width not greater than height.
	 */
	public String formatCoordinateX(int longitude,int latitude) {
		// Portrait drops the space after the comma and the GK prefix.
		boolean portrait=(AppState.screenWidth<=AppState.screenHeight);
		if (AppState.coordinateFormat==0) {		
			return GeoUnits.formatLatitudeWithPrecision(latitude,3);		
		} else if (AppState.coordinateFormat==1) {
			gridPosition.convert(latitude,longitude);
			if (portrait) {
				return String.format("%d%s,%d",gridPosition.getZone(),gridPosition.getBand(),gridPosition.getEasting());
			} else {
				return String.format("%d%s, %d",gridPosition.getZone(),gridPosition.getBand(),gridPosition.getEasting());	
			}						
		} else {
			// Both integer coordinates are divided by the same constant before grid conversion,
			// and the result is cut to whole units.
			DoublePoint point=CoordinateConverter.toGrid(longitude/1.7453292519943295E06,latitude/1.7453292519943295E06);
			if (portrait) {
				return String.format("%d",(int)(point.x));
			} else {
				return String.format("GK %d",(int)(point.x));
			}
		}
	}
	
	/**
	 * Format 0 returns the longitude, and format 1 the UTM northing. Other formats give the
	 * grid Y value.
	 */
	public String formatCoordinateY(int longitude,int latitude) {		
		if (AppState.coordinateFormat==0) {		
			return GeoUnits.formatLongitudeWithPrecision(longitude,3);		
		} else if (AppState.coordinateFormat==1) {
			gridPosition.convert(latitude,longitude);
			return String.format("%d",gridPosition.getNorthing());			
		} else {
			DoublePoint point=CoordinateConverter.toGrid(longitude/1.7453292519943295E06,latitude/1.7453292519943295E06);
			return String.format("%d",(int)(point.y));
		}
	}
	
	public void setAltitude(int altitude,boolean noValue,boolean targetAltitude) {
		setAltitude(altitude,noValue,targetAltitude,true);
	}
	
	/**
	 * Either noValue or the -1000 marker shows "H ---". targetAltitude writes targetAltitudeText
	 * instead of altitudeText.
	 */
	public void setAltitude(int altitude,boolean noValue,boolean targetAltitude,boolean invalidateNow) {	
		// -1000 marks an unknown altitude
		if (noValue||(altitude==-1000)
				) {
			if (!targetAltitude) altitudeText="H ---";
			else targetAltitudeText="H ---";
		} else {		
			if (!targetAltitude) altitudeText="H "+GeoUnits.formatAltitude(altitude);			
			else targetAltitudeText="H "+GeoUnits.formatAltitude(altitude);
		}
		if (invalidateNow)	invalidate();
	}

	/**
	 * Only count is printed; postInvalidate lets this run outside the UI thread.
	 */
	public void setSatellites(int count,int captions,boolean invalidateNow) {
		satelliteText=String.format("S %d",count,captions);
		if (invalidateNow) postInvalidate();
	}	

	@Override
	public void onPositionChanged(GeoPoint position,int index,int precision) {
		// All three texts are filled without redrawing, then one redraw is posted; the speed is
		// taken from position.flags.
		setSpeed(position.flags, false);		
		setCoordinates(position.longitude,position.latitude,false,false);	
		// Integer division by 100, so a stored 12345 is passed on as 123.
		setAltitude(MapState.getInstance().altitude/100, false,false,false);
		postInvalidate();
	}

	@Override
	public void onHeadingChanged(int count) {
		// The heading is drawn only when displayMode is not 0, so mode 0 skips the redraw.
		if (AppState.displayMode!=0) {
			postInvalidate();
		}
	}

	@Override
	public void onSatellitesChanged(int count) {
		setSatellites(count,0,false);
		postInvalidate();
	}
	
	/**
	 * color is the color of the distance being updated. The first value set for a color does
	 * not redraw, but later changes and any other color do.
	 */
	@Override
	public void onDistanceChanged(int color, double distance) {
		// Example: blackDistance is -1 and BLACK 250.0 arrives, so 250.0 is stored without a
		// redraw; the next BLACK value redraws. A negative distance marks that color unknown
		// again.
		boolean notify=true;
		switch (color) {
			case Color.BLACK:
				notify=!(blackDistance<0);
				blackDistance=distance;								
				break;
			case Color.BLUE:
				notify=!(blueDistance<0);
				blueDistance=distance;
				break;
			case Color.RED:
				notify=!(redDistance<0);
				redDistance=distance;
				break;
			default:
				notify=true;				
		}
		if (notify) {
			postInvalidate();
		}	
	}
	@Override
	public void onTargetDistanceChanged(double distance) {
		postInvalidate();	
	}	
	
	/**
	 * Entry 1 of the lockscreen toast array is shown when the screen is locked, entry 0 otherwise.
	 */
	private void showLockToast() {
		Toast.makeText(AppState.currentActivity, AppState.currentActivity.getApplicationContext().getResources().getStringArray(
				R.array.toast_lockscreen)[AppState.screenLocked?1:0], Toast.LENGTH_SHORT).show();
	}
	
    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
        // Only the release acts; returning true for every event, the press included, keeps later
        // events of the gesture coming here.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	break;
        case MotionEvent.ACTION_MOVE:               
        	break;
        case MotionEvent.ACTION_UP:
        	if (!AppState.screenLocked) {
        		// While tracking, a release on the left half opens screen 5 unless it is current;
        		// with width 320, x below 160 counts as left. Every other release opens screen 4.
        		if (AppState.gpsTracking&&(AppState.currentScreen!=5)&&(event.getX()<(getWidth()>>1))) {
        			AppState.startScreen(5);        	
        		} else {
        			AppState.startScreen(4);  
        		}       		
        	} else {
        		showLockToast();
        	}
            break;              
    	}
        return true;
	}
    
	
	@Override
	public void onDraw (Canvas canvas) {		
		super.onDraw(canvas);
		
		// Heading and recording state are read from the geo service, so nothing is drawn without
		// it.
		if ((AppState.geoService!=null)) {
			paint.setAntiAlias(true);	
			paint.setStyle(Paint.Style.FILL);
			// A view narrower than half the screen stacks items in two rows and drops some of
			// them.
			boolean smallWidth=(getWidth()<(AppState.screenWidth/2));
			boolean validTarget=((blackDistance>=0) || (redDistance>=0) || (blueDistance>=0));
			float margin=3*AppState.densityScale;
			// follow holds while tracking on any screen but 3 and 5, and swaps the coordinate text
			// for the green target boxes.
			boolean follow=(AppState.gpsTracking&&(AppState.currentScreen!=3)&&(AppState.currentScreen!=5));
			
			if (AppState.infoBarVisible)
			{
				paint.setTextSize(textSize*2);
				paint.setColor(Color.BLACK);		
				paint.setTextAlign(Paint.Align.RIGHT);
				
				if (AppState.displayMode==0) {
					// Dark red marks that the geo service is not recording; altitude and
					// coordinates use the same cue.
					if (!AppState.geoService.recording) paint.setColor(0xffe00000);
					canvas.drawText(speedText, getWidth(), textSize*1.7f, paint);
				} else {
					// The degree sign is right-aligned at the edge, and the heading number ends
					// 0.6 text sizes to its left.
					paint.setTextSize(textSize*1.6f);
					canvas.drawText("\u00b0", getWidth(), textSize*1.85f, paint);
					canvas.drawText(String.format("%d",AppState.geoService.heading), getWidth()-textSize*0.6f, textSize*1.85f, paint);
				}						
	
				paint.setTextSize(textSize*0.9f);			
				paint.setTextAlign(Paint.Align.LEFT);			
				paint.setColor(Color.BLACK);
				// Satellites and altitude show on a wide bar, and on a narrow one only when a
				// distance is known outside follow mode.
				if (!smallWidth||(validTarget&&!follow)) {
					if (AppState.gpsEnabled) {
						// The baseline is 1.85 text sizes, the second row, when narrow, else 0.85,
						// the first row.
						canvas.drawText(satelliteText,(textSize>>1),((smallWidth?2:1)-0.15f)*textSize,paint);
					} else {
						canvas.drawText(smallWidth?"off":"GPSoff",(textSize>>1),((smallWidth?2:1)-0.15f)*textSize,paint);
					}
				}			
				if (!AppState.geoService.recording) paint.setColor(0xffe00000);
				if (!smallWidth||(validTarget&&!follow)) {
					if (primaryAltitude) {
						canvas.drawText(altitudeText,getWidth()*0.22f,((smallWidth?2:1)-0.15f)*textSize,paint);
					} else {
						paint.setColor(Color.BLACK);
						canvas.drawText(targetAltitudeText,getWidth()*0.22f,((smallWidth?2:1)-0.15f)*textSize,paint);		
					}
				}			
								
				// The distance box spans 30 to 60 percent of the width when narrow, else 50 to 78
				// percent, always in the first row.
				if (smallWidth) {
					bounds.left=(int)(getWidth()*0.3f);
					bounds.right=(int)(getWidth()*0.6f);
				} else {
					bounds.left=getWidth()>>1;
					bounds.right=(int)(getWidth()*0.78f);
				}			
				bounds.top=0;
				bounds.bottom=bounds.top+textSize;			
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(textSize*0.9f);			
				paint.setTextAlign(Paint.Align.CENTER);
				if (validTarget) {
					int finalColor=0;
					double finalValue =-1;
					// With several distances known, blue wins over black and black over red.
					if (blueDistance>=0) {
						finalColor=Color.BLUE;
						finalValue=blueDistance;					
					} else if (blackDistance>=0) {
						finalColor=Color.BLACK;
						finalValue=blackDistance;
					} else if (redDistance>=0) {
						finalColor=Color.RED;
						finalValue=redDistance;
					}
					paint.setColor(finalColor);
					canvas.drawRoundRect(bounds,margin,margin,paint);
					if (finalColor==Color.RED) {
						paint.setColor(Color.YELLOW);
					} else {
						paint.setColor(Color.WHITE);
					}
					if (finalValue>=0) {
						// Centered on the box: a wide bar of width 400 gives left 200, right 312
						// and x 256.
						canvas.drawText(GeoUnits.formatDistanceDouble("%.3f",finalValue),
								(int)(bounds.left+bounds.right)>>1,textSize*0.85f,paint);
					}
				} 
				if (!smallWidth||!follow) {
					// A blue ring at the left edge marks that target values are shown, only on
					// screen 1.
					if (!primaryAltitude&&(AppState.currentScreen==1)) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(3);
						paint.setColor(Color.BLUE);					
						canvas.drawCircle((textSize>>2),
								follow||smallWidth?(textSize>>1):(textSize*3/2),
										(textSize>>2)-2,paint);
					}
				}
				if (!follow) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.BLACK);
					paint.setTextAlign(Paint.Align.LEFT);		
					
					// A narrow bar with a distance box has no room left for coordinates, so
					// nothing is drawn.
					if (smallWidth&&validTarget) {
							
					} else {
						if (primaryAltitude) {
							if (!AppState.geoService.recording) paint.setColor(0xffe00000);				
							if (!smallWidth) {
								canvas.drawText(coordText,textSize>>1,textSize*1.85f,paint);
							} else {
								canvas.drawText(coordXText,textSize>>1,textSize*0.85f,paint);
								canvas.drawText(coordYText,textSize>>1,textSize*1.85f,paint);
							}
						} else {						
							if (!smallWidth) {
								canvas.drawText(targetCoordText,(textSize>>1),textSize*1.85f,paint);
							} else {
								canvas.drawText(targetCoordXText,(textSize>>1),textSize*0.85f,paint);
								canvas.drawText(targetCoordYText,(textSize>>1),textSize*1.85f,paint);							
							}
						}
					}
					
				} else {				
					// In follow mode, green boxes show the targetDistance and, in the second row,
					// the status text or else the pending coordinates.
					bounds.left=0;
					// The first green box holds targetDistance: 0 to 28 percent of the width in
					// row one when narrow, 0 to 22 percent in row two when wide.
					bounds.right=(int)(getWidth()*(smallWidth?0.28f:0.22f));
					bounds.top=smallWidth?0:textSize;
					bounds.bottom=bounds.top+textSize;
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xff00a000);
					canvas.drawRoundRect(bounds,margin,margin,paint);
					paint.setColor(Color.WHITE);
	    			canvas.drawText(GeoUnits.formatDistanceFloat((float)(SettingsStore.getInstance().targetDistance),"%.3f"),
	    					(int)(bounds.left+bounds.right)>>1,
	    					((smallWidth?1:2)-0.15f)*textSize,
	    					paint);
					// On a narrow bar left stays 0, so the second box sits under the first; on a
					// wide bar it starts at 24 percent, beside it.
					if (!smallWidth) {
						bounds.left=(int)(getWidth()*0.24f);
					}
					bounds.right=(int)(getWidth()*(smallWidth?0.6f:0.78f));
					bounds.top=textSize;
					bounds.bottom=bounds.top+textSize;
					
					paint.setTextAlign(Paint.Align.LEFT);				
					
					paint.setColor(0xff00a000);
					canvas.drawRoundRect(bounds,margin,margin,paint);
					paint.setColor(Color.WHITE);
					canvas.save();
					// The clip keeps a long title or coordinate text inside the box, and save and
					// restore lift it for the lines drawn after.
					canvas.clipRect(bounds);				
					// A non-empty default overlay title is shown first; otherwise the pending
					// coordinates, if any; with neither the box stays empty.
					if ((SettingsStore.defaultOverlay.title!=null)&&(!SettingsStore.defaultOverlay.title.equals(""))) {
						if ((SettingsStore.defaultOverlay.title!=null)&&(!SettingsStore.defaultOverlay.title.equals(""))) {
							canvas.drawText(SettingsStore.defaultOverlay.title,(int)bounds.left,textSize*1.85f,paint);			
						} else {
							canvas.drawText(formatCoordinates(SettingsStore.defaultOverlay.position.longitude,SettingsStore.defaultOverlay.position.latitude),
									(int)bounds.left,textSize*1.85f,paint);
						}
					}  else if (SettingsStore.getInstance().pending!=null) {
						canvas.drawText(formatCoordinates(SettingsStore.getInstance().pending.longitude,
								SettingsStore.getInstance().pending.latitude),(int)bounds.left,textSize*1.85f,paint);
					} 					
					canvas.restore();	
				} 
				if (AppState.overrideFullscreen) {
					paint.setStrokeWidth(1);
					paint.setColor(Color.BLACK);	
					// A line along the top edge, plus one down the left edge in landscape.
					linePoints[0]=0;linePoints[1]=linePoints[3]=0;
					linePoints[2]=getWidth();
					canvas.drawLines(linePoints, 0, 4,paint);
					if (AppState.screenWidth>AppState.screenHeight) {
						linePoints[2]=linePoints[0]=0;linePoints[1]=0;linePoints[3]=getHeight();
						canvas.drawLines(linePoints, 0, 4,paint);		
					}
				}
				if (!AppState.bottomLineHidden) {
					paint.setStrokeWidth(1);
					paint.setColor(Color.BLACK);
					// Drawn at height minus 1 so the line falls on the last pixel row inside the
					// view.
					linePoints[0]=0;linePoints[1]=linePoints[3]=getHeight()-1;
					linePoints[2]=getWidth();
					canvas.drawLines(linePoints, 0, 4,paint);
				}
			}
		}
	}
}

/*
 * Scroll container for the profile graph that turns touches into graph coordinates. Taps place or
 * close the two markers, drags near a marker move that marker, and other drags scroll the view and
 * set the catalog's profileMode to 0. graphView is found after inflation and fragment is set by
 * ProfileFragment, and both must be in place before touches arrive. Interception is disabled, so
 * children see every touch, and scroll requests made before layout wait in pendingScrollX until
 * onLayout applies them.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.MapCatalog;

public class ProfileHorizontalScrollView extends HorizontalScrollView{

	ProfileFragment fragment;
	
	/**
	 * A value of -1 means no pending scroll; any other value is the X that the next layout applies
	 * and then clears.
	 */
	private int pendingScrollX=-1;
	/**
	 * The down position in content coordinates, used to measure drag distance against the touch
	 * slop.
	 */
	private float downX    =0.0f;
	
	ProfileViewGraph graphView;
	private Rect firstButtonBounds = new Rect();
	private Rect secondButtonBounds = new Rect();

	/**
	 * Computed once at class load from densityScale; with densityScale 2, touchMargin is 16 px and
	 * snapThreshold is 24 + 16 = 40 px.
	 */
	private static final int touchMargin   = (int)(8  * AppState.densityScale);
	private static final int snapThreshold = (int)(12 * AppState.densityScale) + touchMargin;

	
    public ProfileHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }
    
    public void setScrollTarget(int x){	this.pendingScrollX=x; }
    
    @Override
    protected void onFinishInflate()
    {
            graphView=(ProfileViewGraph)findViewById(R.id.profgraph);

    }

    @Override
    protected void onLayout(boolean changed , int l, int t, int r, int b)
    {
            super.onLayout(changed, l, t, r, b);
            // Applied after super.onLayout so the content already has its new width before
            // scrolling.
            if (pendingScrollX >= 0)
            {
                    scrollTo(pendingScrollX, 0);
                    pendingScrollX = -1;
            }
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The view never intercepts, so child views receive touches first.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touch modes of the graph: 0 idle, 16 free drag, 32 first marker drag, 48 second marker drag
		boolean withinSlop = false;
		// Dividing zoom by 1600 maps profile units to pixels; for example, zoom 3200, scrollX 300
		// and touch x 100 give content 400 and profileX 200.
		float scale = graphView.zoom / 1600.0f;
		float contentCoordEvent = e.getX() + getScrollX();
		float profileX = contentCoordEvent / scale;
		
		switch (e.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				downX = contentCoordEvent;
				graphView.cursor = (int)(downX / scale);
				break;
				
			case (MotionEvent.ACTION_UP):
				float contentX = e.getX();
				float contentY = e.getY();
				
				// Window-relative coordinates, needed to hit-test the fader's buttons.
				int contentXWin = (int)(contentX) + getLeft();
				int contentYWin = (int)(contentY) + getTop();
				
				// Only a tap that started no drag and misses the control buttons changes the
				// markers.
				if (graphView.touchMode==0 && !fragment.buttonController.hitTest(contentXWin,contentYWin)) {

					firstButtonBounds.set (graphView.markerA.closeBounds);
					// The close areas are widened by touchMargin on each side.
					firstButtonBounds.inset(-touchMargin, -touchMargin);
					secondButtonBounds.set(graphView.markerB.closeBounds);
					secondButtonBounds.inset(-touchMargin,-touchMargin);
					
					// First marker active and tapped
					if (graphView.markerA.isVisible() && firstButtonBounds.contains((int)contentCoordEvent, (int)contentY)) {
						graphView.markerA.setVisible(false);
						graphView.markerB.setCloseEnabled(true);
						graphView.refreshMarkers();
						
					// Second marker active and tapped -> cancel second marker selection
					} else if (graphView.markerB.isVisible() && secondButtonBounds.contains((int)contentCoordEvent, (int)contentY)) {
						graphView.markerB.setVisible(false);

					} else {
						// Place cursor, flagging a long press
						graphView.toggleMarker(e.getEventTime() - e.getDownTime() > 750L);
					}
					graphView.invalidate();
				}
				// Reset after every up, whether it ended a drag or a tap.
				graphView.cursor=-1;
				graphView.touchMode=0;
				break;
	
			case (MotionEvent.ACTION_MOVE):
				// While the screen is locked no new mode starts, but a marker drag already under
				// way continues below.
				if (!AppState.screenLocked) {
					// Moves within the touch slop stay idle. Marker B is tested before A, so B
					// wins when both lie within snapThreshold/scale of the touch, and a mode once
					// set is kept until up.
					if (graphView.touchMode==0 && (Math.abs(contentCoordEvent - downX) < AndroidTrackingView.TOUCH_SLOP)) {
						withinSlop = true;
					} else if (graphView.touchMode==48 || (graphView.touchMode==0 && graphView.markerB.markerX>=0  && (Math.abs(profileX - graphView.markerB.markerX ) < (snapThreshold / scale)))) {
						graphView.touchMode=48;
					} else if (graphView.touchMode==32 || (graphView.touchMode==0 && graphView.markerA.markerX>=0  && (Math.abs(profileX - graphView.markerA.markerX) < (snapThreshold / scale)))) {
						graphView.touchMode=32;
					} else if (graphView.touchMode==16 || graphView.touchMode==0) {
						graphView.touchMode=16;
						MapCatalog.getInstance().profileMode=0;
						graphView.owner.updateLockIcon();
					}

				}
				if (graphView.touchMode==48) {
					graphView.markerB.markerX=(int) (profileX);
					graphView.cursor=graphView.markerB.markerX;
					graphView.navigateToMarker(2);
					graphView.invalidate();
				} else if (graphView.touchMode==32) {
					graphView.markerA.markerX=(int) (profileX);
					graphView.cursor=graphView.markerA.markerX;
					graphView.navigateToMarker(1);
					graphView.invalidate();
				}
				break;
		}
		
		// Scrolling runs only outside the slop and never during a marker drag, so dragging a
		// marker does not move the view.
		if (!withinSlop && graphView.touchMode!=32 && graphView.touchMode!=48)
			super.onTouchEvent(e);
		
		// The event is always consumed.
		return true;
	}

	
}

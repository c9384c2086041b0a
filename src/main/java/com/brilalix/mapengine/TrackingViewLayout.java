/*
 * RelativeLayout for the map tracking screen. After inflation it finds its child views by id and
 * gives four buttons two-layer transition images, whose layer order depends on whether the
 * platform is a tablet. It links the tracking view's map controller to this layout and its scale
 * bar, and installs the button listeners. Measuring clamps each side to maxWidth and maxHeight,
 * then lets RelativeLayout measure the children with exact specs.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapoverlay.NorthArrowView;
import com.brilalix.mapoverlay.ScaleBarView;

public class TrackingViewLayout extends RelativeLayout {
	
	public  MapFragment           mapFragment;
	public  AndroidTrackingView   trackingView;
	public  ImageButton           zoomInButton; 
	public  ImageButton           zoomOutButton;
	public  ImageButton           lockButton;
	public  Button                contextButton;
	public  ImageButton           forwardButton;
	public  Button                quickSelectButton;
	public  ImageButton           fragmentControlButton;
	public  ProgressBar           progressBar;
	
	public  ScaleBarView          scaleBar;
	public  NorthArrowView        northArrow;
	public  ControlsFader         helper;
	
	private int                   count = 0;
	public  int                   state = 0;
	/**
	 * Upper bounds used by onMeasure; at 10000000 the min there returns the offered size in
	 * practice, and onLayout sets them back to this value on each pass.
	 */
	private int                   maxWidth  = 10000000;
	private int                   maxHeight = 10000000;
	
    /** Constructor for inflation
    *
    * @param context holding context
    */
    public TrackingViewLayout(Context context, AttributeSet attrs) {
    	
        // Used by the layout inflater; child views can be looked up only once onFinishInflate
        // runs.
        super(context,attrs);
        
        
    }
    
    public TrackingViewLayout(Context context, String windowType, String title, boolean inset) {
    	
        super(context);
        
        
    }
    
	/**
	 * The string array needs at least two entries: index 1 is used when AppState.screenLocked is set,
	 * otherwise index 0. AppState.currentActivity must not be null.
	 */
	final void showLockScreenToast() {
		Toast.makeText(AppState.currentActivity, AppState.currentActivity.getApplicationContext().getResources().getStringArray(R.array.toast_lockscreen)[AppState.screenLocked?1:0], Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onFinishInflate() {
		
    	// Each cast fails if the id belongs to a view of another type, and a missing id gives
    	// null.
    	this.trackingView    = (AndroidTrackingView)findViewById(R.id.andtw);
    	this.zoomInButton    = (ImageButton)findViewById(R.id.imgbutzi);
    	this.zoomOutButton   = (ImageButton)findViewById(R.id.imgbutzo);
    	this.lockButton      = (ImageButton)findViewById(R.id.imgbutlock);
    	this.contextButton   = (Button)findViewById(R.id.imgbutcontext);
    	this.forwardButton   = (ImageButton)findViewById(R.id.imgbutforward);
    	this.quickSelectButton  = (Button)findViewById(R.id.mapquicksel);
    	this.fragmentControlButton = (ImageButton)findViewById(R.id.butfragctrl);
    	
		// The platform decides whether the highlighted image is the first or the second layer of each transition
 		try {
 	     	// A TransitionDrawable first shows layer 0 and fades to layer 1 on startTransition, so
 	     	// tablets start on the normal image and other devices start on the highlighted one.
 	     	int	normalIndex, highlightIndex;
 	       	// If any resource lookup in this block throws, the rest of the block is skipped and
 	       	// the remaining buttons keep their layout images.
 	       	if (PlatformHelper.platform.isTablet()){
 	       		normalIndex = 0;
 	       		highlightIndex = 1;
 	       	}
 	       	else{
 	       		normalIndex = 1;
 	       		highlightIndex = 0;
 	       	}
 	       	
 	       	// The same two-layer pattern repeats for the zoom in, zoom out, lock and forward
 	       	// buttons.
 	       	Drawable[] drawables0 = new Drawable[2];
 	       	drawables0[highlightIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomin48_highlighted);
 	       	drawables0[normalIndex]    = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomin48);
 	       	final TransitionDrawable transition0 = new TransitionDrawable(drawables0);
	    	zoomInButton.setImageDrawable(transition0);
 	       	
 	       	Drawable[] drawables1 = new Drawable[2];
 	       	drawables1[highlightIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomout48_highlighted);
 	       	drawables1[normalIndex]    = AppState.currentActivity.getResources().getDrawable(R.drawable.zoomout48);
	    	final TransitionDrawable transition1 = new TransitionDrawable(drawables1);
	       	zoomOutButton.setImageDrawable(transition1);
 	       	
 	       	Drawable[] drawables2 = new Drawable[2];
 	       	drawables2[highlightIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.mylocation36_highlighted);
 	       	drawables2[normalIndex]    = AppState.currentActivity.getResources().getDrawable(R.drawable.mylocation36);
 	       	final TransitionDrawable transition2 = new TransitionDrawable(drawables2);
 	       	lockButton.setImageDrawable(transition2);
 	       	
 	       	Drawable[] drawables3 = new Drawable[2];
 	       	drawables3[highlightIndex] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right_highlighted);
 	       	drawables3[normalIndex]    = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right);
 	       	final TransitionDrawable transition3 = new TransitionDrawable(drawables3);
 	       	forwardButton.setImageDrawable(transition3);
       	
 		}
 		catch (Exception e) {};
 		
        progressBar = (ProgressBar)findViewById(R.id.progress);
        
        scaleBar  = (ScaleBarView)findViewById(R.id.view_sbv);
        northArrow = (NorthArrowView)findViewById(R.id.view_north);
        
 		// The controller is linked to this layout and to the scale bar before its two update calls
 		// run.
 		trackingView.mapController.layout = this;
		trackingView.mapController.scaleBar = this.scaleBar;
		trackingView.mapController.updateScaleBarText();
		
		trackingView.mapController.updateButtonIcon();
        
        if (forwardButton != null){
        }
		// forwardButton and fragmentControlButton get no listener here; lockButton and
		// contextButton each get both a click and a long-click listener.
		zoomInButton.setOnClickListener(new ZoomOutClickListener(this));
		zoomOutButton.setOnClickListener(new ZoomInClickListener(this));
		lockButton.setOnClickListener(new RecenterClickListener(this));
 	    lockButton.setOnLongClickListener(new ContextMenuLongClickListener(this));
 	    contextButton.setOnClickListener(new OpenContextMenuClickListener(this));
 	    contextButton.setOnLongClickListener(new ToggleEditLongClickListener(this));
        quickSelectButton.setOnClickListener(new MenuModeClickListener(this));
	}
    
	@Override
	protected void onLayout(boolean changed,int left, int top, int right, int bottom) {
		
		int currentWidth = getMeasuredWidth();
		int currentHeight = getMeasuredHeight();
		
		// Both bounds return to their default before each layout, so no earlier value survives a
		// layout pass.
		maxWidth  = 10000000;
        maxHeight = 10000000;

		super.onLayout(changed,left,top,right,bottom);
		
	}
	
	@Override
	protected void onMeasure(int widthSpec,int heightSpec) {
		
		if (AppState.screenWidth > AppState.screenHeight){

		}

		int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        // The width is the smaller of maxWidth and the spec size, so an offered 1080 stays 1080;
        // an UNSPECIFIED spec passes its size through, which may be 0.
        int width = Math.min(maxWidth,widthSize);
        
		int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        int height = Math.min(maxHeight,heightSize);
		  
       // RelativeLayout.onMeasure below sets the measured size again; with EXACTLY specs of the
       // same width and height, it arrives at the same values.
       setMeasuredDimension(width,height);
       // The children are measured against the clamped size as a fixed size.
       super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
       
	}
		
}

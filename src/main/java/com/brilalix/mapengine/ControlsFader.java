/*
 * Fades a set of on-screen controls in and out and hides them 4000 ms after the last user action.
 * The buttons and image buttons fade together, while the views always take the opposite visibility
 * and appear when the controls hide. The handler runs a HideControlsTask that calls hideControls.
 * FadeListener is attached to fadeIn and fadeOut and turns each finished animation into lasting
 * visibility and the controlsVisible flag. The show, hide and visibility methods leave elements
 * set to GONE untouched.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

import com.brilalix.app.AppState;

public class ControlsFader {
	/**
	 * Touch slop of 4 density-independent pixels, e.g. 8 px at a densityScale of 2; hitTest grows
	 * each button rectangle by this amount on every side.
	 */
	private static final int HIT_SLOP = (int) (4.0F * AppState.densityScale);

	private Button[] buttons;
	private ImageButton[] imageButtons;
	private View[] views;

	private Handler handler;

	public boolean controlsVisible = false;

	private Runnable hideTask;

	/**
	 * Package-visible so FadeListener can tell them apart by identity; of the four animations,
	 * only these two carry the listener.
	 */
	Animation fadeIn = null;
	Animation fadeOut = null;

	/**
	 * Used for the views and given no listener, so their fades never change visibility state or
	 * controlsVisible.
	 */
	private Animation fadeInQuiet = null;
	private Animation fadeOutQuiet = null;

	private Animation.AnimationListener animationListener = null;

	private Rect hitRect = new Rect();
	
	public ControlsFader(Context context, Button[] buttons,
			ImageButton[] imageButtons, View[] views, Handler handler) {
		this.buttons = buttons;
		this.imageButtons = imageButtons;
		this.views = views;

		this.handler = handler;

		if (animationListener == null) {
			animationListener = new FadeListener(this);
		}

		if (fadeIn == null) {
			fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			fadeIn.setAnimationListener(animationListener);

			fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
			fadeOut.setAnimationListener(animationListener);

			fadeInQuiet = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			fadeOutQuiet = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

		}

		if (hideTask == null) {
			hideTask = new HideControlsTask(this);
		}

		// Forces everything into the hidden state first, so that showControls sees imageButtons[0]
		// INVISIBLE and runs the fade-in; the first hide is then scheduled.
		setControlsVisible(false);
		showControls();
		scheduleHide();
	}

	/**
	 * Returns true when (x, y) falls inside the enlarged hit rectangle of any non-null image
	 * button or button; the buttons are tested only when imageButtons is non-null.
	 */
	public boolean hitTest(int x, int y) {
		boolean b = false;

		if(imageButtons != null) {
			for (int i = 0; imageButtons != null && i < imageButtons.length; i++) {
				if (imageButtons[i] == null) continue;
				imageButtons[i].getHitRect(hitRect);
				hitRect.inset(-HIT_SLOP, -HIT_SLOP);
				if (hitRect.contains(x, y)) {
					return true;
				} 
			}
	
			for (int i = 0; buttons != null && i < buttons.length; i++) {
				if (buttons[i] == null) continue;
				buttons[i].getHitRect(hitRect);
				hitRect.inset(-HIT_SLOP, -HIT_SLOP);
				if (hitRect.contains(x, y)) {
					return true;
				} 
			}
		}
		
		return b;
	}

	/** Shows the controls and restarts the hide countdown. */
	public void notifyUserAction() {
		showControls();
		scheduleHide();
	}

	public void scheduleHide() {
		// Removing the pending task first keeps a single hide queued, so each call restarts the
		// full 4000 ms countdown.
		handler.removeCallbacks(hideTask);
		handler.postDelayed(hideTask, 4000);
	}

	/**
	 * Starts fadeIn only when imageButtons[0] is INVISIBLE and skips elements whose animation has
	 * already started; imageButtons[0] and views[0] must be non-null.
	 */
	public void showControls() {
	    if(imageButtons != null) {
			if (imageButtons[0].getVisibility() == View.INVISIBLE) {
				for (int i = 0; imageButtons != null && i < imageButtons.length; i++) {
					if (imageButtons[i] != null && imageButtons[i].getVisibility() != View.GONE) {
						if (imageButtons[i].getAnimation() == null || !imageButtons[i].getAnimation().hasStarted()) {
							imageButtons[i].startAnimation(fadeIn);
						}
					}
				}
	
				for (int i = 0; buttons != null && i < buttons.length; i++) {
					if (buttons[i] != null && buttons[i].getVisibility() != View.GONE) {
						if (buttons[i].getAnimation() == null || !buttons[i].getAnimation().hasStarted()) {
							buttons[i].startAnimation(fadeIn);
						}
					}
				}
			}
	    }

		// The views are visible while the controls are hidden, so they fade out quietly as the
		// controls fade in.
		if (views != null && views[0].getVisibility() == View.VISIBLE) {
			for (int i = 0; views != null && i < views.length; i++) {
				if (views[i] != null && views[i].getVisibility() != View.GONE) {
					if (views[i].getAnimation() == null || !views[i].getAnimation().hasStarted()) {
						views[i].startAnimation(fadeOutQuiet);
					}
				}
			}
		}
	}

	/**
	 * Mirror of showControls: fades the controls out when imageButtons[0] is VISIBLE and fades the
	 * views in, without checking for animations already running.
	 */
	final void hideControls() {
	    if(imageButtons != null) {
			if (imageButtons[0].getVisibility() == View.VISIBLE) {

				for (int i = 0; imageButtons != null && i < imageButtons.length; i++) {
					if (imageButtons[i] != null && imageButtons[i].getVisibility() != View.GONE) {
						imageButtons[i].startAnimation(fadeOut);
					}
				}
				for (int i = 0; buttons != null && i < buttons.length; i++) {
					if (buttons[i] != null && buttons[i].getVisibility() != View.GONE) {
						buttons[i].startAnimation(fadeOut);
					}
				}
			}
	    }
		if (views != null && views[0].getVisibility() == View.INVISIBLE) {
			for (int i = 0; views != null && i < views.length; i++) {
				if (views[i] != null && views[i].getVisibility() != View.GONE) {
					views[i].startAnimation(fadeInQuiet);
				}
			}
		}
	}

	/**
	 * Views get the inverse of visible, so they show exactly when the controls are hidden.
	 */
	final void setControlsVisible(boolean visible) {
		for (int i = 0; imageButtons != null && i < imageButtons.length; i++) {
			if (imageButtons[i] != null && imageButtons[i].getVisibility() != View.GONE) {
				imageButtons[i].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}

		for (int i = 0; buttons != null && i < buttons.length; i++) {
			if (buttons[i] != null && buttons[i].getVisibility() != View.GONE) {
				buttons[i].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}

		for (int i = 0; views != null && i < views.length; i++) {
			if (views[i] != null && views[i].getVisibility() != View.GONE) {
				views[i].setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Snaps each image button's TransitionDrawable to its second layer, then animates back to the
	 * first over 750 ms. A drawable of another type throws ClassCastException, which ends the loop
	 * for the remaining buttons.
	 */
	final void animateTransition() {
		try	{
			for (int i = 0; imageButtons != null && i < imageButtons.length; i++) {
				if (imageButtons[i] != null) {
					TransitionDrawable icon = (TransitionDrawable)imageButtons[i].getDrawable();
					icon.startTransition(0);
					icon.reverseTransition(750);
				}
			}
		}
		catch (Exception e) {
		}
	}
}

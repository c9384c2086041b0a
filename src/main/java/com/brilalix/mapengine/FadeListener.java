/*
 * Turns the start and end of ControlsFader's fadeIn and fadeOut into lasting state. The start of
 * fadeIn makes the controls visible so the fade can be seen, and its end runs the icon transition
 * and sets controlsVisible. The end of fadeOut hides the controls.
 */
package com.brilalix.mapengine;

import android.view.animation.Animation;

class FadeListener implements Animation.AnimationListener {
	final ControlsFader controls;
	
	FadeListener(ControlsFader controls) {
		this.controls = controls;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == controls.fadeOut) {
			controls.setControlsVisible(false);
			controls.controlsVisible = false;
		} else if (animation == controls.fadeIn) {
			controls.animateTransition();
			controls.controlsVisible = true;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (animation == controls.fadeIn) {
			controls.setControlsVisible(true);
		}

	}
}

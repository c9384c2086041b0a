package com.brilalix.gpsmates;

import android.view.View;
import android.widget.ImageButton;

import com.brilalix.mapengine.MapCatalog;

/**
 * The zoom, lock and forward buttons of a ProfileViewLayout as one panel. The fragment's
 * ControlsFader fades them in and out; INVISIBLE is its hidden state.
 */
class ProfileViewPanel {
	final ProfileViewLayout layout;

	ProfileViewPanel(ProfileViewLayout layout) {
		this.layout = layout;
	}

	private ImageButton[] buttons() {
		return new ImageButton[] { layout.zoomInButton, layout.zoomOutButton, layout.lockButton, layout.forwardButton };
	}

	/**
	 * The graph fills the layout, so the buttons are raised above it.
	 */
	void setup() {
		for (ImageButton b : buttons()) {
			if (b != null)
				b.bringToFront();
		}
	}

	/**
	 * Zoom and lock act on the selected track only, so they are enabled only while one is selected.
	 */
	void refresh() {
		boolean hasTrack = MapCatalog.getInstance().getSelectedMap() != null;
		ImageButton[] b = buttons();
		for (int i = 0; i < 3; i++) {
			if (b[i] != null)
				b[i].setEnabled(hasTrack);
		}
	}

	/**
	 * A hidden fragment leaves its buttons in the fader's hidden state, so they do not show when it
	 * is shown again.
	 */
	void hide() {
		for (ImageButton b : buttons()) {
			if (b != null && b.getVisibility() != View.GONE)
				b.setVisibility(View.INVISIBLE);
		}
	}
}

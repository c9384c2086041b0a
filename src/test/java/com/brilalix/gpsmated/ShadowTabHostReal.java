package com.brilalix.gpsmated;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tabs as Android shows them: Robolectric's own TabHost shadow only keeps the tab specs, adds no
 * indicator to the TabWidget and hides no content, so every tab's content shows at once.
 */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}

/*
 * Keeps a list row's text view and icon button for reuse.
 */
package com.brilalix.mapoverlay;

import android.widget.ImageButton;
import android.widget.TextView;

class IconTextHolder {
	TextView textView;
	ImageButton iconButton;
}

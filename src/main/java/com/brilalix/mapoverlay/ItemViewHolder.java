/*
 * Keeps the views of one list row so that a reused row needs no further view lookups.
 */
package com.brilalix.mapoverlay;

import android.widget.LinearLayout;
import android.widget.TextView;

class ItemViewHolder {
	LinearLayout topLayout;
	TextView textView;
}

/*
 * Caches a text row's top layout and text view for reuse.
 */
package com.brilalix.gpsmate;

import android.widget.LinearLayout;
import android.widget.TextView;

class TextItemHolder {
    LinearLayout layoutTop;
    TextView text;
}

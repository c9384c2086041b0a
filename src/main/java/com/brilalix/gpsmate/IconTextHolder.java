/*
 * Caches a row's text and icon views so recycled rows skip findViewById.
 */
package com.brilalix.gpsmate;

import android.widget.ImageView;
import android.widget.TextView;

class IconTextHolder {
    TextView text;
    ImageView icon;
}

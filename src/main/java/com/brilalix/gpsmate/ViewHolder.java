/*
 * Plain holder of one row's views: a background view, a relative layout, an image button and five
 * text views, with no behaviour of its own.
 */
package com.brilalix.gpsmate;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder
{
View currentValueBackground;
TextView text;
TextView number;
TextView bearing;
TextView distance;
TextView currentBearing;
RelativeLayout background;
ImageButton icon;
}

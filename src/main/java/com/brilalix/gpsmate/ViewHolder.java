package com.brilalix.gpsmate;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder
{
View rowView;
TextView titleText;
TextView subtitleText;
TextView timeText;
TextView distanceText;
TextView detailText;
RelativeLayout rowLayout;
ImageButton actionButton;
}

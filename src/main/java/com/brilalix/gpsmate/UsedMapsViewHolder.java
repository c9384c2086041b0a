/*
 * Caches the views of a used-maps row, group or child, with the adapter that made it. Group rows
 * fill only layout and title.
 */
package com.brilalix.gpsmate;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class UsedMapsViewHolder {
    final UsedMapsAdapter owner;

    UsedMapsViewHolder(UsedMapsAdapter adapter) {
        this.owner = adapter;
    }

    RelativeLayout layout;
    TextView title;
    TextView subtitle;
    ImageView icon;
    CheckBox checkBox;
}

/*
 * View holder for a map list row. It keeps the row's layout, title and subtitle, two icons, check
 * box and track image, plus the adapter that built it.
 */
package com.brilalix.gpsmate;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class RichItemHolder {
    final ListMapsFragmentAdapter owner;

    RichItemHolder(ListMapsFragmentAdapter adapter) {
        this.owner = adapter;
    }

    RelativeLayout layout;

    TextView title;
    TextView subtitle;
    ImageView overlayIcon;
    ImageView statusIcon;
    CheckBox checkBox;
    ImageView trackImage;
}

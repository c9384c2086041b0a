/*
 * Caches a map list row's layout and text view, with the adapter that created it.
 */
package com.brilalix.gpsmate;

import android.widget.RelativeLayout;
import android.widget.TextView;

class LayoutTextHolder {
    final ListMapsFragmentAdapter owner;

    LayoutTextHolder(ListMapsFragmentAdapter adapter) {
        this.owner = adapter;
    }

    RelativeLayout layout;
    TextView text;
}

/*
 * Caches one list row's label and icon views for FileListAdapter.getView.
 */
package com.brilalix.mapengine;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder
{
    TextView label;
    ImageView icon;
}

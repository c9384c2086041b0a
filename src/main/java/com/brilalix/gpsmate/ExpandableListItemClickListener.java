/*
 * Forwards each list item click to the fragment's handleItemClick with the position and id
 * unchanged. The parent must be a ListView, because it is cast to one first.
 */
package com.brilalix.gpsmate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ExpandableListItemClickListener implements AdapterView.OnItemClickListener {
    final ExpandableListFragment fragment;

    ExpandableListItemClickListener(ExpandableListFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        fragment.handleItemClick((ListView)parent, v, position, id);
    }
}

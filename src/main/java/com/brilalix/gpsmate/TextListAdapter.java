/*
 * Lists PlacesSearch results as one text row each. It reads the shared results list on every call,
 * so rows always follow its current contents. Each row view is inflated once and reused through a
 * TextItemHolder kept in its tag.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.PlacesSearch;

class TextListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public TextListAdapter(Context Context) {
        inflater = LayoutInflater.from(Context);
    }

    @Override
    public int getCount() {
        // Row count is the live result size, so an empty result list gives no rows.
        return PlacesSearch.getInstance().results.size();
    }

    @Override
    public Object getItem(int i) {
        // Items and ids are just the row position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        TextItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_text, null);
            holder = new TextItemHolder();
            holder.layoutTop = (LinearLayout)view.findViewById(R.id.layout_top);
            holder.text = (TextView)view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (TextItemHolder)view.getTag();
        }

        // Row text is the name and the country joined by a comma: name Paris and countryName
        // France give "Paris, France".
        holder.text.setText(PlacesSearch.getInstance().results.get(i).name+", "+ PlacesSearch.getInstance().results.get(i).countryName);
        return view;
    }
}

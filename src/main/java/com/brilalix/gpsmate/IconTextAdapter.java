package com.brilalix.gpsmate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.gpsmated.R;

/**
 * Shows each ThirdParties.entries item as its URL text and icon. Every call reads the static list,
 * so rows follow its current contents. The row count is taken on notifyDataSetChanged, because the
 * list is filled from a background thread.
 */
class IconTextAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int count = 0;

    public IconTextAdapter(Context Context) {
        inflater = LayoutInflater.from(Context);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        count = ThirdParties.entries.size();
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        IconTextHolder holder;
        // Only new rows are inflated. Recycled rows reuse the holder from their tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_v_icon_text, null);
            holder = new IconTextHolder();
            holder.text = (TextView)view.findViewById(R.id.text);
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            holder = (IconTextHolder)view.getTag();
        }

        // A failure while binding is ignored. The row then keeps whatever the recycled view showed
        // before.
        try {
            holder.text.setText(ThirdParties.entries.get(i).url);
            holder.icon.setImageBitmap(ThirdParties.entries.get(i).icon);
        } catch (Exception e) {}
        
        return view;
    }
}

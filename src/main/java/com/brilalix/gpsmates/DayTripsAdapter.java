package com.brilalix.gpsmates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilalix.gpsmated.R;

class DayTripsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public DayTripsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return DayTrips.tripDates.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ListItemHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_text, null);

            // Creates a ViewHolder and stores a reference to the text view
            // we want to bind data to.
            holder = new ListItemHolder();
            holder.label = (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (ListItemHolder) convertView.getTag();

        }

        // Bind the data efficiently with the holder.
        holder.label.setText(DayTrips.tripDates.get(position));

        return convertView;
    }

}

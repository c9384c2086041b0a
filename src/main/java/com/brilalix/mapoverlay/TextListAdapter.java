/*
 * Adapter that lists the shared PlacesSearch results as rows of the form name, countryName. The
 * count and the row text are read from the search singleton on every call, so the list shows
 * whatever results it holds when the view asks; a change to the results shows up only once the
 * list asks again.
 */
package com.brilalix.mapoverlay;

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
	
	public TextListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return PlacesSearch.getInstance().results.size();
	}

	/**
	 * Returns the position itself rather than a result object.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;

		// Rows are inflated once and then reused; the holder stored as the view's tag saves the
		// findViewById calls.
		if (convertView == null) {
			// Inflating with a null parent means the root's layout params from the row layout are
			// not applied.
			convertView = inflater.inflate(R.layout.list_item_text, null);
			holder = new ItemViewHolder();
			holder.topLayout = (LinearLayout) convertView.findViewById(R.id.layout_top);
			holder.textView = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		holder.textView.setText(PlacesSearch.getInstance().results.get(position).name + ", " +
				PlacesSearch.getInstance().results.get(position).countryName);
		return convertView;
	}
}

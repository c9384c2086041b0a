/*
 * Fills a list from MarkerRenderer's primaryIcons map, one row per entry, with the key as the
 * row's text and the value bitmap as its icon. Each row is inflated once and then reused through
 * the IconTextHolder stored in its tag.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilalix.gpsmated.R;

 class TourListAdapter extends BaseAdapter {

	
	public TourListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// The row count follows the map's current size on every call.
		return MarkerRenderer.getInstance().primaryIcons.size();
	}

	/**
	 * The position itself stands in for the item; callers index into the map's entries with it.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IconTextHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_tour_icon_text, null);
			holder = new IconTextHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.text);
			holder.iconButton = (ImageButton) convertView
					.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (IconTextHolder) convertView.getTag();
		}
		// The icon button is kept from taking focus, so the row itself still receives list clicks.
		holder.iconButton.setFocusable(false);
		holder.iconButton.setFocusableInTouchMode(false);
		// The key and value arrays are both copied from the map on every call; they stay paired by
		// position because both follow the map's iteration order.
		holder.textView.setText(MarkerRenderer.getInstance().primaryIcons.keySet().toArray()[position].toString());
		holder.iconButton.setImageBitmap((Bitmap) MarkerRenderer.getInstance().primaryIcons.values().toArray()[position]);
		return convertView;
	}

	private LayoutInflater inflater;
}

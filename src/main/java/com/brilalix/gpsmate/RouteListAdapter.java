/*
 * Shows the entries of the fragment's point overlay as list rows. One of two row layouts is
 * inflated according to the fragment's viewMode. Each row is filled with icon, title and distance,
 * and, when AppState.counterB is 2, also a row number, bearing text and sortOrder. The constructor
 * rebuilds the overlay from the fragment's selected track. getCount keeps MapCatalog's shared
 * selectionList sized to one slot per overlay entry.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.NearestPointOverlay;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapoverlay.MapItem;

import java.util.Vector;

public class RouteListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * These are per-row working colours. getView resets them from the fragment on every call, then
	 * overrides them for the highlighted row.
	 */
	public int textColor = 0xFF000000;
	public int backgroundColor = 0xFFFFFFFF;
	public Handler refreshHandler = new NotifyHandler(this);
	private CharSequence bearingFromPreviousText;

	private ListMapDetailsFragment fragment;
	
	public RouteListAdapter(Context context,ListMapDetailsFragment fragment)
	{
		bearingFromPreviousText = context.getText(R.string.bearing_from_previous);
		inflater = LayoutInflater.from(context);
		
		this.fragment = fragment;
		// An overlay is created here only in viewMode 0; in other modes the fragment must already
		// hold one, since it is cleared next. Clearing before loading leaves only the selected
		// track's points, or no rows if nothing is selected.
		if (fragment.viewMode == 0 && fragment.overlay == null)
			fragment.overlay = new NearestPointOverlay();
		fragment.overlay.clear();
		if (fragment.selectedItem != null)
			fragment.overlay.load((TrackOverlay)fragment.selectedItem,false);
		
		// Resetting selectionList to null makes the next getCount rebuild it at the current size.
		MapCatalog.getInstance().selectionList = null;
	}

	@Override
	public int getCount() 
	{
		// Rebuilds selectionList as one null slot per entry whenever it is missing or its size
		// differs. For example, 4 entries with a 2-slot list give a new 4-slot list, dropping the
		// earlier contents. With no entries the list is left as it is.
		int size = fragment.overlay.entries.size();
		
		if ((size != 0) &&
				(
		(MapCatalog.getInstance().selectionList == null) || 
		(MapCatalog.getInstance().selectionList.size() != size)))
		{
			MapCatalog.getInstance().selectionList = new Vector<>();
			
			for (int i = 0;i < fragment.overlay.entries.size();i++)
				MapCatalog.getInstance().selectionList.add(null);
		}
		
		return (fragment.overlay.entries != null) ? fragment.overlay.entries.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		// The item is only the boxed position, not the MapItem.
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Colours are re-read for every row, so the highlight colours set below for one row do not
		// carry over to rows drawn after it.
		textColor = fragment.textColor;
		backgroundColor = fragment.backgroundColor;
		
		ViewHolder holder;

		// A recycled view keeps the holder built when it was inflated, so its widgets are not
		// looked up again.
		if (convertView == null)
		{
			switch (fragment.viewMode)
			{
			case 0:
				convertView = inflater.inflate(R.layout.list_tour_icon_text, null);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.roadbook_list_entry, null);
				break;
			}	

			holder = new ViewHolder();
			// findViewById returns null for any widget a layout lacks. That is why distance,
			// number, bearing and currentBearing are null-checked below.
			holder.background = (RelativeLayout) convertView.findViewById(R.id.list_entry_bkgrnd);
			holder.currentValueBackground = convertView.findViewById(R.id.cur_val_bkgrnd);
			holder.icon = (ImageButton) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.distance = (TextView) convertView.findViewById(R.id.dist);
			holder.number = (TextView) convertView.findViewById(R.id.num);
			holder.bearing = (TextView) convertView.findViewById(R.id.bearing);
			holder.currentBearing = (TextView) convertView.findViewById(R.id.current_bearing);

			convertView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		MapItem mapItem = fragment.overlay.entries.get(position);
		// A focusable button inside a list row takes focus and clicks away from the row itself;
		// turning focus off keeps the rows clickable. The MapItem is stored as the button's tag so
		// it travels with the button.
		holder.icon.setFocusable(false);
		holder.icon.setFocusableInTouchMode(false);
		holder.icon.setTag(mapItem);

		// An icon key missing from LabelLayer falls back to the unknownText icon.
		Bitmap icon = LabelLayer.getInstance().getIcon(mapItem.info.iconKey);
		if (icon == null)
			icon = LabelLayer.getInstance().getIcon(LabelLayer.unknownText);
		holder.icon.setImageBitmap(icon);

		if (position == fragment.highlightedIndex)
		{
			textColor = 0xFFFFFFFF;
			backgroundColor = 0xFF00A000;
		}

		holder.background.setBackgroundColor(backgroundColor);
		holder.text.setTextColor(textColor);
		holder.text.setText(mapItem.title);


		if (holder.distance != null)
		{
			holder.distance.setTextColor(textColor);

			holder.distance.setText(
				GeoUnits.formatDistanceDouble("%.3f\nuu", mapItem.distance));
		}

		if (holder.number != null)
		{
			if (AppState.counterB == 2)
			{
				holder.number.setVisibility(View.VISIBLE);
				holder.number.setTextColor(textColor);
				// Numbers are 1-based, so position 0 shows "#1".
				holder.number.setText("#" + Integer.valueOf(position + 1).toString());
			}
			else
			{
				holder.number.setVisibility(View.GONE);
			}
		}

		if (holder.bearing != null)
		{
			if (AppState.counterB == 2)
			{
				// Hidden for entries whose group is -1. The template's placeholders receive the
				// position, the weight formatted as a distance, and the group. Since numbers are
				// 1-based, position 3 passes "3", the number shown on the row above.
				holder.bearing.setVisibility(mapItem.group == -1? View.GONE : View.VISIBLE);
				holder.bearing.setTextColor(textColor);
				holder.bearing.setText("\u2190" + 
						TextUtils.expandTemplate(bearingFromPreviousText,
								Integer.valueOf(position).toString(), 
								GeoUnits.formatDistanceDouble("%.3f uu", mapItem.weight),
								Integer.valueOf(mapItem.group).toString()));
			}
			else
			{
				holder.bearing.setVisibility(View.GONE);
			}
		}

		if (holder.currentBearing != null)
		{
			if (AppState.counterB == 2)
			{
				holder.currentBearing.setVisibility(View.VISIBLE);
				holder.currentBearing.setTextColor(textColor);
				// sortOrder is shown as a whole number followed by a degree sign, so 45 gives
				// "45°".
				holder.currentBearing.setText(String.format("%d\u00B0" , 
						mapItem.sortOrder));
			}
			else
			{
				holder.currentBearing.setVisibility(View.GONE);
			}

		}

		return convertView;
	}
}

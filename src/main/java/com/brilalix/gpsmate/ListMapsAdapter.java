/*
 * Feeds an expandable list of map layers grouped by search path, reading every value from the
 * MapCatalog singleton at call time. The page list pageListsVisible[listIndex] holds one TileCoord
 * per group plus a closing entry. In each entry, column is the group's first index into
 * getVisibleMaps(listIndex) and row is its search path number, so each group's size is the
 * difference between neighbouring columns. getChildView styles rows according to
 * MapCatalog.scanCount and stores each row's layer in its checkbox tag. onClick reads that tag to
 * change the layer's visibility, may make it the active layer, and then rebinds the whole list.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TileCoord;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.TrackOverlay;

class ListMapsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	final ListMaps maps;
	/**
	 * Selects which entry of MapCatalog's per-list arrays this adapter reads: the page list, the
	 * visible maps and the group colours.
	 */
	public int listIndex;

	/**
	 * Decodes the four row icons and loads both group labels once, so binding a row does no
	 * resource work. The preview path is one horizontal segment from (2,2) to (98,2), built once
	 * here and redrawn into every track preview.
	 */
	public ListMapsAdapter(ListMaps maps, Context context, int listIndex){
		super();
		this.maps = maps;
		this.listIndex = listIndex;
		inflater = LayoutInflater.from(context);
		visibleIcon = BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.ic_menu_visible);
		backgroundMapIcon = BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.ic_menu_bkgrndmap);
		selectedIcon = BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.btn_circle_selected);
		directionsIcon = BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.ic_menu_directions);
		onlineMapsLabel = context.getString(R.string.onlinemaps);
		searchPathLabel = context.getString(R.string.searchpath);
	    path.moveTo(2, 2);
	    path.lineTo(98, 2);
	}
	
	/**
	 * A group's children are the layers from its column up to the next entry's column. For
	 * example, columns 0, 3 and 5 give two groups with 3 and 2 children. A list with 0 or 1
	 * entries has no children, and a position with no following entry gives 0.
	 */
	@Override
	public int getChildrenCount(final int groupPosition) {
		return MapCatalog.getInstance().pageListsVisible[listIndex].size() <= 1  ? 0 :  MapCatalog.getInstance().pageListsVisible[listIndex].size() > groupPosition + 1 ?
				((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition + 1)).column - ((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition)).column :
				0;
	}
	
    /**
     * Only the position is returned; getChildView fetches the layer itself from the group's column
     * offset.
     */
    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
    	return childPosition;
    }
    
    @Override
    public long getChildId(final int groupPosition, final int childPosition) { 
		return childPosition;
    }

    /**
     * One builder is reused, so the returned object changes at the next call and must be used at
     * once, as getGroupView does. Text and spans are both cleared, so the single italic span is
     * applied only to the new text. Only the first group of list 0 with row 0 shows the online
     * maps label.
     */
    @Override
	public Object getGroup(final int groupPosition) {
		groupBuilder.clear();
		groupBuilder.clearSpans();
		final int searchPathNumber = ((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition)).row;
		if (listIndex == 0 && groupPosition <= 0 && searchPathNumber == 0) {
			groupBuilder.append(onlineMapsLabel);
		} else {
			groupBuilder.append(searchPathLabel);
			groupBuilder.append(" ");
			groupBuilder.append(Integer.valueOf(searchPathNumber).toString());
			groupBuilder.append("\n");
			// The italic span starts just after the newline, so only the path itself is slanted.
			final int start = groupBuilder.length();
			// Every other group needs a row of at least 1, since row - 1 indexes searchPaths. Row
			// 2 gives "<searchpath> 2", a newline, then searchPaths[1] in italics.
			groupBuilder.append(AppState.searchPaths[searchPathNumber - 1]);
			final int end = groupBuilder.length();
			groupBuilder.setSpan(italicSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return groupBuilder;
	}
    
    /**
     * The closing page-list entry only ends the last group, so it is not counted. Columns 0, 3 and
     * 5 give 2 groups.
     */
    @Override
    public int getGroupCount() {
		return MapCatalog.getInstance().pageListsVisible[listIndex].size() - 1;
    }
 
    @Override
    public long getGroupId(final int groupPosition) {
		return groupPosition;
    }

    /**
     * Binds one layer row with the holder pattern: a new view has its widgets looked up once and
     * stored as its tag, and a recycled view reuses them. The layer is chosen by adding the child
     * position to the group's column. It is then styled according to MapCatalog.scanCount, and
     * values other than 0, 1 and 2 bind nothing.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
    	ChildViewHolder holder;
    	final AbstractLayer f;
   		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_icon_text, null);
			holder = new ChildViewHolder(this);
			holder.layoutTop = (RelativeLayout)convertView.findViewById(R.id.layout_top); 
			holder.trackImage = (ImageView)convertView.findViewById(R.id.track);
			holder.titleText = (TextView)convertView.findViewById(R.id.text);
			holder.subtitleText = (TextView)convertView.findViewById(R.id.textsmall);
			holder.iconImage = (ImageView)convertView.findViewById(R.id.icon);
			holder.secondIconImage = (ImageView)convertView.findViewById(R.id.icon2);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
			// The adapter handles every checkbox click and finds the layer through the tag that
			// each bind sets.
			holder.checkBox.setOnClickListener(this);
			int w = holder.trackImage.getWidth();
			int h = holder.trackImage.getHeight();
			// Each new row gets its own 150 by 4 bitmap for the track preview, which the scanCount
			// 1 branch clears and draws into.
			Bitmap scratchBitmap = Bitmap.createBitmap(150, 4, Bitmap.Config.RGB_565);
			previewDrawable = new BitmapDrawable(scratchBitmap);
			holder.trackImage.setImageDrawable(previewDrawable);
			convertView.setTag(holder);
		} else {
		    holder = (ChildViewHolder)convertView.getTag();
		}
 
    	// This is the flat index into getVisibleMaps(listIndex) and groupColors[listIndex]. For
    	// example, group column 3 and child 1 give pos 4.
    	final int pos = childPosition + ((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition)).column;
    	int txtColor = 0xff000000;
    	int backColor = 0xffffffff;
    	// With 0 the visible maps are read as ScaleBar layers; with 1 or 2 they are read as
    	// general layers.
    	switch (MapCatalog.scanCount) {
		case 0:
			final ScaleBar s = (ScaleBar) MapCatalog.getInstance().getVisibleMaps(listIndex).get(pos);
        	holder.titleText.setText(s.label);
            // The shared builder is emptied and given the default subtitle, which the flag checks
            // below may replace or extend.
            textBuilder.setLength(0);
            textBuilder.append("Offline");
        	// Bit 16 of maxZoom chooses between the online or nmap labels and the GMM check. For
        	// example, maxZoom 16 on an overlay gives "Online / Overlay" on grey, and maxZoom 17
        	// with a .nmap path gives "nmap (Offline)". Only all-upper or all-lower suffixes
        	// match.
        	if ((s.maxZoom & 16) != 0) {
        		if ((s.maxZoom & 1) == 0) {
        			textBuilder.setLength(0);
                    textBuilder.append("Online");
        			backColor = 0xffe0e0e0;
        		} else {
        			if (s.imagePath.endsWith(".NMAP") || s.imagePath.endsWith(".nmap")) {
        				textBuilder.setLength(0);
        		        textBuilder.append("nmap (Offline)");
        			}
        		}
        		if (s.isOverlay) {
            		textBuilder.append(" / Overlay");
        		}
        	} else {
        		if (s.imagePath.endsWith(".GMM") || s.imagePath.endsWith(".gmm")) {
        			textBuilder.setLength(0);
        	        textBuilder.append("GMM (Offline)");
        		}
        	}
        	// The active layer of the tracking view's controller is drawn white on green, which
        	// replaces the grey.
        	if ((MapCatalog.scanCount == 0) && (s == MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.getActiveLayer())) {
				txtColor = 0xffffffff;
				backColor = 0xff14db22;
        	}
			// Every widget gets the colours, so a recycled row keeps none from its previous layer.
			holder.titleText.setTextColor(txtColor);
			holder.subtitleText.setTextColor(txtColor);
			holder.layoutTop.setBackgroundColor(backColor);
			holder.iconImage.setBackgroundColor(backColor);
			holder.secondIconImage.setBackgroundColor(backColor);
			holder.trackImage.setBackgroundColor(backColor);
			holder.titleText.setBackgroundColor(backColor);
			holder.subtitleText.setBackgroundColor(backColor);
        	holder.subtitleText.setText(textBuilder);
        	// The visible icon shows only when the layer is visible and is either the active layer
        	// or a bit-16 overlay. The cast requires such layers to be TileMapLayer instances.
        	boolean v = false;
        	if (s.isVisible()) {
        		if (s == MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.getActiveLayer()) {
					v = true;
				} else {
					if ((s.maxZoom & 16) != 0) {
						if (((TileMapLayer)s).isOverlay) {
							v = true;
						}
					}
				}
        	}
        	holder.iconImage.setImageBitmap(v ? visibleIcon : null);
			holder.secondIconImage.setImageBitmap(s.enabled ? backgroundMapIcon : null);
        	holder.trackImage.setVisibility(View.GONE);
        	// The checkbox state and tag are refreshed on every bind, so onClick acts on the layer
        	// the row shows now.
        	holder.checkBox.setChecked(s.isVisible());
        	holder.checkBox.setTag(s);
			break;
		case 1:
		case 2:
			f = (AbstractLayer) MapCatalog.getInstance().getVisibleMaps(listIndex).get(pos);
        	holder.titleText.setText(f.label);
        	textBuilder.setLength(0);
        	
			// The status icon marks the tour of the current session first, then the current map;
			// otherwise it is cleared so a recycled row shows none.
			if (GeoService.currentTour != null && GeoService.currentTour.getSession().getTour() == f) {
				holder.secondIconImage.setImageBitmap(selectedIcon);
			} else if (f == MapCatalog.getInstance().getCurrentMap()) {
				holder.secondIconImage.setImageBitmap(directionsIcon);
			} else {
    			holder.secondIconImage.setImageBitmap(null);
			}

			final String p = f.imagePath;
        	int pi = -1;
			// Only the first searchPaths entry that prefixes the path is tried. pi stays -1 unless
			// the path also contains "<slot>/Tour/".
			for (int i=0; i<AppState.searchPaths.length; i++) {
        		if (p.startsWith(AppState.searchPaths[i] + "/")) {
        			pi = p.indexOf(AppState.searchPaths[i] + "/" + "Tour" + "/");
        			break;
        		}
			}
        	// The subtitle becomes the file's directory. For example, search path /sd/maps and
        	// file /sd/maps/Tour/walks/a.tur give /sd/maps/Tour/walks. Any exception leaves the
        	// subtitle empty.
        	if (pi != -1) {
        		try {
					textBuilder.append(p.substring(0, p.lastIndexOf("/")));
				} catch (Exception e) {
				}
    		}
			if (f == MapCatalog.getInstance().getSelectedMap()) {
				txtColor = 0xffffffff;
				backColor = 0xff14db22;
			} else {
				// When the layer is not selected, its background comes from groupColors, which is
				// indexed in parallel with the visible maps.
				backColor = (Integer) MapCatalog.getInstance().groupColors[listIndex].get(pos);		
			}
			holder.layoutTop.setBackgroundColor(backColor);
			holder.titleText.setTextColor(txtColor);
			holder.subtitleText.setTextColor(txtColor);
			holder.iconImage.setBackgroundColor(backColor);
			holder.secondIconImage.setBackgroundColor(backColor);
			holder.trackImage.setBackgroundColor(backColor);
			holder.titleText.setBackgroundColor(backColor);
			holder.subtitleText.setBackgroundColor(backColor);
        	holder.subtitleText.setText(textBuilder);
        	// The subtitle is shown only while scanCount is 1 and is hidden when it is 2.
        	holder.subtitleText.setVisibility(MapCatalog.scanCount == 1 ? View.VISIBLE : View.GONE);
        	if (MapCatalog.scanCount == 1) {
        		final int w = holder.trackImage.getWidth();
        		final int h = holder.trackImage.getHeight();
        		if (h == 0) {
        		}
        		// draw a sample of the track's line style into the preview bitmap
        		final Bitmap b = ((BitmapDrawable)holder.trackImage.getDrawable()).getBitmap();
        		// The bitmap is filled with the row background first, so no earlier line remains
        		// on a reused row. The shared canvas is then pointed at this row's bitmap, and
        		// only here are the layers cast to TrackOverlay.
        		b.eraseColor(backColor);
        		canvas.setBitmap(b); 
            	// One Paint serves every row, so all of its settings are applied again on each
            	// draw. The line runs from x 2 to 98 at y 2 of the 150 by 4 bitmap, in the track's
            	// colour at full alpha.
            	paint.setPathEffect(TrackOverlay.dashEffect);
	            paint.setStyle(Paint.Style.STROKE);
	            paint.setStrokeWidth(1);
	            paint.setARGB(0xff, ((TrackOverlay)f).getColor() >> 16, ((TrackOverlay)f).getColor() >> 8, ((TrackOverlay)f).getColor() & 0xff);
	            canvas.drawPath(path, paint);
            	holder.trackImage.setEnabled(true);
			} else {
				holder.trackImage.setVisibility(View.GONE);
			}
        	// As in case 0, visibility drives both the icon and the checkbox, and the tag hands
        	// the layer to onClick.
        	holder.iconImage.setImageBitmap(f.isVisible() ? visibleIcon : null);
        	holder.checkBox.setChecked(f.isVisible());
        	holder.checkBox.setTag(f);
			break;
		}
		
		return convertView;
    }
    
    @Override
	public View getGroupView(final int groupPosition, final boolean isLastChild, View convertView,
			final ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_group_icon_text, null);
			holder = new GroupViewHolder(this);
			holder.layoutTop = (RelativeLayout)convertView.findViewById(R.id.layout_top); 
			holder.label = (TextView)convertView.findViewById(R.id.tvGroup);
			convertView.setTag(holder);
		} else {
		    holder = (GroupViewHolder)convertView.getTag();
		}
		holder.label.setText((Spannable)getGroup(groupPosition));
		return convertView;
	}
 
    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
    	return true;
    }
 
    @Override
    public boolean hasStableIds() {
    	return true;
    }
 
  	/**
  	 * Icons and labels are loaded once in the constructor and shared by all rows.
  	 */
  	private LayoutInflater inflater;
 	private Bitmap visibleIcon;
 	private Bitmap backgroundMapIcon;
 	private Bitmap selectedIcon;
 	private Bitmap directionsIcon;
 	private String onlineMapsLabel;
 	private String searchPathLabel;
 	/**
 	 * Both builders are reused across calls, so their content is valid only until the next bind.
 	 * textBuilder holds the current child subtitle and groupBuilder the current group label.
 	 */
 	private StringBuilder textBuilder = new StringBuilder(100);
 	private SpannableStringBuilder groupBuilder = new SpannableStringBuilder();
 	/**
 	 * There is a single italic span instance; setSpan places it again on the cleared builder for
 	 * each group.
 	 */
 	private StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);

	/**
	 * Applies the checkbox state to the tagged layer. A newly checked layer with minZoom 0 and bit
	 * 16 of maxZoom set becomes the active layer unless it is an overlay, with a flag saying
	 * whether gpsMode differs from 2. The catalog then hides maps that overlap it. Unchecking only
	 * changes visibility. notifyDataSetChanged rebinds every row so highlights, icons and
	 * checkboxes match the new state.
	 */
	@Override
	public void onClick(final View v) {
	   	final CheckBox ss = (CheckBox)v;
	   	final AbstractLayer l = (AbstractLayer)ss.getTag();
	   	l.setVisibility(ss.isChecked(), true, true);
        if (ss.isChecked()) {
           	if ((l.minZoom == 0) && ((l.maxZoom & 16) != 0)) {
           		if (!((TileMapLayer)l).isOverlay) {
           			MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setActiveLayerKeep(l, (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.gpsMode != 2));
           		}
           		MapCatalog.getInstance().hideOverlappingMaps((MapController)null, l);
        	}
        }
        
        notifyDataSetChanged();
	}

    /**
     * One canvas, paint and path are shared by every row's preview drawing, and the path is fixed
     * in the constructor.
     */
    BitmapDrawable previewDrawable;
	Canvas canvas = new Canvas();
	Paint paint = new Paint();
    Path path = new Path();
}

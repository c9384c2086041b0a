/*
 * Feeds an expandable list of layers grouped by search path, taking every value from the
 * MapCatalog singleton at call time. pageListsVisible[listIndex] holds one TileCoord per group
 * plus a closing entry: column is the group's first index into getVisibleMaps(listIndex) and row
 * is its search path number. Group labels are built as new strings through the fragment's
 * resources. Child rows are styled according to MapCatalog.scanCount and carry their layer in the
 * checkbox tag. onClick uses that tag to change visibility and possibly the active layer, then
 * rebinds the list.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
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

class ListMapsFragmentAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	final ListMapsFragment fragment;
	/**
	 * Picks which of MapCatalog's per-list page lists, visible maps and group colours this adapter
	 * uses.
	 */
	public int listIndex;

	/**
	 * Only two icons are decoded here; the status icons are set by resource id while binding. The
	 * preview segment from (2,2) to (98,2) is built once.
	 */
	public ListMapsFragmentAdapter(final ListMapsFragment fragment, final Context context, final int listIndex){
		super();
		this.fragment = fragment;
		this.listIndex = listIndex;
		inflater = LayoutInflater.from(context);
		visibleIcon = BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.ic_menu_visible);
		backgroundMapIcon = BitmapFactory.decodeResource(context.getResources(), 
                R.drawable.ic_menu_bkgrndmap);
	    path.moveTo(2, 2);
	    path.lineTo(98, 2);
	}
	
	/**
	 * Each group spans from its column to the next entry's column. For example, columns 2, 6, 6
	 * and 9 give groups of 4, 0 and 3 children. Lists with fewer than two entries give 0.
	 */
	@Override
	public int getChildrenCount(final int groupPosition) {
		return MapCatalog.getInstance().pageListsVisible[listIndex].size() <= 1  ? 0 :  MapCatalog.getInstance().pageListsVisible[listIndex].size() > groupPosition + 1 ?
				((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition + 1)).column - ((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition)).column :
				0;
	}
	
    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
    	return childPosition;
    }
    
    @Override
    public long getChildId(final int groupPosition, final int childPosition) { 
		return childPosition;
    }

    /**
     * A new String is built on each call, so callers may keep it. Only the first group of list 0
     * with row 0 keeps the online maps label; every other group is formatted from the search path
     * label, its number and its path.
     */
    @Override
	public Object getGroup(final int groupPosition) {
		final String label[] = new String[1];
		label[0] = fragment.getString(R.string.onlinemaps);
		final int searchPathNumber = ((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition)).row;
		if (!(listIndex == 0 && groupPosition <= 0 && searchPathNumber == 0)) {
			// Row must be at least 1 here. Row 2 gives "<searchpath> 2", a newline, then
			// searchPaths[1].
			label[0] = String.format("%s %d\n%s", fragment.getString(R.string.searchpath), searchPathNumber, AppState.searchPaths[searchPathNumber - 1]);
		}
		return label[0];
	}
    
    /**
     * The closing entry ends the last group and is not one itself, so four entries give three
     * groups.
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
     * Binds one layer row: a new view has its widgets looked up once and kept in its tag, and a
     * recycled view reuses them. The layer index is the child position plus the group's column.
     * Styling then depends on MapCatalog.scanCount, and values other than 0, 1 and 2 bind nothing.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
    	RichItemHolder holder;
    	final AbstractLayer f;
   		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_icon_text, null);
			holder = new RichItemHolder(this);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout_top); 
			holder.trackImage = (ImageView)convertView.findViewById(R.id.track);
			holder.title = (TextView)convertView.findViewById(R.id.text);
			holder.subtitle = (TextView)convertView.findViewById(R.id.textsmall);
			holder.overlayIcon = (ImageView)convertView.findViewById(R.id.icon);
			holder.statusIcon = (ImageView)convertView.findViewById(R.id.icon2);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
			// Every checkbox reports to this adapter, which finds the layer through the tag set on
			// each bind.
			holder.checkBox.setOnClickListener(this);
			int w = holder.trackImage.getWidth();
			int h = holder.trackImage.getHeight();
			// Each new row owns a 150 by 4 preview bitmap that the scanCount 1 branch redraws.
			Bitmap scratchBitmap = Bitmap.createBitmap(150, 4, Bitmap.Config.RGB_565);
			previewDrawable = new BitmapDrawable(scratchBitmap);
			holder.trackImage.setImageDrawable(previewDrawable);
			convertView.setTag(holder);
		} else {
		    holder = (RichItemHolder)convertView.getTag();
		}
 
    	// This is the flat index into the visible maps and groupColors. For example, column 3 and
    	// child 1 give 4.
    	final int pos = childPosition + ((TileCoord) MapCatalog.getInstance().pageListsVisible[listIndex].get(groupPosition)).column;
    	int txtColor = 0xff000000;
    	int backColor = 0xffffffff;
    	switch (MapCatalog.scanCount) {
		case 0:
			final ScaleBar s = (ScaleBar) MapCatalog.getInstance().getVisibleMaps(listIndex).get(pos);
        	holder.title.setText(s.label);
            // Bit 16 of maxZoom picks the online or nmap labels, otherwise the GMM check. For
            // example, maxZoom 16 gives "Online" on grey, and a layer without bit 16 whose path
            // ends in .gmm gives "GMM (Offline)". Overlays with bit 16 get " / Overlay" appended.
            String subTitle = "Offline";
        	if ((s.maxZoom & 16) != 0) {
        		if ((s.maxZoom & 1) == 0) {
        			subTitle = "Online";
        			backColor = 0xffe0e0e0;
        		} else {
        			if (s.imagePath.endsWith(".NMAP") || s.imagePath.endsWith(".nmap")) {
        				subTitle = "nmap (Offline)";
        			}
        		}
        		if (s.isOverlay) {
        			subTitle+= " / Overlay";
        		}
        	} else {
        		if (s.imagePath.endsWith(".GMM") || s.imagePath.endsWith(".gmm")) {
        			subTitle = "GMM (Offline)";
        		}
        	}
        	// The controller's active layer is drawn white on green, overriding the grey.
        	if ((MapCatalog.scanCount == 0) && (s == MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.getActiveLayer())) {
				txtColor = 0xffffffff;
				backColor = 0xff14db22;
        	}
			holder.title.setTextColor(txtColor);
			holder.subtitle.setTextColor(txtColor);
			// All widgets are recoloured so a recycled row keeps no colours from its previous
			// layer.
			holder.layout.setBackgroundColor(backColor);
			holder.overlayIcon.setBackgroundColor(backColor);
			holder.statusIcon.setBackgroundColor(backColor);
			holder.trackImage.setBackgroundColor(backColor);
			holder.title.setBackgroundColor(backColor);
			holder.subtitle.setBackgroundColor(backColor);
        	holder.subtitle.setText(subTitle);
        	// The icon shows for a visible layer that is either active or a bit-16 overlay; the
        	// cast requires those layers to be TileMapLayer instances.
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
        	holder.overlayIcon.setImageBitmap(v ? visibleIcon : null);
			holder.statusIcon.setImageBitmap(s.enabled ? backgroundMapIcon : null);
        	holder.trackImage.setVisibility(View.GONE);
        	// Refreshing the checkbox and its tag on each bind keeps onClick aimed at the layer
        	// the row currently shows.
        	holder.checkBox.setChecked(s.isVisible());
        	holder.checkBox.setTag(s);
			break;
		case 1:
		case 2:
			f = (AbstractLayer) MapCatalog.getInstance().getVisibleMaps(listIndex).get(pos);
        	holder.title.setText(f.label);
        	// subTitle stays empty unless the file lies under the Tour folder of the first search
        	// path that prefixes it.
        	subTitle = "";
        	
			// The tour of the current session takes the selected icon first, then the current map
			// takes the directions icon; otherwise the icon is cleared.
			if (GeoService.currentTour != null && GeoService.currentTour.getSession().getTour() == f) {
				holder.statusIcon.setImageResource(R.drawable.btn_circle_selected);
			} else if (f == MapCatalog.getInstance().getCurrentMap()) {
				holder.statusIcon.setImageResource(R.drawable.ic_menu_directions);
			} else {
    			holder.statusIcon.setImageBitmap(null);
			}

			final String p = f.imagePath;
			String prefix = "Tour";
        	int pi = -1;
        	int k = 0;
			// Only the first matching search path is tried, and k keeps its index for the
			// substring below.
			for (int i=0; i<AppState.searchPaths.length; i++) {
        		if (p.startsWith(AppState.searchPaths[i] + "/")) {
        			pi = p.indexOf(AppState.searchPaths[i] + "/" + prefix + "/");
        			k = i;
        			break;
        		}
			}
        	if (pi != -1) {
        		try {
					// Takes the text between that Tour folder and the file name. For example,
					// /sd/maps/Tour/walks/a.tur under /sd/maps gives walks. A file directly in
					// Tour gives a start past the end, and the caught exception leaves the
					// subtitle empty.
					subTitle = p.substring((AppState.searchPaths[k] + "/" + prefix + "/").length(), p.lastIndexOf("/"));
				} catch (Exception e) {
				}
    		}
			// The selected map is drawn white on green; other layers take their colour from
			// groupColors.
			if (f == MapCatalog.getInstance().getSelectedMap()) {
				txtColor = 0xffffffff;
				backColor = 0xff14db22;
			} else {
				// groupColors holds a background colour for each visible map at the same index.
				backColor = (Integer) MapCatalog.getInstance().groupColors[listIndex].get(pos);		
			}
			holder.layout.setBackgroundColor(backColor);
			holder.title.setTextColor(txtColor);
			holder.subtitle.setTextColor(txtColor);
			holder.overlayIcon.setBackgroundColor(backColor);
			holder.statusIcon.setBackgroundColor(backColor);
			holder.trackImage.setBackgroundColor(backColor);
			holder.title.setBackgroundColor(backColor);
			holder.subtitle.setBackgroundColor(backColor);
        	holder.subtitle.setText(subTitle);
        	if (MapCatalog.scanCount == 1) {
        		final int w = holder.trackImage.getWidth();
        		final int h = holder.trackImage.getHeight();
        		if (h == 0) {
        		}
        		// draw a sample of the track's line style into the preview bitmap
        		final Bitmap b = ((BitmapDrawable)holder.trackImage.getDrawable()).getBitmap();
        		// The bitmap is cleared to the row background so a reused row loses its old line,
        		// and the shared canvas is pointed at it. Layers are cast to TrackOverlay only
        		// while scanCount is 1.
        		b.eraseColor(backColor);
        		canvas.setBitmap(b);
            	// All paint settings are applied on every draw because one Paint serves every row.
            	// The line runs from x 2 to 98 at y 2, in the track's colour at full alpha.
            	paint.setPathEffect(TrackOverlay.dashEffect);
	            paint.setStyle(Paint.Style.STROKE);
	            paint.setStrokeWidth(1);
	            paint.setARGB(0xff, ((TrackOverlay)f).getColor() >> 16, ((TrackOverlay)f).getColor() >> 8, ((TrackOverlay)f).getColor() & 0xff);
	            canvas.drawPath(path, paint);
            	holder.trackImage.setEnabled(true);
			} else {
				holder.trackImage.setVisibility(View.GONE);
			}
        	// Visibility drives both the icon and the checkbox, and the tag passes the layer to
        	// onClick.
        	holder.overlayIcon.setImageBitmap(f.isVisible() ? visibleIcon : null);
        	holder.checkBox.setChecked(f.isVisible());
        	holder.checkBox.setTag(f);
			break;
		}
		
		return convertView;
    }
    
    /**
     * Rows keep their holder in the tag. The label is a plain string, so the path is not styled.
     */
    @Override
	public View getGroupView(final int groupPosition, final boolean isLastChild, View convertView,
			final ViewGroup parent) {
		LayoutTextHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_group_icon_text, null);
			holder = new LayoutTextHolder(this);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout_top); 
			holder.text = (TextView)convertView.findViewById(R.id.tvGroup);
			convertView.setTag(holder);
		} else {
		    holder = (LayoutTextHolder)convertView.getTag();
		}
		holder.text.setText(getGroup(groupPosition).toString());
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
  	 * Both icons are decoded once in the constructor and shared by every row.
  	 */
  	private LayoutInflater inflater;
 	private Bitmap visibleIcon;
 	private Bitmap backgroundMapIcon;

	/**
	 * Applies the checkbox state to the tagged layer. A newly checked layer with minZoom 0 and bit
	 * 16 of maxZoom set becomes the active layer unless it is an overlay, passing whether gpsMode
	 * differs from 2, and the catalog hides maps overlapping it. Unchecking only changes
	 * visibility. notifyDataSetChanged then rebinds all rows so their state matches.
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
     * The preview drawing objects are shared by all rows, and the path is fixed once in the
     * constructor.
     */
    BitmapDrawable previewDrawable;
	Canvas canvas = new Canvas();
	Paint paint = new Paint();
    Path path = new Path();
}

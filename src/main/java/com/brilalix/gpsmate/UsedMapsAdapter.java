/*
 * Feeds an expandable list of map layers grouped by source: the online group first, then one group
 * per search path. Groups come from the boundary list pageListsAll[0] of the MapCatalog singleton.
 * Each TileCoord there gives, as its column, the first index of its group in getAllMaps(0), and,
 * as its row, the search path number, so each pair of neighbouring entries brackets one group.
 * Each child row shows a layer with a source subtitle and a check box. Ticking or unticking the
 * box adds the layer to or removes it from getVisibleMaps(0), then all rows are redrawn.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TileCoord;

class UsedMapsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    final UsedMaps maps;
    private LayoutInflater inflater;
    /**
     * Decoded once in the constructor and shared by every row that shows a used map.
     */
    private Bitmap defaultIcon;

    public UsedMapsAdapter(UsedMaps maps, Context context) {
        this.maps = maps;
        inflater = LayoutInflater.from(context);
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_list);
    }

    @Override
    public Object getChild(int arg0, int position) {
        // Children and their ids are just their positions; getChildView reads the layer itself.
        return position;
    }

    @Override
    public long getChildId(int arg0, int position) {
        return position;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the gap between this entry's column and the next one's. With columns 0, 3
        // and 7, group 0 has 3 children and group 1 has 4. A list of at most one entry, or a
        // position at the last entry, gives 0.
        if (MapCatalog.getInstance().pageListsAll[0].size() > 1 && MapCatalog.getInstance().pageListsAll[0].size() > groupPosition+1)
            return ((TileCoord) MapCatalog.getInstance().pageListsAll[0].get(groupPosition+1)).column-((TileCoord) MapCatalog.getInstance().pageListsAll[0].get(groupPosition)).column;
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        String text = maps.getString(R.string.onlinemaps);
        // row is a 1-based search path number, so row 2 shows AppState.searchPaths[1]. Group 0
        // keeps the online maps title.
        int searchPathNumber = ((TileCoord) MapCatalog.getInstance().pageListsAll[0].get(groupPosition)).row;
        if (groupPosition > 0)
            text = String.format("%s %d\n%s", maps.getString(R.string.searchpath), searchPathNumber, AppState.searchPaths[searchPathNumber-1]);
        return text;
    }

    @Override
    public int getGroupCount() {
        // One less than the boundary count, since the last entry only closes the group before it.
        return MapCatalog.getInstance().pageListsAll[0].size()-1;
    }

    @Override
    public long getGroupId(int position) {
        return position;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        UsedMapsViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_used_maps, null);
            holder = new UsedMapsViewHolder(this);
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout_top);
            holder.title = (TextView)convertView.findViewById(R.id.text);
            holder.subtitle = (TextView)convertView.findViewById(R.id.textsmall);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            holder.checkBox.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (UsedMapsViewHolder)convertView.getTag();
        }
        boolean isUsed = false;
        // list is fixed at 0, so the switch only ever takes case 0.
        int list = 0;
        // The layer index is the group's first column plus the child position. With columns 0, 3
        // and 7, group 1 child 2 gives 3 + 2 = 5.
        int index = ((TileCoord) MapCatalog.getInstance().pageListsAll[list].get(groupPosition)).column+childPosition;
        AbstractLayer layer;
        switch (list) {
            case 0:
                layer = (AbstractLayer) MapCatalog.getInstance().getAllMaps(list).get(index);
                holder.title.setText(layer.label);
                int backgroundColor;
                String subtitle;
                // flag 0x10 marks online sources, flag 1 a stored offline copy of them
                if ((layer.maxZoom&0x10)!=0) {
                    // maxZoom 0x10 gives "Online" on grey. 0x11 gives "Offline", or "nmap
                    // (Offline)" for a .nmap or .NMAP image path. Without 0x10, only a .gmm or
                    // .GMM path changes the text from "Offline".
                    if ((layer.maxZoom&1)==0) {
                        subtitle = "Online";
                        backgroundColor = 0xffe0e0e0;
                    } else if (layer.imagePath.endsWith(".NMAP") || layer.imagePath.endsWith(".nmap")) {
                        subtitle = "nmap (Offline)";
                        backgroundColor = 0xffffffff;
                    } else {
                        subtitle = "Offline";
                        backgroundColor = 0xffffffff;
                    }
                    // A layer with bit 0x10 must be a ScaleBar, as it is cast to one to read
                    // isOverlay. An overlay gets " / Overlay" added to its subtitle.
                    if (((ScaleBar)layer).isOverlay)
                        subtitle += " / Overlay";
                } else {
                    if (layer.imagePath.endsWith(".GMM") || layer.imagePath.endsWith(".gmm")) {
                        subtitle = "GMM (Offline)";
                        backgroundColor = 0xffffffff;
                    } else {
                        subtitle = "Offline";
                        backgroundColor = 0xffffffff;
                    }
                }
                // Every colour is set on each bind because rows are recycled and would otherwise
                // keep the colours of the layer shown before.
                holder.layout.setBackgroundColor(backgroundColor);
                holder.title.setTextColor(0xff000000);
                holder.subtitle.setTextColor(0xff000000);
                holder.icon.setBackgroundColor(backgroundColor);
                holder.title.setBackgroundColor(backgroundColor);
                holder.subtitle.setBackgroundColor(backgroundColor);
                holder.checkBox.setBackgroundColor(backgroundColor);
                holder.subtitle.setText(subtitle);
                // A layer counts as used when the catalog finds it by minZoom and label. A used
                // layer gets a ticked box and the default icon; otherwise the box is cleared and
                // the icon removed.
                isUsed = MapCatalog.getInstance().findMapByName(layer.minZoom, layer.label)!=null;
                holder.icon.setImageBitmap((isUsed)?defaultIcon:null);
                holder.checkBox.setChecked(isUsed);
                // The layer rides on the check box tag, so onClick finds it without knowing the
                // row position.
                holder.checkBox.setTag(layer);
                break;
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        UsedMapsViewHolder holder;
        if (convertView == null) {
            // Group rows use their own layout and fill only the layout and title fields of the
            // holder.
            convertView = inflater.inflate(R.layout.list_group_icon_text, null);
            holder = new UsedMapsViewHolder(this);
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout_top);
            holder.title = (TextView)convertView.findViewById(R.id.tvGroup);
            convertView.setTag(holder);
        } else {
            holder = (UsedMapsViewHolder)convertView.getTag();
        }
        holder.title.setText(getGroup(groupPosition).toString());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox)v;
        AbstractLayer layer = (AbstractLayer)checkBox.getTag();
        // The check box has already toggled when onClick runs, so a ticked box adds the layer to
        // visible list 0 and an unticked one removes it.
        if (checkBox.isChecked())
            MapCatalog.getInstance().getVisibleMaps(0).add(layer);
        else
            MapCatalog.getInstance().getVisibleMaps(0).remove(layer);
        // Redrawing every row lets each child recompute its used state through findMapByName.
        notifyDataSetChanged();
    }
}

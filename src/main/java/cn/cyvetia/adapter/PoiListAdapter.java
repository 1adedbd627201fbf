/*
 * Lists point-of-interest entities with a name, an optional address and a check mark on at most
 * one selected row. Selection is a single index kept in the adapter. setSelectedPosition only
 * stores it, so the caller must call notifyDataSetChanged for the check marks to move.
 * getSelectedPoi reads the entity at that index from the current list.
 */
package cn.cyvetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.PoiEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class PoiListAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private List<PoiEntity> pois = null;
	private LayoutInflater inflater = null;
	
	/**
	 * -1 means nothing is selected. The index is not tied to an entity, so if the list changes,
	 * the selection points to whatever item now sits at that index.
	 */
	private int selectedPosition = -1;

	@Override
	public Object getItem(int position) {
		return getPoi(position);
	}
	
    public PoiListAdapter(Context context, List<PoiEntity> pois) {
    	this.mContext = context;
    	this.pois = pois;
    	
        this.inflater = LayoutInflater.from(mContext);
    }
    
    @Override
    public int getCount() {
        return pois.size();
    }
    
    public PoiEntity getPoi(int index) {
        return pois.get(index);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
    
    /**
     * Returns null while nothing is selected; any other index outside the list makes List.get
     * throw.
     */
    public PoiEntity getSelectedPoi() {
        PoiEntity poi = null;
        if(selectedPosition != -1) {
            poi = pois.get(selectedPosition);
        }
        return poi;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		PoiViewHolder holder = null;
		
		PoiEntity poi = pois.get(position);
		if(convertView == null) {
			itemView = inflater.inflate(R.layout.address_poi_list_item_view, null);
			holder = new PoiViewHolder();
			
			holder.nameView = (TextView) itemView
					.findViewById(R.id.address_poi_list_item_name);
	        holder.addressView = (TextView) itemView
	        		.findViewById(R.id.address_poi_list_item_address);
	        holder.checkView = (ImageView) itemView
	        		.findViewById(R.id.address_poi_list_item_check_tag);
	        
	        itemView.setTag(holder);
		} else {
			holder = (PoiViewHolder) convertView.getTag();
			itemView = convertView;
		} 

        holder.nameView.setText(poi.getName());
        // A null or empty address hides the address line with GONE, so the row collapses to the
        // name. The VISIBLE branch restores it on recycled rows.
        if(!TextUtils.isEmpty(poi.getAddress())){
            holder.addressView.setVisibility(View.VISIBLE);
        	holder.addressView.setText(poi.getAddress());
        } else {
        	holder.addressView.setVisibility(View.GONE);
        }
        
        // Only the row whose position equals the stored index shows the mark; with index 2, rows
        // 0, 1 and 3 hide it. INVISIBLE rather than GONE keeps the mark's space, so rows with and
        // without it stay aligned.
        if(selectedPosition == position) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.INVISIBLE);
        }
		
		return itemView;
	}
	
	private class PoiViewHolder {
        private TextView nameView = null;
        private TextView addressView = null;
        private ImageView checkView = null;
    }

}

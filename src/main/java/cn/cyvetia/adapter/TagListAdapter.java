/*
 * Shows tag entities as single text rows, each name prefixed with "#".
 */
package cn.cyvetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cyvetia.entities.UtagEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class TagListAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<UtagEntity> tags = null;
	private LayoutInflater inflater = null;

	public TagListAdapter(Context context, List<UtagEntity> tagList) {
		this.mContext = context;
		this.tags = tagList;
		
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int index) {
		return tags.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;

		UtagEntity tag = tags.get(position);
		// No view holder is used. The inflated root is cast straight to TextView, so the layout's
		// root must be a TextView, and a recycled view is reused as is.
		if (convertView == null) {
			itemView = inflater.inflate(R.layout.tag_list_item_view, null);
		} else {
			itemView = convertView;
		}

		// Concatenation gives "#travel" for the name "travel", and "#null" when the name is null.
		String name = tag.getName();
		((TextView) itemView).setText("#" + name);

		return itemView;
	}

}

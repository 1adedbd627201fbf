/*
 * Supplies an array of Integer values to a list or spinner, backing count, item lookup and ids
 * with the array given to the constructor. Only drop-down rows are built here, from a custom
 * layout with a view holder. The closed view comes from ArrayAdapter's own handling of the
 * resource id passed to super.
 */
package cn.cyvetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.cyvetia.ph.R;

public class BondListAdapter extends ArrayAdapter {

	private Context mContext = null;
	private Integer[] bonds = null;
	private LayoutInflater inflater = null;

	/**
	 * Returns the same boxed element as getBond, so generic adapter callers and direct callers see
	 * the same value.
	 */
	@Override
	public Object getItem(int position) {
		return getBond(position);
	}

	public BondListAdapter(Context context, int resourceId, Integer[] bonds) {
		super(context, resourceId, bonds);
		this.mContext = context;
		this.bonds = bonds;

		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return bonds.length;
	}

	public Integer getBond(int index) {
		return bonds[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class BondViewHolder {
		private TextView nameView = null;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		BondViewHolder holder = null;

		Integer bond = bonds[position];
		// A new row is inflated only when there is nothing to recycle; its holder is stored in the
		// tag so later calls skip findViewById.
		if (convertView == null) {
			itemView = inflater.inflate(
							R.layout.exchange_coin_list_item_bond_list_item_view,
							null);
			holder = new BondViewHolder();
			holder.nameView = (TextView) itemView
					.findViewById(R.id.exchange_coin_list_item_bond_list_item_name);
			itemView.setTag(holder);
			
		} else {
			holder = (BondViewHolder) convertView.getTag();
			itemView = convertView;
		}

		// Concatenating with an empty string turns the Integer into decimal text, e.g. 12 becomes
		// "12"; a null element would show "null".
		holder.nameView.setText("" + bond);

		return itemView;
	}

}

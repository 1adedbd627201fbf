/*
 * Shows a list of UhelpTypeEntity as single-text rows holding each entry's name, and recycles rows
 * through a ViewHolder kept in the view tag.
 */
package cn.cyvetia.adapter.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cyvetia.entities.UhelpTypeEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class HelpTypeListAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * The caller's list itself is held, not copied. It must not be null, since getCount calls
     * size() on it.
     */
    private List<UhelpTypeEntity> items = null;
    private LayoutInflater inflater = null;

    public HelpTypeListAdapter(Context context, List<UhelpTypeEntity> data) {
        mContext = context;
        items = data;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public UhelpTypeEntity getItemAt(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids follow slots in the list, not entries.
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        UhelpTypeEntity entity = items.get(index);
        if (view == null) {
            view = inflater.inflate(R.layout.help_type_list_item_view, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.help_type_list_item_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A positive highlight colors the name red, and zero or below colors it dark gray. The
        // color is set on each bind so a recycled row does not keep the old one.
        int colorResId = entity.getHighlight() > 0 ? R.color.red : R.color.dark_gray;
        holder.title.setTextColor(mContext.getResources().getColor(colorResId));
        holder.title.setText(entity.getName());
        return view;
    }

    private class ViewHolder {

        private TextView title = null;

    }

}

/*
 * Binds a list of UhelpEntity to list rows, each showing the entry's question and its time1 value
 * passed through DateUtils.convertUtcToLocalDefault. Rows are inflated once and then recycled, and
 * their child views are cached in a ViewHolder stored as the row's tag.
 */
package cn.cyvetia.adapter.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cyvetia.entities.UhelpEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class HelpListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<UhelpEntity> items = null;
    private LayoutInflater inflater = null;

    public HelpListAdapter(Context context, List<UhelpEntity> data) {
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

    public UhelpEntity getItemAt(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        UhelpEntity entity = items.get(index);
        // A null view means there is nothing to recycle, so a row is inflated and its two text
        // views are looked up once. A recycled row already carries its holder in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.help_list_item_view, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.help_list_item_name);
            holder.time = (TextView) view.findViewById(R.id.help_list_item_time1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The color is reset on every bind because a recycled row would otherwise keep the last
        // entry's color. A highlight of 1 gives red, and 0 or below gives dark gray.
        int colorResId = entity.getHighlight() > 0 ? R.color.red : R.color.dark_gray;
        holder.title.setTextColor(mContext.getResources().getColor(colorResId));
        holder.title.setText(entity.getQuestion());
        holder.time.setText(DateUtils.convertUtcToLocalDefault(entity.getTime1()));
        return view;
    }

    private class ViewHolder {

        private TextView title = null;
        private TextView time = null;

    }

}

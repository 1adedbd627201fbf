/*
 * Binds a list of UsubjectEntity records to rows of a ListView-style widget, one row per list
 * entry, in list order. The first time a row is needed, getView inflates my_subject_list_item_view
 * and keeps its child views in a ViewHolder stored as the view's tag, so recycled rows skip the
 * lookups. Each bind sets the remove tag, name, access label, reply and click summary, and time
 * from the entity at that position. The adapter keeps the caller's list reference, so changes to
 * that list show only after the caller notifies the adapter.
 */
package cn.cyvetia.subject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class MySubjectListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<UsubjectEntity> items = null;
    private LayoutInflater inflater = null;

    public MySubjectListAdapter(Context context, List<UsubjectEntity> items) {
        this.mContext = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable once entries are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UsubjectEntity item= this.items.get(position);
        ViewHolder viewHolder = null;
        // A null convertView means no recycled row is available; otherwise the tag set below holds
        // the holder built for that row.
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.my_subject_list_item_view, null);
            viewHolder = new ViewHolder();
            viewHolder.removeTagView = convertView.findViewById(R.id.my_subject_list_item_remove_tag);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.my_subject_list_item_name);
            viewHolder.powerView = (TextView)convertView.findViewById(R.id.my_subject_list_item_power);
            viewHolder.infoView = (TextView)convertView.findViewById(R.id.my_subject_list_item_info);
            viewHolder.timeView = (TextView)convertView.findViewById(R.id.my_subject_list_item_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Every bind sets visibility one way or the other, since a recycled row may still show the
        // tag from an earlier deleted entry.
        if (0 == item.getDeleted()) {
            viewHolder.removeTagView.setVisibility(View.GONE);
        } else {
            viewHolder.removeTagView.setVisibility(View.VISIBLE);
        }

        viewHolder.nameView.setText(item.getName());
        viewHolder.powerView.setText(AppUtils.getAccessLabel(this.mContext, item.getCreate_type(), item.getPower()));
        StringBuilder info = new StringBuilder();
        // For 12 replies and 340 clicks this yields "12" plus the discuss label, then " | ", then
        // "340" plus the browser label.
        info.append(item.getReplys()).append(this.mContext.getString(R.string.unit_discuss_label))
            .append(" | ")
            .append(item.getClicks()).append(this.mContext.getString(R.string.unit_browser_label));
        viewHolder.infoView.setText(info);
        viewHolder.timeView.setText(DateUtils.convertUtcToLocalDefault(item.getTime1()));

        return convertView;
    }

    private class ViewHolder {
        private TextView nameView = null;
        private TextView powerView = null;
        private TextView infoView = null;
        private TextView timeView = null;
        private View removeTagView = null;
    }
}

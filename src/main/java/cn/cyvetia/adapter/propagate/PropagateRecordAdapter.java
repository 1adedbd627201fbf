/*
 * Shows PropagateRecordEntity items as rows made of a formatted info line and desc1. The info line
 * fills a string template with meLabel, time1 and coin, in that order. Both strings are read once
 * in the constructor.
 */
package cn.cyvetia.adapter.propagate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cyvetia.entities.PropagateRecordEntity;
import cn.cyvetia.ph.R;

import java.util.List;
import java.util.Locale;

public class PropagateRecordAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<PropagateRecordEntity> items = null;
    private LayoutInflater inflater = null;
    private String recordTemplate = null;
    private String meLabel = null;

    public PropagateRecordAdapter(Context context, List<PropagateRecordEntity> data) {
        mContext = context;
        items = data;
        inflater = LayoutInflater.from(mContext);
        // The template's format specifiers must take three arguments in this order, label, time1,
        // then coin, and must match their types, or String.format throws an
        // IllegalFormatException.
        recordTemplate = mContext.getString(R.string.propagate_assistant_record_info_tpl);
        meLabel = mContext.getString(R.string.me_label);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        PropagateRecordEntity entity = items.get(index);
        if (view == null) {
            view = inflater.inflate(R.layout.my_propagate_assistant_record_list_item_view, null);
            holder = new ViewHolder();
            holder.info = (TextView) view.findViewById(R.id.my_propagate_assistant_record_list_item_info);
            holder.desc = (TextView) view.findViewById(R.id.my_propagate_assistant_record_list_item_desc1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Formatting uses the default locale, so locale-sensitive conversions follow the device
        // setting. time1 goes in exactly as returned, without the DateUtils conversion the other
        // adapters apply.
        holder
                .info.setText(String.format(Locale.getDefault(), recordTemplate,
                meLabel, entity.getTime1(), entity.getCoin()));
        holder.desc.setText(entity.getDesc1());
        return view;
    }

    public class ViewHolder {

        private TextView info = null;
        private TextView desc = null;

    }

}

/*
 * Binds a list of PropagateRecordEntity objects to list rows, each showing a logo image, a
 * formatted info line and a description. getView reuses recycled row views through a ViewHolder
 * stored in the view tag. It loads logos with the shared ImageLoader using options built once in
 * the constructor, and fills the info line from a string template. Taps on a logo go to an
 * optional ItemClickListener, which can be set at any time because it is read only when the click
 * happens.
 */
package cn.cyvetia.adapter.propagate;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.PropagateRecordEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

public class PropagateMemberRecordAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Held by reference, so later changes to the caller's list show after the adapter is notified;
     * a null list makes getCount throw.
     */
    private List<PropagateRecordEntity> records = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions displayOptions = null;
    private String recordInfoTemplate = null;
    private ItemClickListener itemClickListener = null;

    public PropagateMemberRecordAdapter(Context context, List<PropagateRecordEntity> items) {
        this.mContext = context;
        this.records = items;
        this.inflater = LayoutInflater.from(this.mContext);
        // Each request uses the same options: the default logo while loading, for an empty URI and
        // on failure, memory and disk caching, and RGB_565, which uses two bytes per pixel and
        // drops alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        recordInfoTemplate = mContext.getString(R.string.propagate_assistant_record_info_tpl);
    }

    @Override
    public int getCount() {
        return this.records.size();
    }

    @Override
    public Object getItem(int position) {
        return this.records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PropagateRecordEntity entity = this.records.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            // The row is inflated with no parent, so its root layout params are not applied from
            // the parent.
            convertView = this.inflater.inflate(R.layout.propagate_assistant_record_list_item_view, null);
            holder = new ViewHolder();
            holder.logoView = (ImageView) convertView.findViewById(R.id.propagate_assistant_record_list_item_logo_url);
            holder.infoView = (TextView) convertView.findViewById(R.id.propagate_assistant_record_list_item_info);
            holder.descView = (TextView) convertView.findViewById(R.id.propagate_assistant_record_list_item_desc1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(entity.getUser_logo_url(), holder.logoView, displayOptions);
        // The template must accept three arguments in this order: nickname, time, then the coin
        // value as an Integer.
        holder.infoView.setText(
                String.format(Locale.getDefault(),this.recordInfoTemplate,
                        entity.getUser_nickname(), entity.getTime1(), Integer.valueOf(entity.getCoin()))
        );
        holder.descView.setText(entity.getDesc1());
        // A new listener is set on every bind so that a recycled row reports its current entity,
        // not the one it first showed.
        holder.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(v, entity);
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        private ImageView logoView = null;
        private TextView infoView = null;
        private TextView descView = null;
    }

    public interface ItemClickListener {
        void onItemClick(View view, PropagateRecordEntity item);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
}

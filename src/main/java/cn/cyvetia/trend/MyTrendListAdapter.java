/*
 * Shows ImageSetEntity records as rows in a ListView-style widget: cover image, removed tag, name,
 * access label, image and click counts, and time. The constructor builds one set of image options,
 * with default_square placeholders and memory and disk caching, shared by every row. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag. It loads the cover URL through
 * the shared ImageLoader and then sets each field from the entity at that position.
 */
package cn.cyvetia.trend;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class MyTrendListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<ImageSetEntity> items = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    public MyTrendListAdapter(Context context, List<ImageSetEntity> items) {
        this.mContext = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.mContext);
        //图片显示选项
        this.imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.default_square)
            .showImageForEmptyUri(R.mipmap.default_square)
            .showImageOnFail(R.mipmap.default_square)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
            .build();		//构建完成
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
        // Position is used as the id, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageSetEntity item= this.items.get(position);
        ViewHolder viewHolder = null;
        // Child views are looked up only when a row is first inflated; later binds take them from
        // the tag.
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.my_trend_list_item_view, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.my_trend_list_item_image);
            viewHolder.removeTagView = convertView.findViewById(R.id.my_trend_list_item_remove_tag);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.my_trend_list_item_name);
            viewHolder.powerView = (TextView)convertView.findViewById(R.id.my_trend_list_item_power);
            viewHolder.infoView = (TextView)convertView.findViewById(R.id.my_trend_list_item_info);
            viewHolder.timeView = (TextView)convertView.findViewById(R.id.my_trend_list_item_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // The request is tied to the image view, so a recycled row drops the pending load for its
        // previous entry.
        ImageLoader.getInstance().displayImage(item.getImage_url(), viewHolder.imageView, this.imageOptions);

        // A deleted value of 0 hides the removed tag and any other value shows it. Both branches
        // run so a recycled row never keeps the previous state.
        if (0 == item.getDeleted()) {
            viewHolder.removeTagView.setVisibility(View.GONE);
        } else {
            viewHolder.removeTagView.setVisibility(View.VISIBLE);
        }

        viewHolder.nameView.setText(item.getName());
        // The label comes from AppUtils.getAccessLabel, given the entry's create type and power.
        viewHolder.powerView.setText(AppUtils.getAccessLabel(this.mContext, item.getCreate_type(), item.getPower()));
        StringBuilder info = new StringBuilder();
        // For 8 images and 120 clicks this yields "8" plus the zhang label, then " | ", then "120"
        // plus the browser label.
        info.append(item.getCounts()).append(this.mContext.getString(R.string.unit_zhang_label))
            .append(" | ")
            .append(item.getClicks()).append(this.mContext.getString(R.string.unit_browser_label));
        viewHolder.infoView.setText(info);
        viewHolder.timeView.setText(DateUtils.convertUtcToLocalDefault(item.getTime1()));

        return convertView;
    }

    private class ViewHolder {
        private ImageView imageView = null;
        private TextView nameView = null;
        private TextView powerView = null;
        private TextView infoView = null;
        private TextView timeView = null;
        private View removeTagView = null;
    }
}

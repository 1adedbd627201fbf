/*
 * Fills list rows from UnewsEntity items: a picture loaded through the Universal Image Loader
 * singleton, plus the name, desc1 and a time1 value passed through
 * DateUtils.convertUtcToLocalDefault. Image options are built once in the constructor and reused
 * for every row. Rows are recycled through a ViewHolder held in the view tag.
 */
package cn.cyvetia.adapter.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.UnewsEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class NewsListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<UnewsEntity> items = null;
    private LayoutInflater inflater = null;
    /**
     * The default list icon shows while loading, for an empty URI and on failure. Bitmaps are
     * decoded as RGB_565, which uses 2 bytes per pixel and has no alpha, so a 200 by 200 image
     * takes 80,000 bytes instead of 160,000 in ARGB_8888.
     */
    private DisplayImageOptions options = null;

    public NewsListAdapter(Context context, List<UnewsEntity> data) {
        mContext = context;
        items = data;
        inflater = LayoutInflater.from(mContext);
        // Built once and reused for all rows. Unlike the group and assistant adapters, no
        // displayer(new RoundedBitmapDisplayer(1000)) step is chained here.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_list_item_icon)
                .showImageForEmptyUri(R.mipmap.default_list_item_icon).showImageOnFail(R.mipmap.default_list_item_icon)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        UnewsEntity entity = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_list_item_view, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.news_list_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.news_list_item_name);
            holder.desc = (TextView) convertView.findViewById(R.id.news_list_item_desc1);
            holder.time = (TextView) convertView.findViewById(R.id.news_list_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The ImageLoader singleton must already be initialised before the first row binds.
        // Requesting the image on every bind puts the placeholder or the new picture in place of
        // whatever a recycled row was showing.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(entity.getImage_url(), holder.image, options);
        holder.title.setText(entity.getName());
        holder.desc.setText(entity.getDesc1());
        holder.time.setText(DateUtils.convertUtcToLocalDefault(entity.getTime1()));
        return convertView;
    }


    public class ViewHolder {

        private ImageView image = null;
        private TextView title = null;
        private TextView desc = null;
        private TextView time = null;

    }

}

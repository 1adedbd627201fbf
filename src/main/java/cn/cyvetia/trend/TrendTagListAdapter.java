/*
 * Shows ImageSetTagEntity records as rows in a ListView-style widget, each with a tag name and
 * three preview images. The constructor builds one set of image options, shared by every row, with
 * default_square placeholders, memory and disk caching and IN_SAMPLE_INT decoding. getView reuses
 * recycled rows through a ViewHolder kept in the view's tag, sets the name and loads the three
 * image URLs through the shared ImageLoader. It also attaches a row click that forwards to the
 * OnItemClickListener if one is set.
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

import cn.cyvetia.entities.ImageSetTagEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TrendTagListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<ImageSetTagEntity> items = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    private OnItemClickListener itemClickListener = null;

    public TrendTagListAdapter(Context context, List<ImageSetTagEntity> items) {
        this.mContext = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.mContext);
        //图片显示选项
        this.imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.default_square)
            .showImageForEmptyUri(R.mipmap.default_square)
            .showImageOnFail(R.mipmap.default_square)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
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
        // Position serves as the id, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageSetTagEntity item= this.items.get(position);
        ViewHolder viewHolder = null;
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.trend_tag_list_item_view, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.trend_tag_list_item_name);
            viewHolder.imageView1 = (ImageView)convertView.findViewById(R.id.trend_tag_list_item_image_view_1);
            viewHolder.imageView2 = (ImageView)convertView.findViewById(R.id.trend_tag_list_item_image_view_2);
            viewHolder.imageView3 = (ImageView)convertView.findViewById(R.id.trend_tag_list_item_image_view_3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Ids "hottest" and "nearest", in any letter case, show the name as is. Every other id,
        // null included, gets a "#" prefix, so a name of "cats" becomes "#cats".
        if ("hottest".equalsIgnoreCase(item.id)) {
            viewHolder.nameView.setText(item.name);
        } else if ("nearest".equalsIgnoreCase(item.id)){
            viewHolder.nameView.setText(item.name);
        } else {
            viewHolder.nameView.setText("#" + item.name);
        }

        // Each of the three views gets its own request; on a recycled row, each request replaces
        // the pending one for that view.
        ImageLoader.getInstance().displayImage(item.image_url1, viewHolder.imageView1, this.imageOptions);
        ImageLoader.getInstance().displayImage(item.image_url2, viewHolder.imageView2, this.imageOptions);
        ImageLoader.getInstance().displayImage(item.image_url3, viewHolder.imageView3, this.imageOptions);

        // A new listener is set on every bind, replacing the one from the row's previous position,
        // so a recycled row reports its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at click time, so one set after the rows exist still
                // gets clicks; with none set, the click does nothing.
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });

        return convertView;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View itemView, int position);
    }

    private class ViewHolder {
        private TextView nameView = null;
        private ImageView imageView1 = null;
        private ImageView imageView2 = null;
        private ImageView imageView3 = null;
    }
}

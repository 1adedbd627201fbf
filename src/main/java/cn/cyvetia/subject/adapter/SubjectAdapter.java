/*
 * Shows UsubjectEntity records as rows in a ListView-style widget, each with the author's logo,
 * name, author nickname, a verified badge, time and reply count. The constructor builds the image
 * options and the discuss label once, and every getView call shares them. getView reuses a
 * recycled row through the ViewHolder kept in its tag. It then asks the shared ImageLoader to load
 * the logo URL into the row's image view with those options.
 */
package cn.cyvetia.subject.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class SubjectAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<UsubjectEntity> items = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    private String discussLabel = null;

    /**
     * default_logo is shown while loading, for an empty URI and on failure. Images are cached in
     * memory and on disk and decoded as RGB_565 without alpha. RoundedBitmapDisplayer draws them
     * with a corner radius of 1000, which is at least half of any side under 2000 pixels, so a
     * square logo is drawn as a circle.
     */
    public SubjectAdapter(Context context, List<UsubjectEntity> items) {
        this.mContext = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.mContext);
        //图片显示选项
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
                .build();		//构建完成

        // The label is looked up once here rather than on each getView call.
        this.discussLabel = this.mContext.getString(R.string.unit_discuss_label);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UsubjectEntity item = this.items.get(position);
        ViewHolder viewHolder = null;
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.subject_list_item_view, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.subject_list_item_image);
            viewHolder.verifiedView = (ImageView)convertView.findViewById(R.id.subject_list_item_v);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.subject_list_item_name);
            viewHolder.authorView = (TextView)convertView.findViewById(R.id.subject_list_item_author);
            viewHolder.timeView = (TextView)convertView.findViewById(R.id.subject_list_item_time);
            viewHolder.repliesView = (TextView)convertView.findViewById(R.id.subject_list_item_replys);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // The loader ties each request to its image view, so on a recycled row the new request
        // replaces the earlier one and the old logo does not land on the new row.
        ImageLoader.getInstance().displayImage(item.getAct_id_logo_url(), viewHolder.imageView, this.imageOptions);

        viewHolder.nameView.setText(item.getName());
        viewHolder.authorView.setText(item.getAct_id_nickname());
        // Only a value of exactly 1 shows the badge; 0 or any other value hides it. Both branches
        // are needed because rows are recycled.
        if (1 == item.getAct_id_v()) {
            viewHolder.verifiedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.verifiedView.setVisibility(View.GONE);
        }
        viewHolder.timeView.setText(DateUtils.convertUtcToLocalDefault(item.getTime1()));
        // With 5 replies the text is "5" followed by the cached discuss label.
        viewHolder.repliesView.setText(item.getReplys() + discussLabel);

        return convertView;
    }

    public class ViewHolder {
        private ImageView imageView = null;
        private ImageView verifiedView = null;
        private TextView nameView = null;
        private TextView authorView = null;
        private TextView timeView = null;
        private TextView repliesView = null;
    }
}

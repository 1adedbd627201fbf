/*
 * Shows FileEntity items in a ListView-style widget but treats position 0 as a fixed add tile. For
 * every other position, getView loads the item's URL through the shared ImageLoader with
 * default_square placeholders and shows its desc1 text. For position 0 it shows the image_add icon
 * and hides the name. Rows are reused through a ViewHolder kept in the view's tag, and the list
 * must hold an entry at index 0 even though that entry's contents are never shown.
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

import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<FileEntity> items = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    public FileListAdapter(Context context, List<FileEntity> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileEntity item= this.items.get(position);
        ViewHolder viewHolder = null;
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.issue_trend_file_list_item_view, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.issue_trend_file_list_item_image);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.issue_trend_file_list_item_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Position 0 is the add tile whatever entry sits at that index.
        if (0 != position) {
            ImageLoader.getInstance().displayImage(item.getUrl(), viewHolder.imageView, this.imageOptions);

            // Visibility is reset because a recycled row may come from position 0, where the name
            // was hidden.
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setText(item.getDesc1());
        } else {
            // Cancelling first stops a load still running for a recycled view from replacing the
            // add icon when it finishes.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.mipmap.image_add);

            viewHolder.nameView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView imageView = null;
        private TextView nameView = null;
    }
}

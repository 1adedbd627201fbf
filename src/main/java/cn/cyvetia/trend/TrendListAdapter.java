/*
 * Feeds ImageSetEntity records to a RecyclerView as tiles with a cover image and an image count.
 * onCreateViewHolder inflates space_trend_list_item_view, and the ViewHolder finds its views once.
 * onBindViewHolder loads the cover through the shared ImageLoader with default_square placeholders
 * and sets the count. Click and long-click go to the ItemActionListener, which is attached only
 * during binding and only when non-null, so it has to be set before rows bind.
 */
package cn.cyvetia.trend;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TrendListAdapter extends RecyclerView.Adapter<TrendListAdapter.ViewHolder> {
    private Context mContext = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    private List<ImageSetEntity> items = null;

    /**
     * The image options are built once and shared by all binds: default_square for loading, empty
     * URI and failure, memory and disk caching, and RGB_565 decoding.
     */
    public TrendListAdapter(Context context, List<ImageSetEntity> items) {
        this.mContext = context;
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
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ImageSetEntity item = this.items.get(position);

        // On a rebound holder the loader replaces any pending load for this image view, so the
        // earlier cover does not appear.
        ImageLoader.getInstance().displayImage(item.getImage_url(), holder.imageView, this.imageOptions);
        // A fixed suffix is appended to the count; 15 images give "15" followed by that suffix.
        holder.countsView.setText(item.getCounts() + "张");

        if (null != this.itemActionListener) {
            //item view 单击
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this row was bound.
                    itemActionListener.onItemClick(holder.itemView, position);
                }
            });

            //item view 长按
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemActionListener.onItemLongClick(holder.itemView, position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(this.inflater.inflate(R.layout.space_trend_list_item_view, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The fields are public, so code outside the adapter can reach a holder's views.
         */
        public ImageView imageView = null;
        public TextView countsView = null;

        public ViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.space_trend_list_item_image);
            this.countsView = (TextView)itemView.findViewById(R.id.space_trend_list_item_counts);
        }
    }

    /***
     * item动作监听
     */
    public ItemActionListener itemActionListener = null;

    public interface ItemActionListener {
        public void onItemClick(View itemView, int position);
        public void onItemLongClick(View itemView, int position);
    }
}

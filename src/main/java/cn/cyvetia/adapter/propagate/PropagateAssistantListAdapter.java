/*
 * Renders PropagateAssistantEntity items as read-only rows showing the time, name, a coin amount
 * with a unit label, desc1, a rounded author avatar, a verified badge, the author's nickname and
 * show1. The image options and the unit label are prepared once in the constructor and reused for
 * every row. It sets no click listeners of its own.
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

import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class PropagateAssistantListAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * The caller's list itself is held, not a copy. It must not be null, as getCount calls size()
     * on it.
     */
    private List<PropagateAssistantEntity> items = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions options = null;
    private String unitLabel = null;

    public PropagateAssistantListAdapter(Context context, List<PropagateAssistantEntity> data) {
        mContext = context;
        items = data;
        inflater = LayoutInflater.from(mContext);
        // These image options are shared by all rows. default_logo fills in while loading, for an
        // empty URI and on failure. The 1000-pixel radius rounds a square avatar into a circle,
        // and RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565).build();
        unitLabel = mContext.getString(R.string.unit_bi_label);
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
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        PropagateAssistantEntity entity = items.get(index);
        // A null convertView means a fresh row must be inflated and its eight views looked up
        // once. Later binds of a recycled row reuse them from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.propagate_assistant_list_item_view, null);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.propagate_assistant_list_item_time);
            holder.title = (TextView) convertView.findViewById(R.id.propagate_assistant_list_item_name);
            holder.coin = (TextView) convertView.findViewById(R.id.propagate_assistant_list_item_coin);
            holder.desc = (TextView) convertView.findViewById(R.id.propagate_assistant_list_item_desc1);
            holder.avatar = (ImageView) convertView.findViewById(R.id.propagate_assistant_list_item_image);
            holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.propagate_assistant_list_item_v);
            holder.author = (TextView) convertView.findViewById(R.id.propagate_assistant_list_item_author);
            holder.subtitle = (TextView) convertView.findViewById(R.id.propagate_assistant_list_item_show1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.time.setText(DateUtils.formatRecentDate(entity.getTime1()));
        holder.title.setText(entity.getName());
        // This is plain concatenation, so a coin of 12 becomes "12" with the unit label right
        // after it.
        holder.coin.setText(entity.getCoin() + unitLabel);
        holder.desc.setText(entity.getDesc1());
        // The avatar is requested on each bind so a recycled row swaps its old picture for the
        // placeholder or the new one. The ImageLoader singleton must be initialised before this
        // runs.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(entity.getAuthor_logo_url(), holder.avatar, options);
        // Only a value of exactly 1 shows the badge, and any other value hides it with GONE.
        // Setting it both ways keeps recycled rows correct.
        if (entity.getAuthor_v() == 1) {
            holder.verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedIcon.setVisibility(View.GONE);
        }
        holder.author.setText(entity.getAuthor_nickname());
        holder.subtitle.setText(entity.getAuthor_show1());
        return convertView;
    }

    public class ViewHolder {

        private TextView time = null;
        private TextView title = null;
        private TextView coin = null;
        private TextView desc = null;

        private ImageView avatar = null;
        private ImageView verifiedIcon = null;

        private TextView author = null;
        private TextView subtitle = null;

    }

}

/*
 * Lists ImGroupEntity items as rows with a rounded logo, a nickname and a show1 line that falls
 * back to a default string when empty. Taps on the whole row and taps on the logo are routed
 * separately to an optional OnGroupItemClickListener, each with the group bound to that row.
 */
package cn.cyvetia.imgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class ImGroupListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<ImGroupEntity> groups = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions options = null;
    /**
     * This is null until setListener is called. Each click handler checks it when tapped, so it
     * may be set after rows are bound, and taps do nothing while it is null.
     */
    private OnGroupItemClickListener listener = null;

    public ImGroupListAdapter(Context context, List<ImGroupEntity> data) {
        mContext = context;
        groups = data;
        inflater = LayoutInflater.from(mContext);
        // Built once in the constructor and shared by every row. The same default_group_logo
        // resource is passed to showImageOnLoading, showImageForEmptyUri and showImageOnFail.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_group_logo)
                .showImageForEmptyUri(R.mipmap.default_group_logo).showImageOnFail(R.mipmap.default_group_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Declared final so the two click handlers below can capture it.
        final ImGroupEntity entity = groups.get(index);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.im_group_list_item_view, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.im_group_list_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.im_group_list_item_name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.im_group_list_item_show1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The logo is loaded on each bind, which replaces a recycled row's previous picture with
        // the placeholder or the new logo.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(entity.getLogo_url(), holder.avatar, options);
        // Giving the avatar its own click listener makes it clickable, so taps on it go to
        // onAvatarClick and not to the row's onItemClick.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onAvatarClick(entity, v);
                }
            }
        });
        holder.title.setText(entity.getNickname());
        // TextUtils.isEmpty covers both null and "", so either one falls back to
        // default_group_show_label. Setting the text in both branches keeps a recycled row from
        // showing old text.
        if (!TextUtils.isEmpty(entity.getShow1())) {
            holder.subtitle.setText(entity.getShow1());
        } else {
            holder.subtitle.setText(R.string.default_group_show_label);
        }
        // The row's click listener is replaced on every bind, so it always reports the group now
        // shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onItemClick(entity, v);
                }
            }
        });
        return convertView;
    }

    public void setListener(OnGroupItemClickListener listener) {
        this.listener = listener;
    }

    public class ViewHolder {

        private ImageView avatar = null;
        private TextView title = null;
        private TextView subtitle = null;

    }

    /**
     * The argument order here is group first and then the source view, the reverse of the
     * propagate adapters' listeners.
     */
    public interface OnGroupItemClickListener {

        void onItemClick(ImGroupEntity group, View source);

        void onAvatarClick(ImGroupEntity group, View source);

    }

}

/*
 * Turns a list of user entities into group-member rows, each showing a round avatar, a badge when
 * v is non-zero, the nickname and the show1 text or a default label. Only the first row shows the
 * admin label. Rows are recycled through a view holder, so every bind sets each view again. The
 * adapter sets no click listeners of its own.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserGroupFriendAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * The caller's list reference is kept as is, so the caller's changes appear after
     * notifyDataSetChanged.
     */
    private List<UserEntity> entities = null;

    private LayoutInflater inflater = null;

    private DisplayImageOptions imageOptions = null;

    private String currentUserId = null;

    public UserGroupFriendAdapter(Context mContext, List<UserEntity> entities) {
        this.mContext = mContext;
        this.entities = entities;
        inflater = LayoutInflater.from(this.mContext);
        // Same image settings as the nearby-people rows: default_logo as placeholder, memory and
        // disk caching, corner radius 1000, RGB_565 bitmaps.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Read once at construction; getId() is called straight on getUser()'s result, so UserApi
        // must already hold a user.
        currentUserId = UserApi.getInstance().getUser().getId();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserEntity entity = entities.get(position);

        UserGroupViewHolder holder;

        if(convertView == null) {
            // Inflated with no parent, so the item layout's root layout params are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.user_group_friend_list_item_view, null);
            holder = new UserGroupViewHolder();
            holder.avatarView = (ImageView)convertView.findViewById(R.id.user_group_friend_list_item_image);
            holder.vipView = (ImageView)convertView.findViewById(R.id.user_group_friend_list_item_v);
            holder.nameView = (TextView)convertView.findViewById(R.id.user_group_friend_list_item_name);
            holder.show1View = (TextView)convertView.findViewById(R.id.user_group_friend_list_item_show1);
            holder.adminView = (TextView)convertView.findViewById(R.id.user_group_friend_list_item_admin);
            convertView.setTag(holder);
        } else {
            holder = (UserGroupViewHolder)convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(entity.getLogo_url(), holder.avatarView, imageOptions);
        // Both branches are needed because a recycled row may still show the badge of its previous
        // user.
        if(entity.getV() != 0) {
            holder.vipView.setVisibility(View.VISIBLE);
        } else {
            holder.vipView.setVisibility(View.GONE);
        }
        holder.nameView.setText(entity.getNickname());
        // A null or empty show1 falls back to the default label.
        if(!TextUtils.isEmpty(entity.getShow1())) {
            holder.show1View.setText(entity.getShow1());
        } else {
            holder.show1View.setText(R.string.default_user_show_label);
        }
        // The admin label depends only on position: whatever entity is first in the list gets it,
        // and a recycled row must hide it again elsewhere.
        if(position == 0) {
            holder.adminView.setVisibility(View.VISIBLE);
        } else {
            holder.adminView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips findViewById.
     */
    public class UserGroupViewHolder {
        private ImageView avatarView = null;
        private ImageView vipView = null;
        private TextView nameView = null;
        private TextView show1View = null;
        private TextView adminView = null;
    }

}

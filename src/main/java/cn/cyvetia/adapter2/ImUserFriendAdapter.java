/*
 * Shows a list of friends, each row binding one ImUserFriendEntity's friend profile: avatar,
 * verified mark, nickname and a subtitle. Rows are recycled through a FriendViewHolder kept in the
 * view tag. Each row raises two callbacks on the listener given to setActionListener. Tapping the
 * avatar calls onAvatarClick and tapping elsewhere on the row calls onFriendClick. The listener
 * field is read only when a click happens.
 */
package cn.cyvetia.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.ImUserFriendEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImUserFriendAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<ImUserFriendEntity> entities = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    private FriendActionListener listener = null;

    public ImUserFriendAdapter(Context context, List<ImUserFriendEntity> entities) {
        this.mContext = context;
        this.entities = entities;
        this.inflater = LayoutInflater.from(this.mContext);
        // These are the same round-avatar options as the request list: default_logo placeholders,
        // memory and disk caching, a 1000-pixel corner radius and RGB_565 decoding.
        this.imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo).cacheInMemory(true)
                .cacheOnDisk(true).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return this.entities.size();
    }

    @Override
    public Object getItem(int i) {
        return this.entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ImUserFriendEntity entity = this.entities.get(i);
        FriendViewHolder holder = null;
        if (view == null) {
            // The view is inflated without a parent, so the row root's layout_ attributes are not
            // resolved against the list.
            view = this.inflater.inflate(R.layout.im_user_friend_list_item_view, null);
            holder = new FriendViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.im_user_friend_list_item_image);
            holder.verifiedIcon = (ImageView) view.findViewById(R.id.im_user_friend_list_item_v);
            holder.nameView = (TextView) view.findViewById(R.id.im_user_friend_list_item_name);
            holder.subtitleView = (TextView) view.findViewById(R.id.im_user_friend_list_item_show1);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder) view.getTag();
        }

        // getFriend() is used without a null check, so every entity must carry a friend.
        ImageLoader.getInstance().displayImage(entity.getFriend().getLogo_url(), holder.avatarView, this.imageOptions);
        // A click listener on the avatar makes it clickable and lets it consume its own taps, so
        // those go to onAvatarClick rather than the row's onFriendClick.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAvatarClick(entity, view);
                }
            }
        });
        // Any nonzero v shows the verified icon. Zero uses GONE, which also frees the icon's
        // space.
        if (entity.getFriend().getV() != 0) {
            holder.verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedIcon.setVisibility(View.GONE);
        }
        holder.nameView.setText(entity.getFriend().getNickname());
        // TextUtils.isEmpty treats null as empty, so both a null and an empty show1 fall back to
        // default_user_show_label.
        if (!TextUtils.isEmpty(entity.getFriend().getShow1())) {
            holder.subtitleView.setText(entity.getFriend().getShow1());
        } else {
            holder.subtitleView.setText(R.string.default_user_show_label);
        }

        // Listeners are recreated on every bind so they close over this row's entity, not the
        // entity a recycled view showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFriendClick(entity, view);
                }
            }
        });

        return view;
    }

    /**
     * Caches the four child views so a recycled row skips its findViewById lookups.
     */
    public class FriendViewHolder {
        private ImageView avatarView = null;
        private ImageView verifiedIcon = null;
        private TextView nameView = null;
        private TextView subtitleView = null;
    }

    public void setActionListener(FriendActionListener listener) {
        this.listener = listener;
    }

    /**
     * onFriendClick fires for a tap on the row body and onAvatarClick for a tap on the avatar
     * image. Both receive the bound entity and the tapped view.
     */
    public interface FriendActionListener {
        void onFriendClick(ImUserFriendEntity entity, View view);

        void onAvatarClick(ImUserFriendEntity entity, View view);
    }
}

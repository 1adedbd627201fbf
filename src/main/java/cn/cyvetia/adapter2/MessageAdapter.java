/*
 * Lists conversations, one row per MessageEntity, each with avatar, unread-count badge, nickname,
 * last message and relative time. Views are recycled through a MessageViewHolder in the tag. Every
 * bind sets all five views, so no value from an earlier row survives. The adapter only displays
 * data and offers no click callbacks.
 */
package cn.cyvetia.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivolia.widgets.EmoteSmallTextView;
import cn.cyvetia.entities.MessageEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<MessageEntity> entities = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    public MessageAdapter(Context context, List<MessageEntity> entities) {
        this.mContext = context;
        this.entities = entities;
        this.inflater = LayoutInflater.from(this.mContext);
        // Unlike the friend adapters, these options cache only in memory, not on disk.
        this.imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo).cacheInMemory(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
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
        final MessageEntity entity = this.entities.get(i);
        MessageViewHolder holder = null;
        if (view == null) {
            // The view is inflated with a null parent, so the row root's layout_ attributes are
            // not applied against the list.
            view = this.inflater.inflate(R.layout.message_list_item_view, null);
            holder = new MessageViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.message_list_item_image);
            holder.countBadge = (BadgeView) view.findViewById(R.id.message_list_item_counts);
            // The badge margin is set once, when the row is built, and recycled rows keep it.
            holder.countBadge.setBadgeMargin(0);
            holder.nicknameView = (TextView) view.findViewById(R.id.message_list_item_nickname);
            holder.messageView = (EmoteSmallTextView) view.findViewById(R.id.message_list_item_message);
            holder.timeView = (TextView) view.findViewById(R.id.message_list_item_time);
            view.setTag(holder);
        } else {
            holder = (MessageViewHolder) view.getTag();
        }

        ImageLoader.getInstance().displayImage(entity.getLogo_url(), holder.avatarView, this.imageOptions);
        // Counts are capped in the badge text. For example, 5 shows "5", 99 shows "99", 150 shows
        // "99+", and zero or a negative count hides the badge.
        int counts = entity.getCounts();
        if (counts > 0) {
            if (counts <= 99) {
                holder.countBadge.setText(String.valueOf(entity.getCounts()));
            } else {
                holder.countBadge.setText("99+");
            }
            holder.countBadge.show();
        } else {
            holder.countBadge.hide();
        }
        holder.nicknameView.setText(entity.getNickname());
        holder.messageView.setText(entity.getLast_message());
        // last_time is shown through DateUtils.formatRelativeTime rather than as an absolute date.
        holder.timeView.setText(DateUtils.formatRelativeTime(entity.getLast_time()));

        return view;
    }

    /**
     * Caches the child views, including the badge and the EmoteSmallTextView for the last message,
     * for reuse when rows are recycled.
     */
    public class MessageViewHolder {
        private ImageView avatarView = null;
        private BadgeView countBadge = null;
        private TextView nicknameView = null;
        private TextView timeView = null;
        private EmoteSmallTextView messageView = null;
    }
}

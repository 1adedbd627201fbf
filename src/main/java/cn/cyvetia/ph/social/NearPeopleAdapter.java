/*
 * Turns the activity's list of nearby-user entities into rows and reports avatar and row taps to
 * an optional listener. Each row shows a round avatar, a badge when v is non-zero, the nickname
 * with a sex icon, the show1 text or a default label, the address and a "distance | time" line.
 * Rows are recycled through a view holder, so every bind sets each view again. The list is the
 * caller's own instance, so the caller changes it and then calls notifyDataSetChanged.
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

import cn.cyvetia.entities.UserFitStatusStatEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class NearPeopleAdapter extends BaseAdapter {

    /**
     * Callbacks for a tap on the avatar and on the rest of the row, each given the row's entity.
     */
    public interface NearPeopleItemListener {
        public void onItemClick(UserFitStatusStatEntity entity, View view);
        public void onAvatarClick(UserFitStatusStatEntity entity, View view);
    }

    private Context mContext = null;
    /**
     * The caller's list reference is kept as is; getCount and getView read whatever the caller has
     * put in it.
     */
    private List<UserFitStatusStatEntity> entities = null;

    private LayoutInflater inflater = null;

    /**
     * Built once: default_logo for loading, empty and failed URLs, memory and disk caching, a
     * corner radius of 1000, and RGB_565 bitmaps, which use 2 bytes per pixel and no alpha.
     */
    private DisplayImageOptions imageOptions = null;

    private NearPeopleItemListener listener = null;

    public NearPeopleAdapter(Context mContext, List<UserFitStatusStatEntity> entities) {
        this.mContext = mContext;
        this.entities = entities;
        inflater = LayoutInflater.from(this.mContext);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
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
        final UserFitStatusStatEntity entity = entities.get(position);

        NearPeopleViewHolder holder;

        if(convertView == null) {
            // Inflated with no parent, so the item layout's root layout params are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.near_people_list_item_view, null);
            holder = new NearPeopleViewHolder();
            holder.avatarView = (ImageView)convertView.findViewById(R.id.near_people_list_item_image);
            holder.vipView = (ImageView)convertView.findViewById(R.id.near_people_list_item_v);
            holder.nameView = (TextView)convertView.findViewById(R.id.near_people_list_item_name);
            holder.show1View = (TextView)convertView.findViewById(R.id.near_people_list_item_show1);
            holder.addressView = (TextView)convertView.findViewById(R.id.near_people_list_item_address);
            holder.distanceView = (TextView)convertView.findViewById(R.id.near_people_list_item_distance);
            convertView.setTag(holder);
        } else {
            holder = (NearPeopleViewHolder)convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(entity.getLogo_url(), holder.avatarView, imageOptions);
        // Listeners are set on every bind, capturing this position's entity, so a recycled row
        // never reports the item it showed before.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if(listener != null) {
                    listener.onAvatarClick(entity, v);
                }
            }
        });
        // Both branches are needed because a recycled row may still show the badge of its previous
        // user.
        if(entity.getV() != 0) {
            holder.vipView.setVisibility(View.VISIBLE);
        } else {
            holder.vipView.setVisibility(View.GONE);
        }
        holder.nameView.setText(entity.getNickname());

        // Sex 1 gets the male icon, 2 the female icon, any other value clears the right-hand
        // drawable, which a recycled row may still carry.
        switch (entity.getSex()) {
            case 1:
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.mipmap.male_icon, 0);
                break;
            case 2:
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.mipmap.female_icon, 0);
                break;
            default:
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, 0);
                break;
        }

        // A null or empty show1 falls back to the default label.
        if(!TextUtils.isEmpty(entity.getShow1())) {
            holder.show1View.setText(entity.getShow1());
        } else {
            holder.show1View.setText(R.string.default_user_show_label);
        }
        holder.addressView.setText(AppUtils.splitLocationLabel(entity.getAddress()));
        // Joins the formatted distance and the relative update time with " | ".
        holder.distanceView.setText(
                AppUtils.formatDistance(entity.getDistance())
                + " | "
                + DateUtils.formatRelativeTime(entity.getUpdate_time()));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(entity, v);
                }
            }
        });

        return convertView;
    }

    /**
     * The listener is read at tap time, so it may be set after rows are bound.
     */
    public void setListener(NearPeopleItemListener listener) {
        this.listener = listener;
    }

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips findViewById.
     */
    public class NearPeopleViewHolder {
        private ImageView avatarView = null;
        private ImageView vipView = null;
        private TextView nameView = null;
        private TextView show1View = null;
        private TextView addressView = null;
        private TextView distanceView = null;
    }

}

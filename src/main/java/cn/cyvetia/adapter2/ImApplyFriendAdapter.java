/*
 * Renders a list of friend and group join requests. Each row's content depends on three things:
 * the request's apply_type (1 or 2), its phase (0 or any other value), and whether its user_id
 * matches the logged-in user's id. Rows reuse views through an ApplyViewHolder stored as the view
 * tag, so values set for one row stay on a view until a later bind overwrites them. Only a phase-0
 * request whose user_id matches gets an enabled agree button. Clicking it hands the entity and the
 * button to the ApplyActionListener set through setActionListener. That field is read at click
 * time, so the listener may be set before or after the list is shown.
 */
package cn.cyvetia.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.ImApplyFriendEntity;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;
import com.mivolia.base.util.StringUtils;

import java.util.List;

public class ImApplyFriendAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * The list is held by reference, so later changes to it appear only after the adapter is told
     * to refresh, for example via notifyDataSetChanged.
     */
    private List<ImApplyFriendEntity> entities = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    private ApplyActionListener listener = null;

    public ImApplyFriendAdapter(Context context, List<ImApplyFriendEntity> entities) {
        this.mContext = context;
        this.entities = entities;
        this.inflater = LayoutInflater.from(this.mContext);
        // default_logo shows while loading, for an empty URI and on failure. Images are cached in
        // memory and on disk, and corners are rounded with a 1000-pixel radius, which fully rounds
        // any smaller avatar. RGB_565 decoding uses two bytes per pixel instead of four and drops
        // alpha.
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
        // The position doubles as the id, so ids move whenever items are inserted or removed.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        final ImApplyFriendEntity entity = this.entities.get(i);

        ApplyViewHolder holder = null;

        if (view == null) {
            // Inflating with a null parent means the row root's layout_ attributes have no parent
            // to resolve against.
            view = this.inflater.inflate(R.layout.im_apply_friend_list_item_view, null);
            holder = new ApplyViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.im_apply_friend_list_item_image);
            holder.nicknameView = (TextView) view.findViewById(R.id.im_apply_friend_list_item_nickname);
            holder.timeView = (TextView) view.findViewById(R.id.im_apply_friend_list_item_time);
            holder.messageView = (TextView) view.findViewById(R.id.im_apply_friend_list_item_message);
            holder.actionButton = (Button) view.findViewById(R.id.im_apply_friend_list_item_action);
            // The holder is saved in the tag so recycled rows skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ApplyViewHolder) view.getTag();
        }

        int apply_type = entity.getApply_type();
        int phase = entity.getPhase();
        // The current user's id is fetched for every row. equalsIgnoreCase returns false when the
        // entity's user_id is null, so such rows take the non-matching branch.
        String user_id = UserApi.getInstance().getUser().getId();

        UserEntity apply = entity.getApply();
        ImGroupEntity group = entity.getGroup();

        // apply_type 1 uses the user-request strings and 2 the group-request strings. Any other
        // value falls to default and sets only the time, leaving avatar, name, message and button
        // as the recycled view last had them.
        switch (apply_type) {
            case 1:
                // Phase 0 shows apply_desc and, for a matching user, an enabled agree button. Any
                // other phase shows result_desc and, for a matching user, a disabled already-agree
                // button.
                if (phase == 0) {
                    // 申请的 user_id 是当前用户时显示同意按钮
                    if (user_id.equalsIgnoreCase(entity.getUser_id())) {
                        // Matching rows show the applicant from getApply(); getApply() is
                        // dereferenced here without a check.
                        ImageLoader.getInstance().displayImage(apply.getLogo_url(), holder.avatarView, this.imageOptions);
                        holder.nicknameView.setText(apply.getNickname());
                        // An empty apply_desc is replaced by a fixed string resource.
                        if (StringUtils.isEmpty(entity.getApply_desc())) {
                            holder.messageView.setText(this.mContext.getString(R.string.im_user_apply_user_request));
                        } else {
                            holder.messageView.setText(entity.getApply_desc());
                        }
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setEnabled(true);
                        holder.actionButton.setText(R.string.agree_label);
                        // A new listener is attached on each bind so it captures this row's entity
                        // rather than the entity a recycled button last showed.
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    listener.onApplyAction(entity, view);
                                }
                            }
                        });
                    } else {
                        // Non-matching rows take avatar and name from getGroup(), which must then
                        // be non-null.
                        ImageLoader.getInstance().displayImage(group.getLogo_url(), holder.avatarView, this.imageOptions);
                        holder.nicknameView.setText(group.getNickname());
                        if (StringUtils.isEmpty(entity.getApply_desc())) {
                            holder.messageView.setText(this.mContext.getString(R.string.im_user_apply_user_request2));
                        } else {
                            holder.messageView.setText(entity.getApply_desc());
                        }
                        // INVISIBLE keeps the button's space in the row while hiding it.
                        holder.actionButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (user_id.equalsIgnoreCase(entity.getUser_id())) {
                        ImageLoader.getInstance().displayImage(apply.getLogo_url(), holder.avatarView, this.imageOptions);
                        holder.nicknameView.setText(apply.getNickname());
                        if (StringUtils.isEmpty(entity.getResult_desc())) {
                            holder.messageView.setText(this.mContext.getString(R.string.im_user_apply_user_response2));
                        } else {
                            holder.messageView.setText(entity.getResult_desc());
                        }
                        holder.actionButton.setVisibility(View.VISIBLE);
                        // Disabling the button keeps the answered state visible and stops clicks
                        // from reaching any listener left from an earlier bind.
                        holder.actionButton.setEnabled(false);
                        holder.actionButton.setText(R.string.already_agree_label);
                    } else {
                        ImageLoader.getInstance().displayImage(group.getLogo_url(), holder.avatarView, this.imageOptions);
                        holder.nicknameView.setText(group.getNickname());
                        if (StringUtils.isEmpty(entity.getResult_desc())) {
                            holder.messageView.setText(this.mContext.getString(R.string.im_user_apply_user_response));
                        } else {
                            holder.messageView.setText(entity.getResult_desc());
                        }
                        holder.actionButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case 2:
                // Group requests always show the group's avatar and name, whatever the phase or
                // user. The applicant appears only inside the message text.
                ImageLoader.getInstance().displayImage(group.getLogo_url(), holder.avatarView, this.imageOptions);
                holder.nicknameView.setText(group.getNickname());
                if (phase == 0) {
                    if (user_id.equalsIgnoreCase(entity.getUser_id())) {
                        if (StringUtils.isEmpty(entity.getApply_desc())) {
                            // With no apply_desc the message is built as the applicant's nickname,
                            // a space, then the group-request string.
                            holder.messageView.setText(apply.getNickname() + " " + this.mContext.getString(R.string.im_user_apply_group_request));
                        } else {
                            holder.messageView.setText(entity.getApply_desc());
                        }
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setEnabled(true);
                        holder.actionButton.setText(R.string.agree_label);
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    listener.onApplyAction(entity, view);
                                }
                            }
                        });
                    } else {
                        if (StringUtils.isEmpty(entity.getApply_desc())) {
                            // Non-matching rows use the fixed literal "我 " where the applicant's
                            // nickname would otherwise go.
                            holder.messageView.setText("我 " + this.mContext.getString(R.string.im_user_apply_group_request));
                        } else {
                            holder.messageView.setText(entity.getApply_desc());
                        }
                        holder.actionButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (user_id.equalsIgnoreCase(entity.getUser_id())) {
                        if (StringUtils.isEmpty(entity.getResult_desc())) {
                            // Same composition as the pending case, but with the group-response
                            // string.
                            holder.messageView.setText(apply.getNickname() + " " + this.mContext.getString(R.string.im_user_apply_group_response));
                        } else {
                            holder.messageView.setText(entity.getResult_desc());
                        }
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setEnabled(false);
                        holder.actionButton.setText(R.string.already_agree_label);
                    } else {
                        if (StringUtils.isEmpty(entity.getResult_desc())) {
                            holder.messageView.setText("我 " + this.mContext.getString(R.string.im_user_apply_group_response));
                        } else {
                            holder.messageView.setText(entity.getResult_desc());
                        }
                        holder.actionButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            default:
                break;
        }

        // The time is set after the switch, so every row gets it, including unknown apply_type
        // values. apply_time goes through DateUtils.convertUtcToLocalDefault.
        holder.timeView.setText(DateUtils.convertUtcToLocalDefault(entity.getApply_time()));
        return view;
    }

    /**
     * Caches the row's child views. As a non-static inner class, each holder also keeps a
     * reference to its adapter.
     */
    public class ApplyViewHolder {
        private ImageView avatarView = null;
        private TextView nicknameView = null;
        private TextView messageView = null;
        private TextView timeView = null;
        private Button actionButton = null;
    }

    public void setActionListener(ApplyActionListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the entity of the row whose agree button was clicked, along with that button view.
     */
    public interface ApplyActionListener {
        void onApplyAction(ImApplyFriendEntity entity, View view);
    }
}

/*
 * Binds a list of chat messages to list rows, choosing a row kind from the sender (the current
 * user's messages go on the right, everyone else's on the left) and the message type. Each row
 * kind pairs a side template with a type-specific body view. getItemViewType computes the kind,
 * and getView uses it twice: once to build a recycled holder and once to fill that holder. Every
 * bound row tags its message container with the message tag plus "_msg" and its list position, and
 * tags its status area with the tag plus "_status". The handler from getHandler uses those tags,
 * through the list view given to setListView, to update send status, file progress and voice icons
 * in place. When no row is attached for a message, it falls back to the pending-message map.
 */
package cn.cyvetia.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.EmoteTextView;
import cn.cyvetia.api.ImMessageManager;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.entities.ImMessageEntity;
import cn.cyvetia.entities.ProcessEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.FileUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;

import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Holds the views of one row and is filled once when the row is inflated. Only the fields that
     * belong to that row kind are assigned, and the rest stay null, so the binding switch must
     * touch only the fields its kind set up.
     */
    private static class ViewHolder {
        //time
        private TextView timeText = null;

        //avatar
        private ImageView avatarImage = null;

        //message
        private LinearLayout messageContainer = null;
        /**
         * Type-specific body view, inflated on its own and then added into messageContainer.
         */
        private View mView = null;
        /**
         * Status area of the side template; updateStatus looks inside it for children tagged
         * "image" and "progress".
         */
        private View statusContainer = null;

        private EmoteTextView textContent = null;

        /**
         * Set only for the two image row kinds.
         */
        private ImageView imageContent = null;

        private ImageView voiceImage = null;

        /**
         * The file fields are set only for the two file row kinds.
         */
        private ImageView fileImage = null;
        private TextView fileNameText = null;
        private TextView fileSizeText = null;

        /**
         * Set only for the two location row kinds.
         */
        private TextView positionNameText = null;
        private TextView positionAddressText = null;

        /**
         * Progress of a file transfer; bound from the entity's percent and updated live by the
         * handler.
         */
        private ProgressBar fileProgress = null;
    }

    protected Context mContext = null;
    protected LayoutInflater inflater = null;
    private DisplayImageOptions avatarOptions = null;
    private DisplayImageOptions imageOptions = null;

    /**
     * Rows store indexes into this list and the handler reads it by those indexes, so its order
     * must match what the list view last bound.
     */
    protected List<ImMessageEntity> messages = null;

    /**
     * Messages keyed by tag, consulted by the handler when no attached row carries the tag; an
     * entry is removed once its send status reaches 2.
     */
    private Map<String, ImMessageEntity> pendingMessages = null;

    /**
     * Used only by the handler to find rows by tag; while it is null the handler drops every
     * message.
     */
    private ListView listView = null;

    /**
     * Read once at construction; getItemViewType compares each sender id against it to choose the
     * side.
     */
    private String selfUserId = null;
    /**
     * Avatar shown on every right-side row instead of the message's own sender logo.
     */
    private String selfLogoUrl = null;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setPendingMessages(Map<String, ImMessageEntity> pendingMessages) {
        this.pendingMessages = pendingMessages;
    }

    /**
     * Needs UserApi to already hold a current user, because both the id and the logo are read from
     * it here.
     */
    public ChatMessageAdapter(Context context, List<ImMessageEntity> messages) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);

        // The two option sets differ in their default resource and in the RoundedBitmapDisplayer(1000)
        // entry, which only the avatar options have.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Used for message images, file thumbnails and the fixed icon shown for non-image files.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_square)
                .showImageForEmptyUri(R.mipmap.default_square)
                .showImageOnFail(R.mipmap.default_square)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        this.messages = messages;
        this.selfUserId = UserApi.getInstance().getUser().getId();
        this.selfLogoUrl = UserApi.getInstance().getUser().getLogo_url();
    }

    @Override
    public int getCount() {
        // Reads the shared list directly, so changes to it show up after the next
        // notifyDataSetChanged.
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when messages are inserted above a
        // row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImMessageEntity message = (ImMessageEntity)getItem(position);

        // Computed once and reused by both switches, so the views filled below are exactly those
        // the inflating branch created.
        int type = getItemViewType(position);

        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();

            switch (type) {
                // Location sent by another user: left template with the position body.
                case 8:
                    convertView = inflater.inflate(R.layout.message_left_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_left_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_left_template_linear_message_container);

                    // Inflated with a null root and then added to the container, so its layout
                    // parameters come from that container.
                    holder.mView = inflater.inflate(R.layout.message_item_position, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_left_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_left_template_image_logo);

                    holder.positionNameText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_position_name);
                    holder.positionAddressText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_position_address);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Location sent by the current user: right template with the position body.
                case 9:
                    convertView = inflater.inflate(R.layout.message_right_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_right_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_right_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_position, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_right_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id
                                    .message_right_template_image_logo);

                    holder.positionNameText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_position_name);
                    holder.positionAddressText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_position_address);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Any message type that getItemViewType does not map, from either sender. It
                // always uses the left template, so an unmapped message from the current user
                // still appears on the left.
                case -1:
                    convertView = inflater.inflate(R.layout.message_left_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_left_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_left_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_invalid, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_left_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_left_template_image_logo);

                    holder.textContent =
                            (EmoteTextView)holder.mView.findViewById(R.id.message_item_invalid_text);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Text from another user.
                case 0:
                    convertView = inflater.inflate(R.layout.message_left_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_left_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_left_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_text, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_left_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_left_template_image_logo);

                    holder.textContent =
                            (EmoteTextView)holder.mView.findViewById(R.id.message_item_text_text);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Image from another user.
                case 1:
                    convertView = inflater.inflate(R.layout.message_left_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_left_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_left_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_image, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_left_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_left_template_image_logo);

                    holder.imageContent =
                            (ImageView)holder.mView.findViewById(R.id.message_item_image_image);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Voice from another user.
                case 2:
                    convertView = inflater.inflate(R.layout.message_left_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_left_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_left_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_voice, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_left_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_left_template_image_logo);

                    holder.voiceImage =
                            (ImageView)holder.mView.findViewById(R.id.message_item_voice_image);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // File from another user.
                case 3:
                    convertView = inflater.inflate(R.layout.message_left_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_left_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_left_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_file, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_left_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_left_template_image_logo);

                    holder.fileImage =
                            (ImageView) holder.mView.findViewById(R.id.messgae_item_file_image);
                    holder.fileNameText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_file_name);
                    holder.fileSizeText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_file_size);
                    holder.fileProgress =
                            (ProgressBar) holder.mView.findViewById(R.id.messgae_item_file_progress);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Text from the current user.
                case 4:
                    convertView = inflater.inflate(R.layout.message_right_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_right_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_right_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_text, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_right_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_right_template_image_logo);

                    holder.textContent =
                            (EmoteTextView)holder.mView.findViewById(R.id.message_item_text_text);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Image from the current user.
                case 5:
                    convertView = inflater.inflate(R.layout.message_right_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_right_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_right_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_image, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_right_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_right_template_image_logo);

                    holder.imageContent =
                            (ImageView)holder.mView.findViewById(R.id.message_item_image_image);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // Voice from the current user.
                case 6:
                    convertView = inflater.inflate(R.layout.message_right_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_right_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_right_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_voice, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_right_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_right_template_image_logo);

                    holder.voiceImage =
                            (ImageView)holder.mView.findViewById(R.id.message_item_voice_image);

                    holder.messageContainer.addView(holder.mView);
                    break;

                // File from the current user.
                case 7:
                    convertView = inflater.inflate(R.layout.message_right_template, null);

                    holder.timeText =
                            (TextView)convertView.findViewById(R.id.message_right_template_text_time);
                    holder.messageContainer =
                            (LinearLayout)convertView.findViewById(R.id
                                    .message_right_template_linear_message_container);

                    holder.mView = inflater.inflate(R.layout.message_item_file, null);

                    holder.statusContainer =
                            convertView.findViewById(R.id.message_right_template_status_container);

                    holder.avatarImage =
                            (ImageView)convertView.findViewById(R.id.message_right_template_image_logo);

                    holder.fileImage =
                            (ImageView) holder.mView.findViewById(R.id.messgae_item_file_image);
                    holder.fileNameText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_file_name);
                    holder.fileSizeText =
                            (TextView) holder.mView.findViewById(R.id.messgae_item_file_size);
                    holder.fileProgress =
                            (ProgressBar) holder.mView.findViewById(R.id.messgae_item_file_progress);

                    holder.messageContainer.addView(holder.mView);
                    break;
            }

            // The holder sits on the row root; the "_msg" and "_status" tags sit on child views,
            // so they do not clash with it.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Runs on every bind, recycled or not, because a reused row still shows the previous
        // message's time.
        holder.timeText.setText(DateUtils.formatRecentDate(message.getSend_time()));

        // Rewritten on each bind, so a recycled row stops answering to the old message's tag.
        // After this, handler lookups by that old tag no longer reach the row.
        holder.statusContainer.setTag(message.getTag() + "_status");
        // Restores the status that the handler last stored on the entity, which covers updates
        // made while the row was off screen.
        updateStatus(holder.statusContainer, message.getSend_status());

        holder.messageContainer.setTag(message.getTag() + "_msg");
        // Lets the handler map a container found by tag back to an index in messages.
        holder.messageContainer.setTag(-1, position);

        switch (type) {
            // Unmapped type: only the avatar is bound, and the invalid-message body keeps whatever
            // its layout shows.
            case -1:
                ImageLoader.getInstance().displayImage(
                        message.getSend_logo(),
                        holder.avatarImage,
                        avatarOptions);

                break;

            case 0:
                ImageLoader.getInstance().displayImage(
                        message.getSend_logo(),
                        holder.avatarImage,
                        avatarOptions);

                holder.textContent.setText(message.getContent());

                break;

            case 1:
                ImageLoader.getInstance().displayImage(
                        message.getSend_logo(),
                        holder.avatarImage,
                        avatarOptions);
                // Another user's image is loaded straight from the file entity's url.
                ImageLoader.getInstance().displayImage(
                        message.getFileEntity().getUrl(),
                        holder.imageContent,
                        imageOptions);

                break;

            case 2:
                ImageLoader.getInstance().displayImage(
                        message.getSend_logo(),
                        holder.avatarImage,
                        avatarOptions);

                // Resets the icon on each bind, because the handler switches it to the stop icon
                // during playback.
                holder.voiceImage.setImageResource(R.mipmap.voicerecord_left);

                break;

            case 3:
                ImageLoader.getInstance().displayImage(
                        message.getSend_logo(),
                        holder.avatarImage,
                        avatarOptions);

                // For incoming files, the url's extension decides the file type. An image file
                // shows itself as the thumbnail.
                FileEntity fLeft = message.getFileEntity();
                if (FileUtils.isImageType(FileUtils.getFileType(com.mivolia.base.util.FileUtils.getExtension(fLeft.getUrl())))) {
                    ImageLoader.getInstance().displayImage(
                            fLeft.getUrl(),
                            holder.fileImage,
                            imageOptions);
                }
                else {
                    ImageLoader.getInstance().displayImage(
                            "drawable://2130903132",
                            holder.fileImage,
                            imageOptions);
                }

                holder.fileNameText.setText(fLeft.getName());

                // The file size is taken from value1 of the file entity and formatted for display.
                holder.fileSizeText.setText(com.mivolia.base.util.FileUtils.formatFileSize(fLeft.getValue1()));

                // Incoming files never show a progress bar, whatever percent the entity holds.
                holder.fileProgress.setVisibility(View.GONE);

                break;

            case 4:
                ImageLoader.getInstance().displayImage(
                        selfLogoUrl,
                        holder.avatarImage,
                        avatarOptions);

                holder.textContent.setText(message.getContent());
                
                break;

            case 5:
                ImageLoader.getInstance().displayImage(
                        selfLogoUrl,
                        holder.avatarImage,
                        avatarOptions);

                // Own images go through ImMessageManager.getDisplayUri rather than the raw url, so
                // they can display before a server url exists.
                ImageLoader.getInstance().displayImage(
                        ImMessageManager.getInstance().getDisplayUri(message.getFileEntity()),
                        holder.imageContent,
                        imageOptions);

                break;

            case 6:
                ImageLoader.getInstance().displayImage(
                        selfLogoUrl,
                        holder.avatarImage,
                        avatarOptions);

                holder.voiceImage.setImageResource(R.mipmap.voicerecord_right);

                break;

            case 7:
                ImageLoader.getInstance().displayImage(
                        selfLogoUrl,
                        holder.avatarImage,
                        avatarOptions);

                FileEntity fRight = message.getFileEntity();
                // The extension comes from getFilePathOrUrl, so the type check also works while
                // the file has only a local path.
                if (FileUtils.isImageType(
                        FileUtils.getFileType(
                                com.mivolia.base.util.FileUtils.getExtension(
                                        ImMessageManager.getInstance().getFilePathOrUrl(fRight))
                        )
                )) {
                    ImageLoader.getInstance().displayImage(
                            ImMessageManager.getInstance().getDisplayUri(fRight),
                            holder.fileImage,
                            imageOptions);
                }
                else {
                    ImageLoader.getInstance().displayImage(
                            "drawable://2130903132",
                            holder.fileImage,
                            imageOptions);
                }

                holder.fileNameText.setText(fRight.getName());

                holder.fileSizeText.setText(com.mivolia.base.util.FileUtils.formatFileSize(fRight.getValue1()));

                // no url yet: the file is still being transferred
                if (TextUtils.isEmpty(fRight.getUrl())) {
                    holder.fileProgress.setVisibility(View.VISIBLE);
                    // The percent comes from the entity, which handler kind 7 keeps updated, so a
                    // rebind restores the last reported progress.
                    holder.fileProgress.setProgress(fRight.getPercent());
                }
                else {
                    holder.fileProgress.setVisibility(View.GONE);
                }

                break;

            case 8:
                ImageLoader.getInstance().displayImage(
                        message.getSend_logo(),
                        holder.avatarImage,
                        avatarOptions);

                FileEntity pLeft = message.getFileEntity();

                // Another user's location shows a fixed label rather than the entity's name.
                holder.positionNameText.setText(R.string.i_am_here_label);
                holder.positionAddressText.setText(pLeft.getDesc1());

                break;

            case 9:
                ImageLoader.getInstance().displayImage(
                        selfLogoUrl,
                        holder.avatarImage,
                        avatarOptions);

                FileEntity pRight = message.getFileEntity();

                // The current user's location shows the entity's name; both sides show desc1 as
                // the address.
                holder.positionNameText.setText(pRight.getName());
                holder.positionAddressText.setText(pRight.getDesc1());

                break;
        }

        // Listeners are rebound on each bind so that they carry this row's position. Clearing
        // the listener later does not remove the ones already set on recycled rows.
        if (listener != null) {
            // The position is captured final from this bind; a recycled row gets a new listener
            // with the new position.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAvatarClick(position);
                }
            });

            holder.messageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the clicked message container along with the position.
                    listener.onContentClick(v, position);
                }
            });

            holder.statusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStatusClick(position);
                }
            });
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Counts eleven row kinds, matching the values -1 through 9 that getItemViewType can
        // return.
        return 11;
    }

    @Override
    public int getItemViewType(int position) {
        // The sender decides the side and msg_type decides the body. For example, a message from
        // the current user with msg_type 5 gives 7 (own file), while msg_type 2 from anyone else
        // gives 1 (their image).
        ImMessageEntity message = (ImMessageEntity)getItem(position);

        // messages of the current user use the right-side layouts
        if (selfUserId.equals(message.getSend_id())) {
            // Only types 1, 2, 3, 5 and 6 are mapped; any other type, including 4, falls through
            // to -1.
            switch (message.getMsg_type()) {
                case 1:
                    return 4;

                case 2:
                    return 5;

                case 3:
                    return 6;

                case 5:
                    return 7;

                case 6:
                    return 9;
            }
        }
        else {
            switch (message.getMsg_type()) {
                case 1:
                    return 0;

                case 2:
                    return 1;

                case 3:
                    return 2;

                case 5:
                    return 3;

                case 6:
                    return 8;
            }
        }

        // Reached for every unmapped msg_type from either sender.
        return -1;
    }

    /**
     * Producers post status, progress and playback messages here. msg.what selects the kind of
     * update, and arg1 and obj carry the values.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter. Each kind first looks for an attached row tagged with the message tag plus
     * "_msg". If one is found, the position stored under key -1 selects the entity in messages.
     * Otherwise the entity comes from pendingMessages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listView == null) return;

            ImMessageEntity entity = null;

            switch (msg.what) {
                // status update; status 2 stores the returned id
                case -1:
                    // obj carries a ProcessEntity holding the tag and payload, and arg1 carries
                    // the new status.
                    ProcessEntity pe = (ProcessEntity)msg.obj;
                    String tag = pe.getTag();
                    int stat = msg.arg1;

                    LinearLayout container = (LinearLayout)listView.findViewWithTag(tag + "_msg");
                    if (container != null) {
                        int pos = (Integer)container.getTag(-1);
                        entity = messages.get(pos);

                        // The row's status view is refreshed only when its stored position is at
                        // or after the first visible position.
                        if (pos - listView.getFirstVisiblePosition() >= 0) {
                            updateStatus(listView.findViewWithTag(tag + "_status"), stat);
                        }
                    }
                    else {
                        // No attached row has this tag, so the entity is looked up among pending
                        // messages instead.
                        entity = pendingMessages.get(tag);
                    }

                    if (entity != null) {
                        // On status 2 the id in getPayload is stored, and the message leaves
                        // pendingMessages. Later updates for this tag then reach it only through a
                        // visible row.
                        if (stat == 2) {
                            entity.setId((String) pe.getPayload());
                            pendingMessages.remove(tag);
                        }

                        // The status is stored on the entity so that the next bind of its row
                        // shows it through updateStatus.
                        entity.setSend_status(stat);
                    }

                    break;

                // status update by message tag
                case -2:
                    // Unlike kind -1, obj here is the tag string itself and no id is stored.
                    tag = (String)msg.obj;
                    stat = msg.arg1;

                    container = (LinearLayout)listView.findViewWithTag(tag + "_msg");
                    if (container != null) {
                        int pos = (Integer)container.getTag(-1);
                        entity = messages.get(pos);

                        if (pos - listView.getFirstVisiblePosition() >= 0) {
                            updateStatus(listView.findViewWithTag(tag + "_status"), stat);
                        }
                    }
                    else {
                        entity = pendingMessages.get(tag);
                    }

                    if (entity != null) {
                        entity.setSend_status(stat);
                    }

                    break;

                // file status update; status 1 stores the file url and sends the message
                case 2:
                case 3:
                case 5:
                    // arg1 is the file status, and obj is a ProcessEntity whose payload is read
                    // only when the status is 1.
                    stat = msg.arg1;
                    pe = (ProcessEntity)msg.obj;

                    tag = pe.getTag();

                    container = (LinearLayout)listView.findViewWithTag(tag + "_msg");
                    if (container != null) {
                        int pos = (Integer)container.getTag(-1);
                        entity = messages.get(pos);

                        if (pos - listView.getFirstVisiblePosition() >= 0) {
                            updateStatus(listView.findViewWithTag(tag + "_status"), stat);
                        }
                    }
                    else {
                        entity = pendingMessages.get(tag);
                    }

                    if (entity != null) {
                        if (stat == 1) {
                            // On status 1 the payload becomes the file url, and the message is
                            // then sent with it. For an own file row, a non-empty url makes the
                            // next bind hide the progress bar.
                            entity.getFileEntity().setUrl((String) pe.getPayload());
                            ImMessageManager.getInstance().sendMessage(entity);
                        }

                        entity.setSend_status(stat);
                    }

                    break;

                // file transfer progress
                case 7:
                    // obj is the tag and arg1 the percent. Only rows attached to the list view are
                    // updated here; an off-screen message keeps its old percent.
                    tag = (String)msg.obj;
                    int percent = msg.arg1;

                    container = (LinearLayout)listView.findViewWithTag(tag + "_msg");
                    if (container != null) {
                        int pos = (Integer)container.getTag(-1);
                        entity = messages.get(pos);

                        // Stored on the entity so that rebinding an own file row restores this
                        // value.
                        entity.getFileEntity().setPercent(percent);
                        if (pos - listView.getFirstVisiblePosition() >= 0) {
                            ProgressBar progressBar = (ProgressBar)container.findViewById(R.id
                                    .messgae_item_file_progress);
                            if (progressBar != null) {
                                // A report of exactly 100 hides the bar, and any other value shows
                                // the bar at that percent.
                                if (percent != 100) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(percent);
                                }
                                else {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    break;
                    
                // voice playback state
                case 6:
                    // An arg1 of 1 shows the stop icon. Any other value restores the side's normal
                    // icon, chosen by whether the sender is the current user.
                    tag = (String)msg.obj;
                    stat = msg.arg1;

                    container = (LinearLayout)listView.findViewWithTag(tag + "_msg");
                    if (container != null) {
                        int pos = (Integer)container.getTag(-1);
                        entity = messages.get(pos);

                        if (pos - listView.getFirstVisiblePosition() >= 0) {
                            ImageView imageView = (ImageView)container.findViewById(R.id.message_item_voice_image);
                            if (imageView != null) {
                                if (stat == 1) {
                                    imageView.setImageResource(R.mipmap.voicerecord_stop);
                                }
                                else {
                                    if (UserApi.getInstance().isCurrentUser(entity.getSend_id())) {
                                        imageView.setImageResource(R.mipmap.voicerecord_right);
                                    }
                                    else {
                                        imageView.setImageResource(R.mipmap.voicerecord_left);
                                    }
                                }
                            }
                        }
                    }

                    break;
            }
        }
    };

    // update message send status
    private void updateStatus(View v, int st) {
        if (v == null) return;

        // Both side templates are expected to hold children tagged "image" and "progress" inside
        // the status area.
        ImageView ok = (ImageView)v.findViewWithTag("image");
        ProgressBar pb = (ProgressBar)v.findViewWithTag("progress");
        // For example, status 1 shows the progress bar and hides the image. Any status other than
        // 0, 1 or 2 leaves both views as they were.
        switch (st) {
            // show the status image
            case 0:
                ok.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);

                break;

            // in progress
            case 1:
                pb.setVisibility(View.VISIBLE);
                ok.setVisibility(View.GONE);

                break;

            // hide both
            case 2:
                pb.setVisibility(View.GONE);
                ok.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Every callback receives the list position captured when the row was last bound.
     */
    public interface MessageActionListener {
        void onContentClick(View view, int position);
        void onStatusClick(int position);
        void onAvatarClick(int position);
    }

    private MessageActionListener listener = null;

    /**
     * Takes effect on rows bound after the call, since listeners are attached inside getView.
     */
    public void setListener(MessageActionListener l) {
        this.listener = l;
    }
}

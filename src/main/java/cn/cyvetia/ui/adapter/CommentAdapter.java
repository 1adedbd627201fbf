/*
 * Feeds a list of comment entries into a list view, one row per entry, showing a type icon, a
 * name, a local time and a comment button. Rows are recycled: a holder cached in the view's tag
 * keeps the row's child views, so they are looked up only when the row is first inflated. Button
 * clicks go to one optional listener together with the row's entry.
 */
package cn.cyvetia.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.MyCommentEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * The adapter keeps the caller's list rather than a copy, so changes the caller makes to it
     * show after notifyDataSetChanged.
     */
    private List<MyCommentEntity> comments = null;
    private LayoutInflater inflater = null;

    private CommentClickListener clickListener = null;

    public interface CommentClickListener {
        void onCommentButtonClick(View view, MyCommentEntity entity);
    }

    public CommentAdapter(Context context, List<MyCommentEntity> comments) {
        this.mContext = context;
        this.comments = comments;
        this.inflater = LayoutInflater.from(mContext);
    }

    public void setOnCommentButtonClickListener(CommentClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MyCommentEntity comment = comments.get(position);
        CommentViewHolder viewHolder = null;

        // A null convertView means no recycled row is available. Otherwise the holder stored by an
        // earlier call is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_comment_list_item_view, null);
            viewHolder = new CommentViewHolder();
            viewHolder.logoView = (ImageView) convertView.findViewById(R.id.my_comment_item_logo_url);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.my_comment_item_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.my_comment_item_time);
            viewHolder.commentButton = (Button) convertView.findViewById(R.id.my_comment_item_button_comment);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }

        // Target types 1 to 8 pick an icon. Any other type leaves the value at 0, and 0 is what
        // setImageResource then receives.
        int logo = 0;
        switch (comment.getTarget_type()) {
            case 1:
                logo = R.mipmap.icon_favorite_news;
                break;
            case 2:
                logo = R.mipmap.icon_favorite_video;
                break;
            case 3:
                logo = R.mipmap.icon_favorite_course;
                break;
            case 4:
                logo = R.mipmap.icon_favorite_course_chapter;
                break;
            case 5:
                logo = R.mipmap.icon_favorite_activity;
                break;
            case 6:
                logo = R.mipmap.icon_favorite_pk;
                break;
            case 7:
                logo = R.mipmap.icon_favorite_subject;
                break;
            case 8:
                logo = R.mipmap.icon_favorite_image_set;
                break;
        }

        viewHolder.logoView.setImageResource(logo);
        viewHolder.nameView.setText(comment.getName());
        viewHolder.timeView.setText(DateUtils.convertUtcToLocalDefault(comment.getTime1()));

        // A new listener is set on every bind because recycled rows keep their old one. For
        // example, a row first shown at position 2 and reused for position 9 must report the entry
        // at 9, which the freshly captured comment does.
        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after the rows were drawn
                // still receives clicks.
                if (clickListener != null) {
                    clickListener.onCommentButtonClick(v, comment);
                }

            }
        });

        return convertView;
    }

    private class CommentViewHolder {
        private ImageView logoView = null;
        private TextView nameView = null;
        private TextView timeView = null;
        private Button commentButton = null;
    }
}

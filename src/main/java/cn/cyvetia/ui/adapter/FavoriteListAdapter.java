/*
 * Feeds a list of favorite entries into a list view, one row per entry. Each row shows a type
 * icon, a name, a local time, and either a delete button or a removed tag. Rows are recycled
 * through a holder kept in the view's tag. Taps on the delete button go, with the row's entry, to
 * one optional listener set by the screen.
 */
package cn.cyvetia.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.entities.UfavoriteEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class FavoriteListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<UfavoriteEntity> favorites = null;
    private LayoutInflater inflater = null;

    private OnFavoriteButtonClickListener clickListener = null;

    /**
     * The list is held by reference, so items the caller adds or removes show after
     * notifyDataSetChanged.
     */
    public FavoriteListAdapter(Context context, List<UfavoriteEntity> favorites) {
        this.mContext = context;
        this.favorites = favorites;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    public interface OnFavoriteButtonClickListener {
        void onFavoriteButtonClick(View view, UfavoriteEntity favorite);
    }

    public void setOnFavoriteButtonClickListener(OnFavoriteButtonClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, so they shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UfavoriteEntity favorite = favorites.get(position);
        FavoriteViewHolder viewHolder = null;

        // Only a new row inflates the layout and looks up its five child views. Recycled rows
        // reuse the holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_favorite_list_item_view, null);
            viewHolder = new FavoriteViewHolder();

            viewHolder.logoView = (ImageView) convertView.findViewById(R.id.my_favorite_item_logo_url);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.my_favorite_item_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.my_favorite_item_time);
            viewHolder.deleteButton = (ProgressButton) convertView.findViewById(R.id.my_favorite_item_button_delete);
            viewHolder.removeTagView = (ImageView) convertView.findViewById(R.id.my_favorite_item_remove_tag);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FavoriteViewHolder) convertView.getTag();
        }

        int logo = 0;
        // Uses the same icon mapping as the comment list: favorite types 1 to 8 pick an icon, and
        // anything else leaves 0.
        switch (favorite.getFavorite_type()) {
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
        viewHolder.nameView.setText(favorite.getName());
        viewHolder.timeView.setText(DateUtils.convertUtcToLocalDefault(favorite.getTime1()));

        // Rebound on each call so a recycled row reports its current entry, not the one it showed
        // before.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onFavoriteButtonClick(v, favorite);
                }
            }
        });

        // Both views get an explicit visibility in each branch because a recycled row keeps the
        // state of its previous entry. For example, a row that showed a deleted favorite (deleted
        // 1, tag visible) and is reused for one with deleted 0 must hide the tag and show the
        // button again.
        if (favorite.getDeleted() == 0) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.removeTagView.setVisibility(View.GONE);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.removeTagView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the child views of one row so getView avoids repeated findViewById calls.
     */
    private class FavoriteViewHolder {
        private ImageView logoView = null;
        private TextView nameView = null;
        private TextView timeView = null;
        private ProgressButton deleteButton = null;
        private ImageView removeTagView = null;
    }
}

/*
 * Binds a list of ImageSetEntity records to list rows, each showing an avatar, a verified icon, a
 * nickname, a time text, an attention button, a grid of one to six square images, a description,
 * up to five tags and comment, like and view counts. getItemViewType turns an entity's image count
 * into one of six row types. getView inflates the matching grid once for each new row, caches its
 * child views in a ViewHolder stored as the row's tag, and rebinds every field on each call. Image
 * URLs come from the entity's content string parsed as a JSON array and are loaded through the
 * shared ImageLoader, with one option set for avatars and another for grid images. Taps on a row's
 * parts go to one click listener per holder, which reads the holder's current entity and forwards
 * it to the ImageSetActionListener given to setListener.
 */
package cn.cyvetia.trend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivolia.widgets.SquareImageView;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * 动态适配器
 */
public class ImageSetAdapter extends BaseAdapter {
    /**
     * Used only to reach resources for the two like icons in getView.
     */
    private Context mContext = null;
    /**
     * Created once from the constructor's context and reused to inflate every row and every image
     * grid.
     */
    protected LayoutInflater inflater = null;
    /**
     * Held by reference, not copied, so getCount and getView read the caller's list as it is at
     * call time; it must be non-null, since getCount calls size on it.
     */
    private List<ImageSetEntity> entities = null;

    private DisplayImageOptions logoOptions = null;
    private DisplayImageOptions squareOptions = null;

    /**
     * Callbacks for the taps routed by ViewHolder.clickListener; each receives the tapped view and
     * the entity bound to that row at the moment of the tap.
     */
    public interface ImageSetActionListener {
        void onItemClick(View view, ImageSetEntity entity);

        void onCommentClick(View view, ImageSetEntity entity);

        /**
         * Fired from the likes count view; the adapter itself changes neither the like icon nor
         * the count, which only change when the entity is bound again.
         */
        void onLikeClick(View view, ImageSetEntity entity);

        /**
         * The button label likewise only changes on the next bind after the entity's
         * getAct_id_attention value changes.
         */
        void onAttentionClick(View view, ImageSetEntity entity);

        void onAvatarClick(View view, ImageSetEntity entity);

        /**
         * index is the image's zero-based place in the grid and matches the content array index
         * that getView loaded into that image.
         */
        void onImageClick(View view, int index, ImageSetEntity entity);

        /**
         * index is 0 to 4 for tag1 to tag5, matching getTag_id1_label through getTag_id5_label.
         */
        void onTagClick(View view, int index, ImageSetEntity entity);
    }

    /**
     * Read at bind time, where it decides whether most click listeners are attached, and again at
     * click time; it may stay null.
     */
    private ImageSetActionListener listener = null;

    /**
     * Rows already bound keep no listeners except the comments count until getView binds them
     * again, for example after notifyDataSetChanged, so set this before the list first draws or
     * rebind afterwards.
     */
    public void setListener(ImageSetActionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds both image option sets once, so every getView call shares them instead of rebuilding
     * them per row.
     */
    public ImageSetAdapter(Context context, List<ImageSetEntity> entities) {
        mContext = context;

        inflater = LayoutInflater.from(context);

        this.entities = entities;

        // Avatar options: default_logo is shown while loading, for an empty URI and on failure.
        // RoundedBitmapDisplayer with a 1000 px radius rounds the corners as far as the image's
        // size allows, which makes a square avatar under 2000 px a circle. RGB_565 decodes at 2
        // bytes per pixel instead of 4 but drops alpha.
        logoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo).showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Grid options: default_square is shown while loading, on failure and for an empty URI,
        // which is what a missing content entry produces because optString returns an empty
        // string. EXACTLY scales the decoded bitmap down to the target view's size, and results
        // are cached in memory and on disk.
        squareOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_square).showImageForEmptyUri(R.mipmap.default_square)
                .showImageOnFail(R.mipmap.default_square).cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();
    }

    @Override
    public int getCount() {
        // The row count is read from the list on each call; the adapter keeps no count of its own.
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so after the list changes an id follows the position,
        // not the entity.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list requires every non-negative type to be below this count; the six grid types
        // here are 0 to 5.
        return 7;
    }

    /**
     * Maps an image count of 1 to 6 onto types 0 to 5, so a count n gives n-1; an entity with 4
     * images, for example, gets type 3 and the four-image layout. Any other count, such as 0 or 7,
     * yields -1, which equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle
     * those rows, and getView shows the invalid item layout for them.
     */
    @Override
    public int getItemViewType(int position) {
        ImageSetEntity entity = (ImageSetEntity) getItem(position);
        // The count is read on every call, so changing an entity's count changes its row type on
        // the next bind.
        switch (entity.getCounts()) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
        }

        return -1;
    }

    /**
     * Builds a row only when no recycled view is passed in; the list recycles views per type, so a
     * reused holder already has the grid that fits this entity's count. Every call then rebinds
     * all fields, because a recycled row still shows its previous entity until they are
     * overwritten.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageSetEntity entity = entities.get(position);

        ViewHolder holder = null;
        View view = convertView;
        int viewType = getItemViewType(position);

        if (view == null) {
            holder = new ViewHolder();
            switch (viewType) {
                // One-image row: the inflated one-image layout is itself the SquareImageView, so
                // it is cast directly instead of being searched by id as in the larger grids.
                case 0:

                    // Every case first inflates the same row layout and looks up the same header,
                    // description, tag and count views; only the grid layout and the number of
                    // image views differ.
                    view = inflater
                            .inflate(R.layout.trend_list_item_view, null);
                    holder.padding = view
                            .findViewById(R.id.trend_list_item_padding);
                    holder.avatar = (ImageView) view
                            .findViewById(R.id.trend_list_item_image);
                    holder.verifiedIcon = (ImageView) view
                            .findViewById(R.id.trend_list_item_v);
                    holder.nickname = (TextView) view
                            .findViewById(R.id.trend_list_item_nickname);
                    holder.time = (TextView) view
                            .findViewById(R.id.trend_list_item_time);
                    holder.attentionButton = (Button) view
                            .findViewById(R.id.trend_list_item_attention);
                    holder.imageContainer = (LinearLayout) view
                            .findViewById(R.id.trend_list_item_image_container);

                    // The grid is inflated on its own, without a parent, and appended to
                    // imageContainer after the lookups.
                    holder.mView = inflater.inflate(
                            R.layout.triend_list_item_one_image_view, null);
                    holder.image1 = (SquareImageView) holder.mView;

                    holder.desc = (TextView) view.findViewById(R.id.trend_list_item_desc1);

                    holder.tag1 = (TextView) view.findViewById(R.id.trend_list_item_tag1);
                    holder.tag2 = (TextView) view.findViewById(R.id.trend_list_item_tag2);
                    holder.tag3 = (TextView) view.findViewById(R.id.trend_list_item_tag3);
                    holder.tag4 = (TextView) view.findViewById(R.id.trend_list_item_tag4);
                    holder.tag5 = (TextView) view.findViewById(R.id.trend_list_item_tag5);

                    holder.comments = (TextView) view
                            .findViewById(R.id.trend_list_item_comments);
                    holder.likes = (TextView) view
                            .findViewById(R.id.trend_list_item_likes);
                    holder.views = (TextView) view
                            .findViewById(R.id.trend_list_item_views);

                    // Added once per created row; a recycled row of the same type reuses this
                    // grid, so getView never adds to or clears the container again.
                    holder.imageContainer.addView(holder.mView);

                    break;
                // Two-image row; image3 to image6 stay null, and the fall-through switches below
                // start at this row's type, so they never reach those fields.
                case 1:
                    view = inflater
                            .inflate(R.layout.trend_list_item_view, null);
                    holder.padding = view
                            .findViewById(R.id.trend_list_item_padding);
                    holder.avatar = (ImageView) view
                            .findViewById(R.id.trend_list_item_image);
                    holder.verifiedIcon = (ImageView) view
                            .findViewById(R.id.trend_list_item_v);
                    holder.nickname = (TextView) view
                            .findViewById(R.id.trend_list_item_nickname);
                    holder.time = (TextView) view
                            .findViewById(R.id.trend_list_item_time);
                    holder.attentionButton = (Button) view
                            .findViewById(R.id.trend_list_item_attention);
                    holder.imageContainer = (LinearLayout) view
                            .findViewById(R.id.trend_list_item_image_container);

                    holder.mView = inflater.inflate(
                            R.layout.triend_list_item_two_image_view, null);
                    holder.image1 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_two_image_view_1);
                    holder.image2 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_two_image_view_2);
                    holder.desc = (TextView) view.findViewById(R.id.trend_list_item_desc1);

                    holder.tag1 = (TextView) view.findViewById(R.id.trend_list_item_tag1);
                    holder.tag2 = (TextView) view.findViewById(R.id.trend_list_item_tag2);
                    holder.tag3 = (TextView) view.findViewById(R.id.trend_list_item_tag3);
                    holder.tag4 = (TextView) view.findViewById(R.id.trend_list_item_tag4);
                    holder.tag5 = (TextView) view.findViewById(R.id.trend_list_item_tag5);

                    holder.comments = (TextView) view
                            .findViewById(R.id.trend_list_item_comments);
                    holder.likes = (TextView) view
                            .findViewById(R.id.trend_list_item_likes);
                    holder.views = (TextView) view
                            .findViewById(R.id.trend_list_item_views);
                    holder.imageContainer.addView(holder.mView);

                    break;
                // Three-image row; image4 to image6 stay null.
                case 2:
                    view = inflater
                            .inflate(R.layout.trend_list_item_view, null);
                    holder.padding = view
                            .findViewById(R.id.trend_list_item_padding);
                    holder.avatar = (ImageView) view
                            .findViewById(R.id.trend_list_item_image);
                    holder.verifiedIcon = (ImageView) view
                            .findViewById(R.id.trend_list_item_v);
                    holder.nickname = (TextView) view
                            .findViewById(R.id.trend_list_item_nickname);
                    holder.time = (TextView) view
                            .findViewById(R.id.trend_list_item_time);
                    holder.attentionButton = (Button) view
                            .findViewById(R.id.trend_list_item_attention);
                    holder.imageContainer = (LinearLayout) view
                            .findViewById(R.id.trend_list_item_image_container);

                    holder.mView = inflater.inflate(
                            R.layout.triend_list_item_three_image_view, null);
                    holder.image1 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_three_image_view_1);
                    holder.image2 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_three_image_view_2);
                    holder.image3 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_three_image_view_3);
                    holder.desc = (TextView) view.findViewById(R.id.trend_list_item_desc1);

                    holder.tag1 = (TextView) view.findViewById(R.id.trend_list_item_tag1);
                    holder.tag2 = (TextView) view.findViewById(R.id.trend_list_item_tag2);
                    holder.tag3 = (TextView) view.findViewById(R.id.trend_list_item_tag3);
                    holder.tag4 = (TextView) view.findViewById(R.id.trend_list_item_tag4);
                    holder.tag5 = (TextView) view.findViewById(R.id.trend_list_item_tag5);

                    holder.comments = (TextView) view
                            .findViewById(R.id.trend_list_item_comments);
                    holder.likes = (TextView) view
                            .findViewById(R.id.trend_list_item_likes);
                    holder.views = (TextView) view
                            .findViewById(R.id.trend_list_item_views);
                    holder.imageContainer.addView(holder.mView);

                    break;
                // Four-image row; image5 and image6 stay null.
                case 3:
                    view = inflater
                            .inflate(R.layout.trend_list_item_view, null);
                    holder.padding = view
                            .findViewById(R.id.trend_list_item_padding);
                    holder.avatar = (ImageView) view
                            .findViewById(R.id.trend_list_item_image);
                    holder.verifiedIcon = (ImageView) view
                            .findViewById(R.id.trend_list_item_v);
                    holder.nickname = (TextView) view
                            .findViewById(R.id.trend_list_item_nickname);
                    holder.time = (TextView) view
                            .findViewById(R.id.trend_list_item_time);
                    holder.attentionButton = (Button) view
                            .findViewById(R.id.trend_list_item_attention);
                    holder.imageContainer = (LinearLayout) view
                            .findViewById(R.id.trend_list_item_image_container);

                    holder.mView = inflater.inflate(
                            R.layout.triend_list_item_four_image_view, null);
                    holder.image1 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_four_image_view_1);
                    holder.image2 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_four_image_view_2);
                    holder.image3 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_four_image_view_3);
                    holder.image4 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_four_image_view_4);
                    holder.desc = (TextView) view.findViewById(R.id.trend_list_item_desc1);

                    holder.tag1 = (TextView) view.findViewById(R.id.trend_list_item_tag1);
                    holder.tag2 = (TextView) view.findViewById(R.id.trend_list_item_tag2);
                    holder.tag3 = (TextView) view.findViewById(R.id.trend_list_item_tag3);
                    holder.tag4 = (TextView) view.findViewById(R.id.trend_list_item_tag4);
                    holder.tag5 = (TextView) view.findViewById(R.id.trend_list_item_tag5);

                    holder.comments = (TextView) view
                            .findViewById(R.id.trend_list_item_comments);
                    holder.likes = (TextView) view
                            .findViewById(R.id.trend_list_item_likes);
                    holder.views = (TextView) view
                            .findViewById(R.id.trend_list_item_views);
                    holder.imageContainer.addView(holder.mView);

                    break;
                // Five-image row; only image6 stays null.
                case 4:
                    view = inflater
                            .inflate(R.layout.trend_list_item_view, null);
                    holder.padding = view
                            .findViewById(R.id.trend_list_item_padding);
                    holder.avatar = (ImageView) view
                            .findViewById(R.id.trend_list_item_image);
                    holder.verifiedIcon = (ImageView) view
                            .findViewById(R.id.trend_list_item_v);
                    holder.nickname = (TextView) view
                            .findViewById(R.id.trend_list_item_nickname);
                    holder.time = (TextView) view
                            .findViewById(R.id.trend_list_item_time);
                    holder.attentionButton = (Button) view
                            .findViewById(R.id.trend_list_item_attention);
                    holder.imageContainer = (LinearLayout) view
                            .findViewById(R.id.trend_list_item_image_container);

                    holder.mView = inflater.inflate(
                            R.layout.triend_list_item_five_image_view, null);
                    holder.image1 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_five_image_view_1);
                    holder.image2 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_five_image_view_2);
                    holder.image3 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_five_image_view_3);
                    holder.image4 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_five_image_view_4);
                    holder.image5 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_five_image_view_5);
                    holder.desc = (TextView) view.findViewById(R.id.trend_list_item_desc1);

                    holder.tag1 = (TextView) view.findViewById(R.id.trend_list_item_tag1);
                    holder.tag2 = (TextView) view.findViewById(R.id.trend_list_item_tag2);
                    holder.tag3 = (TextView) view.findViewById(R.id.trend_list_item_tag3);
                    holder.tag4 = (TextView) view.findViewById(R.id.trend_list_item_tag4);
                    holder.tag5 = (TextView) view.findViewById(R.id.trend_list_item_tag5);


                    holder.comments = (TextView) view
                            .findViewById(R.id.trend_list_item_comments);
                    holder.likes = (TextView) view
                            .findViewById(R.id.trend_list_item_likes);
                    holder.views = (TextView) view
                            .findViewById(R.id.trend_list_item_views);
                    holder.imageContainer.addView(holder.mView);

                    break;
                // Six-image row, the only type that fills all six image fields.
                case 5:
                    view = inflater
                            .inflate(R.layout.trend_list_item_view, null);
                    holder.padding = view
                            .findViewById(R.id.trend_list_item_padding);
                    holder.avatar = (ImageView) view
                            .findViewById(R.id.trend_list_item_image);
                    holder.verifiedIcon = (ImageView) view
                            .findViewById(R.id.trend_list_item_v);
                    holder.nickname = (TextView) view
                            .findViewById(R.id.trend_list_item_nickname);
                    holder.time = (TextView) view
                            .findViewById(R.id.trend_list_item_time);
                    holder.attentionButton = (Button) view
                            .findViewById(R.id.trend_list_item_attention);
                    holder.imageContainer = (LinearLayout) view
                            .findViewById(R.id.trend_list_item_image_container);

                    holder.mView = inflater.inflate(
                            R.layout.triend_list_item_six_image_view, null);
                    holder.image1 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_six_image_view_1);
                    holder.image2 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_six_image_view_2);
                    holder.image3 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_six_image_view_3);
                    holder.image4 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_six_image_view_4);
                    holder.image5 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_six_image_view_5);
                    holder.image6 = (SquareImageView) holder.mView
                            .findViewById(R.id.triend_list_item_six_image_view_6);
                    holder.desc = (TextView) view.findViewById(R.id.trend_list_item_desc1);

                    holder.tag1 = (TextView) view.findViewById(R.id.trend_list_item_tag1);
                    holder.tag2 = (TextView) view.findViewById(R.id.trend_list_item_tag2);
                    holder.tag3 = (TextView) view.findViewById(R.id.trend_list_item_tag3);
                    holder.tag4 = (TextView) view.findViewById(R.id.trend_list_item_tag4);
                    holder.tag5 = (TextView) view.findViewById(R.id.trend_list_item_tag5);

                    holder.comments = (TextView) view
                            .findViewById(R.id.trend_list_item_comments);
                    holder.likes = (TextView) view
                            .findViewById(R.id.trend_list_item_likes);
                    holder.views = (TextView) view
                            .findViewById(R.id.trend_list_item_views);
                    holder.imageContainer.addView(holder.mView);

                    break;

                // Any other type, that is -1: the invalid layout is inflated and every view field
                // of the holder stays null, which is why getView returns before binding anything
                // for this type.
                default:
                    view = inflater.inflate(R.layout.invalid_list_item_view,
                            null);
                    break;
            }

            // Stored on the row, so later calls that pass this recycled row skip all findViewById
            // lookups.
            view.setTag(holder);
        } else {
            // Recycled row: its holder is reused as it is, since it belongs to a row of the same
            // type.
            holder = (ViewHolder) view.getTag();
        }

        // Set before the early return, so the holder's click listener reports the entity shown
        // now, even when the row was first built for another one.
        holder.entity = entity;

        // Invalid rows have no child views in their holder, so binding below would reach null
        // fields.
        if (viewType == -1) {
            return view;
        }

        ImageLoader.getInstance().displayImage(entity.getAct_id_logo_url(), holder.avatar,
                logoOptions);
        // Any non-zero getAct_id_v shows the verified icon; 0 hides it with GONE, so it takes no
        // space.
        if (entity.getAct_id_v() != 0) {
            holder.verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedIcon.setVisibility(View.GONE);
        }
        holder.nickname.setText(entity.getAct_id_nickname());
        holder.time.setText(DateUtils.formatRelativeTime(entity.getTime1()));

        // Only exactly 1 selects attented_label; 0 or any other value shows attention_label.
        if (entity.getAct_id_attention() == 1) {
            holder.attentionButton.setText(R.string.attented_label);
        } else {
            holder.attentionButton.setText(R.string.attention_label);
        }

        // Content is read as a JSON array of image URLs. If parsing throws, an empty array is
        // used, so each optString below returns an empty string and each grid cell shows
        // default_square.
        try {
            holder.content = new JSONArray(entity.getContent());
        } catch (Exception e) {
            holder.content = new JSONArray();
        }

        // Falls through so every image up to the item's count gets loaded
        switch (viewType) {
            // Entering at the row's type loads content indexes from the type down to 0 into
            // image(type+1) down to image1. Type 2, for example, loads content[2], [1] and [0]
            // into image3, image2 and image1; entries beyond the grid size are ignored.
            case 5:
                ImageLoader.getInstance().displayImage(holder.content.optString(5),
                        holder.image6, squareOptions);
            case 4:
                ImageLoader.getInstance().displayImage(holder.content.optString(4),
                        holder.image5, squareOptions);
            case 3:
                ImageLoader.getInstance().displayImage(holder.content.optString(3),
                        holder.image4, squareOptions);
            case 2:
                ImageLoader.getInstance().displayImage(holder.content.optString(2),
                        holder.image3, squareOptions);
            case 1:
                ImageLoader.getInstance().displayImage(holder.content.optString(1),
                        holder.image2, squareOptions);
            case 0:
                ImageLoader.getInstance().displayImage(holder.content.optString(0),
                        holder.image1, squareOptions);
                break;
        }

        // A blank description is hidden rather than emptied, so it takes no space;
        // TextUtils.isEmpty treats null and an empty string alike.
        if (!TextUtils.isEmpty(entity.getDesc1())) {
            holder.desc.setVisibility(View.VISIBLE);
            holder.desc.setText(entity.getDesc1());
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        // Each of the five tags follows this pattern: a non-empty label is shown with a leading #,
        // so abc shows as #abc, and an empty or null label is hidden, so text left from a recycled
        // row is never visible.
        if (!TextUtils.isEmpty(entity.getTag_id1_label())) {
            holder.tag1.setText("#" + entity.getTag_id1_label());
            holder.tag1.setVisibility(View.VISIBLE);
        } else {
            holder.tag1.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(entity.getTag_id2_label())) {
            holder.tag2.setText("#" + entity.getTag_id2_label());
            holder.tag2.setVisibility(View.VISIBLE);
        } else {
            holder.tag2.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(entity.getTag_id3_label())) {
            holder.tag3.setText("#" + entity.getTag_id3_label());
            holder.tag3.setVisibility(View.VISIBLE);
        } else {
            holder.tag3.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(entity.getTag_id4_label())) {
            holder.tag4.setText("#" + entity.getTag_id4_label());
            holder.tag4.setVisibility(View.VISIBLE);
        } else {
            holder.tag4.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(entity.getTag_id5_label())) {
            holder.tag5.setText("#" + entity.getTag_id5_label());
            holder.tag5.setVisibility(View.VISIBLE);
        } else {
            holder.tag5.setVisibility(View.GONE);
        }

        // Counts are turned into text by string concatenation, so 12 shows as 12; passing a bare
        // int to setText would instead be read as a string resource id.
        holder.comments.setText("" + entity.getComments());
        // Attached whether or not a listener is set; clickListener checks for null, so a tap here
        // does nothing until setListener has been called.
        holder.comments.setOnClickListener(holder.clickListener);
        Drawable drawable;
        // Any positive liked value picks icon_like_count_solid; 0 or a negative value picks
        // icon_like_count.
        if (entity.getLiked() > 0) {
            drawable = mContext.getResources().getDrawable(
                    R.mipmap.icon_like_count_solid);
        } else {
            drawable = mContext.getResources().getDrawable(
                    R.mipmap.icon_like_count);
        }
        // setCompoundDrawables uses the drawable's own bounds, which start empty, so without this
        // step the icon would draw at zero size; its minimum width and height become its bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        holder.likes.setCompoundDrawables(drawable, null, null, null);

        holder.likes.setText("" + entity.getLikes());
        holder.views.setText("" + entity.getClicks());

        // These views get listeners only while a listener is set. Once attached, they stay on the
        // recycled row even if the listener is later cleared, and the null check in clickListener
        // then ignores the tap.
        if (listener != null) {
            // The row reaches onItemClick only if its root has the id trend_list_item_root, since
            // clickListener dispatches by view id.
            view.setOnClickListener(holder.clickListener);
            holder.avatar.setOnClickListener(holder.clickListener);
            holder.attentionButton.setOnClickListener(holder.clickListener);

            // Same fall-through as the image loading: type 3, for example, wires image4 down to
            // image1 and never touches the null image views of larger grids.
            switch (viewType) {
                case 5:
                    holder.image6.setOnClickListener(holder.clickListener);
                case 4:
                    holder.image5.setOnClickListener(holder.clickListener);
                case 3:
                    holder.image4.setOnClickListener(holder.clickListener);
                case 2:
                    holder.image3.setOnClickListener(holder.clickListener);
                case 1:
                    holder.image2.setOnClickListener(holder.clickListener);
                case 0:
                    holder.image1.setOnClickListener(holder.clickListener);
                    break;
            }
            // Hidden tags keep their listener, but as GONE views they cannot be tapped.
            holder.tag1.setOnClickListener(holder.clickListener);
            holder.tag2.setOnClickListener(holder.clickListener);
            holder.tag3.setOnClickListener(holder.clickListener);
            holder.tag4.setOnClickListener(holder.clickListener);
            holder.tag5.setOnClickListener(holder.clickListener);

            holder.likes.setOnClickListener(holder.clickListener);
        }

        // The padding view is hidden on the first row only; both branches are needed because a
        // recycled row can move between position 0 and later positions.
        if (position == 0) {
            holder.padding.setVisibility(View.GONE);
        } else {
            holder.padding.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Caches one row's child views together with the entity and parsed content last bound to it;
     * as an inner class it reads the adapter's listener field directly.
     */
    private class ViewHolder {
        /**
         * Rewritten on every bind, so clickListener always reports the entity the row shows now.
         */
        private ImageSetEntity entity = null;

        /**
         * Image URL array parsed during the last bind; only getView uses it.
         */
        private JSONArray content = null;

        private View padding = null;

        // act
        private ImageView avatar = null;
        private ImageView verifiedIcon = null;
        private TextView nickname = null;
        private TextView time = null;
        private Button attentionButton = null;

        // image
        private LinearLayout imageContainer = null;

        /**
         * The inflated image grid; in one-image rows it is also image1.
         */
        private View mView = null;

        /**
         * Only image1 up to the row's image count are looked up; the rest stay null for that row.
         */
        private SquareImageView image1 = null;
        private SquareImageView image2 = null;
        private SquareImageView image3 = null;
        private SquareImageView image4 = null;
        private SquareImageView image5 = null;
        private SquareImageView image6 = null;

        // tag
        private TextView desc = null;
        private TextView tag1 = null;
        private TextView tag2 = null;
        private TextView tag3 = null;
        private TextView tag4 = null;
        private TextView tag5 = null;

        // bar
        private TextView comments = null;
        private TextView likes = null;
        private TextView views = null;

        /**
         * One listener per holder, shared by all of its clickable views and told apart by view id.
         * Each grid image id maps to its zero-based place, so triend_list_item_four_image_view_3
         * gives index 2.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked again because the listener can be cleared after the views were wired; an
                // id not listed below does nothing.
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.trend_list_item_root:
                            listener.onItemClick(v, entity);
                            break;
                        case R.id.trend_list_item_image:
                            listener.onAvatarClick(v, entity);
                            break;
                        case R.id.trend_list_item_attention:
                            listener.onAttentionClick(v, entity);
                            break;
                        case R.id.trend_list_item_comments:
                            listener.onCommentClick(v, entity);
                            break;
                        case R.id.trend_list_item_likes:
                            listener.onLikeClick(v, entity);
                            break;
                        // The five tag ids map to indexes 0 to 4 in order.
                        case R.id.trend_list_item_tag1:
                            listener.onTagClick(v, 0, entity);
                            break;
                        case R.id.trend_list_item_tag2:
                            listener.onTagClick(v, 1, entity);
                            break;
                        case R.id.trend_list_item_tag3:
                            listener.onTagClick(v, 2, entity);
                            break;
                        case R.id.trend_list_item_tag4:
                            listener.onTagClick(v, 3, entity);
                            break;
                        case R.id.trend_list_item_tag5:
                            listener.onTagClick(v, 4, entity);
                            break;

                        // Each image index equals the content array index that getView loaded into
                        // that view.
                        case R.id.triend_list_item_one_image_view_1:
                            listener.onImageClick(v, 0, entity);
                            break;
                        case R.id.triend_list_item_two_image_view_1:
                            listener.onImageClick(v, 0, entity);
                            break;
                        case R.id.triend_list_item_two_image_view_2:
                            listener.onImageClick(v, 1, entity);
                            break;
                        case R.id.triend_list_item_three_image_view_1:
                            listener.onImageClick(v, 0, entity);
                            break;
                        case R.id.triend_list_item_three_image_view_2:
                            listener.onImageClick(v, 1, entity);
                            break;
                        case R.id.triend_list_item_three_image_view_3:
                            listener.onImageClick(v, 2, entity);
                            break;
                        case R.id.triend_list_item_four_image_view_1:
                            listener.onImageClick(v, 0, entity);
                            break;
                        case R.id.triend_list_item_four_image_view_2:
                            listener.onImageClick(v, 1, entity);
                            break;
                        case R.id.triend_list_item_four_image_view_3:
                            listener.onImageClick(v, 2, entity);
                            break;
                        case R.id.triend_list_item_four_image_view_4:
                            listener.onImageClick(v, 3, entity);
                            break;
                        case R.id.triend_list_item_five_image_view_1:
                            listener.onImageClick(v, 0, entity);
                            break;
                        case R.id.triend_list_item_five_image_view_2:
                            listener.onImageClick(v, 1, entity);
                            break;
                        case R.id.triend_list_item_five_image_view_3:
                            listener.onImageClick(v, 2, entity);
                            break;
                        case R.id.triend_list_item_five_image_view_4:
                            listener.onImageClick(v, 3, entity);
                            break;
                        case R.id.triend_list_item_five_image_view_5:
                            listener.onImageClick(v, 4, entity);
                            break;
                        case R.id.triend_list_item_six_image_view_1:
                            listener.onImageClick(v, 0, entity);
                            break;
                        case R.id.triend_list_item_six_image_view_2:
                            listener.onImageClick(v, 1, entity);
                            break;
                        case R.id.triend_list_item_six_image_view_3:
                            listener.onImageClick(v, 2, entity);
                            break;
                        case R.id.triend_list_item_six_image_view_4:
                            listener.onImageClick(v, 3, entity);
                            break;
                        case R.id.triend_list_item_six_image_view_5:
                            listener.onImageClick(v, 4, entity);
                            break;
                        case R.id.triend_list_item_six_image_view_6:
                            listener.onImageClick(v, 5, entity);
                            break;
                    }
                }
            }
        };
    }
}

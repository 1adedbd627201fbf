/*
 * Turns a chapter tree into rows for an expandable list. Each top-level node's model is a group,
 * and the models of its child nodes are the group's children. A group is drawn either as a
 * directory header, with a numbered name and an expand or collapse icon, or as a chapter row, with
 * an image, a duration and a "more" button. Children are always drawn as chapter rows. Each row
 * keeps its child views in a holder stored in the view's tag, so a reused view is filled again
 * without new lookups. A click on a row's "more" button passes that chapter's id to the listener
 * that was set when the row was last bound.
 */
package cn.cyvetia.course.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyvetia.api.CourseApi;
import cn.cyvetia.entities.CourseChapterTreeItemEntity;
import cn.cyvetia.entities.UcourseChapterEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DensityUtil;

public class CourseChapterAdapter extends BaseExpandableListAdapter {
    private Context mContext = null;
    private DisplayImageOptions imageOptions = null;
    private LayoutInflater inflater = null;
    /**
     * Root of the tree. Its list holds the group nodes and each group's list holds that group's
     * child nodes. Every node's model is cast to UcourseChapterEntity when a row is drawn.
     */
    private CourseChapterTreeItemEntity chapterTree = null;
    /**
     * Format string that takes a one-based group number and a name, used only for directory
     * headers.
     */
    private String dirNameLabel = null;
    /**
     * 10dp converted to pixels once, in the constructor. It becomes the top gap above every group
     * except the first.
     */
    private int topMargin = 0;

    /**
     * Read each time a row is bound, not when it is clicked, so rows bound before
     * setActionListener keep the earlier value.
     */
    private ChapterActionListener actionListener = null;

    public CourseChapterAdapter(Context context, CourseChapterTreeItemEntity tree) {
        this.mContext     = context;
        this.inflater     = LayoutInflater.from(mContext);
        this.chapterTree  = tree;
        this.dirNameLabel = mContext.getString(R.string.course_item_chapter_dir_name_label);
        this.topMargin    = DensityUtil.dip2px(context, 10.0F);
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_list_item_icon)
                .showImageForEmptyUri(R.mipmap.default_list_item_icon)
                .showImageOnFail(R.mipmap.default_list_item_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getGroupCount() {
        // The group count comes straight from the root node's list, so its size decides how many
        // groups are shown.
        return chapterTree.list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return chapterTree.list.get(groupPosition).list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapterTree.list.get(groupPosition).model;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return chapterTree.list.get(groupPosition).list.get(childPosition).model;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves. The child id ignores the group, so the first child of
        // every group has id 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        UcourseChapterEntity entity = (UcourseChapterEntity) getGroup(groupPosition);
        // The view type decides which layout is inflated and which holder fields get filled. Only
        // type 2 fills durationView and moreButton.
        int viewType = getGroupType(groupPosition);
        ChapterViewHolder holder    = null;
        // A reused view is expected to hold a holder built for the same type, since the adapter
        // reports separate group types.
        if(view == null) {
            holder = new ChapterViewHolder();
            switch(viewType) {
                case 1:
                    view = inflater.inflate(R.layout.course_chapter_list_dir_item_view, null);
                    holder.container = (RelativeLayout) view.findViewById(R.id.course_chapter_list_dir_item_container);
                    holder.nameView  = (TextView) view.findViewById(R.id.course_chapter_list_dir_item_name);
                    holder.imageView = (ImageView) view.findViewById(R.id.course_chapter_list_dir_item_image);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.course_chapter_list_item_view, null);
                    holder.container    = (RelativeLayout) view.findViewById(R.id.course_chapter_list_item_container);
                    holder.nameView     = (TextView) view.findViewById(R.id.course_chapter_list_item_name);
                    holder.imageView    = (ImageView) view.findViewById(R.id.course_chapter_list_item_image);
                    holder.durationView = (TextView) view.findViewById(R.id.course_chapter_list_item_duration);
                    holder.moreButton   = (ImageButton) view.findViewById(R.id.course_chapter_list_item_more);
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (ChapterViewHolder) view.getTag();
        }
        switch (viewType) {
            case 1:
                // Numbers are one-based, so the third group, at position 2, is shown with the
                // number 3.
                holder.nameView.setText(String.format(dirNameLabel, groupPosition+1, entity.getName()));
                // Both branches set the icon, so a reused header never keeps the icon of the group
                // it showed before.
                if(isExpanded) {
                    holder.imageView.setImageResource(R.mipmap.icon_collapse);
                } else {
                    holder.imageView.setImageResource(R.mipmap.icon_expand);
                }
                break;
            case 2:
                holder.nameView.setText(entity.getName());
                ImageLoader.getInstance().displayImage(entity.getImage_url(), holder.imageView, imageOptions);
                holder.durationView.setText(AppUtils.formatDuration(entity.getDuration()));
                // A new click listener is made on each bind, tying the button to this row's
                // chapter id and to the current action listener.
                holder.moreButton.setOnClickListener(new ChapterMoreClickListener(actionListener, entity.getId()));
                break;
        }
        // Copies the container's current size into LinearLayout params and then sets only the top
        // margin. Both branches assign it, so a reused view at position 0 gets 0 and not the
        // earlier gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(holder.container.getLayoutParams());
        if(groupPosition > 0) {
            params.topMargin = topMargin;
        } else {
            params.topMargin = 0;
        }
        holder.container.setLayoutParams(params);
        return view;
    }

    /**
     * Affects only rows bound after this call, because each bind copies the listener into that
     * row's click handler.
     */
    public void setActionListener(ChapterActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Children ignore the chapter type and always use the chapter-row layout with all five
        // holder fields.
        UcourseChapterEntity entity = (UcourseChapterEntity) getChild(groupPosition, childPosition);
        ChapterViewHolder holder    = null;
        if(view == null) {
            holder = new ChapterViewHolder();
            view  = inflater.inflate(R.layout.course_chapter_list_item_view, null);
            holder.container    = (RelativeLayout) view.findViewById(R.id.course_chapter_list_item_container);
            holder.nameView     = (TextView) view.findViewById(R.id.course_chapter_list_item_name);
            holder.imageView    = (ImageView) view.findViewById(R.id.course_chapter_list_item_image);
            holder.durationView = (TextView) view.findViewById(R.id.course_chapter_list_item_duration);
            holder.moreButton   = (ImageButton) view.findViewById(R.id.course_chapter_list_item_more);
            view.setTag(holder);
        } else {
            holder = (ChapterViewHolder) view.getTag();
        }
        holder.nameView.setText(entity.getName());
        ImageLoader.getInstance().displayImage(entity.getImage_url(), holder.imageView, imageOptions);
        holder.durationView.setText(AppUtils.formatDuration(entity.getDuration()));
        holder.moreButton.setOnClickListener(new ChapterMoreClickListener(actionListener, entity.getId()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(holder.container.getLayoutParams());
        // Children get no top gap. It is reset on every bind because a reused view may carry an
        // earlier margin.
        params.topMargin = 0;
        holder.container.setLayoutParams(params);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // Type 1 is a directory header, type 2 a playable chapter
    @Override
    public int getGroupType(int groupPosition) {
        return ((UcourseChapterEntity) getGroup(groupPosition)).getChapter_type() == CourseApi.CHAPTER_TYPE_DIRECTORY ? 1 : 2;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    /**
     * Caches a row's child views. For directory headers, durationView and moreButton stay null.
     */
    private class ChapterViewHolder {
        public RelativeLayout container = null;
        public TextView nameView        = null;
        public ImageView imageView      = null;
        public TextView durationView    = null;
        public ImageButton moreButton   = null;
    }

    /**
     * Holds the listener and chapter id captured at bind time. If the listener was null, a click
     * does nothing.
     */
    private class ChapterMoreClickListener implements View.OnClickListener {
        private ChapterActionListener listener = null;
        private String chapterId               = null;
        public ChapterMoreClickListener(ChapterActionListener listener, String chapterId) {
            this.listener  = listener;
            this.chapterId = chapterId;
        }

        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onMoreClick(view, chapterId);
            }
        }
    }

    /**
     * Implemented by the screen that owns the list. It receives the clicked button and the chapter
     * id of its row.
     */
    public interface ChapterActionListener {
        public abstract void onMoreClick(View view, String chapterId);
    }
}

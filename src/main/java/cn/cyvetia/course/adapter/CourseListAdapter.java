/*
 * Shows one row per course in a plain list, filling cached row views from the entity at each
 * position. The constructor loads all unit and label strings once, and each bind joins them with
 * the entity's numbers. How the chapter count, duration and learner count are shown depends on
 * whether the course has more than one chapter and whether the learning flag is set. Cover images
 * load through the image loader, with one placeholder used while loading, for an empty URI and on
 * failure.
 */
package cn.cyvetia.course.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CourseListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<UcourseEntity> entities = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    /**
     * Text pieces appended after numbers or shown in their place. They are read from resources
     * once, in the constructor, and not on every bind.
     */
    private String chapterUnit = null;
    private String singleChapterUnit = null;
    private String minuteChapterUnit = null;
    private String minuteUnit = null;
    private String learningUnit = null;
    private String alreadyAttendLabel = null;

    public CourseListAdapter(Context context, List<UcourseEntity> entities) {
        this.mContext = context;
        this.entities = entities;
        inflater      = LayoutInflater.from(mContext);
        imageOptions  = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_course_list_item)
                .showImageForEmptyUri(R.mipmap.default_course_list_item)
                .showImageOnFail(R.mipmap.default_course_list_item)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        chapterUnit          = mContext.getString(R.string.unit_chapter_label);
        singleChapterUnit    = mContext.getString(R.string.unit_single_chapter_label);
        minuteChapterUnit    = mContext.getString(R.string.unit_minute_chapter_label);
        minuteUnit           = mContext.getString(R.string.unit_minute_label);
        learningUnit         = mContext.getString(R.string.unit_learning_label);
        alreadyAttendLabel   = mContext.getString(R.string.already_attend_label);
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Positions index straight into the list, so it must not change without the list being
        // refreshed.
        UcourseEntity entity = entities.get(position);
        CourseViewHolder holder = null;
        if(view == null) {
            view = inflater.inflate(R.layout.course_list_item_view, null);
            holder = new CourseViewHolder();
            holder.imageView     = (ImageView) view.findViewById(R.id.course_list_item_image);
            holder.nameView      = (TextView) view.findViewById(R.id.course_list_item_name);
            holder.typeView      = (TextView) view.findViewById(R.id.course_list_item_type);
            holder.chaptersView  = (TextView) view.findViewById(R.id.course_list_item_chapters);
            holder.durationView  = (TextView) view.findViewById(R.id.course_list_item_duration);
            holder.learningsView = (TextView) view.findViewById(R.id.course_list_item_learnings);
            view.setTag(holder);
        } else {
            holder = (CourseViewHolder) view.getTag();
        }
        ImageLoader.getInstance().displayImage(entity.getImage_url(), holder.imageView, imageOptions);
        holder.nameView.setText(entity.getName());
        // Joins the type name and the rank label with a hyphen. For example, type "Math" with rank
        // "A" gives "Math-A", and an empty or null rank leaves "Math" alone.
        String typeLabel = entity.getType_id_name();
        if(!TextUtils.isEmpty(entity.getRank_label())) {
            typeLabel = typeLabel + "-" + entity.getRank_label();
        }
        holder.typeView.setText(typeLabel);
        holder.chaptersView.setText(entity.getChapters() + chapterUnit);
        // With more than one chapter the row shows the count plus its unit. Otherwise a
        // single-chapter label replaces the count. Duration is divided by 60 using integer
        // division, so 150 becomes 2 and 59 becomes 0.
        if(entity.getChapters() > 1) {
            holder.chaptersView.setText(entity.getChapters() + chapterUnit);
            holder.durationView.setText((entity.getDuration() / 60) + minuteChapterUnit);
        } else {
            holder.chaptersView.setText(singleChapterUnit);
            holder.durationView.setText((entity.getDuration() / 60) + minuteUnit);
        }
        // A positive learning value replaces the learner count with the "already attended" label.
        // Otherwise the count is shown with its unit, for example 42 followed by the learning
        // unit.
        if(entity.getLearning() > 0) {
            holder.learningsView.setText(alreadyAttendLabel);
        } else {
            holder.learningsView.setText(entity.getLearnings() + learningUnit);
        }
        return view;
    }

    /**
     * Its fields are private, but getView can still reach them because the class is nested in the
     * adapter.
     */
    public class CourseViewHolder {
        private ImageView imageView  = null;
        private TextView nameView = null;
        private TextView typeView = null;
        private TextView chaptersView = null;
        private TextView durationView = null;
        private TextView learningsView = null;
    }
}

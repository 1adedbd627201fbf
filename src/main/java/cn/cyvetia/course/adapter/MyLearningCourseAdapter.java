/*
 * Lists the courses the user is learning, one cached row view per entity. Each row shows the cover
 * image, the name, a type label with an optional rank, and a relative time built from getTime1
 * followed by a fixed label. Image options use one placeholder for loading, an empty URI and
 * failure, and the label text is read once in the constructor.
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
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class MyLearningCourseAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<UcourseEntity> entities = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    /**
     * Appended after the relative time on every row.
     */
    private String alreadyLearningLabel = null;

    public MyLearningCourseAdapter(Context context, List<UcourseEntity> entities) {
        this.mContext = context;
        this.entities = entities;
        inflater      = LayoutInflater.from(mContext);
        imageOptions  = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_list_item_icon)
                .showImageForEmptyUri(R.mipmap.default_list_item_icon)
                .showImageOnFail(R.mipmap.default_list_item_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        alreadyLearningLabel = mContext.getString(R.string.already_learning_label);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions index straight into the list given to the constructor, so the adapter shows
        // that list as it is now.
        UcourseEntity entity     = entities.get(position);
        MyLearningViewHolder holder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.my_learning_course_list_item_view, null);
            holder      = new MyLearningViewHolder();
            holder.imageView     = (ImageView) convertView.findViewById(R.id.my_learning_course_list_item_image);
            holder.nameView      = (TextView) convertView.findViewById(R.id.my_learning_course_list_item_name);
            holder.typeView      = (TextView) convertView.findViewById(R.id.my_learning_course_list_item_type);
            holder.downloadView  = (TextView) convertView.findViewById(R.id.my_learning_course_list_item_download);
            holder.timeView      = (TextView) convertView.findViewById(R.id.my_learning_course_list_item_time);
            convertView.setTag(holder);
        } else {
            holder = (MyLearningViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(entity.getImage_url(), holder.imageView, imageOptions);
        holder.nameView.setText(entity.getName());
        String typeLabel = entity.getType_id_name();
        // Same joining rule as the course list: type "Math" with rank "A" shows as "Math-A", and
        // with no rank it stays "Math".
        if(!TextUtils.isEmpty(entity.getRank_label())) {
            typeLabel = typeLabel + "-" + entity.getRank_label();
        }
        holder.typeView.setText(typeLabel);
        // The time text is the formatted relative time followed directly by the label, with no
        // space added between them.
        holder.timeView.setText(DateUtils.formatRelativeTime(entity.getTime1()) + alreadyLearningLabel);
        return convertView;
    }

    /**
     * Its private fields are reachable from getView because the class is nested in the adapter.
     */
    public class MyLearningViewHolder {
        private ImageView imageView   = null;
        private TextView nameView     = null;
        private TextView typeView     = null;
        private TextView downloadView = null;
        private TextView timeView     = null;
    }
}

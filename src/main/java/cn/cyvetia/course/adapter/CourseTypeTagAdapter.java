/*
 * Renders each course type as a single text tag in a flow layout, showing only the type's name.
 * Tags have no click or delete handling here, and a new view is inflated for every call.
 */
package cn.cyvetia.course.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.mivolia.widgets.flowlayout.FlowLayout;
import cn.mivolia.widgets.flowlayout.TagAdapter;
import cn.cyvetia.entities.CourseTypeEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class CourseTypeTagAdapter extends TagAdapter<CourseTypeEntity> {

    private LayoutInflater inflater = null;
    private List<CourseTypeEntity> types = null;
    private Context mContext;

    public CourseTypeTagAdapter(Context context, List<CourseTypeEntity> types) {
        super(types);
        mContext      = context;
        inflater      = LayoutInflater.from(mContext);
        this.types    = types;
    }

    /**
     * Returns the same list object given to the constructor.
     */
    public List<CourseTypeEntity> getTypes() {
        return types;
    }

    @Override
    public View getView(FlowLayout parent, int position, CourseTypeEntity entity) {
        // The root of this layout has to be a TextView itself, or the cast fails.
        TextView tv = (TextView) inflater.inflate(R.layout.panel_tag_item_view, null);
        tv.setText(entity.name);
        return tv;
    }
}

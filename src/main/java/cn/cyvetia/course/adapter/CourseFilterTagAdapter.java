/*
 * Builds one tag view per selected course type, showing the type's name next to a delete button. A
 * delete click reports the tag's position to the listener set through setDeleteListener. That
 * listener is read when the click happens, so setting it later also covers tags already built.
 */
package cn.cyvetia.course.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.mivolia.widgets.flowlayout.FlowLayout;
import cn.mivolia.widgets.flowlayout.TagAdapter;
import cn.cyvetia.entities.CourseTypeEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class CourseFilterTagAdapter extends TagAdapter<CourseTypeEntity> {

    private LayoutInflater inflater = null;
    private List<CourseTypeEntity> types = null;

    private DeleteListener deleteListener = null;
    private Context mContext;

    public CourseFilterTagAdapter(Context context, List<CourseTypeEntity> types) {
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
    public View getView(FlowLayout parent, final int position, CourseTypeEntity entity) {
        // Inflates a fresh view on every call and never reuses views. The position captured below
        // therefore matches the position used when this tag was built.
        View view     = inflater.inflate(R.layout.course_filter_type_choice_item_view, null);
        TextView name = (TextView) view.findViewById(R.id.course_filter_type_choice_item_view_name);
        name.setText(entity.name);
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.course_filter_type_choice_item_view_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteListener != null) {
                    // Only the position is passed, so the listener has to look up the matching
                    // entry in the list itself.
                    deleteListener.onDeleteClick(v, position);
                }
            }
        });
        return view;
    }

    public void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Receives the delete button that was clicked and the position of its tag.
     */
    public interface DeleteListener {
        public abstract void onDeleteClick(View view, int position);
    }
}

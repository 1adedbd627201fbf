/*
 * Builds one view per UtagEntity for a FlowLayout, each showing the tag name with a "#" prefix and
 * a delete button. getView inflates a fresh trend_search_tag_selected_view on every call, with no
 * reuse. A delete tap reports the tapped button and the position captured in getView to the
 * OnTagDeleteListener.
 */
package cn.cyvetia.trend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.mivolia.widgets.flowlayout.FlowLayout;
import cn.mivolia.widgets.flowlayout.TagAdapter;
import cn.cyvetia.entities.UtagEntity;
import cn.cyvetia.ph.R;

import java.util.List;

public class TrendTagFlowAdapter extends TagAdapter<UtagEntity> {
    private Context mContext = null;
    private LayoutInflater inflater  = null;
    private OnTagDeleteListener tagDeleteListener = null;

    public TrendTagFlowAdapter(Context context, List<UtagEntity> items) {
        super(items);
        this.mContext = context;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public View getView(FlowLayout parent, final int position, UtagEntity item) {
        View convertView = this.inflater.inflate(R.layout.trend_search_tag_selected_view, null);
        TextView nameView = (TextView)convertView.findViewById(R.id.trend_search_tag_selected_view_name);
        // A name of "work" is shown as "#work".
        nameView.setText("#" + item.getName());

        ImageButton deleteButton = (ImageButton)convertView.findViewById(R.id.trend_search_tag_selected_view_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the views exist is still
                // used; with none set, the tap is ignored.
                if (null != tagDeleteListener) {
                    tagDeleteListener.onTagDelete(v, position);
                }
            }
        });

        return convertView;
    }

    public void setTagDeleteListener(OnTagDeleteListener listener) {
        this.tagDeleteListener = listener;
    }

    public interface OnTagDeleteListener {
        public void onTagDelete(View v, int position);
    }
}

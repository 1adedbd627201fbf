/*
 * Binds PropagateAssistantEntity items to rows showing the time, name, a coin amount with a unit
 * label and desc1, each with user, record and close buttons. Each button forwards the tapped view
 * and the row's entity to an optional MemberActionListener. Rows carry no images, so no
 * DisplayImageOptions are built.
 */
package cn.cyvetia.adapter.propagate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class PropagateAssistantAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<PropagateAssistantEntity> items = null;
    private LayoutInflater inflater = null;
    private String unitLabel = null;
    /**
     * The listener is read at tap time rather than bind time, so setListener takes effect for rows
     * already shown. While it is null, every button tap is ignored.
     */
    private MemberActionListener listener = null;

    public PropagateAssistantAdapter(Context context, List<PropagateAssistantEntity> data) {
        mContext = context;
        items = data;
        inflater = LayoutInflater.from(mContext);
        // The label is fetched once so each bind only appends it. A coin of 5 shows as "5"
        // followed directly by this label.
        unitLabel = mContext.getString(R.string.unit_bi_label);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when entries are inserted or removed ahead of a
        // row.
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Declared final because the three click listeners below capture it, so each listener
        // reports the entity from the bind that created it.
        final PropagateAssistantEntity entity = items.get(index);
        // With no recycled row, one is inflated and its seven child views are looked up once. A
        // recycled row brings its holder back through the tag, which skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_propagate_assistant_list_item_view, null);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.my_propagate_assistant_list_item_time);
            holder.title = (TextView) convertView.findViewById(R.id.my_propagate_assistant_list_item_name);
            holder.coin = (TextView) convertView.findViewById(R.id.my_propagate_assistant_list_item_coin);
            holder.desc = (TextView) convertView.findViewById(R.id.my_propagate_assistant_list_item_desc1);
            holder.userButton = (Button) convertView
                    .findViewById(R.id.my_propagate_assistant_list_item_handler_panel_user_button);
            holder.recordButton = (Button) convertView
                    .findViewById(R.id.my_propagate_assistant_list_item_handler_panel_record_button);
            holder.closeButton = (Button) convertView
                    .findViewById(R.id.my_propagate_assistant_list_item_handler_panel_close_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.time.setText(DateUtils.formatRecentDate(entity.getTime1()));
        holder.title.setText(entity.getName());
        holder.coin.setText(entity.getCoin() + unitLabel);
        holder.desc.setText(entity.getDesc1());
        // All three listeners are replaced on every bind, so a recycled row never reports the
        // entity it showed before.
        holder.userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onUserClick(v, entity);
                }
            }
        });
        holder.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onRecordClick(v, entity);
                }
            }
        });
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCloseClick(v, entity);
                }
            }
        });
        return convertView;
    }

    public void setListener(MemberActionListener listener) {
        this.listener = listener;
    }

    public class ViewHolder {

        private TextView time = null;
        private TextView title = null;
        private TextView coin = null;
        private TextView desc = null;

        private Button userButton = null;
        private Button recordButton = null;
        private Button closeButton = null;

    }

    /**
     * Callbacks for the three row buttons, each receiving the tapped Button and that row's entity.
     */
    public interface MemberActionListener {

        void onUserClick(View source, PropagateAssistantEntity entity);

        void onRecordClick(View source, PropagateAssistantEntity entity);

        void onCloseClick(View source, PropagateAssistantEntity entity);

    }

}

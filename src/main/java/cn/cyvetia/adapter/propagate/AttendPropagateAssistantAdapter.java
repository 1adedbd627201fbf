/*
 * Lists PropagateAssistantEntity items in rows showing the time, name, a coin amount with a unit
 * label, desc1, a rounded author avatar, a verified badge, the author's nickname and show1, plus
 * two buttons. Each button tap is passed, together with the row's entity, to an optional
 * AssistantActionListener set through setListener. The listener field is read when a button is
 * tapped, not when the row is bound, so it can be set or replaced after rows are already on
 * screen.
 */
package cn.cyvetia.adapter.propagate;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class AttendPropagateAssistantAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<PropagateAssistantEntity> items = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions options = null;
    private String unitLabel = null;
    /**
     * This stays null until setListener is called, and while it is null both buttons do nothing
     * when tapped.
     */
    private AssistantActionListener listener = null;

    public AttendPropagateAssistantAdapter(Context context, List<PropagateAssistantEntity> data) {
        mContext = context;
        items = data;
        inflater = LayoutInflater.from(mContext);
        // The RoundedBitmapDisplayer uses a 1000-pixel radius. The canvas caps a corner radius at
        // half the image's smaller side, so a square avatar up to 2000 pixels wide comes out as a
        // circle.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The unit label is read once here and appended to every coin amount.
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
        return position;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Declared final so the click listeners created below can capture it.
        final PropagateAssistantEntity entity = items.get(index);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_attend_propagate_assistant_list_item_view, null);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_time);
            holder.title = (TextView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_name);
            holder.coin = (TextView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_coin);
            holder.desc = (TextView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_desc1);
            holder.avatar = (ImageView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_image);
            holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_v);
            holder.author = (TextView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_author);
            holder.subtitle = (TextView) convertView.findViewById(R.id.my_attend_propagate_assistant_list_item_show1);
            holder.propagateButton = (Button) convertView
                    .findViewById(R.id.my_attend_propagate_assistant_list_item_handler_panel_propagate_button);
            holder.recordButton = (Button) convertView
                    .findViewById(R.id.my_attend_propagate_assistant_list_item_handler_panel_record_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.time.setText(DateUtils.formatRecentDate(entity.getTime1()));
        holder.title.setText(entity.getName());
        // The coin value is joined to the label by plain string concatenation with nothing in
        // between, so a coin of 20 shows as "20" followed directly by the label.
        holder.coin.setText(entity.getCoin() + unitLabel);
        holder.desc.setText(entity.getDesc1());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(entity.getAuthor_logo_url(), holder.avatar, options);
        // Only a value of exactly 1 shows the badge. A value of 0, 2 or anything else hides it
        // with GONE, so it takes no space. Both branches run on each bind so a recycled row cannot
        // keep a badge from its previous entry.
        if (entity.getAuthor_v() == 1) {
            holder.verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.verifiedIcon.setVisibility(View.GONE);
        }
        holder.author.setText(entity.getAuthor_nickname());
        holder.subtitle.setText(entity.getAuthor_show1());
        // New listeners are set on every bind and replace those from the row's previous use, so a
        // recycled button always reports the entity now shown in that row.
        holder.propagateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onPropagateClick(v, entity);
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
        return convertView;
    }

    public void setListener(AssistantActionListener listener) {
        this.listener = listener;
    }

    public class ViewHolder {

        private TextView time = null;
        private TextView title = null;
        private TextView coin = null;
        private TextView desc = null;

        private ImageView avatar = null;
        private ImageView verifiedIcon = null;

        private TextView author = null;
        private TextView subtitle = null;

        private Button propagateButton = null;
        private Button recordButton = null;

    }

    /**
     * Callbacks for the row's two buttons. Each receives the tapped Button as the source and the
     * entity bound to that row.
     */
    public interface AssistantActionListener {

        void onPropagateClick(View source, PropagateAssistantEntity entity);

        void onRecordClick(View source, PropagateAssistantEntity entity);

    }

}

/*
 * Feeds UsubjectEntity records to a RecyclerView, each row showing name, time and a reply count.
 * onCreateViewHolder inflates space_subject_list_item_view, and the ViewHolder finds its three
 * text views once; onBindViewHolder then fills them for the entity at the given position. Click
 * and long-click events go to the ItemActionListener. It has to be set before rows are bound,
 * because listeners are attached only during binding and only when it is non-null.
 */
package cn.cyvetia.subject.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.DateUtils;

import java.util.List;

public class SpaceSubjectListAdapter extends RecyclerView.Adapter<SpaceSubjectListAdapter.ViewHolder> {
    private Context mContext = null;
    private LayoutInflater inflater = null;
    private List<UsubjectEntity> items = null;

    public SpaceSubjectListAdapter(Context context, List<UsubjectEntity> items) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(this.mContext);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        UsubjectEntity item = this.items.get(position);

        holder.nameView.setText(item.getName());
        holder.timeView.setText(DateUtils.convertUtcToLocalDefault(item.getTime1()));
        // The reply count gets a fixed suffix string here rather than the discuss label resource;
        // 7 replies gives "7" followed by that suffix.
        holder.repliesView.setText(item.getReplys() + "人讨论");

        if (null != this.itemActionListener) {
            //item view 单击
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when this row was bound, and both callbacks
                    // report that same value.
                    itemActionListener.onItemClick(holder.itemView, position);
                }
            });

            //item view 长按
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemActionListener.onItemLongClick(holder.itemView, position);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false gives the row the parent's layout params without attaching it;
        // RecyclerView attaches the row itself.
        return new ViewHolder(this.inflater.inflate(R.layout.space_subject_list_item_view, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView = null;
        private TextView timeView = null;
        private TextView repliesView = null;

        public ViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(R.id.my_subject_list_item_name);
            this.timeView = (TextView)itemView.findViewById(R.id.my_subject_list_item_time);
            this.repliesView = (TextView)itemView.findViewById(R.id.my_subject_list_item_replys);
        }
    }

    /***
     * item动作监听
     */
    public ItemActionListener itemActionListener = null;

    public interface ItemActionListener {
        public void onItemClick(View itemView, int position);
        public void onItemLongClick(View itemView, int position);
    }
}

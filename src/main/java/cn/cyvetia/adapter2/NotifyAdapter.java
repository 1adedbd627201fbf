/*
 * Shows notifications in two row kinds picked from content_type: 1 for text and 2 for an image
 * whose URI is held in content. Any other value becomes a bare placeholder row. A row is built
 * once: a shared frame with time, name and an optional footer, plus a type-specific body view
 * added into its FrameLayout. It is then recycled through NotifyViewHolder. getViewTypeCount and
 * getItemViewType let the list pass back only views of the same type, so a text row is never
 * rebound as an image row. The footer shows whenever action_type is nonzero.
 */
package cn.cyvetia.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.entities.NotifyEntity;
import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.DateUtils;

import java.util.List;

public class NotifyAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<NotifyEntity> entities = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    public NotifyAdapter(Context context, List<NotifyEntity> entities) {
        this.mContext = context;
        this.entities = entities;
        this.inflater = LayoutInflater.from(this.mContext);
        // Uses square placeholders with no rounding. EXACTLY scales the image down to exactly the
        // target view size.
        this.imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_square)
                .showImageForEmptyUri(R.mipmap.default_square).showImageOnFail(R.mipmap.default_square).cacheOnDisk(true)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();
    }

    @Override
    public int getCount() {
        return this.entities.size();
    }

    @Override
    public Object getItem(int i) {
        return this.entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Counts the two recyclable types, 0 for text and 1 for image. The -1 used for invalid
        // rows equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so those rows are kept out of recycling
        // and not counted here.
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // For example, content_type 1 gives 0, 2 gives 1, and 3 gives -1.
        int type = -1;
        NotifyEntity entity = (NotifyEntity) this.getItem(i);
        switch (entity.getContent_type()) {
            case 1: // text
                type = 0;
                break;
            case 2: // image
                type = 1;
                break;
            default:
                type = -1;
                break;
        }
        return type;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final NotifyEntity entity = this.entities.get(i);
        // The type is computed once and then used for both inflation and binding.
        int type = this.getItemViewType(i);
        NotifyViewHolder holder = null;
        if (view == null) {
            // A holder is created even for invalid rows, so getTag always returns one. For type -1
            // all of its fields stay null.
            holder = new NotifyViewHolder();
            switch (type) {
                case -1: // invalid
                    view = this.inflater.inflate(R.layout.invalid_list_item_view, null);
                    break;
                case 0: // text
                    view = this.inflater.inflate(R.layout.notify_list_item_view, null);
                    holder.timeView = (TextView) view.findViewById(R.id.notify_list_item_time);
                    holder.nameView = (TextView) view.findViewById(R.id.notify_list_item_name);
                    holder.bodyLayout = (FrameLayout) view.findViewById(R.id.notify_list_item_body);
                    holder.footerView = view.findViewById(R.id.notify_list_item_footer);
                    // The body is inflated separately and added to the frame once, when the row is
                    // created. Recycled rows of the same type already contain it and only rebind
                    // it.
                    holder.mView = this.inflater.inflate(R.layout.notify_list_item_text_view, null);
                    // This cast requires the text body layout's root to be a TextView. The image
                    // case likewise requires its root to be an ImageView.
                    holder.textView = (TextView) holder.mView;
                    holder.bodyLayout.addView(holder.mView);
                    break;
                case 1: // image
                    view = this.inflater.inflate(R.layout.notify_list_item_view, null);
                    holder.timeView = (TextView) view.findViewById(R.id.notify_list_item_time);
                    holder.nameView = (TextView) view.findViewById(R.id.notify_list_item_name);
                    holder.bodyLayout = (FrameLayout) view.findViewById(R.id.notify_list_item_body);
                    holder.footerView = view.findViewById(R.id.notify_list_item_footer);
                    holder.mView = this.inflater.inflate(R.layout.notify_list_item_image_view, null);
                    holder.imageView = (ImageView) holder.mView;
                    holder.bodyLayout.addView(holder.mView);
                    break;
                default:
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (NotifyViewHolder) view.getTag();
        }

        // 无效类型只显示占位视图
        if (type == -1) {
            // Returning here matters because an invalid row's holder has no views, so the binding
            // below would dereference null fields.
            return view;
        }

        // time1 is shown through DateUtils.formatRecentDate.
        holder.timeView.setText(DateUtils.formatRecentDate(entity.getTime1()));
        holder.nameView.setText(entity.getName());

        switch (type) {
            case 0:
                holder.textView.setText(entity.getContent());
                break;
            case 1:
                // For image rows, content is passed to the image loader as the URI. For text rows
                // it is shown as plain text.
                ImageLoader.getInstance().displayImage(entity.getContent(), holder.imageView, this.imageOptions);
                break;
            default:
                break;
        }

        // findViewById returns null when the layout lacks the footer id, and this check covers
        // that case.
        if (holder.footerView != null) {
            // Both states are set explicitly so a recycled row does not keep the previous row's
            // footer. An action_type of 0 hides the footer with GONE, which also frees its space.
            if (entity.getAction_type() == 0) {
                holder.footerView.setVisibility(View.GONE);
            } else {
                holder.footerView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Holds views for both row kinds. Per row only one of textView and imageView is set, and mView
     * is the inflated body placed in bodyLayout.
     */
    public class NotifyViewHolder {
        private TextView timeView = null;
        private TextView nameView = null;
        private FrameLayout bodyLayout = null;
        private View mView = null;
        private TextView textView = null; // 0
        private ImageView imageView = null; // 1
        private View footerView = null;
    }
}

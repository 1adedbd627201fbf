/*
 * Shows a grid of emoticon entries from a list of strings. Each string is used both as the key for
 * a bitmap fetched from BitmapCache and as the caption under the image. Grid cells are inflated
 * once and then reused through a tag-stored holder.
 */
package cn.cyvetia.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.ph.R;
import cn.cyvetia.util.BitmapCache;

import java.util.List;

public class FaceGridAdapter extends BaseAdapter {
    /**
     * The entries in display order; a position in the grid indexes this list directly.
     */
    private List<String> faces = null;
    private Context mContext = null;

    public FaceGridAdapter(List<String> faces, Context context) {
        this.faces = faces;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return faces.size();
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaceViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new FaceViewHolder();
            // Inflated with a null root, so the grid supplies the layout parameters.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_face_gridview_item, null);

            viewHolder.faceImage = (ImageView)convertView.findViewById(R.id.chat_face_gridview_item_image);
            viewHolder.faceText = (TextView)convertView.findViewById(R.id.chat_face_gridview_item_text);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (FaceViewHolder)convertView.getTag();
        }

        // Any exception from the bitmap lookup is swallowed, so the caption below is still set
        // even when the image cannot be loaded.
        try {
            viewHolder.faceImage.setImageBitmap(BitmapCache.getInstance().getBitmap(faces.get(position)));
        }
        catch (Exception e) {
        }

        // The caption is the same string used as the cache key.
        viewHolder.faceText.setText(faces.get(position));

        return convertView;
    }

    /**
     * Keeps the two child views of a cell so that a recycled cell skips findViewById.
     */
    private class FaceViewHolder {
        private ImageView faceImage = null;
        private TextView faceText = null;
    }
}

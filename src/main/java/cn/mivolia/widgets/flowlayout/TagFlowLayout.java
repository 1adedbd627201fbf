package cn.mivolia.widgets.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;

/**
 * A FlowLayout of checkable tags from a TagAdapter. A click checks or unchecks the tag and is
 * then reported to the OnTagClickListener; at most one tag is checked at a time, so checking a
 * tag unchecks the one checked before. Without a listener the tags only show.
 */
public class TagFlowLayout extends FlowLayout {

    private TagAdapter adapter = null;

    private OnTagClickListener tagClickListener = null;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.setLayout(this);
        onChanged();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    void onChanged() {
        removeAllViews();
        HashSet<Integer> selected = adapter.getSelected();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = adapter.getView(this, i, adapter.getItem(i));
            tag.setDuplicateParentStateEnabled(true);
            final TagView tagView = new TagView(getContext());
            tagView.addView(tag);
            tagView.setChecked(selected.contains(i));
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClick(tagView, position);
                }
            });
            addView(tagView);
        }
    }

    private void onTagClick(TagView tagView, int position) {
        if (tagClickListener == null) {
            return;
        }
        HashSet<Integer> selected = adapter.getSelected();
        if (tagView.isChecked()) {
            tagView.setChecked(false);
            selected.remove(position);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                ((TagView) getChildAt(i)).setChecked(false);
            }
            selected.clear();
            tagView.setChecked(true);
            selected.add(position);
        }
        tagClickListener.onTagClick(tagView.getChildAt(0), position, this);
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }
}

/*
 * Holds keys and labels as parallel lists and treats selectedKey as the source of truth.
 * showSelection derives the checked row from it after every data or selection change, so a key set
 * before its data arrives shows once setData brings that data. The progress bar overlays the list
 * for loading.
 */
package cn.mivolia.widgets.expandtabview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice list of labels, each standing for a key, for one tab of an ExpandTabView.
 */
public class ExpandItemView extends FrameLayout {

    private final ListView listView;

    private final ProgressBar progressBar;

    /**
     * Same index as labels; empty at first, so lookups before setData find nothing.
     */
    private List<String> keys = new ArrayList<String>();

    private List<String> labels = new ArrayList<String>();

    /**
     * May name a key that is not among the items, in which case no row is checked.
     */
    private String selectedKey = null;

    private OnSelectListener selectListener = null;

    public ExpandItemView(Context context) {
        super(context);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions map straight to key indexes because the list has no header rows.
                selectedKey = keys.get(position);
                if (selectListener != null) {
                    selectListener.onSelect(selectedKey, labels.get(position));
                }
            }
        });
        addView(listView);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        // Added after the list so it draws over it, centred.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** keys and labels pair by index. */
    public void setData(List<String> keys, List<String> labels) {
        this.keys = keys;
        this.labels = labels;
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        // Applies the held key to the new rows.
        showSelection();
    }

    public void setSelectedItem(String key) {
        selectedKey = key;
        showSelection();
    }

    /** The label of the selected key, or null while that key is not among the items. */
    public String getSelectedLabel() {
        int index = keys.indexOf(selectedKey);
        return index >= 0 ? labels.get(index) : null;
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    private void showSelection() {
        // With keys [a, b, c], key b checks row 1, while an absent key gives -1 and unchecks every
        // row.
        int index = keys.indexOf(selectedKey);
        if (index >= 0) {
            listView.setItemChecked(index, true);
        } else {
            listView.clearChoices();
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public interface OnSelectListener {
        void onSelect(String key, String label);
    }
}

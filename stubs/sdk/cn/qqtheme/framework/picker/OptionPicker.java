// Stand-in for AndroidPicker's OptionPicker (not served by any registry): the options are shown as a
// platform single-choice AlertDialog; picking one closes it and reports index and text to the listener.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;

public class OptionPicker {

    public interface OnOptionPickListener {
        void onOptionPicked(int index, String item);
    }

    private final Activity activity;
    private final String[] options;
    private int selectedIndex = -1;
    private OnOptionPickListener listener;

    public OptionPicker(Activity activity, String[] options) {
        this.activity = activity;
        this.options = options;
    }

    /** Kept for the wheel's text colour; the platform dialog draws its items in the theme's colours. */
    public void setTextColor(int color) {
    }

    /** Kept for the wheel's divider colour; the platform dialog has none. */
    public void setLineColor(int color) {
    }

    /** Kept for the wheel's count of items shown around the selection; the dialog lists them all. */
    public void setOffset(int offset) {
    }

    /** Preselects the option with this text; text matching none leaves nothing selected. */
    public void setSelectedItem(String item) {
        selectedIndex = Arrays.asList(options).indexOf(item);
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectedIndex = which;
                        if (listener != null) {
                            listener.onOptionPicked(which, options[which]);
                        }
                    }
                })
                .show();
    }
}

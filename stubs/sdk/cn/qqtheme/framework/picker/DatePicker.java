// Stand-in for AndroidPicker's DatePicker (not served by any registry): the platform's DatePickerDialog,
// limited to the year range given, reports the picked date to the listener (month counted from 1).
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

/**
 * show turns the picker's 1-based month into the dialog's 0-based one and back, and keeps the
 * picked date so a later show opens on it. setRange(2000, 2010) allows local midnight of 1 January
 * 2000 through 31 December 2010.
 */
public class DatePicker {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    private final Activity activity;
    private int startYear;
    private int endYear;
    private int year;
    private int month;
    private int day;
    private OnYearMonthDayPickListener listener;

    public DatePicker(Activity activity) {
        this.activity = activity;
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    /** month counts from 1. */
    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int pickedYear, int monthOfYear, int dayOfMonth) {
                setSelectedItem(pickedYear, monthOfYear + 1, dayOfMonth);
                if (listener != null) {
                    listener.onDatePicked(String.valueOf(pickedYear), String.valueOf(monthOfYear + 1),
                            String.valueOf(dayOfMonth));
                }
            }
        }, year, month - 1, day);
        Calendar bound = Calendar.getInstance();
        bound.clear();
        bound.set(startYear, Calendar.JANUARY, 1);
        dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
        bound.set(endYear, Calendar.DECEMBER, 31);
        dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
        dialog.show();
    }
}

/*
 * Shows a date-picker dialog seeded from a given Calendar and passes the chosen date to a
 * listener. newInstance stores the context and starting calendar, the caller adds the listener,
 * and onCreateDialog builds the dialog, using today when no calendar was set. When the user
 * confirms, the inner callback builds a new Calendar and hands it on.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.ixrovel.cutpaper.listener.DatePickerFragmentListener;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    public static String TAG = "DatePickerFragment";
    /**
     * This holds the starting date only, because the picked date goes out in a new Calendar and
     * never replaces this field.
     */
    private Calendar calendar;
    private Context context;
    private DatePickerFragmentListener listener;
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Log.d("devtag", "year="+year+";monthOfYear="+monthOfYear+";dayOfMonth="+dayOfMonth);
            // getInstance starts at the current time and set changes only year, month and day, so
            // the hour and minute stay those of the moment the date was picked.
            Calendar calendar = Calendar.getInstance();
            // monthOfYear is zero-based like Calendar.MONTH, e.g. March arrives as 2 and is stored
            // unchanged.
            calendar.set(year, monthOfYear, dayOfMonth);
            // setListener must have been called before the user confirms, or this call throws.
            listener.datePickerFragmentDateSet(calendar);
        }
    };

    /**
     * This is package-private and does not take the listener, which must be set separately.
     */
    static DatePickerFragment newInstance(Context context, Calendar calendar) {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setContext(context);
        datePicker.setCalendar(calendar);
        return datePicker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        return new DatePickerDialog(context, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DatePickerFragmentListener getListener() {
        return listener;
    }

    public void setListener(DatePickerFragmentListener listener) {
        this.listener = listener;
    }

}

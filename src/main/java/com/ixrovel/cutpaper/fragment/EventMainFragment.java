/*
 * Edit screen for one Event. The host hands it an Event through setEvent before the activity is
 * created, and onActivityCreated sets the bar title and fills the date, name and description
 * fields from it. The save action copies the fields back into that same Event object and stores it
 * through the activity's DbHelper. While started it shows the activity's back and save bar buttons
 * and hides the tabs, undoing both in onStop. The date field cannot be typed into; a click or
 * focus opens a date picker whose result is written back as text in the same locale format that
 * save parses.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.listener.DatePickerFragmentListener;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment show the main detail info.
 */
public class EventMainFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = EventMainFragment.class.getSimpleName();
    /**
     * The event being edited, shared by updateView, save and getEvent; save mutates it in place,
     * so any other holder of the same reference sees the new values.
     */
    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.view_event_main, container, false);
        EditText eventDate = (EditText) v.findViewById(R.id.event_main_field_eventDate);
        // TYPE_NULL keeps the keyboard from editing the date. Both listeners open the picker, so
        // it appears whether a tap arrives as a click or as a focus gain.
        eventDate.setInputType(InputType.TYPE_NULL);
        eventDate.setOnClickListener(this);
        eventDate.setOnFocusChangeListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // If setEvent was never called, the fields keep their inflated contents and the title is
        // left unchanged.
        if (event != null) {
            TextView title = (TextView) getActivity().findViewById(R.id.bar_title);
            if (event.isNew()) {
                title.setText(R.string.title_new_event);
            } else {
                title.setText(R.string.title_edit_event);
            }
            updateView(event);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // show back and save buttons
        ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
        // These bar buttons belong to the activity rather than this fragment's view, so they are
        // shown here and hidden again in onStop; this fragment becomes their click listener.
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        ImageView saveBtn = (ImageView) getActivity().findViewById(R.id.bar_action_save);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(this);

        // hide tabs
        getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // hide buttons
        getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bar_action_save).setVisibility(View.GONE);
        // show tabs
        getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
        super.onStop();
    }

    /**
     * Fields are found through the activity, not the fragment's own view, so this only works once
     * the view is attached. It also replaces the held event.
     */
    public void updateView(Event event) {
        this.event = event;

        // update date
        EditText eventDate = (EditText) getActivity().findViewById(R.id.event_main_field_eventDate);
        if (event.getEventDate() != null) {
            // Uses the device's date format; save and the picker parse and format with the same
            // formatter, so the text round-trips.
            eventDate.setText(DateFormat.getDateFormat(getActivity()).format(event.getEventDate()));
        } else {
            eventDate.setText("");
        }

        // update event name
        EditText eventName = (EditText) getActivity().findViewById(R.id.event_main_field_eventName);
        eventName.setText(event.getEventName());

        // update description
        EditText description = (EditText) getActivity().findViewById(R.id.event_main_field_description);
        description.setText(event.getDescription());
    }

    public BaseEntity getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_action_back:
                // Back pops the fragment without saving, so field edits never reach the Event.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.bar_action_save:
                // save event
                EditText eventDate = (EditText) getActivity().findViewById(R.id.event_main_field_eventDate);
                try {
                    // Empty or unparsable text only prints the ParseException, and the event keeps
                    // its previous date. Clearing the field therefore does not clear the date.
                    event.setEventDate(DateFormat.getDateFormat(getActivity()).parse(eventDate.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                EditText eventName = (EditText) getActivity().findViewById(R.id.event_main_field_eventName);
                event.setEventName(eventName.getText().toString());
                EditText description = (EditText) getActivity().findViewById(R.id.event_main_field_description);
                event.setDescription(description.getText().toString());
                // Assumes the host activity is a MainActivity; any other host makes this cast
                // throw.
                DbHelper db = ((MainActivity) getActivity()).getDb();
                db.save(event);
                // show toast here.
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.label_save_sucess), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                ((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.title_edit_event);
                break;
            case R.id.event_main_field_eventDate:
                showDatePickerDialog();
                break;
            default:
                break;
        }
    }

    private void showDatePickerDialog() {
        String dateText = ((EditText) getActivity().findViewById(R.id.event_main_field_eventDate)).getText().toString();

        // Defaults to the current time, which is kept when the field is empty or fails to parse.
        Calendar cal = Calendar.getInstance();
        if (!TextUtils.isEmpty(dateText)) {
            try {
                Date date = DateFormat.getDateFormat(getActivity()).parse(dateText);
                cal.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        DatePickerFragment picker = DatePickerFragment.newInstance(getActivity(), cal);
        picker.setListener(new DatePickerFragmentListener() {
            @Override
            public void datePickerFragmentDateSet(Calendar cal) {
                // A null calendar leaves the field untouched. Only the text changes here; the
                // Event itself is updated on save.
                if (cal != null) {
                    Date date = cal.getTime();
                    EditText eventDate = (EditText) getActivity().findViewById(R.id.event_main_field_eventDate);
                    if (date != null) {
                        eventDate.setText(DateFormat.getDateFormat(getActivity()).format(date));
                    } else {
                        eventDate.setText("");
                    }
                }
            }
        });

        picker.show(getActivity().getSupportFragmentManager(), "date picker dialog fragment");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.event_main_field_eventDate:
                // Only gaining focus opens the picker, so losing focus when the dialog appears
                // does not reopen it.
                if (hasFocus) {
                    showDatePickerDialog();
                }
                break;
            default:
                break;
        }
    }
}

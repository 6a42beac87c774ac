/*
 * Shows the home screen as a table of rows and turns a tap on a row into navigation to another
 * screen. onCreateView inflates the layout and registers this fragment as the click listener for
 * five rows. onClick maps the tapped row's id to a fresh entity and hands it to one of the goto
 * helpers. Each helper builds the target fragment, gives it the entity before it is shown, and
 * swaps it into the activity's realtabcontent container in a transaction added to the back stack,
 * so Back returns here. onStart resets the title in the activity's shared bar.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.Category;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.entity.Vendor;

import java.util.Date;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = HomeFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "HomeFragment.onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "HomeFragment.onStart");
        super.onStart();

        // The title view belongs to the activity, not to this fragment's layout, so it is set on
        // every start, including when Back returns here from a pushed screen.
        TextView titleView = (TextView) getActivity().findViewById(
                R.id.bar_title);
        titleView.setText(R.string.title_home);

    }

    @Override
    public void onStop() {
        Log.d(TAG, "HomeFragment.onStop");
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "HomeFragment.onCreateView");
        View view = inflater.inflate(R.layout.view_home, container, false);

        // initialize view
        TableRow createItem = (TableRow) view
                .findViewById(R.id.home_row_createItem);
        // All five rows share this fragment as their listener; onClick tells them apart only by
        // view id.
        createItem.setOnClickListener(this);

        TableRow createVendor = (TableRow) view
                .findViewById(R.id.home_row_createVendor);
        createVendor.setOnClickListener(this);

        TableRow createEvent = (TableRow) view
                .findViewById(R.id.home_row_createEvent);
        createEvent.setOnClickListener(this);

        TableRow setupCategory = (TableRow) view
                .findViewById(R.id.home_row_setupCategory);
        setupCategory.setOnClickListener(this);

        TableRow submitItemByEvent = (TableRow) view
                .findViewById(R.id.home_row_submitItemByEventAndVendor);
        submitItemByEvent.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Any id not listed falls to default and does nothing.
        switch (v.getId()) {
        case R.id.home_row_createItem:
            // goto Item main view
            Item item = new Item();
            gotoItemMainView(item);
            break;
        case R.id.home_row_createVendor:
            Vendor vendor = new Vendor();
            gotoVendorMainView(vendor);
            break;
        case R.id.home_row_createEvent:
            Event event = new Event();
            // A new event starts out dated to the current moment; the other new entities get no
            // fields set here.
            event.setEventDate(new Date());
            gotoEventMainView(event);
            break;
        case R.id.home_row_setupCategory:
            Category category = new Category();
            gotoCategoryMainView(category);
            break;
        case R.id.home_row_submitItemByEventAndVendor:
            // goto Event List view
            gotoSubmitItemEventListView();
            break;
        default:
            break;
        }
    }

    private void gotoSubmitItemEventListView() {
        EventListFragment eventList = new EventListFragment();
        // Unlike the other helpers, no entity is passed; the list is only flagged for the
        // submit-item path.
        eventList.setSubmitItem(true);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, eventList, "submitItemEvent");
        // This entry is the only one named with TAG; the other helpers pass null, so a pop by name
        // can target only this one.
        ft.addToBackStack(TAG);
        ft.commit();
    }

    private void gotoItemMainView(Item item) {
        ItemMainFragment newItem = new ItemMainFragment();
        // The entity is set before commit, so the new fragment already holds it when its own
        // lifecycle starts.
        newItem.setItem(item);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, newItem, "itemMain");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void gotoVendorMainView(Vendor vendor) {
        VendorMainFragment newVendor = new VendorMainFragment();
        newVendor.setVendor(vendor);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, newVendor, "vendorMain");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void gotoEventMainView(Event event) {
        EventMainFragment newEvent = new EventMainFragment();
        newEvent.setEvent(event);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, newEvent, "eventMain");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void gotoCategoryMainView(Category category) {
        CategoryMainFragment newCategory = new CategoryMainFragment();
        newCategory.setCategory(category);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A lookup of this fragment by tag must use this exact string.
        ft.replace(R.id.realtabcontent, newCategory, "cetegoryMain");
        ft.addToBackStack(null);
        ft.commit();
    }

}

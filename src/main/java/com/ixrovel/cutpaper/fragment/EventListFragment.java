/*
 * Lists stored events with the same search, filter and remove behaviour as the currency list, in
 * one of two modes chosen by submitItem before the fragment starts. In normal mode the bar gets a
 * new button, taps open EventMainFragment or update one already beside the list, and the new
 * button starts an event dated now. In submit-item mode the title asks for an event, and a tap
 * instead opens VendorListFragment in its own submit mode with the chosen event. Both kinds of
 * navigation replace realtabcontent and push a back-stack entry named by TAG.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.adapter.EventListViewAdapter;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.schema.EventSchema;

import java.util.Date;
import java.util.List;

/**
 * The fragment is its own listener for clicks, search text changes and list taps, and onClick
 * tells the sources apart by view id.
 */
public class EventListFragment extends Fragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {
	
	private static final String TAG = EventListFragment.class.getSimpleName();
	private ImageView searchBtn;
	private ImageView searchClearBtn;
	private EditText searchText;
	private ListView listView;
	/**
	 * These are the rows from initListView, and tap and context-menu positions index straight into
	 * this list.
	 */
	private List<Event> events;
	/**
	 * This must be set before onStart and onItemClick read it, and false means the normal list.
	 */
	private boolean submitItem = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		TextView title = (TextView)getActivity().findViewById(R.id.bar_title);
		// In submit mode the new button is neither shown nor wired, so its click case never fires
		// from here.
		if (submitItem) {
			title.setText(R.string.title_select_event);
		} else {
			// update bar title
			title.setText(R.string.title_event);
			// show action bar button
			ImageView newBtn = (ImageView)getActivity().findViewById(R.id.bar_action_new);
			newBtn.setVisibility(View.VISIBLE);
			newBtn.setOnClickListener(this);
		}
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
       // hide tabs
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d("devtag", "EventFragment.onStop");
		// reset button status
		getActivity().findViewById(R.id.bar_action_new).setVisibility(View.GONE);
		// The new button is hidden even in submit mode, where it was never shown, which is
		// harmless.
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		// display tabs
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to container itself.
		View view = inflater.inflate(R.layout.view_list, container, false);
		
		searchText = (EditText)view.findViewById(R.id.view_list_search_text);
		searchText.addTextChangedListener(this);
		
		searchClearBtn = (ImageView)view.findViewById(R.id.view_list_search_clear);
		searchClearBtn.setOnClickListener(this);
		
		searchBtn = (ImageView)view.findViewById(R.id.view_list_search_btn);
		searchBtn.setOnClickListener(this);
		
		listView = (ListView)view.findViewById(R.id.view_list_items);
		
		// This must follow the searchText lookup, since initListView reads that field.
		initListView();
		
		return view;
	}

	private void initListView() {		
		DbHelper db = ((MainActivity)getActivity()).getDb();
		String searchValue = searchText.getText().toString();
		SearchCriteria searchCriteria = new SearchCriteria(new EventSchema());
		searchCriteria.setSearchValue1(searchValue);
		// Events matching the search box text through the event schema come back as one list,
		// which serves both as the adapter's data and as the lookup for positions.
		events = db.queryAsList(searchCriteria);
		EventListViewAdapter adapter = new EventListViewAdapter(this.getActivity(), R.layout.view_event_list, events);
		listView.setAdapter(adapter);
		
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		// Registering this fragment lets a long press reach onCreateContextMenu.
		listView.setOnCreateContextMenuListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bar_action_new:
			Event event = new Event();
			// A new event starts dated at the current moment.
			event.setEventDate(new Date());
			gotoEventMainView(event);
			break;
		case R.id.view_list_search_btn:
			// This repeats the afterTextChanged rule: empty text clears the filter and hides the
			// clear button.
			if (TextUtils.isEmpty(searchText.getText().toString())) {
				listView.clearTextFilter();
				searchClearBtn.setVisibility(View.INVISIBLE);
			} else {
				listView.setFilterText(searchText.getText().toString());
				searchClearBtn.setVisibility(View.VISIBLE);
			}
			break;	
		case R.id.view_list_search_clear:
			// Setting empty text also triggers afterTextChanged, and the next lines clear the
			// filter directly as well.
			searchText.setText("");
			listView.clearTextFilter();
			searchClearBtn.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This filters on each edit, so typing "con" sets "con" as the list filter and deleting
		// the last character clears it.
		if (TextUtils.isEmpty(s.toString())) {
			listView.clearTextFilter();
			searchClearBtn.setVisibility(View.INVISIBLE);
		} else {
			listView.setFilterText(s.toString());
			searchClearBtn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Event event = events.get(position);
		// Submit mode skips the detail screen and moves on to choosing a vendor for this event.
		if (submitItem) {
			gotoSubmitItemVendorListView(event);
		} else {
			// A fragment in the event_main container means a two-pane layout, so it is updated
			// instead of replaced.
			EventMainFragment eventMain = (EventMainFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.event_main);
			if (eventMain != null) {
				// detail fragment already shown beside the list
				eventMain.updateView(event);
			} else {
				gotoEventMainView(event);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		Event event = events.get(position);
		// The header shows getEntityName for the long-pressed event.
		menu.setHeaderTitle(event.getEntityName());
		menu.setHeaderIcon(android.R.drawable.ic_delete);
		menu.add(0, 0, 0, "Remove this event.");
		menu.add(0, 1, 0, "Close");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Only id 0, the remove item, acts; the row goes from the database, then the adapter, and
		// the visible rows are redrawn.
		if (menuItem.getItemId() == 0) {
			int position = ((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position;
			Event event = events.get(position);
			
			DbHelper db = ((MainActivity)getActivity()).getDb();
			db.delete(event);
			
			((EventListViewAdapter) listView.getAdapter()).remove(event);
			listView.invalidateViews();
		}
		return super.onContextItemSelected(menuItem); 
	}

	private void gotoEventMainView(Event event) {
		EventMainFragment eventMain = new EventMainFragment();
		eventMain.setEvent(event);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, eventMain, "eventMain");
		// The entry is named with TAG, where the currency list passes null.
		ft.addToBackStack(TAG);
		ft.commit();
	}

	private void gotoSubmitItemVendorListView(Event event) {
		VendorListFragment vendorList = new VendorListFragment();
		// Both setters run before commit, so the vendor list knows its mode and event before its
		// lifecycle starts.
		vendorList.setSubmitItem(true);
		vendorList.setSubmitItemEvent(event);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, vendorList, "submitItemVendor");
		ft.addToBackStack(TAG);
		ft.commit();
	}

	public boolean isSubmitItem() {
		return submitItem;
	}

	public void setSubmitItem(boolean submitItem) {
		this.submitItem = submitItem;
	}
}

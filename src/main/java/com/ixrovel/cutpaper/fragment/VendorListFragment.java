/*
 * Lists vendors from the database in a filterable list, in one of two modes chosen by submitItem
 * before the fragment starts. In normal mode, tapping a vendor opens VendorMainFragment, or
 * updates one already on screen, and a "new" bar button opens it with a blank vendor. In submit
 * mode, tapping a vendor opens ItemListFragment with the stored event and the chosen vendor.
 * Typing in the search box filters the list as it changes. A long press offers to delete the
 * vendor from both the database and the list. onStop hides the bar buttons and shows the tabs
 * again.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.ixrovel.cutpaper.adapter.VendorListViewAdapter;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.entity.Vendor;
import com.ixrovel.cutpaper.schema.VendorSchema;

import java.util.List;

public class VendorListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {
	private static final String TAG = VendorListFragment.class.getSimpleName();
	
	private FragmentActivity context;
	private EditText searchText;
	private ImageView searchClearBtn, searchBtn;
	private ListView listView;
	private List<Vendor> vendors;
	private ImageView newBtn;
	/**
	 * Set through setSubmitItem before the fragment starts. onStart reads it to pick the title and
	 * buttons, and onItemClick reads it to pick the screen to open.
	 */
	private boolean submitItem = false;
	/**
	 * Handed on unchanged to ItemListFragment in submit mode.
	 */
	private Event submitItemEvent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("dev", "VendorListFragment.onCreate");
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public void onStart() {
		Log.d("dev", "VendorListFragment.onStart");
		super.onStart();
		
		TextView title = (TextView)context.findViewById(R.id.bar_title);
		// Submit mode shows a back button and hides the tab strip. Normal mode shows the "new"
		// button instead.
		if (submitItem) {
			title.setText(R.string.title_select_vendor);
			
			ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(this);
			getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
		} else {
			title.setText(R.string.title_vendor);
			
			newBtn = (ImageView)context.findViewById(R.id.bar_action_new);
			newBtn.setVisibility(View.VISIBLE);
			newBtn.setOnClickListener(this);
		}
	}
	
	@Override
	public void onStop() {
		// Undoes both modes' bar changes, whichever mode ran, so the next screen starts with a
		// plain bar and visible tabs.
		getActivity().findViewById(R.id.bar_action_new).setVisibility(View.GONE);
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_list, container, false);
		
		searchText = (EditText)view.findViewById(R.id.view_list_search_text);
		// This fragment is the TextWatcher, so each edit reaches afterTextChanged.
		searchText.addTextChangedListener(this);
		
		searchClearBtn = (ImageView)view.findViewById(R.id.view_list_search_clear);
		searchClearBtn.setOnClickListener(this);
		
		searchBtn = (ImageView)view.findViewById(R.id.view_list_search_btn);
		searchBtn.setOnClickListener(this);
		
		listView = (ListView)view.findViewById(R.id.view_list_items);
		initListView();
		
		return view;
	}

	private void initListView() {
		DbHelper db = ((MainActivity)context).getDb();
		// Uses the search text at build time as the query value. The text box is freshly inflated
		// here.
		String searchValue = searchText.getText().toString();
		SearchCriteria searchCriteria = new SearchCriteria(new VendorSchema());
		searchCriteria.setSearchValue1(searchValue);
		// vendors is the list the adapter shows. onItemClick and both context-menu methods index
		// into it by list position.
		vendors = db.queryAsList(searchCriteria);
		VendorListViewAdapter adapter = new VendorListViewAdapter(context, R.layout.view_vendor_list, vendors);
		listView.setAdapter(adapter);
		// Enables setFilterText, which the search handlers use to narrow the shown rows.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Vendor vendor = vendors.get(position);
		if (submitItem) {
			gotoSubmitItemListView(vendor);
		} else {
			// If the layout already holds a vendor_main fragment, it is updated in place.
			// Otherwise the detail screen replaces the tab content.
			VendorMainFragment vendorMain = (VendorMainFragment) context.getSupportFragmentManager().findFragmentById(R.id.vendor_main);
			if (vendorMain != null) {
				vendorMain.updateView(vendor);
			} else {
				gotoVendorMainView(vendor);
			}
		}
	}
	
	private void gotoVendorMainView(Vendor vendor) {
		VendorMainFragment newVendor = new VendorMainFragment();
		newVendor.setVendor(vendor);
		
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, newVendor, "vendorMain");
		// Adding to the back stack lets the back button return to this list.
		ft.addToBackStack(TAG);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bar_action_new:
			Vendor vendor = new Vendor();
			// A new Vendor with no values opens the same detail screen as an existing one.
			gotoVendorMainView(vendor);
			break;
		case R.id.view_list_search_btn:
			// Does the same filter step as afterTextChanged, applied on demand.
			if (TextUtils.isEmpty(searchText.getText().toString())) {
				listView.clearTextFilter();
				searchClearBtn.setVisibility(View.INVISIBLE);
			} else {
				listView.setFilterText(searchText.getText().toString());
				searchClearBtn.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.view_list_search_clear:
			// Clearing the text also fires afterTextChanged, which already clears the filter. The
			// next two calls do the same again.
			searchText.setText("");
			listView.clearTextFilter();
			searchClearBtn.setVisibility(View.INVISIBLE);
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
		// An empty box removes the filter and hides the clear button. Any other text, for example
		// "ab", filters the rows by "ab" and shows the clear button.
		if (TextUtils.isEmpty(s.toString())) {
			listView.clearTextFilter();
			searchClearBtn.setVisibility(View.INVISIBLE);
		} else {
			listView.setFilterText(s.toString());
			searchClearBtn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // The menu is titled with the long-pressed vendor's number, found by its position in
	    // vendors.
	    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	    Vendor vendor = vendors.get(position);
	    menu.setHeaderTitle(vendor.getVendorNo());
	    menu.setHeaderIcon(android.R.drawable.ic_delete);
	    // item 0 removes the vendor, item 1 just closes the menu
	    menu.add(0, 0, 0, "Remove this vendor.");
	    menu.add(0, 1, 0, "Close");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Only item 0 acts. Item 1, "Close", just lets the menu close.
		if (menuItem.getItemId() == 0) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		    int position = menuInfo.position;
		    Vendor vendor = vendors.get(position);
		    DbHelper db = ((MainActivity)context).getDb();
		    // Deletes from the database first, then drops the row from the adapter and redraws the
		    // list so it matches.
		    db.delete(vendor);
		    ((VendorListViewAdapter) listView.getAdapter()).remove(vendor);
			listView.invalidateViews();
		}
	    return super.onContextItemSelected(menuItem);
	}
	
	public boolean isSubmitItem() {
		return submitItem;
	}

	/**
	 * Must be called before onStart runs, because onStart reads the flag only at that point.
	 */
	public void setSubmitItem(boolean submitItem) {
		this.submitItem = submitItem;
	}

	public Event getSubmitItemEvent() {
		return submitItemEvent;
	}

	public void setSubmitItemEvent(Event submitItemEvent) {
		this.submitItemEvent = submitItemEvent;
	}

	/**
	 * Opens ItemListFragment in its own submit mode with the event and vendor, replacing the tab
	 * content. It is added to the back stack under this fragment's tag.
	 */
	private void gotoSubmitItemListView(Vendor vendor) {
		ItemListFragment itemList = new ItemListFragment();
		itemList.setSubmitItem(true);
		itemList.setSubmitItemEvent(submitItemEvent);
		itemList.setSubmitItemVendor(vendor);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, itemList, "submitItem");
		ft.addToBackStack(TAG);
		ft.commit();
	}
}

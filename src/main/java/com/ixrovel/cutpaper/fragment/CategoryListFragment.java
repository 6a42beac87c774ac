/*
 * Shows the categories from the activity's database in a filterable list and hands a chosen or new
 * category to CategoryMainFragment for editing. onCreateView inflates the layout and calls
 * initListView, which queries with the current search text and keeps the result in categories.
 * Item clicks, the long-press menu and deletion all look rows up in that list by position. onStart
 * shows the back and new buttons in the activity's bar and hides the tab strip, and onStop
 * reverses this, so the two must stay paired. Typing or the search button set the list's text
 * filter, and the clear button resets it.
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
import com.ixrovel.cutpaper.adapter.CategoryListViewAdapter;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Category;
import com.ixrovel.cutpaper.schema.CategorySchema;

import java.util.List;

public class CategoryListFragment extends Fragment implements View.OnClickListener, TextWatcher,
		AdapterView.OnItemClickListener {

	private ImageView searchBtn, searchClearBtn;
	private EditText searchText;
	private ListView listView;
	/**
	 * Rows returned by the last query in initListView; clicks and context-menu actions turn an
	 * adapter position into a category by indexing this list.
	 */
	private List<Category> categories;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}
	
	@Override
	public void onStart() {
		super.onStart();

		((TextView) getActivity().findViewById(R.id.bar_title))
				.setText(R.string.title_category);

		// The bar buttons belong to the activity's layout, not to this fragment's view, so they
		// are looked up through getActivity and given this fragment as listener on every start.
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		ImageView newBtn = (ImageView) getActivity().findViewById(R.id.bar_action_new);
		newBtn.setVisibility(View.VISIBLE);
		newBtn.setOnClickListener(this);

		// The tab strip stays hidden while this screen is shown; onStop makes it visible again.
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);

	}
	
	@Override
	public void onStop() {
		Log.d("jimmy","CategoryFragment.onStop");
		// Undoes onStart so the next screen starts with these bar actions hidden and the tabs
		// visible.
		getActivity().findViewById(R.id.bar_action_new).setVisibility(View.GONE);
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.view_list, container, false);

		searchText = (EditText) view.findViewById(R.id.view_list_search_text);
		searchText.addTextChangedListener(this);

		searchClearBtn = (ImageView) view.findViewById(R.id.view_list_search_clear);
		searchClearBtn.setOnClickListener(this);

		searchBtn = (ImageView) view.findViewById(R.id.view_list_search_btn);
		searchBtn.setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.view_list_items);

		// initListView reads searchText, so it must run after the field is assigned above.
		initListView();

		return view;
	}

	private void initListView() {

		MainActivity mainActivity = (MainActivity) getActivity();
		DbHelper db = mainActivity.getDb();

		// The text currently in the search field is passed as the first search value of the
		// category query.
		String searchValue = searchText.getText().toString();

		SearchCriteria searchCriteria = new SearchCriteria(new CategorySchema());
		searchCriteria.setSearchValue1(searchValue);
		categories = db.queryAsList(searchCriteria);

		CategoryListViewAdapter adapter = new CategoryListViewAdapter(getActivity(),
				R.layout.view_category_list, categories);

		listView.setAdapter(adapter);
		// Text filtering must be enabled for setFilterText in onClick and afterTextChanged to
		// narrow the rows.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		// Registering this fragment makes onCreateContextMenu build the long-press menu, and the
		// choice arrives in onContextItemSelected.
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case (R.id.bar_action_back) :
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		case (R.id.bar_action_new) :
			
			// A fresh Category is opened in the editor; CategoryMainFragment picks its bar title
			// through isNew.
			Category category = new Category();
			gotoCategoryMainView(category);
			break;

		case (R.id.view_list_search_btn) :

			// Same rule as afterTextChanged: empty text clears the filter and hides the clear
			// button, and any other text filters the list and shows it.
			if (TextUtils.isEmpty(searchText.getText().toString())) {

				listView.clearTextFilter();
				searchClearBtn.setVisibility(View.INVISIBLE);

			} else {

				listView.setFilterText(searchText.getText().toString());
				searchClearBtn.setVisibility(View.VISIBLE);
			}

			break;

		case (R.id.view_list_search_clear) :
			// Setting the text also fires afterTextChanged, which clears the filter too; the next
			// two lines apply the same reset directly.
			searchText.setText("");
			listView.clearTextFilter();
			searchClearBtn.setVisibility(View.INVISIBLE);
			break;

		default :
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing to do
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, so the filter follows the text as it is typed: entering "ab"
		// filters by "a" and then by "ab".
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

		Category category = categories.get(position);

		// If the activity already holds a CategoryMainFragment in R.id.category_main, the category
		// is shown there in place; otherwise a new editor replaces this list.
		CategoryMainFragment categoryMain = (CategoryMainFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.category_main);

		if (categoryMain != null) {

			categoryMain.updateView(category);
		} else {

			gotoCategoryMainView(category);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The menu is registered on a ListView, so menuInfo carries the pressed row's adapter
		// position, which picks the category for the header.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		Category category = categories.get(position);

		menu.setHeaderTitle(category.getCategoryName());
		menu.setHeaderIcon(android.R.drawable.ic_delete);
		// Item id 0 is the remove action handled in onContextItemSelected; id 1 has no handler
		// there, so choosing it only closes the menu.
		menu.add(0, 0, 0, "Remove this category.");
		menu.add(0, 1, 0, "Close");

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == 0) {

			// The position comes from the menu info of the pressed row, the same row that built
			// the menu header.
			int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;

			Category category = categories.get(position);

			DbHelper db = ((MainActivity) getActivity()).getDb();

			// The row is deleted from the database first, then removed from the adapter and
			// redrawn.
			db.delete(category);

			((CategoryListViewAdapter) listView.getAdapter()).remove(category);

			// Forces the visible rows to rebuild so the removed category disappears at once.
			listView.invalidateViews();
		}

		// The superclass result is returned for every item, including the handled remove.
		return super.onContextItemSelected(menuItem);
	}

	private void gotoCategoryMainView(Category category) {
		
		CategoryMainFragment newCategory = new CategoryMainFragment();
		newCategory.setCategory(category);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Replaces whatever is in realtabcontent with the editor under the tag "cetegoryMain";
		// addToBackStack lets popBackStack in the editor return to this list.
		ft.replace(R.id.realtabcontent, newCategory, "cetegoryMain");
		ft.addToBackStack(null);
		ft.commit();
	}

}

/*
 * Shows stored currencies in a searchable list and sends taps to an editing screen. onCreateView
 * wires the search box, clear button and search button, then initListView loads rows from the
 * activity's DbHelper into an adapter whose list view filters as text is typed. onStart shows the
 * back and new buttons on the activity's shared bar and hides the tabs, and onStop undoes both. A
 * tap or the new button opens CurrencyMainFragment in place of the list, or updates one already
 * laid out beside it. A long press offers a menu that deletes the row from the database and then
 * from the adapter.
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
import com.ixrovel.cutpaper.adapter.CurrencyListViewAdapter;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Currency;
import com.ixrovel.cutpaper.schema.CurrencySchema;

import java.util.List;

/**
 * The fragment is its own listener for clicks, search text changes and list taps, so onClick
 * switches on the id of the view that was pressed.
 */
public class CurrencyListFragment extends Fragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private ImageView searchBtn;
	private ImageView searchClearBtn;
	private EditText searchText;
	private ListView listView;
	/**
	 * This is the same list handed to the adapter, and tap and context-menu positions index into
	 * it directly.
	 */
	private List<Currency> currencies;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// update bar title
		((TextView)getActivity().findViewById(R.id.bar_title)).setText(R.string.title_currency);
		// show action bar button
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// The new button opens an empty Currency for entry, and onStop hides it again.
		ImageView newBtn = (ImageView)getActivity().findViewById(R.id.bar_action_new);
		newBtn.setVisibility(View.VISIBLE);
		newBtn.setOnClickListener(this);
       // hide tabs
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d("devtag", "CurrencyFragment.onStop");
		// reset button status
		getActivity().findViewById(R.id.bar_action_new).setVisibility(View.GONE);
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		// display tabs
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to
		// container itself.
		View view = inflater.inflate(R.layout.view_list, container, false);
		
		searchText = (EditText)view.findViewById(R.id.view_list_search_text);
		searchText.addTextChangedListener(this);
		
		searchClearBtn = (ImageView)view.findViewById(R.id.view_list_search_clear);
		searchClearBtn.setOnClickListener(this);
		
		searchBtn = (ImageView)view.findViewById(R.id.view_list_search_btn);
		searchBtn.setOnClickListener(this);
		
		listView = (ListView)view.findViewById(R.id.view_list_items);
		
		// initListView must run after searchText is found, since it reads the box's current text
		// as the query value.
		initListView();
		
		return view;
	}
	
	private void initListView() {		
		// The host must be a MainActivity, or this cast fails.
		DbHelper db = ((MainActivity)getActivity()).getDb();
		String searchValue = searchText.getText().toString();
		SearchCriteria searchCriteria = new SearchCriteria(new CurrencySchema());
		// The search box text becomes the first search value of a query over the currency schema,
		// and what an empty value matches is decided by DbHelper.
		searchCriteria.setSearchValue1(searchValue);
		currencies = db.queryAsList(searchCriteria);
		CurrencyListViewAdapter adapter = new CurrencyListViewAdapter(this.getActivity(), R.layout.view_currency_list, currencies);
		listView.setAdapter(adapter);
		
		// This turns on the filter that setFilterText and clearTextFilter drive below.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		// Registering this fragment lets a long press build the remove menu in
		// onCreateContextMenu.
		listView.setOnCreateContextMenuListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			// This pops the top back-stack entry and returns to whatever screen was replaced by
			// this list.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bar_action_new:
			// A fresh Currency goes to the editor, which picks the new or edit title from its
			// isNew.
			Currency currency = new Currency();
			gotoCurrencyMainView(currency);
			break;
		case R.id.view_list_search_btn:
			// This mirrors afterTextChanged, so pressing search only re-applies the typed text.
			if (TextUtils.isEmpty(searchText.getText().toString())) {
				listView.clearTextFilter();
				searchClearBtn.setVisibility(View.INVISIBLE);
			} else {
				listView.setFilterText(searchText.getText().toString());
				searchClearBtn.setVisibility(View.VISIBLE);
			}
			break;	
		case R.id.view_list_search_clear:
			// Setting empty text also fires afterTextChanged, which already clears the filter, and
			// the next two lines repeat that directly.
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
		// The list is filtered on every edit: empty text clears the filter and hides the clear
		// button, while any other text, e.g. "eu", becomes the filter text and shows the button.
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
		Currency currency = currencies.get(position);
		// Finding a fragment in the currency_main container means a two-pane layout, so the detail
		// is refreshed in place instead of replacing the list.
		CurrencyMainFragment currencyMain = (CurrencyMainFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.currency_main);
		if (currencyMain != null) {
			// detail fragment already shown beside the list
			currencyMain.updateView(currency);
		} else {
			gotoCurrencyMainView(currency);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// menuInfo carries the long-pressed row's position because the menu was registered on the
		// list view.
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		Currency currency = currencies.get(position);
		menu.setHeaderTitle(currency.getCurrency());
		menu.setHeaderIcon(android.R.drawable.ic_delete);
		// Item id 0 is the remove action handled in onContextItemSelected, while id 1 only closes
		// the menu.
		menu.add(0, 0, 0, "Remove this currency.");
		menu.add(0, 1, 0, "Close");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == 0) {
			int position = ((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position;
			Currency currency = currencies.get(position);
			
			DbHelper db = ((MainActivity)getActivity()).getDb();
			// The row leaves the database first, then the adapter, and invalidateViews redraws the
			// visible rows.
			db.delete(currency);
			
			((CurrencyListViewAdapter) listView.getAdapter()).remove(currency);
			listView.invalidateViews();
		}
		return super.onContextItemSelected(menuItem); 
	}
	
	private void gotoCurrencyMainView(Currency currency) {
		CurrencyMainFragment newCurrency = new CurrencyMainFragment();
		newCurrency.setCurrency(currency);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// This replaces whatever is in realtabcontent and records the change on the back stack, so
		// either back button returns to this list.
		ft.replace(R.id.realtabcontent, newCurrency, "cetegoryMain");
		ft.addToBackStack(null);
		ft.commit();
	}
}

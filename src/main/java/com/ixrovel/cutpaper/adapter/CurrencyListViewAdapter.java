/*
 * Lists Currency rows by their currency text and filters them with a case-insensitive substring
 * match. orgCurrencies is copied from the starting rows when the adapter is built. The filter
 * reads that copy in the background, and publishResults rebuilds the visible list from the
 * matches. Deleting through remove updates both lists, and the copy changes nowhere else.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.Currency;

import java.util.ArrayList;
import java.util.List;

public class CurrencyListViewAdapter extends ArrayAdapter<Currency> {
	Context context;
	/**
	 * Master copy searched by the filter. It stays whole while the visible list is cleared and
	 * refilled.
	 */
	List<Currency> orgCurrencies;

	public CurrencyListViewAdapter(Context _context, int resourceId,
			List<Currency> _items) {
		super(_context, resourceId, _items);
		this.context = _context;
		orgCurrencies = new ArrayList<Currency>();
		orgCurrencies.addAll(_items);
	}

	/* private view holder class */
	private class ViewHolder {
		TextView currency;
	}

	/**
	 * Reuses convertView and its tagged holder when one is given. Otherwise it inflates
	 * view_currency_list once and caches the TextView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Currency currency = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.view_currency_list, null);
			holder = new ViewHolder();
			holder.currency = (TextView) convertView
					.findViewById(R.id.currency_list_currency);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.currency.setText(currency.getCurrency());

		return convertView;
	}
	
	/**
	 * Also drops the row from the copy the filter searches, so a deleted row stays gone.
	 */
	@Override
	public void remove(Currency currency) {
		orgCurrencies.remove(currency);
		super.remove(currency);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
		 	
			 @Override
			 protected FilterResults performFiltering(CharSequence charSequence) {
			 
				String charString = charSequence.toString().toLowerCase();
				FilterResults filterResult = new FilterResults();
				// An empty query hands back the whole master copy, which restores all rows.
				if (charString == null || charString.toString().length() <= 0) {
					filterResult.values = orgCurrencies;
					filterResult.count = orgCurrencies.size();
					
				} else {
					
					List<Currency> filteredList = new ArrayList<Currency>();
					for (Currency currency : orgCurrencies) {
						
						// A null currency is treated as "", so it matches only an empty query, and
						// that case is handled above.
						String _currency = "";
						if (currency.getCurrency() != null) {							
							_currency = currency.getCurrency().toLowerCase();								
						}
						
						// Example: the query "Us" becomes "us" and matches a currency "USD"
						// through "usd".
						if (_currency.contains(charString)
								) {
							
							filteredList.add(currency);
						}
					}
			 
					filterResult.values = filteredList;
					filterResult.count = filteredList.size();
				}
			 
				return filterResult;
			 }
		 	
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
						FilterResults filterResults) {
		 		
				// Clearing first is needed because the results replace the visible rows rather
				// than adding to them. A single notifyDataSetChanged follows the refill.
				CurrencyListViewAdapter.this.clear();
		 		
		 		for (Currency currency : (List<Currency>) filterResults.values) {
		 			CurrencyListViewAdapter.this.add(currency);
		 		}
		 		
		 		CurrencyListViewAdapter.this.notifyDataSetChanged();
		 	}
		};
	}
}

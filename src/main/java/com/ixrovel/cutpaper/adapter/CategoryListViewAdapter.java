/*
 * Binds Category rows, one name each, into a list and filters them by a case-insensitive substring
 * of the name. The constructor takes a snapshot of the starting rows into orgCategories. getFilter
 * searches that snapshot off the UI thread, then publishResults replaces the shown rows with the
 * matches. remove keeps both lists in step, and nothing else changes the snapshot, so the add
 * calls made while publishing never grow it.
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
import com.ixrovel.cutpaper.entity.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryListViewAdapter extends ArrayAdapter<Category> {
	Context context;
	/**
	 * Full set of rows the filter searches. It is a separate list from the one the adapter shows,
	 * so clearing the shown rows leaves it intact.
	 */
	List<Category> orgCategories;

	public CategoryListViewAdapter(Context _context, int resourceId,
			List<Category> _items) {
		super(_context, resourceId, _items);
		this.context = _context;
		orgCategories = new ArrayList<Category>();
		orgCategories.addAll(_items);
	}

	/* private view holder class */
	private class ViewHolder {
		TextView categoryName;
	}

	/**
	 * Inflates view_category_list only when no recycled view is passed in, and keeps its TextView
	 * in the view's tag, so reused rows skip the findViewById lookup.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Category category = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.view_category_list, null);
			holder = new ViewHolder();
			holder.categoryName = (TextView) convertView
					.findViewById(R.id.category_list_categoryName);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.categoryName.setText(category.getCategoryName());

		return convertView;
	}
	
	/**
	 * Also drops the row from the copy the filter searches, so a deleted row stays gone.
	 */
	@Override
	public void remove(Category category) {
		orgCategories.remove(category);
		super.remove(category);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
		 	
			 @Override
			 protected FilterResults performFiltering(CharSequence charSequence) {
			 
				String charString = charSequence.toString().toLowerCase();
				FilterResults filterResult = new FilterResults();
				// A blank query returns the snapshot itself, so publishResults shows every row
				// again.
				if (charString == null || charString.toString().length() <= 0) {
					filterResult.values = orgCategories;
					filterResult.count = orgCategories.size();
					
				} else {
					
					List<Category> filteredList = new ArrayList<Category>();
					for (Category category : orgCategories) {
						
						// A null name becomes an empty string, which matches no non-empty query.
						String _categoryName = "";
						if (category.getCategoryName() != null) {							
							_categoryName = category.getCategoryName().toLowerCase();								
						}
						
						// Example: the query "Foo" becomes "foo" and matches the name "Food"
						// through "food".
						if (_categoryName.contains(charString)
								) {
							
							filteredList.add(category);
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
		 		
				// Runs on the UI thread. The shown list is cleared and refilled from the results,
				// then observers are notified once.
				CategoryListViewAdapter.this.clear();
		 		
		 		for (Category category : (List<Category>) filterResults.values) {
		 			CategoryListViewAdapter.this.add(category);
		 		}
		 		
		 		CategoryListViewAdapter.this.notifyDataSetChanged();
		 	}
		};
	}
}

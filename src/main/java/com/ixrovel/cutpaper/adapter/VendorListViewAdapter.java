package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.Vendor;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for vendor rows that can be filtered by vendor name or country.
 */
public class VendorListViewAdapter extends ArrayAdapter<Vendor> {
	Context context;
	List<Vendor> orgVendors;

	public VendorListViewAdapter(Context _context, int resourceId,
			List<Vendor> _items) {
		super(_context, resourceId, _items);
		this.context = _context;
		// The list handed to super is the one clear() and add() change, so the full set is copied
		// here first.
		orgVendors = new ArrayList<Vendor>();
		orgVendors.addAll(_items);
	}

	/* private view holder class */
	private class ViewHolder {
		TextView vendorNo;
		TextView vendorName;
		TextView country;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Vendor vendor = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.view_vendor_list, null);
			holder = new ViewHolder();
			holder.vendorNo = (TextView) convertView
					.findViewById(R.id.vendor_list_vendorNo);
			holder.vendorName = (TextView) convertView
					.findViewById(R.id.vendor_list_vendorName);
			holder.country = (TextView) convertView
					.findViewById(R.id.vendor_list_country);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.vendorNo.setText(vendor.getVendorNo());
		holder.vendorName.setText(vendor.getVendorName());
		holder.country.setText(vendor.getCountry());

		return convertView;
	}
	
	/**
	 * Also drops the row from the copy the filter searches, so a deleted row stays gone.
	 */
	@Override
	public void remove(Vendor vendor) {
		orgVendors.remove(vendor);
		super.remove(vendor);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
		 	
			 @Override
			 protected FilterResults performFiltering(CharSequence charSequence) {
			 
				// Both sides are lowercased, so matching ignores case.
				String charString = charSequence.toString().toLowerCase();
				FilterResults filterResult = new FilterResults();
				// An empty query brings back every vendor.
				if (charString == null || charString.toString().length() <= 0) {
					filterResult.values = orgVendors;
					filterResult.count = orgVendors.size();
					
				} else {
					
					List<Vendor> filteredList = new ArrayList<Vendor>();
					for (Vendor vendor : orgVendors) {
						
						// Null fields count as "", which never contain a non-empty query.
						String _vendorName = "";
						if (vendor.getVendorName() != null) {							
							_vendorName = vendor.getVendorName().toLowerCase();								
						}
						
						String _country = "";
						if (vendor.getCountry() != null) {							
							_country = vendor.getCountry().toLowerCase();								
						}
						
						if (_vendorName.contains(charString)
								|| _country.contains(charString)
								) {
							
							filteredList.add(vendor);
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
		 		
				VendorListViewAdapter.this.clear();
		 		
		 		for (Vendor vendor : (List<Vendor>) filterResults.values) {
		 			VendorListViewAdapter.this.add(vendor);
		 		}
		 		
		 		VendorListViewAdapter.this.notifyDataSetChanged();
		 	}
		};
	}
}

/*
 * Shows each company map as one row, "NNN - name", where NNN is the 1-based row position padded to
 * three digits. Rows are inflated from the layout id given to the constructor, and each row keeps
 * its TextView in a ViewHolder tag.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;

import java.util.List;
import java.util.Map;

public class CompanyListViewAdapter extends ArrayAdapter<Map<String, String>> {
	Context context;
	
	int resourceId;
	boolean showCheckBox;

	public CompanyListViewAdapter(Context _context, int _resourceId,
			List<Map<String, String>> _companyInfoList) {
		super(_context, _resourceId, _companyInfoList);
		this.context = _context;
		this.resourceId = _resourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Map<String, String> companyInfo = getItem(position);
		// Example: position 0 gives "001" and position 41 gives "042". Position 999 and above
		// print four or more digits, such as "1000".
		String seqNo = String.format("%03d", (position + 1));
		// If the map has no COMPANY_NAME key, get returns null and the concatenation below prints
		// "null".
		String companyName = companyInfo.get("COMPANY_NAME");

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a fresh view is inflated and tagged. A recycled view reuses its cached TextView.
		if (convertView == null) {
			convertView = mInflater.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.comapnyContent = (TextView) convertView
					.findViewById(R.id.company_content);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.comapnyContent.setText(seqNo + " - " + companyName);

		return convertView;
	}

	public class ViewHolder {
		public TextView comapnyContent;
	}
}

/*
 * Shows Item rows with a thumbnail, a description, and vendor, event and category lines, plus
 * either a checkbox or an arrow. getItem and getCount read the list passed to the constructor
 * directly. The filter searches the orgItems copy across four fields and publishes matches by
 * clearing and refilling that same list. showCheckBox is fixed at construction and applies to
 * every row.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class ItemListViewAdapter extends ArrayAdapter<Item> {
	Context context;
	/**
	 * Layout inflated for each new row. The ids looked up below must exist in it.
	 */
	int resourceId;
	List<Item> items;
	List<Item> orgItems;
	/**
	 * True shows each row's checkbox and hides its arrow. False does the opposite.
	 */
	boolean showCheckBox;

	public ItemListViewAdapter(Context _context, int _resourceId,
			List<Item> _items, boolean _showCheckBox) {
		super(_context, _resourceId, _items);
		this.context = _context;
		this.resourceId = _resourceId;
		// This is the same list object super holds. getItem and getCount read it, and
		// clear() and add() change it.
		this.items = _items;
		// The filter searches this full copy, so each search starts from every row.
		orgItems = new ArrayList<Item>(_items);
		this.showCheckBox = _showCheckBox;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView itemDesc;
		public TextView vendorName;
		public TextView eventName;
		public TextView categoryName;
		public CheckBox isSelected;
		public ImageView arrow;
	}

	/**
	 * Binds every field on each call, including visibility and checked state, because a recycled
	 * row still carries the values of the item it showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Item item = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_list_imagePath);
			holder.itemDesc = (TextView) convertView
					.findViewById(R.id.item_list_itemDesc);
			holder.vendorName = (TextView) convertView
					.findViewById(R.id.item_list_vendorName);
			holder.eventName = (TextView) convertView
					.findViewById(R.id.item_list_eventName);
			holder.categoryName = (TextView) convertView
					.findViewById(R.id.item_list_categoryName);
			holder.isSelected = (CheckBox) convertView
					.findViewById(R.id.item_list_isSelected);
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.item_list_arrow);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.itemDesc.setText(item.getItemDesc());
		// Each line is a string resource label, a space and the value. A null value leaves just
		// the label and a space.
		holder.vendorName.setText(context.getString(R.string.label_vendor)
				+ " "
				+ (item.getVendorName() == null ? "" : item.getVendorName()));
		holder.eventName.setText(context.getString(R.string.label_event)
				+ " "
				+ (item.getEventName() == null ? "" : item.getEventName()));
		holder.categoryName
				.setText(context.getString(R.string.label_category)
						+ " "
						+ (item.getCategoryName() == null ? "" : item
								.getCategoryName()));

		// The image is decoded only when the small image path is non-empty. Otherwise it is
		// cleared, so a reused row does not keep the image of the item it showed before.
		if (item.getImagePathSmall() != null
				&& item.getImagePathSmall().length() > 0) {
			setPic(holder.image, item.getImagePathSmall());
		} else {
			holder.image.setImageDrawable(null);
		}
		// Exactly one of the checkbox and the arrow is visible per row.
		if (showCheckBox) {
			holder.isSelected.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
		} else {
			holder.isSelected.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);
		}

		// Checked state comes from the item on every bind, so a reused row never shows another
		// item's tick.
		holder.isSelected.setChecked(item.isSelected());

		return convertView;
	}

	/**
	 * Decodes the file at full size with default options. If decodeFile cannot read the file it
	 * returns null, and setImageBitmap(null) leaves the view empty.
	 */
	private void setPic(ImageView imageView, String currentPhotoPath) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
		imageView.setImageBitmap(bitmap);

	}

	/**
	 * Reads the shared list, so after a filter the positions refer to the filtered rows.
	 */
	@Override
	public Item getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	/**
	 * The id is the row position, so the same item gets a different id once filtering moves it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Also drops the row from the copy the filter searches, so a deleted row stays gone.
	 */
	@Override
	public void remove(Item item) {
		orgItems.remove(item);
		super.remove(item);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
		 	
			 @Override
			 protected FilterResults performFiltering(CharSequence charSequence) {
			 
				// Lowercasing both the query and each field makes the match case-insensitive.
				String charString = charSequence.toString().toLowerCase();
				FilterResults filterResult = new FilterResults();
				// An empty query brings back every item.
				if (charString == null || charString.toString().length() <= 0) {
					filterResult.values = orgItems;
					filterResult.count = orgItems.size();
					
				} else {
					List<Item> filteredList = new ArrayList<Item>();
					for (Item item : orgItems) {
						
						String _itemDesc = "";
						if (item.getItemDesc() != null) {							
							_itemDesc = item.getItemDesc().toLowerCase();								
						}
						
						String _vendorName = "";
						if (item.getVendorName() != null) {							
							_vendorName = item.getVendorName().toLowerCase();								
						}
						
						String _eventName = "";
						if (item.getEventName() != null) {							
							_eventName = item.getEventName().toLowerCase();								
						}
						
						String _categoryName = "";
						if (item.getCategoryName() != null) {							
							_categoryName = item.getCategoryName().toLowerCase();								
						}
						
						// A row matches if any of the four fields contains the query. Example:
						// "tea" keeps an item whose category is "Tea" even when its description
						// lacks it.
						if (_itemDesc.contains(charString)
								|| _vendorName.contains(charString)
								|| _eventName.contains(charString)
								|| _categoryName.contains(charString)
								) {
							
							filteredList.add(item);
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
		 		
				// Clearing and adding act on the list that getItem reads, so the visible rows
				// become exactly the results.
				ItemListViewAdapter.this.clear();
		 		
		 		for (Item item : (List<Item>) filterResults.values) {
		 			ItemListViewAdapter.this.add(item);
		 		}
		 		
		 		ItemListViewAdapter.this.notifyDataSetChanged();
		 	}
		};
	}
}

/*
 * Shows Event rows as a bracketed date and a name, and filters them by a case-insensitive
 * substring of the name only. The constructor copies the starting events into orgEvents, which the
 * filter searches off the UI thread. publishResults then swaps the matches into the visible list.
 * remove deletes from both lists, and no other path alters the copy.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.Event;

import java.util.ArrayList;
import java.util.List;

public class EventListViewAdapter extends ArrayAdapter<Event> {
	Context context;
	/**
	 * Unfiltered events the search starts from. It is kept apart from the visible list that
	 * publishResults clears.
	 */
	List<Event> orgEvents;

	public EventListViewAdapter(Context _context, int resourceId,
			List<Event> _items) {
		super(_context, resourceId, _items);
		this.context = _context;
		orgEvents = new ArrayList<Event>();
		orgEvents.addAll(_items);
	}

	/* private view holder class */
	private class ViewHolder {
		TextView eventDate;
		TextView eventName;
	}

	/**
	 * Inflates view_event_list only when there is no recycled view, caching both TextViews in the
	 * tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Event event = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.view_event_list, null);
			holder = new ViewHolder();
			holder.eventDate = (TextView) convertView
					.findViewById(R.id.event_list_eventDate);
			holder.eventName = (TextView) convertView
					.findViewById(R.id.event_list_eventName);			
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// The date is formatted with the device's short date format from
		// android.text.format.DateFormat and wrapped in square brackets. A null date sets empty
		// text, so a reused row does not keep the previous event's date.
		if (event.getEventDate() != null) {	
			holder.eventDate.setText("[" + DateFormat.getDateFormat(context).format(event.getEventDate()) + "]");
		} else {
			holder.eventDate.setText("");
		}		
		holder.eventName.setText(event.getEventName());

		return convertView;
	}
	
	/**
	 * Also drops the row from the copy the filter searches, so a deleted row stays gone.
	 */
	@Override
	public void remove(Event event) {
		orgEvents.remove(event);
		super.remove(event);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
		 	
			 @Override
			 protected FilterResults performFiltering(CharSequence charSequence) {
			 
				String charString = charSequence.toString().toLowerCase();
				FilterResults filterResult = new FilterResults();
				// An empty query returns the full copy, showing every event.
				if (charString == null || charString.toString().length() <= 0) {
					filterResult.values = orgEvents;
					filterResult.count = orgEvents.size();
					
				} else {
					
					List<Event> filteredList = new ArrayList<Event>();
					for (Event event : orgEvents) {
						
						// Only the name is searched. The date plays no part in matching, and a
						// null name becomes "".
						String _eventName = "";
						if (event.getEventName() != null) {							
							_eventName = event.getEventName().toLowerCase();								
						}
						
						// Example: the query "Fair" becomes "fair" and matches the name "Book
						// Fair" through "book fair".
						if (_eventName.contains(charString)
								) {
							
							filteredList.add(event);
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
		 		
				// Replaces the visible events with the results on the UI thread, then notifies
				// once.
				EventListViewAdapter.this.clear();
		 		
		 		for (Event event : (List<Event>) filterResults.values) {
		 			EventListViewAdapter.this.add(event);
		 		}
		 		
		 		EventListViewAdapter.this.notifyDataSetChanged();
		 	}
		};
	}
}

/*
 * Maps Event entities to the T_EVENT SQLite table. Static helpers create and drop the table, and
 * instance methods query, insert, update and delete rows by ID. Queries can filter on a
 * case-insensitive substring of the event name and list the newest event date first. A shared
 * ContentValues builder increments the version and stamps the modification time on every write,
 * sets the creation fields only on insert, and uses the current time when an event has no date.
 */
package com.ixrovel.cutpaper.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSchema implements Schema<Event> {

	// Table definition
	public static final String T_EVENT = "T_EVENT";

	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_VERSION = "VERSION";
	public static final String COLUMN_SERVER_VERSION = "SERVER_VERSION";
	public static final String COLUMN_CREATED_BY = "CREATED_BY";
	public static final String COLUMN_CREATED_DATE = "CREATED_DATE";
	public static final String COLUMN_LAST_MODIFIED_BY = "LAST_MODIFIED_BY";
	public static final String COLUMN_LAST_MODIFIED_DATE = "LAST_MODIFIED_DATE";
	public static final String COLUMN_EVENT_NAME = "EVENT_NAME";
	/**
	 * EVENT_DATE, like the audit date columns, is stored as epoch milliseconds.
	 */
	public static final String COLUMN_EVENT_DATE = "EVENT_DATE";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";

	/**
	 * The statement has no IF NOT EXISTS, so this throws if T_EVENT already exists; call dropTable
	 * first when recreating it.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(createTableSql());
	}

	private static String createTableSql() {
		return "CREATE TABLE " + T_EVENT + " ("
				+ COLUMN_ID + " TEXT PRIMARY KEY, "
				+ COLUMN_VERSION + " INTEGER, "
				+ COLUMN_SERVER_VERSION + " INTEGER, "
				+ COLUMN_CREATED_BY + " TEXT, "
				+ COLUMN_CREATED_DATE + " DATE, "
				+ COLUMN_LAST_MODIFIED_BY + " TEXT, "
				+ COLUMN_LAST_MODIFIED_DATE + " DATE, "
				+ COLUMN_EVENT_NAME + " TEXT, "
				+ COLUMN_EVENT_DATE + " DATE, "
				+ COLUMN_DESCRIPTION + " TEXT)";
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL(dropTableSql());
	}
	
	private static String dropTableSql() {
		return "DROP TABLE IF EXISTS " + T_EVENT;
	}
	
	@Override
	public List<Event> queryAsList(
			SQLiteDatabase db,
			SearchCriteria searchCriteria) {
		return cursorToEntityList(this.queryAsCursor(db, searchCriteria));
	}

	@Override
	public Cursor queryAsCursor(
			SQLiteDatabase db,
			SearchCriteria searchCriteria) {
		// Left null when no search text is given, so the query returns all events.
		String eventNameWhere = null;
		String[] eventNameArgs = null;
		if (searchCriteria != null) {
			String s1 = searchCriteria.getSearchValue1();
			if (s1 != null) {
				// Lowercased to match LOWER(EVENT_NAME). For example, " Party" becomes "%party%"
				// and matches "Birthday PARTY".
				s1 = s1.trim().toLowerCase();
				if (s1.length() > 0) {
					eventNameWhere = "LOWER("+COLUMN_EVENT_NAME+") LIKE ?";
					eventNameArgs = new String[] {"%"+s1+"%"};
				}
			}			
		}
		
		// Sorting by EVENT_DATE descending puts the latest event first, and rows with equal dates
		// come back in no defined order. The caller must close the returned cursor.
		return db.query(
				T_EVENT,
				null, 
				eventNameWhere, 
				eventNameArgs, 
				null,
				null,
				COLUMN_EVENT_DATE + " DESC");
	}

	/**
	 * Builds one Event per row by column name and closes the cursor when done. The event date and
	 * the audit dates are read back as longs into Date objects.
	 */
	private static List<Event> cursorToEntityList(Cursor cursor) {
		List<Event> eventList = new ArrayList<Event>();
		while (cursor.moveToNext()) {
			Event event = new Event(
					cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
			
			event.setVersion(cursor
				.getLong(cursor.getColumnIndexOrThrow(COLUMN_VERSION)));
			event.setServerVersion(cursor
				.getLong(cursor.getColumnIndexOrThrow(COLUMN_SERVER_VERSION)));
			event.setCreatedBy(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_CREATED_BY)));
			event.setCreatedDate(new Date(cursor.getLong(
				cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
			event.setLastModifiedBy(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFIED_BY)));
			event.setLastModifiedDate(new Date(cursor.getLong(
				cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFIED_DATE))));
			event.setEventName(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_NAME)));
			event.setEventDate(new Date(cursor.getLong(
				cursor.getColumnIndexOrThrow(COLUMN_EVENT_DATE))));
			event.setDescription(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)));
			eventList.add(event);
		}		
		cursor.close();
		return eventList;
	}

	@Override
	public long insert(SQLiteDatabase db, BaseEntity entity) {
		// The cast throws ClassCastException for a non-Event entity; the method returns the new
		// row ID, or -1 when the insert fails.
		Event event = (Event)entity;
		ContentValues cv = new ContentValues();
		setContentValues(cv, event, true);
		return db.insert(T_EVENT, null, cv);
	}

	private void setContentValues(ContentValues cv, Event event, boolean insertFlag) {
		cv.put(COLUMN_ID, event.getId());
		// The stored version is the entity's version plus one on both insert and update, while the
		// Event object keeps its old value.
		cv.put(COLUMN_VERSION, event.getVersion()+1);
		cv.put(COLUMN_SERVER_VERSION, event.getServerVersion());
		// Only inserts record the creator and the creation time, so updates keep the stored ones.
		if (insertFlag) {
			cv.put(COLUMN_CREATED_BY, event.getCreatedBy());
			cv.put(COLUMN_CREATED_DATE, new Date().getTime());
		}
		cv.put(COLUMN_LAST_MODIFIED_BY, event.getLastModifiedBy());
		cv.put(COLUMN_LAST_MODIFIED_DATE, new Date().getTime());
		cv.put(COLUMN_EVENT_NAME, event.getEventName());
		// A missing event date is stored as the current time, which keeps the descending date sort
		// well defined for every row.
		cv.put(COLUMN_EVENT_DATE, (event.getEventDate() == null) ? new Date().getTime() : event.getEventDate().getTime());
		cv.put(COLUMN_DESCRIPTION, event.getDescription());
	}

	@Override
	public void delete(SQLiteDatabase db, String id) {
		// Deletes by bound ID; an unknown ID removes nothing and raises no error.
		String where = COLUMN_ID+"=?";
		String[] whereValue = {id};
		db.delete(T_EVENT, where, whereValue);
	}

	@Override
	public void update(SQLiteDatabase db, BaseEntity entity) {
		// Rewrites every column except the creation fields for the row with this ID; if no row
		// matches, nothing changes.
		Event event = (Event)entity;
		String where = COLUMN_ID+"=?";
		String[] whereValue = {event.getId()};
		ContentValues cv = new ContentValues();
		setContentValues(cv, event, false);
		db.update(T_EVENT, cv, where, whereValue);
	}
}

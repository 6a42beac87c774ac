/*
 * Maps Vendor objects to and from the T_VENDOR SQLite table. createTable and dropTable run the
 * table DDL. queryAsCursor builds an optional case-insensitive filter on vendor name or country
 * and sorts by VENDOR_NAME; queryAsList turns that cursor into Vendor objects and closes it.
 * insert and update both fill their values through setContentValues, which raises VERSION by one
 * and stamps the modification time; only insert also writes the creation columns. Dates are stored
 * as epoch milliseconds and read back with getLong.
 */
package com.ixrovel.cutpaper.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Vendor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VendorSchema implements Schema<Vendor>{

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(createTableSql());
	}
	
	private static String createTableSql() {
		// Column names here must match the strings read in cursorToEntityList and written in
		// setContentValues. ID is the text primary key, so inserting a second row with the same ID
		// fails.
		return "CREATE TABLE T_VENDOR (" +
				"ID TEXT PRIMARY KEY, " +
				"VERSION INTEGER, " +
				"SERVER_VERSION INTEGER, "+
				"CREATED_BY TEXT, "+
				"CREATED_DATE DATE, "+
				"LAST_MODIFIED_BY TEXT, "+
				"LAST_MODIFIED_DATE DATE, "+
				"VENDOR_NO TEXT, "+
				"VENDOR_NAME TEXT, "+
				"ADDRESS TEXT, "+
				"CITY TEXT, "+
				"STATE TEXT, "+
				"ZIP_CODE TEXT, "+
				"COUNTRY TEXT, "+
				"FIRST_NAME TEXT, "+
				"LAST_NAME TEXT, "+
				"DISPLAY_NAME TEXT, "+
				"POSITION TEXT, "+
				"EMAIL TEXT, "+
				"HOME_PHONE TEXT, "+
				"OFFICE_PHONE TEXT, "+
				"MOBILE TEXT, "+
				"FAX TEXT, "+
				"URL TEXT, "+
				"NOTE TEXT, "+
				"VCARD TEXT)";
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL(dropTableSql());
	}
	
	private static String dropTableSql() {
		// IF EXISTS lets this run even on a database that never had the table.
		return "DROP TABLE IF EXISTS T_VENDOR";
	}
	
	@Override
	public List<Vendor> queryAsList(SQLiteDatabase db, SearchCriteria searchCriteria) {
		return cursorToEntityList(queryAsCursor(db, searchCriteria));
	}

	@Override
	public Cursor queryAsCursor(SQLiteDatabase db, SearchCriteria searchCriteria) {
		// Left null, both values make db.query return every row.
		String selection = null;
		String[] selectionArgs = null;
		if (searchCriteria!=null) {
			String searchValue1 = searchCriteria.getSearchValue1();
			if (!TextUtils.isEmpty(searchValue1)) {
				// Lowercasing the search text matches the LOWER() applied to the columns, so "
				// Acme " becomes the pattern "%acme%" and matches "ACME Corp".
				searchValue1 = searchValue1.trim().toLowerCase();
				// Trimming can empty the value, so input that is only spaces adds no filter.
				if (searchValue1.length()>0) {
					if (!TextUtils.isEmpty(selection)) {
						selection+=" AND ";
					} else {
						selection = "";
					}
					selection+="(LOWER(VENDOR_NAME) LIKE ? ";
					selection+=" OR LOWER(COUNTRY) LIKE ?)";
					// The same pattern is bound once per placeholder; bound arguments are not
					// parsed as SQL, but % and _ typed by the user still act as LIKE wildcards.
					selectionArgs = new String[]{"%"+searchValue1+"%", "%"+searchValue1+"%"};
				}
			}
		}
		// Passing null for columns selects all of them, which cursorToEntityList needs because
		// getColumnIndexOrThrow throws for any column it cannot find.
		return db.query("T_VENDOR", null, selection, selectionArgs, null, null, "VENDOR_NAME");
	}
	
	/**
	 * Reads the cursor to its end and closes it, so the caller must not use it afterwards; a query
	 * with no rows gives an empty list.
	 */
	private List<Vendor> cursorToEntityList(Cursor cursor) {
		List<Vendor> vendors = new ArrayList<Vendor>();
		while (cursor.moveToNext()) {
			Vendor vendor = new Vendor(cursor.getString(cursor.getColumnIndexOrThrow("ID")));
			vendor.setVersion(cursor.getLong(cursor.getColumnIndexOrThrow("VERSION")));
			vendor.setServerVersion(cursor.getLong(cursor.getColumnIndexOrThrow("SERVER_VERSION")));
			vendor.setCreatedBy(cursor.getString(cursor.getColumnIndexOrThrow("CREATED_BY")));
			// Creation and modification dates come back from millisecond longs, matching the
			// getTime() values written in setContentValues.
			vendor.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("CREATED_DATE"))));
			vendor.setLastModifiedBy(cursor.getString(cursor.getColumnIndexOrThrow("LAST_MODIFIED_BY")));
			vendor.setLastModifiedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_MODIFIED_DATE"))));
			vendor.setVendorNo(cursor.getString(cursor.getColumnIndexOrThrow("VENDOR_NO")));
			vendor.setVendorName(cursor.getString(cursor.getColumnIndexOrThrow("VENDOR_NAME")));
			vendor.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS")));
			vendor.setCity(cursor.getString(cursor.getColumnIndexOrThrow("CITY")));
			vendor.setState(cursor.getString(cursor.getColumnIndexOrThrow("STATE")));
			vendor.setZipCode(cursor.getString(cursor.getColumnIndexOrThrow("ZIP_CODE")));
			vendor.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY")));
			vendor.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("FIRST_NAME")));
			vendor.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("LAST_NAME")));
			vendor.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("DISPLAY_NAME")));
			vendor.setPosition(cursor.getString(cursor.getColumnIndexOrThrow("POSITION")));
			vendor.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("EMAIL")));
			vendor.setHomePhone(cursor.getString(cursor.getColumnIndexOrThrow("HOME_PHONE")));
			vendor.setOfficePhone(cursor.getString(cursor.getColumnIndexOrThrow("OFFICE_PHONE")));
			vendor.setMobile(cursor.getString(cursor.getColumnIndexOrThrow("MOBILE")));
			vendor.setFax(cursor.getString(cursor.getColumnIndexOrThrow("FAX")));
			vendor.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("URL")));
			vendor.setNote(cursor.getString(cursor.getColumnIndexOrThrow("NOTE")));
			vendor.setVcard(cursor.getString(cursor.getColumnIndexOrThrow("VCARD")));
			vendors.add(vendor);
		}
		cursor.close();
		return vendors;
	}
	

	@Override
	public long insert(SQLiteDatabase db, BaseEntity entity) {
		// Throws ClassCastException if the entity is not a Vendor.
		Vendor vendor = (Vendor)entity;
		ContentValues cv = new ContentValues();
		setContentValues(cv, vendor, true);
		// Returns the new row ID, or -1 if SQLite rejects the row.
		return db.insert("T_VENDOR", null, cv);
	}

	/**
	 * When insertFlag is false the creation columns are left out of cv, so an update keeps the
	 * stored creator and creation date.
	 */
	private void setContentValues(ContentValues cv, Vendor vendor, boolean insertFlag) {
		cv.put("ID", vendor.getId());
		// The row receives one more than the entity's version; an entity at version 3 is written
		// as 4. The Vendor object itself keeps 3.
		cv.put("VERSION", vendor.getVersion()+1);
		cv.put("SERVER_VERSION", vendor.getServerVersion());
		if (insertFlag) {
			cv.put("CREATED_BY", vendor.getCreatedBy());
			cv.put("CREATED_DATE", (new Date()).getTime());
		}
		cv.put("LAST_MODIFIED_BY", vendor.getLastModifiedBy());
		// The timestamp comes from the clock at write time, not from the entity's own
		// last-modified date.
		cv.put("LAST_MODIFIED_DATE", (new Date()).getTime());
		cv.put("VENDOR_NO", vendor.getVendorNo());
		cv.put("VENDOR_NAME", vendor.getVendorName());
		cv.put("ADDRESS", vendor.getAddress());
		cv.put("CITY", vendor.getCity());
		cv.put("STATE", vendor.getState());
		cv.put("ZIP_CODE", vendor.getZipCode());
		cv.put("COUNTRY", vendor.getCountry());
		cv.put("FIRST_NAME", vendor.getFirstName());
		cv.put("LAST_NAME", vendor.getLastName());
		cv.put("DISPLAY_NAME", vendor.getDisplayName());
		cv.put("POSITION", vendor.getPosition());
		cv.put("EMAIL", vendor.getEmail());
		cv.put("HOME_PHONE", vendor.getHomePhone());
		cv.put("OFFICE_PHONE", vendor.getOfficePhone());
		cv.put("MOBILE", vendor.getMobile());
		cv.put("FAX", vendor.getFax());
		cv.put("URL", vendor.getUrl());
		cv.put("NOTE", vendor.getNote());
		cv.put("VCARD", vendor.getVcard());
	}

	@Override
	public void delete(SQLiteDatabase db, String id) {
		// Deletes by primary key; an ID that matches no row deletes nothing.
		String where = "ID=?";
		String[] whereValue = new String[]{id};
		db.delete("T_VENDOR", where, whereValue);
	}

	@Override
	public void update(SQLiteDatabase db, BaseEntity entity) {
		Vendor vendor = (Vendor)entity;
		String where = "ID=?";
		// Rows are matched by ID; cv rewrites ID with the same value.
		String[] whereValue = new String[]{vendor.getId()};
		
		ContentValues cv = new ContentValues();
		setContentValues(cv, vendor, false);
		
		db.update("T_VENDOR", cv, where, whereValue);
	}

}

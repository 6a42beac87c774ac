/*
 * Maps Currency entities to and from the T_CURRENCY SQLite table. Static methods create, seed and
 * drop the table, and instance methods query, insert, update and delete rows. Queries can add a
 * case-insensitive substring filter on the currency code and return a Cursor, which queryAsList
 * turns into entities and then closes. Inserts and updates share one ContentValues builder that
 * bumps the version and stamps the modification time, and it writes the creation fields only on
 * insert. Dates are stored as epoch milliseconds.
 */
package com.ixrovel.cutpaper.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Currency;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CurrencySchema implements Schema<Currency> {

	// Table definition
	public static final String T_CURRENCY = "T_CURRENCY";

	/**
	 * ID is the text primary key, and no other column carries a constraint.
	 */
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_VERSION = "VERSION";
	public static final String COLUMN_SERVER_VERSION = "SERVER_VERSION";
	public static final String COLUMN_CREATED_BY = "CREATED_BY";
	/**
	 * CREATED_DATE and LAST_MODIFIED_DATE hold epoch milliseconds written by setContentValues,
	 * even though the column type is DATE.
	 */
	public static final String COLUMN_CREATED_DATE = "CREATED_DATE";
	public static final String COLUMN_LAST_MODIFIED_BY = "LAST_MODIFIED_BY";
	public static final String COLUMN_LAST_MODIFIED_DATE = "LAST_MODIFIED_DATE";
	public static final String COLUMN_CURRENCY = "CURRENCY";

	/**
	 * The statement has no IF NOT EXISTS, so execSQL throws when T_CURRENCY already exists.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(createTableSql());
	}

	private static String createTableSql() {
		return "CREATE TABLE " + T_CURRENCY + " ("
				+ COLUMN_ID + " TEXT PRIMARY KEY, "
				+ COLUMN_VERSION + " INTEGER, "
				+ COLUMN_SERVER_VERSION + " INTEGER, "
				+ COLUMN_CREATED_BY + " TEXT, "
				+ COLUMN_CREATED_DATE + " DATE, "
				+ COLUMN_LAST_MODIFIED_BY + " TEXT, "
				+ COLUMN_LAST_MODIFIED_DATE + " DATE, "
				+ COLUMN_CURRENCY + " TEXT)";
	}
	
	/**
	 * Seeds the table with 13 currency codes, one fresh Currency per block, through the normal
	 * insert path, so each row gets the same version and timestamp handling as any other insert.
	 * The insert results are ignored, so a row SQLite rejects, such as a duplicate ID, is skipped
	 * without any signal.
	 */
	public static void initData(SQLiteDatabase db) {
		CurrencySchema currencySchema = new CurrencySchema();
		{
			Currency currency = new Currency();
			currency.setCurrency("USD");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("CNY");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("CNH");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("AUD");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("CAD");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("CHF");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("EUR");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("GBP");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("JPY");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("NZD");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("SGD");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("THB");
			currencySchema.insert(db, currency);
		}
		{
			Currency currency = new Currency();
			currency.setCurrency("ZAR");
			currencySchema.insert(db, currency);
		}
	}

	/**
	 * The drop uses IF EXISTS, so it does nothing when the table is absent and can safely run
	 * before createTable.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL(dropTableSql());
	}
	
	private static String dropTableSql() {
		return "DROP TABLE IF EXISTS " + T_CURRENCY;
	}
	
	/**
	 * Runs the same filtered query and turns every row into a Currency; the cursor is closed
	 * before this returns.
	 */
	@Override
	public List<Currency> queryAsList(
			SQLiteDatabase db,
			SearchCriteria searchCriteria) {
		return cursorToEntityList(this.queryAsCursor(db, searchCriteria));
	}

	@Override
	public Cursor queryAsCursor(
			SQLiteDatabase db,
			SearchCriteria searchCriteria) {
		// Both stay null when there is no usable search text, and then db.query returns every row.
		String currencyWhere = null;
		String[] currencyArgs = null;
		if (searchCriteria != null) {
			String s1 = searchCriteria.getSearchValue1();
			if (s1 != null) {
				// Trimming and lowercasing pair with LOWER() in the WHERE clause to make the match
				// case-insensitive. For example, "  Us " becomes the pattern "%us%", which matches
				// USD. Text that is empty after trimming adds no filter, and a % or _ in the
				// search text acts as a LIKE wildcard.
				s1 = s1.trim().toLowerCase();
				if (s1.length() > 0) {
					currencyWhere = "LOWER("+COLUMN_CURRENCY+") LIKE ?";
					currencyArgs = new String[] {"%"+s1+"%"};
				}
			}			
		}
		
		// A null projection selects all columns, and rows are ordered by currency code ascending.
		// The caller owns the returned Cursor and must close it.
		return db.query(
				T_CURRENCY,
				null, 
				currencyWhere, 
				currencyArgs, 
				null,
				null,
				COLUMN_CURRENCY);
	}

	/**
	 * Reads each row by column name rather than by position, so getColumnIndexOrThrow fails at
	 * once if a column is missing from the cursor. Date columns are read as longs and wrapped in
	 * Date.
	 */
	private List<Currency> cursorToEntityList(Cursor cursor) {
		List<Currency> currencyList = new ArrayList<Currency>();
		while (cursor.moveToNext()) {
			Currency currency = new Currency(
					cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
			
			currency.setVersion(cursor
				.getLong(cursor.getColumnIndexOrThrow(COLUMN_VERSION)));
			currency.setServerVersion(cursor
				.getLong(cursor.getColumnIndexOrThrow(COLUMN_SERVER_VERSION)));
			currency.setCreatedBy(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_CREATED_BY)));
			currency.setCreatedDate(new Date(cursor.getLong(
				cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE))));
			currency.setLastModifiedBy(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFIED_BY)));
			currency.setLastModifiedDate(new Date(cursor.getLong(
				cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFIED_DATE))));
			currency.setCurrency(cursor
				.getString(cursor.getColumnIndexOrThrow(COLUMN_CURRENCY)));
			currencyList.add(currency);
		}		
		// The cursor is closed here because only this method consumes it; direct callers of
		// queryAsCursor must close their own.
		cursor.close();
		return currencyList;
	}

	@Override
	public long insert(SQLiteDatabase db, BaseEntity entity) {
		// The cast throws ClassCastException for any BaseEntity that is not a Currency.
		Currency currency = (Currency)entity;
		ContentValues cv = new ContentValues();
		setContentValues(cv, currency, true);
		// Returns the new row ID, or -1 when SQLite rejects the row, for example because of a
		// duplicate ID.
		return db.insert(T_CURRENCY, null, cv);
	}

	/**
	 * Shared by insert and update. The stored version is always one more than the entity's, so an
	 * entity at version 3 is written as 4, while the entity object itself keeps 3.
	 * LAST_MODIFIED_DATE is always set to the current time.
	 */
	private void setContentValues(ContentValues cv, Currency currency, boolean insertFlag) {
		cv.put(COLUMN_ID, currency.getId());
		cv.put(COLUMN_VERSION, currency.getVersion()+1);
		cv.put(COLUMN_SERVER_VERSION, currency.getServerVersion());
		// Creation fields are written only on insert, so an update leaves the stored CREATED_BY
		// and CREATED_DATE as they are.
		if (insertFlag) {
			cv.put(COLUMN_CREATED_BY, currency.getCreatedBy());
			cv.put(COLUMN_CREATED_DATE, new Date().getTime());
		}
		cv.put(COLUMN_LAST_MODIFIED_BY, currency.getLastModifiedBy());
		cv.put(COLUMN_LAST_MODIFIED_DATE, new Date().getTime());
		cv.put(COLUMN_CURRENCY, currency.getCurrency());
	}

	@Override
	public void delete(SQLiteDatabase db, String id) {
		// Deletes by primary key with a bound argument. An ID that matches no row deletes nothing
		// and raises no error.
		String where = COLUMN_ID+"=?";
		String[] whereValue = {id};
		db.delete(T_CURRENCY, where, whereValue);
	}

	@Override
	public void update(SQLiteDatabase db, BaseEntity entity) {
		// Matches the row by the entity's ID and rewrites every column except the creation fields.
		// The affected-row count is ignored, so updating an ID that has no row changes nothing.
		Currency currency = (Currency)entity;
		String where = COLUMN_ID+"=?";
		String[] whereValue = {currency.getId()};
		ContentValues cv = new ContentValues();
		setContentValues(cv, currency, false);
		db.update(T_CURRENCY, cv, where, whereValue);
	}
}

/*
 * Maps Item entities to rows of the T_ITEM table and back, using Android's SQLite API. The static
 * createTable and dropTable run the DDL built by their private helpers. The instance methods serve
 * the Schema interface: queryAsCursor builds a parameterised WHERE clause from up to three search
 * values, and queryAsList passes that cursor to cursorToEntityList. insert and update share
 * setContentValues, so both write the same column set. Each write stores the entity's version plus
 * one and stamps LAST_MODIFIED_DATE with the current time in milliseconds; only insert also sets
 * the creation fields.
 */
package com.ixrovel.cutpaper.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database access for the T_ITEM table.
 */
public class ItemSchema implements Schema<Item> {
  /**
   * Create table for this schema in the database.
   * @param inDB The database
   */
  public static void createTable(SQLiteDatabase inDB) {
    inDB.execSQL(createTableSql());
  }

  /**
   * Every row has an id, a version and a serverVersion besides the item fields.
   * @return The DDL statement to create this table
   */
  private static String createTableSql() {  
	// ID is the primary key, so inserting an id already present is rejected rather than
	// overwriting. setContentValues writes the date columns as epoch milliseconds despite the DATE
	// type name.
	return "CREATE TABLE " + "T_ITEM" + " (" +             
	                        "ID TEXT PRIMARY KEY, " +
	                        "VERSION INTEGER, " +
	                        "SERVER_VERSION INTEGER, " +                        
	                        "CREATED_BY TEXT, " +
	                        "CREATED_DATE DATE, " +
	                        "LAST_MODIFIED_BY TEXT, " +
	                        "LAST_MODIFIED_DATE DATE, " +
	                        "ITEM_NO TEXT, " +
	                        "ITEM_DESC TEXT, " +
	                        "CURRENCY_ID TEXT, " +
	                        "CURRENCY TEXT, " +
	                        "PRICE NUMERIC, " + 
	                        "NOTE TEXT, " +
	                        "EVENT_ID TEXT, " +
	                        "EVENT_NAME TEXT, " +                                               
	                        "CATEGORY_ID TEXT, " +
	                        "CATEGORY_NAME TEXT, " +
	                        "VENDOR_ID TEXT, " +
	                        "VENDOR_NAME TEXT, " +	
	                        "IMAGE_PATH TEXT, " +
            				"IMAGE_PATH_BIG TEXT, " +	
            				"IMAGE_PATH_SMALL TEXT" +
	                       ")";
  }

  /**
   * Drop table for this schema in the database.
   * @param inDB The database
   */
  public static void dropTable(SQLiteDatabase inDB) {
    inDB.execSQL(dropTableSql());
  }

  /**
   * @return the DDL statement to drop this table 
   */
  private static String dropTableSql() {
    // IF EXISTS lets dropTable run on a database where the table was never created.
    return "DROP TABLE IF EXISTS " + "T_ITEM";
  }  
  
  @Override
  public List<Item> queryAsList(SQLiteDatabase inDB, SearchCriteria inSearchCriteria) {
    // cursorToEntityList reads the cursor fully and closes it, so callers of this method hold no
    // open cursor.
    return cursorToEntityList(queryAsCursor(inDB, inSearchCriteria)); 
  }
  
  @Override
  public Cursor queryAsCursor(SQLiteDatabase inDB, SearchCriteria inSearchCriteria) {
	// Starts empty so the first condition added gets no leading AND; if every search value is
	// blank the selection stays empty and the query returns all rows.
	String selection = "";   
	// Holds one argument per ? placeholder, in the same order as the placeholders appear in
	// selection.
	List<String> selectionArgs = new ArrayList<String>();
	String search_value1, search_value2, search_value3;
	// A null criteria object means no filtering.
	if(inSearchCriteria != null){
	    	// Free text matched against item number, description, category, vendor and event
	    	search_value1 = inSearchCriteria.getSearchValue1();
	    	if(!TextUtils.isEmpty(search_value1)){	    		
	    		// Trimmed and lowered so it matches the LOWER(...) columns, so "  Pen " becomes
	    		// "pen"; a value of only spaces becomes empty and adds no condition.
	    		search_value1 = search_value1.trim().toLowerCase(); 
	    		if(search_value1.length() > 0){
	    			if (!TextUtils.isEmpty(selection)) {
	    				selection += " AND ";
	    			}
	    			// The parentheses keep the five LIKE tests together, so an event or vendor filter
	    			// added with AND applies to the whole group.
	    			selection += "(LOWER(ITEM_NO) LIKE ? "
	    					   + " OR LOWER(ITEM_DESC) LIKE ?"
	    					   + " OR LOWER(CATEGORY_NAME) LIKE ?"
	    					   + " OR LOWER(VENDOR_NAME) LIKE ?"
	    					   + " OR LOWER(EVENT_NAME) LIKE ?)";  
	    			// Wraps the text as a substring match: "pen" becomes "%pen%", which matches
	    			// any value containing pen.
	    			String pattern = "%" + search_value1 + "%";
	    			// Five copies are needed because the group above has five placeholders.
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    		}
	    	}
	    	
	    	search_value2 = inSearchCriteria.getSearchValue2();
	    	if(!TextUtils.isEmpty(search_value2)){	    		
	    		search_value2 = search_value2.trim().toLowerCase(); 
	    		if(search_value2.length() > 0){
	    			if (!TextUtils.isEmpty(selection)) {
	    				selection += " AND ";
	    			}
	    			// Exact match on the event id.
	    			selection += "EVENT_ID" + " = ?";
	    			selectionArgs.add(search_value2);
	    		}
	    	}  
	    	
	    	search_value3 = inSearchCriteria.getSearchValue3();
	    	if(!TextUtils.isEmpty(search_value3)){	    		
	    		search_value3 = search_value3.trim().toLowerCase(); 
	    		if(search_value3.length() > 0){
	    			if (!TextUtils.isEmpty(selection)) {
	    				selection += " AND ";
	    			}
	    			// Exact match on the vendor id; with all three values set, the clause reads
	    			// (five LIKE tests) AND EVENT_ID = ? AND VENDOR_ID = ? with seven arguments.
	    			selection += "VENDOR_ID" + " = ?";            
	    			selectionArgs.add(search_value3);
	    		}
	    	}	    	  
	}     

   // Passing null for the columns selects every column, which cursorToEntityList relies on, and
   // rows come back sorted by ITEM_NO ascending. The caller owns the returned cursor and must
   // close it.
   return inDB.query("T_ITEM", null, selection, selectionArgs.toArray(new String[0]), null, null, "ITEM_NO");	
 
  }
 
  /**
   * Convert a cursor to a list of entities
   * @param inCursor A cursor returned from executing a query
   * @return The entity list
   */
  private List<Item> cursorToEntityList(Cursor inCursor) {
    List<Item> entityList = new ArrayList<Item>();
    // moveToNext starts before the first row, so an empty cursor yields an empty list.
    while (inCursor.moveToNext()) {
    	Item entity = new Item(inCursor.getString(inCursor.getColumnIndexOrThrow("ID")));
    	entity.setVersion(inCursor.getLong(inCursor.getColumnIndexOrThrow("VERSION")));
    	entity.setServerVersion(inCursor.getLong(inCursor.getColumnIndexOrThrow("SERVER_VERSION")));
    	entity.setCreatedBy(inCursor.getString(inCursor.getColumnIndexOrThrow("CREATED_BY")));
    	// The dates were stored as epoch milliseconds, so they are read back with getLong.
    	entity.setCreatedDate(new Date(inCursor.getLong(inCursor.getColumnIndexOrThrow("CREATED_DATE"))));
    	entity.setLastModifiedBy(inCursor.getString(inCursor.getColumnIndexOrThrow("LAST_MODIFIED_BY")));
    	entity.setLastModifiedDate(new Date(inCursor.getLong(inCursor.getColumnIndexOrThrow("LAST_MODIFIED_DATE"))));
    	entity.setItemNo(inCursor.getString(inCursor.getColumnIndexOrThrow("ITEM_NO")));
    	entity.setItemDesc(inCursor.getString(inCursor.getColumnIndexOrThrow("ITEM_DESC")));
    	entity.setCurrencyId(inCursor.getString(inCursor.getColumnIndexOrThrow("CURRENCY_ID")));
    	entity.setCurrency(inCursor.getString(inCursor.getColumnIndexOrThrow("CURRENCY")));
    	// PRICE is a NUMERIC column but is read back as a string.
    	entity.setPrice(inCursor.getString(inCursor.getColumnIndexOrThrow("PRICE")));
    	entity.setNote(inCursor.getString(inCursor.getColumnIndexOrThrow("NOTE")));
    	entity.setEventId(inCursor.getString(inCursor.getColumnIndexOrThrow("EVENT_ID")));
    	entity.setEventName(inCursor.getString(inCursor.getColumnIndexOrThrow("EVENT_NAME")));
    	entity.setCategoryId(inCursor.getString(inCursor.getColumnIndexOrThrow("CATEGORY_ID")));
    	entity.setCategoryName(inCursor.getString(inCursor.getColumnIndexOrThrow("CATEGORY_NAME")));
    	entity.setVendorId(inCursor.getString(inCursor.getColumnIndexOrThrow("VENDOR_ID")));
    	entity.setVendorName(inCursor.getString(inCursor.getColumnIndexOrThrow("VENDOR_NAME")));
    	entity.setImagePath(inCursor.getString(inCursor.getColumnIndexOrThrow("IMAGE_PATH")));
    	entity.setImagePathBig(inCursor.getString(inCursor.getColumnIndexOrThrow("IMAGE_PATH_BIG")));
    	entity.setImagePathSmall(inCursor.getString(inCursor.getColumnIndexOrThrow("IMAGE_PATH_SMALL")));
      entityList.add(entity);
    }
    // Closing here releases the cursor once every row has been copied into an entity.
    inCursor.close();
    return entityList;
  } 
  
  @Override
  public long insert(SQLiteDatabase inDB, BaseEntity inEntity) {
    // Throws ClassCastException if given any entity other than an Item.
    Item entity = (Item) inEntity;
    ContentValues cv = new ContentValues();
    setContentValues(cv, entity, true);
    // Returns the new row id, or -1 if SQLite rejects the insert, such as on a duplicate ID.
    return inDB.insert("T_ITEM", null, cv);
  }
  
  // For insert or update into T_ITEM table
  private void setContentValues (ContentValues cv, Item entity, boolean insertFlag){
	    // ID is written on update too; it equals the where value, so the key does not change.
	    cv.put("ID", entity.getId());
	    // Stores one more than the entity's version, so an entity at version 3 is saved as 4. The
	    // entity object itself is not changed here.
	    cv.put("VERSION", (entity.getVersion() + 1));
	    cv.put("SERVER_VERSION", entity.getServerVersion());
	    // Creation fields are written only on insert, so an update leaves the stored creator and
	    // creation time as they were.
	    if(insertFlag){
	    	cv.put("CREATED_BY", entity.getCreatedBy());
	    	cv.put("CREATED_DATE", new Date().getTime());
	    }
	    cv.put("LAST_MODIFIED_BY", entity.getLastModifiedBy());
	    // Current time in milliseconds, set on every insert and update.
	    cv.put("LAST_MODIFIED_DATE", new Date().getTime());
	    cv.put("ITEM_NO", entity.getItemNo());
	    cv.put("ITEM_DESC", entity.getItemDesc());
	    cv.put("CURRENCY_ID", entity.getCurrencyId());
	    cv.put("CURRENCY", entity.getCurrency());
	    cv.put("PRICE", entity.getPrice());
	    cv.put("NOTE", entity.getNote());
	    cv.put("EVENT_ID", entity.getEventId());
	    cv.put("EVENT_NAME", entity.getEventName());
	    cv.put("CATEGORY_ID", entity.getCategoryId());
	    cv.put("CATEGORY_NAME", entity.getCategoryName());
	    cv.put("VENDOR_ID", entity.getVendorId());
	    cv.put("VENDOR_NAME", entity.getVendorName());	    
	    cv.put("IMAGE_PATH", entity.getImagePath());
	    cv.put("IMAGE_PATH_BIG", entity.getImagePathBig());
	    cv.put("IMAGE_PATH_SMALL", entity.getImagePathSmall());
  }

  @Override
  public void delete(SQLiteDatabase inDB, String id) {
	// The id is bound as an argument; an id that matches no row deletes nothing.
	String whereClause = "ID=?";
    String[] whereValue = { id };
    inDB.delete("T_ITEM", whereClause, whereValue);
  } 

  @Override
  public void update(SQLiteDatabase inDB, BaseEntity inEntity) { 
    Item entity = (Item) inEntity;
    String whereClause = "ID=?";
    String[] whereValue = { entity.getId() };
    ContentValues cv = new ContentValues();
    // Passing false keeps CREATED_BY and CREATED_DATE out of the values.
    setContentValues(cv, entity, false);
    // No row is inserted when the ID matches nothing; the update simply changes zero rows.
    inDB.update("T_ITEM", cv, whereClause, whereValue);
  }

}

/*
 * Maps Profile entities to rows of the T_PROFILE table and back through Android's SQLite API. The
 * static createTable and dropTable run the DDL strings. queryAsCursor filters on one free-text
 * value across login id, company, first and last name and country, and queryAsList turns that
 * cursor into Profile objects. insert and update both go through setContentValues, which bumps the
 * version by one and stamps the modification time, adding the creation fields only on insert.
 */
package com.ixrovel.cutpaper.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database access for the T_PROFILE table.
 */
public class ProfileSchema implements Schema {
  /**
   * Create table for this schema in the database.
   * @param inDB The database
   */
  public static void createTable(SQLiteDatabase inDB) {
    inDB.execSQL(createTableSql());
  }

  /**
   * Every row has an id, a version and a serverVersion besides the profile fields.
   * @return The DDL statement to create this table
   */
  private static String createTableSql() {  
	// ID is the primary key; the date columns receive epoch milliseconds from setContentValues.
	return "CREATE TABLE " + "T_PROFILE" + " (" +             
	                        "ID TEXT PRIMARY KEY, " +
	                        "VERSION INTEGER, " +
	                        "SERVER_VERSION INTEGER, " +                        
	                        "CREATED_BY TEXT, " +
	                        "CREATED_DATE DATE, " +
	                        "LAST_MODIFIED_BY TEXT, " +
	                        "LAST_MODIFIED_DATE DATE, " +
	                        "LOGIN_ID TEXT, " +
	                        "PASSWORD TEXT, " +
	                        "COMPANY_NAME TEXT, " +
	                        "FIRST_NAME TEXT, " +
	                        "LAST_NAME TEXT, " +
	                        "TELEPHONE TEXT, " +
	                        "EMAIL TEXT, " +
	                        "URL TEXT, " +
	                        "ADDRESS TEXT, " +
	                        "CITY TEXT, " +	
	                        "STATE TEXT, " +
	                        "ZIP_CODE TEXT, " +
	                        "COUNTRY TEXT, " +	  
	                        "QR_CODE_PATH TEXT, " +		                        
	                        "VCARD TEXT" +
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
    // IF EXISTS keeps the drop from failing when the table is absent.
    return "DROP TABLE IF EXISTS " + "T_PROFILE";
  }  
  
  @Override
  public List<Profile> queryAsList(SQLiteDatabase inDB, SearchCriteria inSearchCriteria) {
    // cursorToEntityList closes the cursor after reading it, so nothing stays open.
    return cursorToEntityList(queryAsCursor(inDB, inSearchCriteria)); 
  }
  
  @Override
  public Cursor queryAsCursor(SQLiteDatabase inDB, SearchCriteria inSearchCriteria) {
	// Stays empty when there is no usable search text, and an empty selection returns every
	// profile.
	String selection = "";    
	List<String> selectionArgs = new ArrayList<String>();
	String search_value1;
	if(inSearchCriteria != null){
	    	// Free text matched against login id, company, names and country
	    	search_value1 = inSearchCriteria.getSearchValue1();
	    	if(!TextUtils.isEmpty(search_value1)){	    		
	    		// Lowered to match the LOWER(...) column expressions, so " Smith" becomes "smith";
	    		// a string of only spaces becomes empty and adds no filter.
	    		search_value1 = search_value1.trim().toLowerCase(); 
	    		if(search_value1.length() > 0){
	    			if (!TextUtils.isEmpty(selection)) {
	    				selection += " AND ";
	    			}
	    			selection += "(LOWER(LOGIN_ID) LIKE ?"
	    					   + " OR LOWER(COMPANY_NAME) LIKE ?"
	    					   + " OR LOWER(FIRST_NAME) LIKE ?"
	    					   + " OR LOWER(LAST_NAME) LIKE ?"
	    					   + " OR LOWER(COUNTRY) LIKE ?)";
	    			// Builds a substring pattern: "smith" becomes "%smith%".
	    			String pattern = "%" + search_value1 + "%";
	    			// One argument for each of the five placeholders in the group, in order.
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    			selectionArgs.add(pattern);
	    		}
	    	}	    	 
	}     

   // All columns are selected, since cursorToEntityList reads each one by name, and rows come
   // sorted by LOGIN_ID; the caller must close the cursor.
   return inDB.query("T_PROFILE", null, selection, selectionArgs.toArray(new String[0]), null, null, "LOGIN_ID");	
 
  }
 
  /**
   * Convert a cursor to a list of entities
   * @param inCursor A cursor returned from executing a query
   * @return The entity list
   */
  private List<Profile> cursorToEntityList(Cursor inCursor) {
    List<Profile> entityList = new ArrayList<Profile>();
    // An empty result skips the loop and returns an empty list.
    while (inCursor.moveToNext()) {
    	// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
    	// cursor.
    	Profile entity = new Profile(inCursor.getString(inCursor.getColumnIndexOrThrow("ID")));
    	entity.setVersion(inCursor.getLong(inCursor.getColumnIndexOrThrow("VERSION")));
    	entity.setServerVersion(inCursor.getLong(inCursor.getColumnIndexOrThrow("SERVER_VERSION")));
    	entity.setCreatedBy(inCursor.getString(inCursor.getColumnIndexOrThrow("CREATED_BY")));
    	// Dates are rebuilt from the stored millisecond values.
    	entity.setCreatedDate(new Date(inCursor.getLong(inCursor.getColumnIndexOrThrow("CREATED_DATE"))));
    	entity.setLastModifiedBy(inCursor.getString(inCursor.getColumnIndexOrThrow("LAST_MODIFIED_BY")));
    	entity.setLastModifiedDate(new Date(inCursor.getLong(inCursor.getColumnIndexOrThrow("LAST_MODIFIED_DATE"))));
    	entity.setLoginId(inCursor.getString(inCursor.getColumnIndexOrThrow("LOGIN_ID")));
    	entity.setPassword(inCursor.getString(inCursor.getColumnIndexOrThrow("PASSWORD")));
    	entity.setCompanyName(inCursor.getString(inCursor.getColumnIndexOrThrow("COMPANY_NAME")));
    	entity.setFirstName(inCursor.getString(inCursor.getColumnIndexOrThrow("FIRST_NAME")));
    	entity.setLastName(inCursor.getString(inCursor.getColumnIndexOrThrow("LAST_NAME")));
    	entity.setTelephone(inCursor.getString(inCursor.getColumnIndexOrThrow("TELEPHONE")));
    	entity.setEmail(inCursor.getString(inCursor.getColumnIndexOrThrow("EMAIL")));
    	entity.setUrl(inCursor.getString(inCursor.getColumnIndexOrThrow("URL")));
    	entity.setAddress(inCursor.getString(inCursor.getColumnIndexOrThrow("ADDRESS")));
    	entity.setCity(inCursor.getString(inCursor.getColumnIndexOrThrow("CITY")));
    	entity.setState(inCursor.getString(inCursor.getColumnIndexOrThrow("STATE")));
    	entity.setZipCode(inCursor.getString(inCursor.getColumnIndexOrThrow("ZIP_CODE")));
    	entity.setCountry(inCursor.getString(inCursor.getColumnIndexOrThrow("COUNTRY")));
    	entity.setQrCodePath(inCursor.getString(inCursor.getColumnIndexOrThrow("QR_CODE_PATH")));
    	entity.setVcard(inCursor.getString(inCursor.getColumnIndexOrThrow("VCARD")));
      entityList.add(entity);
    }
    // Closed after the loop, so the list is returned without an open cursor.
    inCursor.close();
    return entityList;
  } 
  
  @Override
  public long insert(SQLiteDatabase inDB, BaseEntity inEntity) {
    // Any entity that is not a Profile causes a ClassCastException.
    Profile entity = (Profile) inEntity;
    ContentValues cv = new ContentValues();
    setContentValues(cv, entity, true);
    // Returns the row id, or -1 when the insert is rejected, as with an ID already present.
    return inDB.insert("T_PROFILE", null, cv);
  }
  
  // For insert or update into T_PROFILE table
  private void setContentValues (ContentValues cv, Profile entity, boolean insertFlag){
	    cv.put("ID", entity.getId());
	    // The version written is the entity's version plus one, so a profile at 0 is saved as 1;
	    // the entity itself is left unchanged.
	    cv.put("VERSION", (entity.getVersion() + 1));
	    cv.put("SERVER_VERSION", entity.getServerVersion());
	    // Only inserts set the creator and creation time; updates keep the stored ones.
	    if(insertFlag){
	    	cv.put("CREATED_BY", entity.getCreatedBy());
	    	cv.put("CREATED_DATE", new Date().getTime());
	    }
	    cv.put("LAST_MODIFIED_BY", entity.getLastModifiedBy());
	    // The modification time is always now, in milliseconds.
	    cv.put("LAST_MODIFIED_DATE", new Date().getTime());
	    cv.put("LOGIN_ID", entity.getLoginId());
	    cv.put("PASSWORD", entity.getPassword());
	    cv.put("COMPANY_NAME", entity.getCompanyName());
	    cv.put("FIRST_NAME", entity.getFirstName());
	    cv.put("LAST_NAME", entity.getLastName());
	    cv.put("TELEPHONE", entity.getTelephone());
	    cv.put("EMAIL", entity.getEmail());
	    cv.put("URL", entity.getUrl());
	    cv.put("ADDRESS", entity.getAddress());
	    cv.put("CITY", entity.getCity());
	    cv.put("STATE", entity.getState());  
	    cv.put("ZIP_CODE", entity.getZipCode());
	    cv.put("COUNTRY", entity.getCountry());	
	    cv.put("QR_CODE_PATH", entity.getQrCodePath());
	    cv.put("VCARD", entity.getVcard());
  }

  @Override
  public void delete(SQLiteDatabase inDB, String id) {
	// Removes at most one row, since ID is the primary key; an unknown id removes none.
	String whereClause = "ID=?";
    String[] whereValue = { id };
    inDB.delete("T_PROFILE", whereClause, whereValue);
  } 

  @Override
  public void update(SQLiteDatabase inDB, BaseEntity inEntity) { 
    Profile entity = (Profile) inEntity;
    String whereClause = "ID=?";
    String[] whereValue = { entity.getId() };
    ContentValues cv = new ContentValues();
    // false leaves the creation columns out, so the update cannot overwrite them.
    setContentValues(cv, entity, false);
    // Matches on the entity's id; if no row has it, nothing is written.
    inDB.update("T_PROFILE", cv, whereClause, whereValue);
  }

}

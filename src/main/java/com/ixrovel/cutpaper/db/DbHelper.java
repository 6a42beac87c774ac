/*
 * Opens the app's SQLite database and passes every query, save and delete on to a Schema object,
 * so no SQL is written here. The first time the database is created, each of the six schemas
 * builds its table and the currency table is seeded. Reads go through the readable database and
 * writes through the writable one, and save picks insert or update from the entity's new flag.
 */
package com.ixrovel.cutpaper.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.schema.CategorySchema;
import com.ixrovel.cutpaper.schema.CurrencySchema;
import com.ixrovel.cutpaper.schema.EventSchema;
import com.ixrovel.cutpaper.schema.ItemSchema;
import com.ixrovel.cutpaper.schema.ProfileSchema;
import com.ixrovel.cutpaper.schema.Schema;
import com.ixrovel.cutpaper.schema.VendorSchema;

import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file when the database is
	 * opened, and calls onUpgrade or onDowngrade when the two differ.
	 */
	private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "TradePartner.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.d("appdebug", "DbHelper.onCreate");
        ItemSchema.createTable(db);
        VendorSchema.createTable(db);
        CategorySchema.createTable(db);
        EventSchema.createTable(db);
        CurrencySchema.createTable(db);
        // Seeding must come after createTable, since it writes into the currency table.
        CurrencySchema.initData(db);
        ProfileSchema.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("appdebug", "DbHelper.onUpgrade");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("appdebug", "DbHelper.onDowngrade");
    }    

    public List queryAsList(SearchCriteria searchCriteria) {
    	Log.d("appdebug", "DbHelper.select");
    	// The first call opens the file and, if it does not exist yet, runs onCreate before
    	// returning.
    	SQLiteDatabase db = getReadableDatabase();
    	return searchCriteria.getSchema().queryAsList(db, searchCriteria);
    }
    
    public Cursor queryAsCursor(SearchCriteria searchCriteria) {
    	Log.d("appdebug", "DbHelper.select");
    	SQLiteDatabase db = getReadableDatabase();
    	return searchCriteria.getSchema().queryAsCursor(db, searchCriteria);
    }
    
    public void save(BaseEntity entity) {
    	Log.d("appdebug", "DbHelper.save");
    	// The new flag is cleared only after insert returns, so a second save of the same object
    	// updates its row instead of inserting it again.
    	if (entity.isNew()) {
    		insert(entity);
    		entity.setNew(false);
    	} else {
    		update(entity);
    	}
    }
    
    private long insert(BaseEntity entity) {
    	Log.d("appdebug", "DbHelper.insert");
    	SQLiteDatabase db = getWritableDatabase();
		return entity.getSchema().insert(db, entity);
    }
    
    private void update(BaseEntity entity) {
    	Log.d("appdebug", "DbHelper.update");
    	SQLiteDatabase db = getWritableDatabase();
		entity.getSchema().update(db, entity);
    }
    
    public void delete(BaseEntity entity) {
    	delete(entity.getEntityName(), entity.getId(), entity.getSchema());
    }
    
    public void delete(String entityName, String id, Schema schema) {
    	Log.d("appdebug", "DbHelper.delete");
    	SQLiteDatabase db = getWritableDatabase();
    	schema.delete(db, id);
    }
}

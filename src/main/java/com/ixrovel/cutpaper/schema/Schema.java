package com.ixrovel.cutpaper.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.BaseEntity;

import java.util.List;

/**
 * Database access for the table of one entity type.
 */
public interface Schema<T> {

  /** 
   * Find the rows of this table matching the search criteria.
   * @param inDB The database
   * @param inSearchCriteria The search criteria to where clause
   * @return The entity list
   */
  public List<T> queryAsList(SQLiteDatabase inDB, SearchCriteria inSearchCriteria);
  
  /** 
   * @param inDB The database
   * @param inSearchCriteria The search criteria to where clause
   * @return The entity list in cursor
   */
  public Cursor queryAsCursor(SQLiteDatabase inDB, SearchCriteria inSearchCriteria);  
    
  /**
   * Insert a row into this table.
   * @param inDB The database
   * @param inEntity The entity to be insert
   * @return The row id of the inserted row
   */
  public long insert(SQLiteDatabase inDB, BaseEntity inEntity);
  
  /**
   * Delete a row from this table.
   * @param inDB The database
   * @param id The id of the entity
   */
  public void delete(SQLiteDatabase inDB, String id);

  /**
   * Update a row of this table.
   * @param inDB The database  
   * @param inEntity The entity to be update
   */
  public void update(SQLiteDatabase inDB, BaseEntity inEntity);
  
}

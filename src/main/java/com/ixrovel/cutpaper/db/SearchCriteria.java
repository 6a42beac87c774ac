package com.ixrovel.cutpaper.db;

import com.ixrovel.cutpaper.schema.Schema;

/**
 * A query for DbHelper: the schema names the table, and each schema reads the search values it
 * knows (searchValue1 is the free text).
 */
public class SearchCriteria {

	private Schema schema;

	private String searchValue1;

	private String searchValue2;

	private String searchValue3;

	public SearchCriteria(Schema schema) {
		this.schema = schema;
	}

	public Schema getSchema() {
		return schema;
	}

	public String getSearchValue1() {
		return searchValue1;
	}

	public void setSearchValue1(String searchValue1) {
		this.searchValue1 = searchValue1;
	}

	public String getSearchValue2() {
		return searchValue2;
	}

	public void setSearchValue2(String searchValue2) {
		this.searchValue2 = searchValue2;
	}

	public String getSearchValue3() {
		return searchValue3;
	}

	public void setSearchValue3(String searchValue3) {
		this.searchValue3 = searchValue3;
	}
}

/*
 * Category entity that holds just a name. Each instance builds its own CategorySchema and is named
 * "Category", and DbHelper uses these to store, update and delete it; toString returns the name,
 * which is null until it is set.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.CategorySchema;
import com.ixrovel.cutpaper.schema.Schema;

public class Category extends BaseEntity {

	private String categoryName;
	
	private Schema schema;

	public Category() {
		schema =new CategorySchema();
		setEntityName("Category");
	}

	public Category(String id) {
		super(id);
		schema =new CategorySchema();
		setEntityName("Category");
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	@Override
	public Schema getSchema() {
		return schema;
	}

	@Override
	public String toString() {
		return categoryName;
	}
}

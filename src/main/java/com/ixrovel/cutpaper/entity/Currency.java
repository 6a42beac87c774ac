/*
 * Currency entity that holds one currency string. Each instance builds its own CurrencySchema and
 * is named "Currency", and DbHelper uses these to store, update and delete it; toString returns
 * that string.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.CurrencySchema;
import com.ixrovel.cutpaper.schema.Schema;

public class Currency extends BaseEntity {

	private String currency;
	
	private Schema schema;

	public Currency() {
		schema =new CurrencySchema();
		setEntityName("Currency");
	}

	public Currency(String id) {
		super(id);
		schema =new CurrencySchema();
		setEntityName("Currency");
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	@Override
	public String toString() {
		return currency;
	}
}

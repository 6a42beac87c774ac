/*
 * Holds one item's fields for ItemSchema: number, description, price and note; an id plus a
 * display name for each of its currency, event, category and vendor; and three image paths. Both
 * constructors set the entity name "Item" and create a new ItemSchema, and the constructor taking
 * an id marks the item as already stored. The price is kept as a String, and nothing here parses
 * it.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.ItemSchema;
import com.ixrovel.cutpaper.schema.Schema;

/**
 * Each instance holds its own ItemSchema, which DbHelper uses to store, update and delete it.
 */
public class Item extends BaseEntity {

	private String itemNo;
	private String itemDesc;
	private String currencyId;
	/**
	 * Each reference is kept as an id and a name side by side, like eventId and eventName. Nothing
	 * in this class keeps the two in step.
	 */
	private String currency;
	private String price;
	private String note;
	private String eventId;
	private String eventName;
	private String categoryId;
	private String categoryName;
	private String vendorId;
	private String vendorName;
	/**
	 * Each of the three image paths is set on its own, and no setter derives one path from
	 * another.
	 */
	private String imagePath;
	private String imagePathBig;
	private String imagePathSmall;

	// Ticked in the submit list only, never stored.
	private transient boolean selected;

	/**
	 * Both constructors create this, so every Item has its own ItemSchema and getSchema never
	 * returns null.
	 */
	private Schema schema;

	public Item() {
		schema =new ItemSchema();
		setEntityName("Item");
	}

	public Item(String id) {
		super(id);
		schema =new ItemSchema();
		setEntityName("Item");
	}

	public String getItemNo() {
		return itemNo;
	}

	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePathBig() {
		return imagePathBig;
	}

	public void setImagePathBig(String imagePathBig) {
		this.imagePathBig = imagePathBig;
	}

	public String getImagePathSmall() {
		return imagePathSmall;
	}

	public void setImagePathSmall(String imagePathSmall) {
		this.imagePathSmall = imagePathSmall;
	}
	/**
	 * Starts false on every new instance, whichever constructor ran.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}
}

/*
 * Holds a vendor's record for VendorSchema: number and name, address, contact person, phones, fax,
 * url, note and vcard. Both constructors create a fresh VendorSchema and set the entity name
 * "Vendor"; the constructor taking an id marks a vendor read from storage. VendorListViewAdapter
 * shows vendorNo, vendorName and country, and its filter matches on vendorName and country.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.VendorSchema;
import com.ixrovel.cutpaper.schema.Schema;

/**
 * Each instance holds its own VendorSchema, which DbHelper uses to store, update and delete it.
 */
public class Vendor extends BaseEntity {

	private String vendorNo;
	/**
	 * Can be null: the adapter's filter treats a null name as "", while toString returns null.
	 */
	private String vendorName;
	private String address;
	private String city;
	private String state;
	private String zipCode;
	/**
	 * The adapter's filter lowercases this and matches a query anywhere inside it, so "chi" finds
	 * "China".
	 */
	private String country;
	private String firstName;
	private String lastName;
	/**
	 * Set on its own; nothing here builds it from firstName and lastName.
	 */
	private String displayName;
	private String position;
	private String email;
	private String homePhone;
	private String officePhone;
	private String mobile;
	private String fax;
	private String url;
	private String note;
	private String vcard;

	/**
	 * Both constructors create this for each instance, so getSchema never returns null.
	 */
	private Schema schema;

	/**
	 * BaseEntity's no-argument constructor runs first, giving the vendor a fresh UUID id and isNew
	 * true.
	 */
	public Vendor() {
		schema =new VendorSchema();
		setEntityName("Vendor");
	}

	public Vendor(String id) {
		super(id);
		schema =new VendorSchema();
		setEntityName("Vendor");
	}

	/**
	 * Shown in the adapter's first column, but the filter does not search it.
	 */
	public String getVendorNo() {
		return vendorNo;
	}

	public void setVendorNo(String vendorNo) {
		this.vendorNo = vendorNo;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getVcard() {
		return vcard;
	}

	public void setVcard(String vcard) {
		this.vcard = vcard;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	/**
	 * Returns vendorName unchanged, for the spinners.
	 */
	@Override
	public String toString() {
		return vendorName;
	}
}

/*
 * Holds a user profile for ProfileSchema: login id and password, company, first and last name,
 * contact details, a postal address with country, a QR code path and a vcard string. Both
 * constructors set the entity name "Profile" and create a new ProfileSchema. The constructor
 * taking an id marks the profile as already stored.
 */
package com.ixrovel.cutpaper.entity;

import com.ixrovel.cutpaper.schema.ProfileSchema;
import com.ixrovel.cutpaper.schema.Schema;

/**
 * Each instance holds its own ProfileSchema, which DbHelper uses to store, update and delete it.
 */
public class Profile extends BaseEntity {

	private String loginId;
	private String password;
	private String companyName;
	private String firstName;
	private String lastName;
	private String telephone;
	private String email;
	private String url;
	private String address;
	private String city;
	private String state;
	private String zipCode;
	private String country;
	/**
	 * qrCodePath and vcard are set separately. Nothing here builds the vcard from the other fields
	 * or makes a QR image from it.
	 */
	private String qrCodePath;
	private String vcard;

	/**
	 * Both constructors create this for each instance, so getSchema never returns null.
	 */
	private Schema schema;

	public Profile() {
		schema =new ProfileSchema();
		setEntityName("Profile");
	}

	/**
	 * Use this for a profile read back from a row: BaseEntity keeps the id as given and sets isNew
	 * to false.
	 */
	public Profile(String id) {
		super(id);
		schema =new ProfileSchema();
		setEntityName("Profile");
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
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

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public String getQrCodePath() {
		return qrCodePath;
	}

	public void setQrCodePath(String qrCodePath) {
		this.qrCodePath = qrCodePath;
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
}

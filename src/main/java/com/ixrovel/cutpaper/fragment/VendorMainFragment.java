/*
 * Shows and edits one Vendor held in a field, binding it to form fields that are looked up through
 * the host activity. The vendor must already be set through setVendor or updateView:
 * onActivityCreated then sets the bar title and fills the form, and onStart applies any pending
 * scan text from MainActivity as a vCard. onStart also shows the back, barcode and save bar
 * buttons and hides the tabs, and onStop reverses both. Save gives a new vendor a yearly sequence
 * number, copies the form into the entity and stores it through DbHelper. The barcode button
 * copies the form first and then swaps in BarcodeFragment.
 */
package com.ixrovel.cutpaper.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Vendor;
import com.ixrovel.cutpaper.util.StringUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameters.TelephoneTypeParameter;
import ezvcard.types.AddressType;
import ezvcard.types.EmailType;
import ezvcard.types.FormattedNameType;
import ezvcard.types.NoteType;
import ezvcard.types.OrganizationType;
import ezvcard.types.StructuredNameType;
import ezvcard.types.TelephoneType;
import ezvcard.types.TitleType;
import ezvcard.types.UrlType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements OnClickListener so that the one onClick handles all three bar buttons registered in
 * onStart.
 */
public class VendorMainFragment extends Fragment implements OnClickListener {

	private static final String TAG = VendorMainFragment.class.getSimpleName();

	/**
	 * Entity being edited, shared by every method here. When null, the lifecycle callbacks skip
	 * filling the form and consuming scans. onClick's save branch and uiToEntity read it directly,
	 * so it has to be set before the bar buttons are used.
	 */
	private Vendor vendor;

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; the container only supplies layout parameters.
		return inflater.inflate(R.layout.view_vendor_main, container,
				false);

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// The title depends on isNew, so one screen serves both creating and editing.
		if (vendor != null) {
			TextView title = (TextView) getActivity().findViewById(
					R.id.bar_title);
			if (vendor.isNew()) {
				title.setText(R.string.title_new_vendor);
			} else {
				title.setText(R.string.title_edit_vendor);
			}
			updateView(vendor);
		}
	}

	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		if (vendor != null) {
			// The scan result reaches this fragment through MainActivity state rather than
			// arguments, so it is read on every start. It is applied only when a vendor is
			// present, and it is cleared after use so it is not applied again.
			String scanResult = ((MainActivity) getActivity()).getScanResult();
			if (!TextUtils.isEmpty(scanResult)) {
				vcardToVendor(scanResult);

				// Clear the consumed scan result
				((MainActivity) getActivity()).setScanResult("");

				// onActivityCreated runs before onStart, so the form was already filled from the
				// older values; this redraw shows the parsed vCard values instead.
				updateView(vendor);

			}
		}

		// The bar buttons belong to the activity, not this view, so they are shown and wired on
		// each start and hidden again in onStop.
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		ImageView qrBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_barcode);
		qrBtn.setVisibility(View.VISIBLE);
		qrBtn.setOnClickListener(this);

		ImageView saveBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_save);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);

		// Tabs are hidden while this editor is visible; onStop shows them again.
		getActivity().findViewById(android.R.id.tabs)
				.setVisibility(View.GONE);

	}

	// Fills the vendor from a scanned vCard; repeated values are joined with ';'
	private void vcardToVendor(String scanResult) {
		// The raw text is stored before parsing, so the vcard field keeps it even when parsing
		// throws.
		vendor.setVcard(scanResult);

		VCard vcard;
		String vendorName, firestName, lastName, displayName, title, url, email, note, address, city, state, zipCode, country, officePhone, homePhone, mobile, fax;

		try {
			// Only the first vCard in the text is used. Any exception jumps to the catch below,
			// leaving the fields set up to that point.
			vcard = Ezvcard.parse(scanResult).first();
			if (vcard != null) {
				// Each multi-valued field is built the same way: every value is appended with a
				// leading ';', a contains check on ";value" skips repeats, and replaceFirst then
				// strips the first separator. Example: organizations "ACME", "Sales", "ACME" give
				// ";ACME;Sales", which ends as "ACME;Sales". With no values the result stays "".
				vendorName = "";
				OrganizationType orgType = vcard.getOrganization();
				if (orgType != null) {
					List<String> orgValues = orgType.getValues();
					if (orgValues != null && orgValues.size() > 0) {
						for (String orgValue : orgValues) {
							if (orgValue != null
									&& !vendorName.contains(";" + orgValue)) {
								vendorName = vendorName + ";" + orgValue;
							}
						}

					}
				}
				vendorName = vendorName.replaceFirst(";", "");
				vendor.setVendorName(vendorName);

				// Given name maps to first name and family name to last name. Each becomes "" when
				// missing, so values from earlier data are overwritten rather than kept.
				firestName = "";
				lastName = "";
				StructuredNameType name = vcard.getStructuredName();
				if (name != null) {
					if (name.getGiven() != null) {
						firestName = name.getGiven();
					}

					if (name.getFamily() != null) {
						lastName = name.getFamily();
					}
				}
				vendor.setFirstName(firestName);
				vendor.setLastName(lastName);

				displayName = "";
				FormattedNameType fullName = vcard.getFormattedName();
				if (fullName != null && fullName.getValue() != null) {
					displayName = fullName.getValue();
				}
				vendor.setDisplayName(displayName);

				// Titles are joined with a space instead of ';'. Example: "Manager", "Buyer" give
				// " Manager Buyer", and replaceFirst leaves "Manager Buyer".
				title = "";
				List<TitleType> titles = vcard.getTitles();
				if (titles != null && titles.size() > 0) {
					for (TitleType subTitle : titles) {
						if (subTitle != null && subTitle.getValue() != null && !title.contains(" " +subTitle.getValue())) {
							title = title + " " + subTitle.getValue();
						}
					}
				}
				title = title.replaceFirst(" ", "");
				vendor.setPosition(title);

				officePhone = "";
				homePhone = "";
				mobile = "";
				fax = "";

				// A number is kept only if it has text and at least one type. Its types are
				// checked in order, and the first one that is HOME, WORK, CELL or FAX decides its
				// list, after which break stops the scan. Example: a number typed WORK then FAX
				// lands only in officePhone. A number whose types are all other kinds is dropped.
				List<TelephoneType> phones = vcard.getTelephoneNumbers();

				if (phones != null && phones.size() > 0) {

					for (TelephoneType phone : phones) {

						if (phone != null && phone.getText() != null
								&& phone.getTypes() != null
								&& phone.getTypes().size() > 0) {

							for (TelephoneTypeParameter phoneType : phone
									.getTypes()) {

								if (phoneType != null
										&& phoneType.getValue() != null) {

									if (TelephoneTypeParameter.HOME.getValue()
											.equals(phoneType.getValue())) {
										if (!homePhone.contains(";" + phone.getText())) {
											homePhone = homePhone + ";"
													+ phone.getText();
										}
										break;
									}

									if (TelephoneTypeParameter.WORK.getValue()
											.equals(phoneType.getValue())) {
										if (!officePhone.contains(";" + phone.getText())) {
											officePhone = officePhone + ";"
													+ phone.getText();

										}
										break;
									}

									if (TelephoneTypeParameter.CELL.getValue()
											.equals(phoneType.getValue())) {
										if (!mobile.contains(";" + phone.getText())) {
											mobile = mobile + ";"
													+ phone.getText();
										}
										break;
									}

									if (TelephoneTypeParameter.FAX.getValue()
											.equals(phoneType.getValue())) {
										if (!fax.contains(";" + phone.getText())) {
											fax = fax + ";" + phone.getText();
										}
										break;
									}

								}

							}

						}

					}

				}

				// Strips the leading ';' that the appending above leaves at the front of each
				// phone list.
				homePhone = homePhone.replaceFirst(";", "");
				officePhone = officePhone.replaceFirst(";", "");
				mobile = mobile.replaceFirst(";", "");
				fax = fax.replaceFirst(";", "");

				vendor.setHomePhone(homePhone);
				vendor.setOfficePhone(officePhone);
				vendor.setMobile(mobile);
				vendor.setFax(fax);

				url = "";
				List<UrlType> urls = vcard.getUrls();
				if (urls != null && urls.size() > 0) {
					for (UrlType urlType : urls) {
						if (urlType != null && urlType.getValue() != null && !url.contains(";" +urlType.getValue())) {
							url = url + ";" + urlType.getValue();
						}
					}
				}
				url = url.replaceFirst(";", "");
				vendor.setUrl(url);

				email = "";
				List<EmailType> emails = vcard.getEmails();
				if (emails != null && emails.size() > 0) {
					for (EmailType emailType : emails) {
						if (emailType != null && emailType.getValue() != null && !email.contains(";" +emailType.getValue())) {
							email = email + ";" + emailType.getValue();

						}
					}
				}
				email = email.replaceFirst(";", "");
				vendor.setEmail(email);

				address = "";
				city = "";
				state = "";
				zipCode = "";
				country = "";
				// Each address part is collected and deduplicated on its own. Example: two
				// addresses with streets "A" and "B" in the same city give address "A;B" but city
				// a single value. The nth entries of the lists therefore need not belong to the
				// same address.
				List<AddressType> addresses = vcard.getAddresses();
				if (addresses != null && addresses.size() > 0) {
					for (AddressType addressType : addresses) {
						if (addressType != null) {
							if (addressType.getStreetAddress() != null && !address.contains(";" +addressType.getStreetAddress() )) {
								address = address + ";"
										+ addressType.getStreetAddress();
							}

							if (addressType.getLocality() != null && !city.contains(";" +addressType.getLocality())) {
								city = city + ";" + addressType.getLocality();
							}

							if (addressType.getRegion() != null && !state.contains(";" +addressType.getRegion())) {
								state = state + ";" + addressType.getRegion();
							}

							if (addressType.getPostalCode() != null && !zipCode.contains(";" +addressType.getPostalCode())) {
								zipCode = zipCode + ";"
										+ addressType.getPostalCode();
							}

							if (addressType.getCountry() != null && !country.contains(";" +addressType.getCountry())) {
								country = country + ";"
										+ addressType.getCountry();
							}
						}
					}
				}
				address = address.replaceFirst(";", "");
				city = city.replaceFirst(";", "");
				state = state.replaceFirst(";", "");
				zipCode = zipCode.replaceFirst(";", "");
				country = country.replaceFirst(";", "");
				vendor.setAddress(address);
				vendor.setCity(city);
				vendor.setState(state);
				vendor.setZipCode(zipCode);
				vendor.setCountry(country);

				note = "";
				List<NoteType> notes = vcard.getNotes();
				if (notes != null && notes.size() > 0) {
					for (NoteType noteType : notes) {
						if (noteType != null && noteType.getValue() != null && !note.contains(";" +noteType.getValue())) {
							note = note + ";" + noteType.getValue();
						}
					}
				}
				note = note.replaceFirst(";", "");
				vendor.setNote(note);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hides this screen's bar buttons and restores the tabs before the superclass call, so the
	 * next screen starts with the default bar.
	 */
	public void onStop() {
		Log.d(TAG, "onStop");
		getActivity().findViewById(R.id.bar_action_back).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.bar_action_barcode).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.bar_action_save).setVisibility(
				View.GONE);
		getActivity().findViewById(android.R.id.tabs).setVisibility(
				View.VISIBLE);

		super.onStop();
	}

	/**
	 * Also reassigns the vendor field, so calling it switches the entity being edited. It looks
	 * views up through the activity, so the layout must already be attached; vendorNo is shown in
	 * a read-only TextView.
	 */
	public void updateView(Vendor vendor) {
		this.vendor = vendor;
		TextView vendorNo = (TextView) getActivity().findViewById(
				R.id.vendor_main_field_vendorNo);
		vendorNo.setText(vendor.getVendorNo());

		EditText vendorName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_vendorName);
		vendorName.setText(vendor.getVendorName());

		EditText address = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_address);
		address.setText(vendor.getAddress());

		EditText city = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_city);
		city.setText(vendor.getCity());

		EditText state = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_state);
		state.setText(vendor.getState());

		EditText zipCode = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_zipCode);
		zipCode.setText(vendor.getZipCode());

		EditText country = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_country);
		country.setText(vendor.getCountry());

		EditText firstName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_firstName);
		firstName.setText(vendor.getFirstName());

		EditText lastName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_lastName);
		lastName.setText(vendor.getLastName());

		EditText displayName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_displayName);
		displayName.setText(vendor.getDisplayName());

		EditText position = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_position);
		position.setText(vendor.getPosition());

		EditText email = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_email);
		email.setText(vendor.getEmail());

		EditText homePhone = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_homePhone);
		homePhone.setText(vendor.getHomePhone());

		EditText officePhone = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_officePhone);
		officePhone.setText(vendor.getOfficePhone());

		EditText mobile = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_mobile);
		mobile.setText(vendor.getMobile());

		EditText fax = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_fax);
		fax.setText(vendor.getFax());

		EditText url = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_url);
		url.setText(vendor.getUrl());

		EditText note = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_note);
		note.setText(vendor.getNote());

		EditText vcard = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_vcard);
		vcard.setText(vendor.getVcard());
	}

	/**
	 * Returned as BaseEntity, so callers needing Vendor fields must cast.
	 */
	public BaseEntity getVendor() {
		return vendor;
	}

	public void setVendor(Vendor vendor) {
		this.vendor = vendor;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back pops the fragment back stack rather than finishing the activity.
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		// The form is copied into the entity first, so the entity holds the current text when this
		// screen is replaced.
		case R.id.bar_action_barcode:
			uiToEntity();
			gotoBarcodeView();
			break;
		case R.id.bar_action_save:
			// An empty vendor number means the vendor has not been numbered yet. The counter is
			// stored per two-digit year ("seq_vendor_no_" + yy) and starts from 0 when missing, so
			// numbering restarts each year. Example: a stored 41 becomes 42, giving "V" + yy +
			// "-0042".
			String newVendorNo = vendor.getVendorNo();
			if (TextUtils.isEmpty(newVendorNo)) {
				SharedPreferences sharedPref = getActivity().getPreferences(
						Context.MODE_PRIVATE);
				String yy = new SimpleDateFormat("yy").format(new Date());
				int seqNo = sharedPref.getInt("seq_vendor_no_" + yy, 0);
				seqNo = seqNo + 1;
				newVendorNo = "V"
						+ yy
						+ "-"
						+ StringUtils.leftPad(String.valueOf(seqNo), 4,
								'0');
				vendor.setVendorNo(newVendorNo);

				Editor editor = sharedPref.edit();
				editor.putInt("seq_vendor_no_" + yy, seqNo);
				// commit writes the counter synchronously before the database save. The number is
				// consumed even if the save that follows fails.
				editor.commit();

				TextView vendorNo = (TextView) getActivity().findViewById(
						R.id.vendor_main_field_vendorNo);
				vendorNo.setText(vendor.getVendorNo());

			}

			// Runs after numbering because uiToEntity reads no vendor number from the form; the
			// number exists only in the entity and the TextView set above.
			uiToEntity();

			DbHelper db = ((MainActivity) getActivity()).getDb();
			db.save(vendor);

			// Uses the application context so the toast does not hold a reference to the activity.
			Toast toast = Toast
					.makeText(getActivity().getApplicationContext(), getActivity()
							.getString(R.string.label_save_sucess), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			((TextView) getActivity().findViewById(R.id.bar_title))
					.setText(R.string.title_edit_vendor);
			break;

		}
	}

	/**
	 * Copies every editable field into the entity, including the raw vCard text. The vendor name
	 * is upper-cased and written back to its field, so the screen matches what is saved.
	 */
	private void uiToEntity() {
		EditText vendorName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_vendorName);
		vendor.setVendorName(vendorName.getText().toString().toUpperCase());
		vendorName.setText(vendor.getVendorName());

		EditText address = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_address);
		vendor.setAddress(address.getText().toString());

		EditText city = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_city);
		vendor.setCity(city.getText().toString());

		EditText state = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_state);
		vendor.setState(state.getText().toString());

		EditText zipCode = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_zipCode);
		vendor.setZipCode(zipCode.getText().toString());

		EditText country = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_country);
		vendor.setCountry(country.getText().toString());

		EditText firstName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_firstName);
		vendor.setFirstName(firstName.getText().toString());

		EditText lastName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_lastName);
		vendor.setLastName(lastName.getText().toString());

		EditText displayName = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_displayName);
		vendor.setDisplayName(displayName.getText().toString());

		EditText position = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_position);
		vendor.setPosition(position.getText().toString());

		EditText email = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_email);
		vendor.setEmail(email.getText().toString());

		EditText homePhone = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_homePhone);
		vendor.setHomePhone(homePhone.getText().toString());

		EditText officePhone = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_officePhone);
		vendor.setOfficePhone(officePhone.getText().toString());

		EditText mobile = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_mobile);
		vendor.setMobile(mobile.getText().toString());

		EditText fax = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_fax);
		vendor.setFax(fax.getText().toString());

		EditText url = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_url);
		vendor.setUrl(url.getText().toString());

		EditText note = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_note);
		vendor.setNote(note.getText().toString());

		EditText vcard = (EditText) getActivity().findViewById(
				R.id.vendor_main_field_vcard);
		vendor.setVcard(vcard.getText().toString());

	}

	/**
	 * Replaces the shared content container and adds the change to the back stack, so Back returns
	 * here. The replaced fragment's view is rebuilt on return, and onActivityCreated refills it
	 * from vendor; that is why the form is copied into the entity first.
	 */
	private void gotoBarcodeView() {
		FragmentManager fm = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		BarcodeFragment barcodeFragment = new BarcodeFragment();
		ft.replace(R.id.realtabcontent, barcodeFragment,
				"barcode");
		ft.addToBackStack(null);
		ft.commit();

	}

}

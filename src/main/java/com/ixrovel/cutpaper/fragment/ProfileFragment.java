/*
 * Shows an editable profile form: fields are filled from a Profile, read back into it, turned into
 * vCard 3.0 text and rendered as a QR code that is saved to a file and displayed. Every view
 * lookup goes through the host activity, so the inflated layout must already be attached there.
 * The profile has to be set through setProfile before onActivityCreated, or the form keeps its
 * layout defaults. onStart shows the back and save buttons and hides the tab bar, and onStop
 * reverses that. Saving runs genQRCode first, so the stored profile carries the current field
 * text, vCard and image path before the activity's DbHelper writes it.
 */
package com.ixrovel.cutpaper.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Profile;
import com.ixrovel.cutpaper.util.BitmapUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameters.AddressTypeParameter;
import ezvcard.parameters.EmailTypeParameter;
import ezvcard.parameters.TelephoneTypeParameter;
import ezvcard.types.AddressType;
import ezvcard.types.EmailType;
import ezvcard.types.FormattedNameType;
import ezvcard.types.OrganizationType;
import ezvcard.types.StructuredNameType;
import ezvcard.types.TelephoneType;
import ezvcard.types.UrlType;

public class ProfileFragment extends Fragment implements
		View.OnClickListener {
	private static final String TAG = ProfileFragment.class.getSimpleName();

	/**
	 * Profile being edited. updateView and genQRCode copy data between it and the form, and save
	 * hands it to the database; it is null until setProfile or updateView supplies one.
	 */
	private Profile profile;

	/**
	 * Requested width and height in pixels for the QR encoder; encodeAsBitmap sizes the bitmap
	 * from the matrix the encoder returns.
	 */
	private final int QR_CODE_SIZE = 500;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.view_profile, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// With no profile, the title and fields stay as the layout defines them.
		if (profile != null) {
			TextView title = (TextView) getActivity()
					.findViewById(R.id.bar_title);
			// isNew picks the title, telling a new record from an existing one being edited.
			if (profile.isNew()) {
				title.setText(R.string.title_new_profile);
			} else {
				title.setText(R.string.title_edit_profile);
			}

			// Filled here because the activity's view hierarchy, where these fields are found,
			// exists only once the activity is created.
			updateView(profile);
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// set back button visible & listener
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// save button visible
		ImageView saveBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_save);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);
		
		Button genQRCodeBtn = (Button) getActivity().findViewById(R.id.btn_gen_qrcode);
		genQRCodeBtn.setOnClickListener(this);
		
		// Tabs are hidden while the form is open; onStop makes them visible again.
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");

		// set back button to invisible
		getActivity().findViewById(R.id.bar_action_back).setVisibility(
				View.GONE);
		// set save button invisible
		getActivity().findViewById(R.id.bar_action_save).setVisibility(
				View.GONE);

		//show tab again
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		// The bars are restored before the superclass stops the fragment.
		super.onStop();
	
	}

	/**
	 * Stores the profile and copies each field into its EditText. The stored QR image is loaded
	 * only when its path is non-empty, so an empty path leaves the ImageView showing whatever it
	 * held before.
	 */
	public void updateView(Profile profile) {
		this.profile = profile;
		
		//show QR Code Image
		ImageView imageView = (ImageView) getActivity().findViewById(R.id.profile_qrCodePath);
		if(profile.getQrCodePath() != null && profile.getQrCodePath().length() > 0){
			BitmapUtils.showImage(imageView, profile.getQrCodePath());
		}

		EditText loginId = (EditText) getActivity().findViewById(
				R.id.profile_field_loginId);
		loginId.setText(profile.getLoginId());

		EditText password = (EditText) getActivity().findViewById(
				R.id.profile_field_password);
		password.setText(profile.getPassword());

		EditText companyName = (EditText) getActivity().findViewById(
				R.id.profile_field_companyName);
		companyName.setText(profile.getCompanyName());

		EditText address = (EditText) getActivity().findViewById(
				R.id.profile_field_address);
		address.setText(profile.getAddress());

		EditText city = (EditText) getActivity().findViewById(
				R.id.profile_field_city);
		city.setText(profile.getCity());

		EditText state = (EditText) getActivity().findViewById(
				R.id.profile_field_state);
		state.setText(profile.getState());

		EditText zipCode = (EditText) getActivity().findViewById(
				R.id.profile_field_zipCode);
		zipCode.setText(profile.getZipCode());

		EditText country = (EditText) getActivity().findViewById(
				R.id.profile_field_country);
		country.setText(profile.getCountry());

		EditText firstName = (EditText) getActivity().findViewById(
				R.id.profile_field_firstName);
		firstName.setText(profile.getFirstName());

		EditText lastName = (EditText) getActivity().findViewById(
				R.id.profile_field_lastName);
		lastName.setText(profile.getLastName());

		EditText email = (EditText) getActivity().findViewById(
				R.id.profile_field_email);
		email.setText(profile.getEmail());

		EditText telephone = (EditText) getActivity().findViewById(
				R.id.profile_field_telephone);
		telephone.setText(profile.getTelephone());

		EditText url = (EditText) getActivity().findViewById(
				R.id.profile_field_url);
		url.setText(profile.getUrl());

		EditText vcard = (EditText) getActivity().findViewById(
				R.id.profile_field_vcard);
		vcard.setText(profile.getVcard());
	}

	/**
	 * Returns the edited profile typed as BaseEntity.
	 */
	public BaseEntity getProfile() {
		return this.profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back pops the fragment back stack, returning to the previous screen without saving.
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		// genQRCode first copies the current field text into the profile. It returns early when
		// the vCard is unchanged, but the copied fields still reach db.save.
		case R.id.bar_action_save:
			// QRCode Gen.
			genQRCode();

			// The host activity must be a MainActivity, which supplies the database helper.
			DbHelper db = ((MainActivity) getActivity()).getDb();
			db.save(profile);
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					getActivity().getString(R.string.label_save_sucess),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			break;
			//gen QR button click
		case R.id.btn_gen_qrcode:
			// Generates and shows the code and updates the profile in memory only; nothing is
			// written to the database.
			genQRCode();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies each form field into the profile, rebuilds the vCard text and, when it differs from
	 * the vCard field, encodes it as a QR bitmap, saves that to a file and records the path. It
	 * returns the new bitmap, or null when nothing changed or encoding failed.
	 */
	private Bitmap genQRCode(){
		// get value from view
		EditText loginId = (EditText) getActivity().findViewById(
				R.id.profile_field_loginId);
		profile.setLoginId(loginId.getText().toString());

		EditText password = (EditText) getActivity().findViewById(
				R.id.profile_field_password);
		profile.setPassword(password.getText().toString());

		EditText companyName = (EditText) getActivity().findViewById(
				R.id.profile_field_companyName);
		profile.setCompanyName(companyName.getText().toString());

		EditText address = (EditText) getActivity().findViewById(
				R.id.profile_field_address);
		profile.setAddress(address.getText().toString());

		EditText city = (EditText) getActivity().findViewById(
				R.id.profile_field_city);
		profile.setCity(city.getText().toString());

		EditText state = (EditText) getActivity().findViewById(
				R.id.profile_field_state);
		profile.setState(state.getText().toString());

		EditText zipCode = (EditText) getActivity().findViewById(
				R.id.profile_field_zipCode);
		profile.setZipCode(zipCode.getText().toString());

		EditText country = (EditText) getActivity().findViewById(
				R.id.profile_field_country);
		profile.setCountry(country.getText().toString());

		EditText firstName = (EditText) getActivity().findViewById(
				R.id.profile_field_firstName);
		profile.setFirstName(firstName.getText().toString());

		EditText lastName = (EditText) getActivity().findViewById(
				R.id.profile_field_lastName);
		profile.setLastName(lastName.getText().toString());

		EditText email = (EditText) getActivity().findViewById(
				R.id.profile_field_email);
		profile.setEmail(email.getText().toString());

		EditText telephone = (EditText) getActivity().findViewById(
				R.id.profile_field_telephone);
		profile.setTelephone(telephone.getText().toString());

		EditText url = (EditText) getActivity().findViewById(
				R.id.profile_field_url);
		profile.setUrl(url.getText().toString());

		EditText vcard = (EditText) getActivity().findViewById(
				R.id.profile_field_vcard);
		profile.setVcard(vcard.getText().toString());

		// Remains null if the content is unchanged, encoding fails or an exception occurs.
		Bitmap qrCodeBmp = null;
		// save image to file system
		try {

			String content = genVcardContent(profile);
			// The vCard field was just read from its EditText, so if no field changed since the
			// last generation the text matches. The method then returns before the image and vCard
			// views below are refreshed.
			if(profile.getVcard().equals(content)){
				//skip same content
				return null;
			}
			//renew vcard field & delete old QR code image
			profile.setVcard(content);
			// Cleared before encoding so that a failed encode or file write leaves no path
			// pointing at the previous image.
			profile.setQrCodePath(""); //clean QR code path
			
			qrCodeBmp = encodeAsBitmap(profile.getVcard());
			if (qrCodeBmp != null) {

				// A file path is prepared for each new image.
				String imageFilePath = BitmapUtils.prepareImageFilePath();

				// The path is recorded only when the file write reports success.
				if (BitmapUtils.saveToFile(qrCodeBmp, imageFilePath)) {
					// update qr code path.
					profile.setQrCodePath(imageFilePath);
					
				}
			}
		} catch (Exception e1) {
			// Any exception is only printed, and the profile keeps whatever fields were set before
			// it was thrown.
			e1.printStackTrace();
		}

		ImageView qrCodeView = (ImageView) getActivity().findViewById(R.id.profile_qrCodePath);
		// The view is changed only when a new bitmap was produced.
		if (qrCodeBmp != null) {
			qrCodeView.setImageBitmap(qrCodeBmp);
		}
		
		EditText vcardView = (EditText) getActivity().findViewById(
				R.id.profile_field_vcard);
		// Writing the generated text back makes the next comparison match unless a field changes.
		vcardView.setText(profile.getVcard());

		return qrCodeBmp;
	}

	/**
	 * Encodes the text as a QR matrix and paints each module black when set and white otherwise.
	 * It returns null when the encoder throws WriterException.
	 */
	private Bitmap encodeAsBitmap(String str) {
		BitMatrix result = null;
		try {
			Writer writer = new QRCodeWriter();
			result = writer.encode(str, BarcodeFormat.QR_CODE, QR_CODE_SIZE,
					QR_CODE_SIZE);
		} catch (WriterException e) {
			e.printStackTrace();
			// e.g. vCard text too long for a QR code: no bitmap, which the caller skips.
			return null;
		}

		int w = result.getWidth();
		int h = result.getHeight();
		// One ARGB value per pixel in row-major order, so a 500 by 500 matrix gives 250,000
		// entries.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Index of the first pixel of row y; row 2 of a 500-wide image starts at 1000.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK
						: Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w matches the row-major layout of the pixels array.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Builds a vCard containing only the properties whose profile fields are non-empty, then
	 * writes it as version 3.0 text without a product id.
	 */
	private String genVcardContent(Profile contact) {

		VCard vcard = new VCard();
		if (!TextUtils.isEmpty(contact.getCompanyName())) {
			OrganizationType org = new OrganizationType();
			org.addValue(contact.getCompanyName());
			vcard.setOrganization(org);
		}

		// The name properties are added when either the first or the last name is present.
		if (!(TextUtils.isEmpty(contact.getFirstName()) && TextUtils
				.isEmpty(contact.getLastName()))) {
			String fullName = "";
			StructuredNameType n = new StructuredNameType();
			if (!TextUtils.isEmpty(contact.getFirstName())) {
				fullName += contact.getFirstName();
				n.setGiven(contact.getFirstName());
			}
			if (!TextUtils.isEmpty(contact.getLastName())) {
				// A space is added only when a first name came before, so "Ann" and "Lee" give
				// "Ann Lee", while a last name alone gives "Lee".
				fullName += (TextUtils.isEmpty(fullName) ? "" : " ")
						+ contact.getLastName();
				n.setFamily(contact.getLastName());
			}
			vcard.setStructuredName(n);

			FormattedNameType fn = new FormattedNameType(fullName);
			vcard.setFormattedName(fn);
		}

		if (!TextUtils.isEmpty(contact.getTelephone())) {
			TelephoneType tel = new TelephoneType(contact.getTelephone());
			tel.addType(TelephoneTypeParameter.WORK);
			// The phone and the email are each marked preference 1 and typed WORK.
			tel.setPref(1);
			vcard.addTelephoneNumber(tel);
		}

		if (!TextUtils.isEmpty(contact.getUrl())) {
			UrlType url = new UrlType(contact.getUrl());
			vcard.addUrl(url);
		}

		if (!TextUtils.isEmpty(contact.getEmail())) {
			EmailType email = new EmailType(contact.getEmail());
			email.addType(EmailTypeParameter.WORK);
			email.setPref(1);
			vcard.addEmail(email);
		}

		// An address is added when any of its five parts is non-empty.
		if (!(TextUtils.isEmpty(contact.getAddress())
				&& TextUtils.isEmpty(contact.getCity())
				&& TextUtils.isEmpty(contact.getCountry())
				&& TextUtils.isEmpty(contact.getZipCode()) && TextUtils
				.isEmpty(contact.getState()))) {
			AddressType adr = new AddressType();
			// The label joins the parts as street, newline, city, comma, state, space, zip,
			// newline, country; for example "1 Main St\nSpringfield, IL 62701\nUS".
			String label = "";
			if (!TextUtils.isEmpty(contact.getAddress())) {
				adr.setStreetAddress(contact.getAddress());
				label = contact.getAddress();
			}
			if (!TextUtils.isEmpty(contact.getCity())) {
				adr.setLocality(contact.getCity());
				label += "\n" + contact.getCity();
			}
			if (!TextUtils.isEmpty(contact.getState())) {
				adr.setRegion(contact.getState());
				label += ", " + contact.getState();
			}
			if (!TextUtils.isEmpty(contact.getZipCode())) {
				adr.setPostalCode(contact.getZipCode());
				label += " " + contact.getZipCode();
			}
			if (!TextUtils.isEmpty(contact.getCountry())) {
				adr.setCountry(contact.getCountry());
				label += "\n" + contact.getCountry();
			}
			adr.addType(AddressTypeParameter.WORK);
			adr.addType(AddressTypeParameter.DOM);
			adr.setLabel(label);
			vcard.addAddress(adr);
		}

		// out put as vcard text.
		return Ezvcard.write(vcard).prodId(false)
				.version(VCardVersion.V3_0)
				.go();
	}
}

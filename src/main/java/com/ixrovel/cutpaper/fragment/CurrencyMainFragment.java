/*
 * Edits the name of a single currency. The currency arrives through setCurrency before the
 * fragment is shown, or through updateView when the list holds this fragment beside itself.
 * onActivityCreated titles the bar from isNew and fills the name field. Saving copies the field
 * back into the same object, stores it through the activity's DbHelper, shows a centred toast and
 * retitles the bar as an edit. onStart and onStop show and then hide the back and save buttons and
 * the tabs.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Currency;

public class CurrencyMainFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = CurrencyMainFragment.class.getSimpleName();
	/**
	 * This stays null until setCurrency or updateView runs, and saving writes into this same
	 * object.
	 */
	private Currency currency;
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Kept over a configuration change (e.g. rotation), so the activity's new instance gets
		// this one back with its currency.
		setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.view_currency_main, container, false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// The currency is never written to the Bundle. A configuration change keeps it through the
		// retained instance; only a fragment restored after the process ended arrives here with null.
		if (currency != null) {
			// update bar title
			TextView title = (TextView)getActivity().findViewById(R.id.bar_title);
			// The title follows the entity's own new-or-existing state.
			if (currency.isNew()) {
				title.setText(R.string.title_new_currency);
			} else {
				title.setText(R.string.title_edit_currency);
			}
			
			// This runs here rather than in onCreateView because updateView finds the field
			// through the activity, and by now the fragment's view has been added to its
			// container.
			updateView(currency);
		}
	}


	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// show action bar button
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		ImageView saveBtn = (ImageView)getActivity().findViewById(R.id.bar_action_save);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);
		// hide tabs
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// reset button status
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		// The save button is hidden again so other screens do not show it.
		getActivity().findViewById(R.id.bar_action_save).setVisibility(View.GONE);
		// display tabs
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	/**
	 * This replaces the held currency and shows its name. The view must already be attached, since
	 * the field is looked up through the activity.
	 */
	public void updateView(Currency currency) {
		this.currency = currency;

		EditText currencyName = (EditText)getActivity().findViewById(R.id.currency_main_field_currency);
		currencyName.setText(currency.getCurrency());

	}

	/**
	 * The return type is BaseEntity, so callers get the held currency without the Currency type.
	 */
	public BaseEntity getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bar_action_save:
			EditText currencyName = (EditText)getActivity().findViewById(R.id.currency_main_field_currency);
			// A currency must have been set beforehand, or this dereference throws.
			this.currency.setCurrency(currencyName.getText().toString());

			DbHelper db = ((MainActivity)getActivity()).getDb();
			// Whether this inserts or updates is left to DbHelper, and the retitle below treats
			// the currency as existing afterwards.
			db.save(currency);

			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.label_save_sucess), Toast.LENGTH_SHORT);
			// Gravity.CENTER with zero offsets places the toast in the middle of the screen.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			// update bar title
			((TextView)getActivity().findViewById(R.id.bar_title)).setText(R.string.title_edit_currency);
			break;
		default:
			break;
		}
	}
}

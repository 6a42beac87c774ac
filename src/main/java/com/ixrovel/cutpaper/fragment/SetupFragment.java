/*
 * Shows the settings menu and sends the user to the chosen settings screen. onCreateView inflates
 * the setup layout and registers this fragment as the click listener of five table rows, and
 * onClick maps each row id to one navigation method. Each navigation method swaps a new fragment
 * into the activity's realtabcontent container and puts the transaction on the back stack, so Back
 * returns to this menu. The profile route also reads the stored profile through the database that
 * MainActivity holds, so this fragment must be hosted by a MainActivity.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Profile;
import com.ixrovel.cutpaper.schema.ProfileSchema;

import java.util.List;

public class SetupFragment extends Fragment implements
		View.OnClickListener{

	private static final String TAG = SetupFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "SetupFragment.onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "SetupFragment.onStart");
		super.onStart();
		// The title view belongs to the activity layout, not to this fragment's view. Setting it
		// in onStart puts the setup title back each time the fragment restarts, for example when a
		// child screen is popped off the back stack.
		TextView barTitle = (TextView) getActivity().findViewById(
				R.id.bar_title);
		barTitle.setText(R.string.title_setup);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "SetupFragment.onStop");
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "SetupFragment.onCreateView");

		View view = inflater.inflate(R.layout.view_setup, container, false);

		// 关于我们
		TableRow aboutUs = (TableRow) view
				.findViewById(R.id.setup_list_row_aboutUs);
		aboutUs.setOnClickListener(this);

		// 个人设置
		TableRow profile = (TableRow) view
				.findViewById(R.id.setup_list_row_profile);
		profile.setOnClickListener(this);

		// 活动设置
		TableRow eventSetup = (TableRow) view
				.findViewById(R.id.setup_list_row_eventSetup);
		eventSetup.setOnClickListener(this);
		
		// 类型设置
		TableRow categroySetup = (TableRow) view
				.findViewById(R.id.setup_list_row_categorySetup);
		categroySetup.setOnClickListener(this);
		
		// 货币管理
		TableRow currencySetup = (TableRow) view
				.findViewById(R.id.setup_list_row_currencySetup);
		currencySetup.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Any id without a case reaches default and does nothing.
		switch (v.getId()) {
		case R.id.setup_list_row_aboutUs:
			gotoAboutUsFragment();
			break;
			
		case R.id.setup_list_row_profile:
			gotoProfileFragment();
			break;
		case R.id.setup_list_row_eventSetup:
			gotoEventFragment();
			break;
		case R.id.setup_list_row_categorySetup:
			gotoCategoryFragment();
			break;
		case R.id.setup_list_row_currencySetup:
			gotoCurrencyFragment();
			break;
		default:
			break;
		}
	}

	private void gotoCurrencyFragment() {
		CurrencyListFragment currencyList = new CurrencyListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, currencyList, "category");
		// With the transaction on the back stack, Back undoes the replace and this menu is shown
		// again.
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoProfileFragment() {
		// This cast throws ClassCastException if the host activity is not a MainActivity.
		DbHelper db = ((MainActivity) getActivity()).getDb();
		SearchCriteria searchCriteria = new SearchCriteria(
				new ProfileSchema());
		// Every row matching the profile schema is fetched, but only the first is used below.
		List<Profile> profiles = db.queryAsList(searchCriteria);

		Profile profile;
		// A null or empty result yields a new blank Profile, so ProfileFragment always gets a
		// non-null profile.
		if (profiles == null || profiles.size() == 0) {
			profile = new Profile();
		} else {
			profile = profiles.get(0);
		}

		ProfileFragment profileFragment = new ProfileFragment();
		// The profile is handed over through a setter before the transaction is committed, not
		// through an arguments bundle.
		profileFragment.setProfile(profile);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, profileFragment, "profile");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoAboutUsFragment() {
		AboutUsFragment aboutUs = new AboutUsFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, aboutUs, "aboutus");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoCategoryFragment() {
		CategoryListFragment categoryList = new CategoryListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, categoryList, "category");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoEventFragment() {
		EventListFragment eventList = new EventListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, eventList, "category");
		ft.addToBackStack(null);
		ft.commit();
	}
}

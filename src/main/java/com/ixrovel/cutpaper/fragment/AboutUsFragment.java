/*
 * Shows an about screen inside a host activity and borrows that activity's shared title bar and
 * tab widget. On start it shows the bar's back button and hides the tabs, and on stop it reverses
 * both. Once the activity exists, it sets the bar title and appends the installed version name to
 * the version label. Tapping one table row opens an email chooser, tapping the other opens a web
 * page, and back pops the fragment back stack.
 */
package com.ixrovel.cutpaper.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;

public class AboutUsFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = AboutUsFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.view_aboutus, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// The title bar belongs to the activity layout, not to this fragment's view, so it is
		// looked up through getActivity.
		TextView titleLabel = (TextView) getActivity().findViewById(R.id.bar_title);
		titleLabel.setText(R.string.title_aboutUs);
		
		PackageManager pm = getActivity().getPackageManager();
		String versionName = "";
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e(TAG, "onStart.getversion", e);
		}
		// versionName stays empty when the package lookup fails or the package has no version
		// name, and then the label keeps its layout text.
		if (!TextUtils.isEmpty(versionName)) {
			TextView version = (TextView) getActivity().findViewById(R.id.aboutUs_version);
			// The label string is set first and then read back, so the version name is appended
			// after it in the same view.
			version.setText(R.string.label_version);
			version.setText(version.getText()+versionName);
		}
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		// Each fragment that shows the back button makes itself the button's listener in onStart,
		// so the most recently started fragment handles the tap.
		backBtn.setOnClickListener(this);
		TableRow aboutUs = (TableRow) getActivity().findViewById(R.id.aboutUs_aboutUs);
		aboutUs.setOnClickListener(this);
		TableRow contactUs = (TableRow) getActivity().findViewById(R.id.aboutUs_contactUs);
		contactUs.setOnClickListener(this);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.aboutUs_contactUs:
			gotoContactUs();
			break;
		case R.id.aboutUs_aboutUs:
			gotoAboutUs();
			break;
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
	
	private void gotoContactUs() {
		String uriText = "mailto:info@company.example";        
		Uri uri = Uri.parse(uriText);       
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO); 
		sendIntent.setData(uri);
		startActivity(Intent.createChooser(sendIntent, "Send email"));         
	}
	
	private void gotoAboutUs() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.company.example"));
		startActivity(i);
	}
}

/*
 * Shows the fixed registration agreement with the bar's back button. onStart makes the bar
 * visible, sets its title and points the back button at this fragment. onCreateView fills the text
 * from a string written in code. The TextWatcher methods are empty.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;

/**
 * Registration agreement screen with fixed text, like UseDeclareFragment. RegisterFragment hides
 * the bar, so this screen shows it again.
 */
public class RegisterDeclareFragment extends Fragment implements View.OnClickListener, TextWatcher {
	private static final String TAG = RegisterDeclareFragment.class.getSimpleName();
	
	/**
	 * Set in onCreate from the host activity.
	 */
	private FragmentActivity context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView)getActivity().findViewById(R.id.bar_title)).setText(R.string.bar_register_declare_title);
		// The back button in the bar is shared by all screens, so its listener is set again on
		// each start.
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.register_declare_view, container, false);

		TextView textView = (TextView)view.findViewById(R.id.register_declare_detail);
		// Paragraph breaks come from "\n\n". Changing the agreement means editing this string.
		textView.setText("注册协议\n\n1.注册时请如实填写公司、用户名、姓名和手机号，注册后用户名不可更改。\n\n2.一个用户名绑定一台设备，设备更换后请致电客服重新授权。\n\n3.注册后可试用下载剪报，付费后按使用期限开通全部剪报的下载权限。\n\n4.用户不得将剪报用于商业出版或转售，不得转让账号。\n\n5.我们对用户的个人资料保密，仅用于授权与客服联系。\n\n6.本协议的解释权归示例社所有。");
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			// Back pops the top back-stack entry, returning to whichever screen added this one.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * Empty, as is each TextWatcher callback here.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}

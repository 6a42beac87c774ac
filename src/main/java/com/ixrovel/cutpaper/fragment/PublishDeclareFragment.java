/*
 * Shows a fixed publishing notice with the bar's back button. The text is set in code, not taken
 * from resources, and the TextWatcher methods are empty.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
 * Publish notice screen with fixed text, like UseDeclareFragment.
 */
public class PublishDeclareFragment extends Fragment implements View.OnClickListener, TextWatcher {
	private static final String TAG = PublishDeclareFragment.class.getSimpleName();
	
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
		
		((TextView)getActivity().findViewById(R.id.bar_title)).setText(R.string.bar_publish_declare_title);
		// Unlike the registration screen, this one does not show the bar, so the bar stays as the
		// previous screen left it.
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}
	
	@Override
	public void onStop() {
		// Only logs. The bar's back button keeps the listener this screen set on it.
		Log.d(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.publish_declare_view, container, false);

		TextView textView = (TextView)view.findViewById(R.id.publish_declare_detail);
		// Paragraphs are separated by blank lines made with "\n\n". The view shows the string as
		// given.
		textView.setText("出版声明\n\n1.本App所载剪报均来自公开发行的报纸，版权归原作者及原出版单位所有。\n\n2.本App仅对剪报进行收集与整理，不对其内容作任何修改。\n\n3.剪报仅供展业时参考，不构成任何投资或保险建议。\n\n4.未经许可，任何单位和个人不得将剪报用于商业出版或转售。\n\n5.如有版权问题，请致电客服：400-000-0000，我们将及时处理。");
		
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
	 * This callback and the two below it do nothing when called.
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

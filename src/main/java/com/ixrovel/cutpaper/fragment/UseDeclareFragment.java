/*
 * Shows a read-only screen of fixed usage and payment text, and turns the shared title bar into a
 * titled bar with a back button. onCreateView fills the text view, onStart sets the bar, and the
 * back button pops the fragment back stack. The text-change callbacks do nothing.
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

public class UseDeclareFragment extends Fragment implements View.OnClickListener, TextWatcher {
	private static final String TAG = UseDeclareFragment.class.getSimpleName();
	
	/**
	 * Holds the hosting activity, taken once in onCreate.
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
		
		((TextView)getActivity().findViewById(R.id.bar_title)).setText(R.string.bar_use_declare_title);
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		// Clicks on the back button come to onClick below.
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
		View view = inflater.inflate(R.layout.use_declare_view, container, false);

		TextView textView = (TextView)view.findViewById(R.id.use_declare_detail);
		// The text is written in code rather than taken from a string resource, so a change to it
		// needs a code change.
		textView.setText("当前版本号:2.0\n\n使用顺序：注册→付费→使用\n\n付费方法：有支付宝的伙伴请在App在线支付平台付费，付费后自动授权开通。没有支付宝的伙伴，请到示例公司官网（www.vendor-site.example）选择其它方式付费（个人账户或公司账户皆可），付费后致电客服，可立即开通权限。另外：如需发票，需要加收交易额6%的税费和20元的发票邮寄费。\n\n功能概述：\n\n1.剪报可扩大和缩小。\n\n2.剪报可全屏及横屏。\n\n3.可对常用剪报进行收藏或搜索。\n\n4.滚烫资讯及时推送(有红色字体时代表有最新剪报,同时过时剪报会删除)。\n\n5.一键下载所有剪报的方法：点击剪报大厅，再点击右上角的“一键下载”即可下载所有系列的剪报。\n\n6.最新推送的剪报下载方法：点击剪报大厅，再点击右上角的“一键下载”即可下载最新推送的剪报。\n\n7.可对App版本进行更新\n\n8.针对中国所有保险公司设立专用版本，注册时选择什么公司下载的剪报就是其公司专用版本。\n\n9.下载剪报流量较大，如果你开启3G网络，请注意3G流量。\n\n10.部分地区因为网络环境和使用设备的关系，剪报下载速度可能会比较慢。");
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			// Pops the top back stack entry, which returns to whichever screen opened this one.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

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

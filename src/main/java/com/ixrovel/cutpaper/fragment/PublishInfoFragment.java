/*
 * Shows a read-only information page. onCreateView inflates the layout and fills its detail
 * TextView with fixed text, onStart sets the bar title and shows a back button, and a back click
 * pops the fragment back stack. The TextWatcher callbacks have empty bodies.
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

public class PublishInfoFragment extends Fragment implements
		View.OnClickListener, TextWatcher {
	private static final String TAG = PublishInfoFragment.class.getSimpleName();

	/**
	 * Host activity, taken in onCreate.
	 */
	private FragmentActivity context;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		context = getActivity();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// set title
		TextView title = (TextView) getActivity().findViewById(R.id.bar_title);
		// The title is set on each start, so it is correct again when this fragment returns to the
		// foreground.
		title.setText(R.string.bar_publish_info_title);
		// set back button visible & listener
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		// onStop does not hide the back button again.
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
		View view = inflater.inflate(R.layout.publish_info_view, container, false);
		// set detail text
		TextView detailText = (TextView) view.findViewById(R.id.publish_info_detail);
		// The page text is a literal in code rather than a string resource, so changing it means
		// editing this call.
		detailText.setText("　　　示例社是中国唯一一家从事保险新闻（报纸）收集与整合的专业性剪报服务机构。整合剪报是为了无限追求客观，力争还原事实，在时间积累中去伪存真。\n"
				+ "　　　同时为保险代理人展业时提供讲事实摆道理的依据，增强视觉感受，力争做到听觉、视觉、触觉，从而提升信任度，达成快速签约的目的。\n\n"
				+ "　　　工欲善其事，必先利其器，——事实，就在您手中！\n\n"
				+ "多：剪报多\n"
				+ "　　　◆报纸种类达200种以上 ，剪报量达10万张以上，细分为《富豪理财系列》、《遗产税法系列》等32个系列(个别公司有27个系列)。\n"
				+ "　　　◆不要眼花缭乱，精挑细选的剪报控制在1000张以内。\n"
				+ "　　　◆10几年来我们只做一件事。\n\n"
				+ "快：展示快\n"
				+ "　　　◆可对常用剪报加以收藏，要点用红笔标注，还可关键字搜索，以便快速精准查找。\n"
				+ "　　　◆熟练后，可1秒钟找到你想要的剪报，可谓闪电节奏！\n\n"
				+ "好：体验好\n"
				+ "　　　◆不定时升级（新剪报加入，过时剪报删除），让您时时掌握滚烫资讯（剪报）。\n"
				+ "　　　◆App支持安卓及IOS系统，主流系统全兼容。\n"
				+ "　　　◆可扩大、缩小、全屏、横屏。\n"
				+ "　　　◆增强视觉感受，做到听觉、视觉、触觉，真正做到客户有欲望购买产品所需的三要素。\n\n"
				+ "省：省成本\n"
				+ "　　　◆展业增员必备信息尽在您手中，不再往返奔波，节省大量时间成本、机会成本、交通成本。\n"
				+ "　　　◆下载后，离线也可看，为您节省流量，做到畅通无阻。\n\n"
				+ "联系我们\n"
				+ "公司名称：示例社\n联系电话：400-000-0000\n"
				+ "邮箱：contact@mail.example\n网址：www.site.example\n公众订阅号：example_account\n"
				+ "地址：示例路1号\n\n");
		return view;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			// Back removes this page and returns to the previous fragment on the stack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * TextWatcher callbacks; each does nothing.
	 */
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}

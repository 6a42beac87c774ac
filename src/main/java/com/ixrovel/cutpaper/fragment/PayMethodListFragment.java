/*
 * Shows one order and pays it through Alipay. onCreate reads the order from the arguments and
 * makes a Handler. The pay button builds the order string and runs PayTask on a new thread, which
 * pulls resultStatus out of the result text and posts it to the Handler. The Handler then writes
 * paid or unpaid into payResult and shows a toast.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ixrovel.cutpaper.R;

/**
 * Pay methods for the order in the arguments TOTAL_FEE, SUBJECT and BODY. The pay action hands the
 * order to Alipay's PayTask and shows its answer: resultStatus 9000 is paid, anything else unpaid.
 */
public class PayMethodListFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = PayMethodListFragment.class.getSimpleName();

	private String totalFee;
	private String subject;
	private String body;
	private TextView payResult;
	/**
	 * Created in onCreate on the main thread, so its messages are handled on that thread, where
	 * the views may be changed.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		totalFee = args.getString("TOTAL_FEE");
		subject = args.getString("SUBJECT");
		body = args.getString("BODY");

		// The no-argument Handler binds to the looper of the thread that creates it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String resultStatus = msg.getData().getString("resultStatus");
				// Any status other than "9000", a missing one included, counts as unpaid.
				int text = "9000".equals(resultStatus) ? R.string.pay_paid : R.string.pay_unpaid;
				payResult.setText(text);
				Toast.makeText(payResult.getContext(), text, Toast.LENGTH_SHORT).show();
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.bar_pay_method_title);
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.list_view_pay_method, container, false);
		((TextView) view.findViewById(R.id.pay_order)).setText(getString(R.string.label_pay_order) + "：" + subject + "\n" + body + "\n金额：" + totalFee + "元");
		// Kept in a field so the Handler can show the result after the payment thread finishes.
		payResult = (TextView) view.findViewById(R.id.pay_result);
		Button payButton = (Button) view.findViewById(R.id.pay_button);
		payButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_button:
			pay();
			break;
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * 支付宝支付（PayTask.pay 不能在主线程调用）
	 */
	private void pay() {
		// Example: subject "A", body "A" and fee "30" give subject="A"&body="A"&total_fee="30".
		final String orderInfo = "subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + totalFee + "\"";
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(getActivity()).pay(orderInfo);
				Log.i(TAG, "pay result=" + result);
				// 结果形如 resultStatus={9000};memo={...};result={...}
				String resultStatus = result.substring(result.indexOf("resultStatus={") + 14, result.indexOf("}"));
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("resultStatus", resultStatus);
				msg.setData(b);
				// Views cannot be touched from this thread, so the status is passed to the Handler
				// instead.
				handler.sendMessage(msg);
			}
		}).start();
	}
}

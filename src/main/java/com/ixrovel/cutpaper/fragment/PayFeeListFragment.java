/*
 * Lists the payment fee choices and starts payment for the one tapped. Each option string from
 * resources is split on "|" into a fee and a label, once to build the row text and again on a tap
 * to build the order, so row positions and feeOptions indexes match. A tap pushes
 * PayMethodListFragment onto the back stack with the fee as TOTAL_FEE and the label as both
 * SUBJECT and BODY, and the bar's back button pops the stack.
 */
package com.ixrovel.cutpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fee options of the online payment, one "fee|label" item of R.array.pay_fee_options a row. A tap
 * opens PayMethodListFragment with the order.
 */
public class PayFeeListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = PayFeeListFragment.class.getSimpleName();

	/**
	 * Filled in onCreate, before onCreateView reads it. Each item needs a non-empty label after
	 * its "|", since both uses index element 1 of the split.
	 */
	private String[] feeOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		feeOptions = getResources().getStringArray(R.array.pay_fee_options);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.bar_pay_fee_title);
		// The bar belongs to the activity and is shared by the screens, so each screen points the
		// back button at itself whenever it starts.
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.list_view_pay_fee, container, false);
		List<String> rows = new ArrayList<String>();
		for (String option : feeOptions) {
			// The bar is escaped because split takes a regular expression, where a bare "|"
			// matches the empty string. Example: "30|Basic" gives fee "30" and label "Basic",
			// shown as "Basic：30元".
			String[] feeAndLabel = option.split("\\|");
			rows.add(feeAndLabel[1] + "：" + feeAndLabel[0] + "元");
		}
		ListView listView = (ListView) view.findViewById(R.id.listView_pay_fee);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is also an index into feeOptions, since rows was built from it in the same
		// order.
		String[] feeAndLabel = feeOptions[position].split("\\|");
		goToPayMethodView(feeAndLabel[0], feeAndLabel[1]);
	}

	private void goToPayMethodView(String payFee, String payLabel) {
		Bundle args = new Bundle();
		args.putString("TOTAL_FEE", payFee);
		args.putString("SUBJECT", payLabel);
		args.putString("BODY", payLabel);

		Fragment payMethodList = new PayMethodListFragment();
		payMethodList.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, payMethodList);
		// The back-stack entry lets back, or the next screen's back button, return to this list.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}
}

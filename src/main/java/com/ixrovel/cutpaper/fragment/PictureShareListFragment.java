/*
 * Lists the clippings that are marked shared and not deleted, and opens one for viewing on a tap.
 * onCreateView reloads the list from T_HALL_PAPER each time the view is built, so the list is
 * current again when the user comes back through the back stack. A row tap passes that row's
 * columns as arguments to PictureShownFragment. The footer buttons and the bar's back button move
 * between screens through the same back stack.
 */
package com.ixrovel.cutpaper.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.adapter.PictureCollectListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.PictureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已分享的剪报列表，仿PictureCollectListFragment；点击打开PictureShownFragment。
 */
public class PictureShareListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = PictureShareListFragment.class.getSimpleName();

	private PictureCollectListViewAdapter adapter;
	private List<PictureInfo> pictureInfoList; // 显示的picture Info list
	private ListView listView;
	/**
	 * Taken in onCreate and given to the adapter as its context.
	 */
	private FragmentActivity context;

	/**
	 * Opened and closed within each prepareData call, and not held open between calls.
	 */
	private SQLiteDatabase db;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		context = this.getActivity();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		// The bar is owned by the activity, so its title, back listener and collect label are set
		// again on every start.
		TextView barTextView = (TextView) getActivity().findViewById(R.id.bar_title);
		barTextView.setText(R.string.action_bar_cutPaper_share_title);
		ImageView actionBack = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		actionBack.setVisibility(View.VISIBLE);
		actionBack.setOnClickListener(this);
		// PictureShownFragment shows this label and hides it when it stops. It is hidden here as
		// well so that the list never shows it.
		TextView isCollected = (TextView) getActivity().findViewById(R.id.bar_is_collected);
		isCollected.setVisibility(View.INVISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Loaded before the adapter is made, because the adapter is given this list.
		prepareData();
		View view = inflater.inflate(R.layout.list_view_collect, container, false);

		listView = (ListView) view.findViewById(R.id.listView_picture);
		// Each PictureInfo in pictureInfoList becomes one row, in query order.
		adapter = new PictureCollectListViewAdapter(context, R.layout.picture_info_data_old, pictureInfoList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Footer：首页、服务、收藏
		view.findViewById(R.id.shouye_collect).setOnClickListener(this);
		view.findViewById(R.id.collect_service).setOnClickListener(this);
		// collect_share opens PictureCollectListFragment.
		view.findViewById(R.id.collect_share).setOnClickListener(this);

		return view;
	}

	private void prepareData() {
		this.pictureInfoList = new ArrayList<PictureInfo>();

		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// Shared rows have IS_SHARED 'YES'. Rows with any IS_DELETED other than 0 are left out. An
		// empty result gives an empty list.
		Cursor c = db.rawQuery("SELECT * FROM T_HALL_PAPER where IS_SHARED = 'YES' AND IS_DELETED = 0", null);
		while (c.moveToNext()) {
			PictureInfo pictureInfo = new PictureInfo();
			// getColumnIndex looks each column up by name, so the column order in the table does
			// not matter.
			pictureInfo.setSid(c.getInt(c.getColumnIndex("SID")));
			pictureInfo.setPictureName(c.getString(c.getColumnIndex("PICTURE_NAME")));
			pictureInfo.setBelongToPaper(c.getString(c.getColumnIndex("BELONG_TO_MYPAPER")));
			pictureInfo.setHallSid(c.getInt(c.getColumnIndex("HALL_SID")));
			pictureInfo.setChecked(c.getString(c.getColumnIndex("CHECKED")));
			pictureInfo.setIsShared(c.getString(c.getColumnIndex("IS_SHARED")));
			pictureInfo.setSharedInfo(c.getString(c.getColumnIndex("SHARED_INFO")));
			pictureInfo.setShareCount(c.getLong(c.getColumnIndex("SHARE_COUNT")));
			pictureInfo.setIsRecommended(c.getString(c.getColumnIndex("IS_RECOMMENDED")));
			pictureInfoList.add(pictureInfo);
		}
		// Both are closed once all rows are copied, so the list keeps no open cursor.
		c.close();
		db.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position matches pictureInfoList because the adapter was built on that same list.
		PictureInfo eachPictureInfo = this.pictureInfoList.get(position);
		// SID, BELONG_TO_MYPAPER, SHARED_INFO and PICTURE_NAME are the keys PictureShownFragment
		// reads. SID also names the picture's database file.
		Bundle args = new Bundle();
		args.putInt("SID", eachPictureInfo.getSid());
		args.putString("BELONG_TO_MYPAPER", eachPictureInfo.getBelongToPaper());
		args.putInt("HALL_SID", eachPictureInfo.getHallSid());
		args.putString("IS_SHARED", eachPictureInfo.getIsShared());
		args.putString("SHARED_INFO", eachPictureInfo.getSharedInfo());
		args.putString("PICTURE_NAME", eachPictureInfo.getPictureName());

		Fragment pictureShown = new PictureShownFragment();
		pictureShown.setArguments(args);
		gotoView(pictureShown);
	}

	private void gotoView(Fragment fragment) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, fragment);
		// With the entry on the back stack, back returns here and this list's view is built again.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shouye_collect:
			gotoView(new CutPaperHomeFragment());
			break;
		case R.id.collect_service:
			gotoView(new CutPaperServiceListFragment());
			break;
		case R.id.collect_share:
			gotoView(new PictureCollectListFragment());
			break;
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}

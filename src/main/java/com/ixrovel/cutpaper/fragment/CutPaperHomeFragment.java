/*
 * Runs the cut-paper home screen. onCreate reads the device's machine code. Each onStart shows the
 * action bar, reads the user and company tied to that code, and then starts refreshHall, so the
 * server request carries the company just read. The series list is fetched and parsed on a worker
 * thread, then written into T_HALL through DbUtils.db on the UI thread. Each button opens a
 * fragment in realtabcontent, passing the company and user name in its arguments.
 */
package com.ixrovel.cutpaper.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cutpaper.DbUtils;
import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.util.MachineCodeCreater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cut-paper home: picture search, the hall, series downloads, and the footer with collect,
 * service and share.
 */
public class CutPaperHomeFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = CutPaperHomeFragment.class.getSimpleName();

	private EditText searchText;
	private String userName;
	private String companyName;
	/**
	 * The machine code used as the lookup key for both T_USER and T_COMPANY.
	 */
	private String tmDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		tmDevice = MachineCodeCreater.getMachineCode(getActivity());
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.action_bar_cutPaper_home_title);
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.INVISIBLE);
		readUser();
		refreshHall();
	}

	/**
	 * Reads the server's series list in a background thread and posts it back to the UI thread,
	 * which writes it into T_HALL; a row already there keeps its local IS_DELETED.
	 */
	private void refreshHall() {
		// Created on the calling thread, which is the UI thread when called from onStart, so
		// posted work and the database writes run there.
		final Handler handler = new Handler();
		// Before the device is registered the company is null, and it is sent as an empty
		// companyName parameter.
		final String company = companyName == null ? "" : companyName;
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(BuildConfig.SERVER_URL + "/mobile/seriesInfo4Json!list4Client.action?type=mobile&companyName="
							+ URLEncoder.encode(company, "UTF-8")).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Reads the body in 1 KB chunks until read returns -1, then decodes the whole
					// buffer as UTF-8, so a multi-byte character split across two chunks still
					// decodes correctly.
					byte[] data = new byte[1024];
					int len;
					while ((len = in.read(data)) != -1) {
						out.write(data, 0, len);
					}
					in.close();
					// The body must be a JSON object with an array in dataMap. Anything else
					// throws, the catch below handles it, and T_HALL is left unchanged.
					final JSONArray series = new JSONObject(new String(out.toByteArray(), "UTF-8")).getJSONArray("dataMap");
					handler.post(new Runnable() {
						public void run() {
							updateHall(series);
						}
					});
				} catch (Exception e) {
					// Any failure, whether network or JSON, is only logged, and T_HALL keeps what
					// it already holds.
					Log.e(TAG, "****服务器端连接失败", e);
				}
			}
		}).start();
	}

	private void updateHall(JSONArray series) {
		for (int i = 0; i < series.length(); i++) {
			JSONObject item = series.optJSONObject(i);
			String sid = item.optString("appSid");
			// INSERT OR REPLACE swaps out the row with the same SID. The COALESCE subquery reads
			// the old IS_DELETED before the swap, so a local delete survives. Only a new SID takes
			// the server's isDelete, which is 0 when the field is missing.
			DbUtils.db.execSQL("INSERT OR REPLACE INTO T_HALL (SID, SERIES_NAME, SERIES_CODE, CREATE_DATE, UPDATE_DATE, IS_DELETED)"
					+ " VALUES (?, ?, ?, ?, ?, COALESCE((SELECT IS_DELETED FROM T_HALL WHERE SID = ?), ?))",
					new Object[] { sid, item.optString("seriesName"), item.optString("seriesCode"), item.optString("createDate"),
							item.optString("updateDate"), sid, item.optInt("isDelete") });
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.cutpaper_home, container, false);
		searchText = (EditText) view.findViewById(R.id.home_search_text);
		int[] clickable = { R.id.home_search_btn, R.id.home_hall, R.id.home_series_download,
				R.id.home_collect, R.id.home_service, R.id.home_share };
		for (int id : clickable) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	/**
	 * Reads this device's user and company, both null until the device is registered.
	 */
	private void readUser() {
		// Opens its own helper on each call and closes the database at the end. The first call on
		// a device creates the tables through onCreate.
		CutPaperHallDbHelper cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		SQLiteDatabase db = cutPaperHallDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT USER_NAME FROM T_USER WHERE MACHINE_CODE = ?", new String[] { tmDevice });
		// Only the first matching row is used, and with no matching row the field becomes null.
		userName = c.moveToNext() ? c.getString(0) : null;
		c.close();
		c = db.rawQuery("SELECT COMPANY_NAME FROM T_COMPANY WHERE MACHINE_CODE = ?", new String[] { tmDevice });
		companyName = c.moveToNext() ? c.getString(0) : null;
		c.close();
		db.close();
	}

	/**
	 * Opens fragment in realtabcontent with the user's company and name, on the back stack.
	 */
	private void open(Fragment fragment, Bundle args) {
		// Either value may be null, and it is then stored in the Bundle as null.
		args.putString("COMPANY_NAME", companyName);
		args.putString("USER_NAME", userName);
		fragment.setArguments(args);
		// Using replace with addToBackStack lets Back return to this home screen.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onClick(View v) {
		Bundle args = new Bundle();
		switch (v.getId()) {
		case R.id.home_search_btn:
			args.putString("PICTURE_NAME", searchText.getText().toString());
			open(new PictureSearchListFragment(), args);
			break;
		case R.id.home_hall:
			open(new SeriesListFragment(), args);
			break;
		case R.id.home_series_download:
			open(new SeriesDownloadListFragment(), args);
			break;
		case R.id.home_collect:
			open(new PictureCollectListFragment(), args);
			break;
		case R.id.home_service:
			open(new CutPaperServiceListFragment(), args);
			break;
		case R.id.home_share:
			open(new PictureShareListFragment(), args);
			break;
		default:
			break;
		}
	}
}

/*
 * Shows a screen of rows for publish info, the publish and usage declarations, cache clearing and
 * the device's validity date. onCreate reads "availableDate" from the arguments, and onCreateView
 * shows either that date or a not-authorized message. onStart shows the action bar and sets its
 * title, and it wires the bar's back button to pop the back stack. Clearing the cache first opens
 * a CutPaperHallDbHelper database and collects the SID of every T_HALL_PAPER row flagged
 * IS_DELETED = 1, then closes it. After the user confirms, it deletes the files in the
 * external-storage folder whose numeric base name matches one of those ids.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.adapter.SeriesListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.SeriesInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareAndDeclareListFragment extends Fragment implements
		View.OnClickListener,TextWatcher {

	private static final String TAG = ShareAndDeclareListFragment.class
			.getSimpleName();
	private SeriesListViewAdapter adapter;
	private List<SeriesInfo> seriesInfoList;
	private ListView listView;
	private FragmentActivity context;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	private SQLiteDatabase db;
	/**
	 * Joined with sqliteDir under the external storage root, this gives the folder that is
	 * searched for cached files, such as <external>/cut_paper/mobile_android/new_version.
	 */
	private String projectDir = "cut_paper";
	private String sqliteDir = "mobile_android" + File.separator + "new_version";

	private String availableDate;
	/**
	 * clearCache fills this list, and the confirm-dialog callback reads it later, after the
	 * database has been closed.
	 */
	private List<Integer> picLists = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle; without one, bundle is null and
		// the next line throws.
		Bundle bundle = getArguments(); // 取出传递过来的参数
		availableDate = (String) bundle.get("availableDate");
		// The activity is kept here for the AlertDialog and the Toast that clearCache creates
		// later.
		context = this.getActivity();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		TextView barTitle = (TextView) getActivity().findViewById(
				R.id.bar_title);
		barTitle.setText(R.string.bar_share_and_declare_title);

		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		// The back button is an activity view, so this replaces any listener set by the previous
		// screen; onClick handles its id by popping the back stack.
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

		View view = inflater.inflate(R.layout.list_view_share_and_declare,
				container, false);

		TableRow publishInfo = (TableRow) view
				.findViewById(R.id.publish_info);

		publishInfo.setOnClickListener(this);

		TableRow publishDeclare = (TableRow) view
				.findViewById(R.id.publish_declare);

		publishDeclare.setOnClickListener(this);

		TableRow useDeclare = (TableRow) view
				.findViewById(R.id.use_declare);

		useDeclare.setOnClickListener(this);

		// 清空缓存
		TableRow clearCache = (TableRow) view
				.findViewById(R.id.clear_cache);

		clearCache.setOnClickListener(this);

		TextView availableDateView = (TextView) view
				.findViewById(R.id.field_valid_date);

		// Any non-null, non-empty date is shown after the prefix; null or "" shows the
		// not-authorized text.
		if (availableDate != null && !"".equals(availableDate)
				&& availableDate.length() > 0) {
			availableDateView.setText("使用期限：" + availableDate);
		} else {
			availableDateView.setText("设备未授权");
		}
		
		TableRow availableDateTr = (TableRow) view
				.findViewById(R.id.valid_date);
		
		availableDateTr.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish_info:
			gotoPublishInfoView();
			break;
		case R.id.publish_declare:
			gotoPublishDeclareView();
			break;
		case R.id.use_declare:
			gotoUseDeclareView();
			break;
		case R.id.clear_cache:
			clearCache();
			break;
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		}
	}

	private void gotoPublishInfoView() {
		Fragment publishInfo = new PublishInfoFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// No tag is given, and the transaction goes on the back stack, so Back returns to this
		// list.
		ft.replace(R.id.realtabcontent, publishInfo);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoPublishDeclareView() {
		Fragment publishDeclare = new PublishDeclareFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, publishDeclare);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoUseDeclareView() {
		Fragment useDeclare = new UseDeclareFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, useDeclare);
		ft.addToBackStack(null);
		ft.commit();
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * 删除文件夹下文件名（不含扩展名）在picLists中的文件
	 */
	private static void deleteFilesByDirectory(File directory,
			List picLists) {
		// If the folder is missing or is not a directory, nothing is deleted.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				// The name is split on a literal dot, so element 0 is the text before the first
				// dot: "1024.jpg" gives "1024", and "1024" with no extension also gives "1024".
				String[] fileNames = item.getName().split("\\.");
				// With no ids to match, every file is skipped.
				if (picLists.size() == 0) {
					continue;
				}
				Integer fileId;
				try {
					// Names such as "cover.png" throw NumberFormatException here and are skipped;
					// "0042.jpg" parses to 42.
					fileId = Integer.valueOf(fileNames[0]);
				} catch (NumberFormatException e) {
					// 文件名不是数字，不是缓存图片
					continue;
				}
				for (int i = 0; i < picLists.size(); i++) {
					// equals compares Integer values, not references, so an id from the cursor
					// matches the parsed name. The loop stops at the first match, and the result
					// of delete is not checked.
					if (picLists.get(i).equals(fileId)) {
						item.delete();
						break;
					}
				}
			}
		}
	}

	private void clearCache() {
		// A fresh list on each call keeps ids from an earlier call from piling up.
		picLists = new ArrayList<Integer>();
		// 初始化数据库连接
		this.cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		// The db field set here is the connection that queryDeletePic uses, so it must be opened
		// before that call.
		db = cutPaperHallDbHelper.getWritableDatabase();
		// 初始化数据库连接 结束
		Cursor c = queryDeletePic();
		while (c.moveToNext()) {
			// SID is read from the SELECT * result, and each flagged row adds one id.
			picLists.add(c.getInt(c.getColumnIndex("SID")));
		}
		if (c != null) {
			c.close();
		}
		// The database can be closed before the dialog appears, because the confirm callback needs
		// only picLists and not the connection.
		db.close();
		cutPaperHallDbHelper.close();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cache)
				.setMessage(R.string.confirm_clear_cache)
				.setPositiveButton(
						R.string.confirm_button,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The folder is rebuilt from the external storage root when the
								// user confirms, not when the list is collected.
								String storeForder = Environment
										.getExternalStorageDirectory().toString()
										+ File.separator
										+ projectDir
										+ File.separator + sqliteDir;
								deleteFilesByDirectory(new File(storeForder),
										picLists);
								// The toast is shown whether or not any file matched or was
								// deleted.
								Toast.makeText(context,
										R.string.clear_cache_popup_msg,
										Toast.LENGTH_SHORT).show();

							}
						}).setNegativeButton(R.string.cancel_button, null)
				.show();
	}
	
	/**
	 * 获取删除过的看过的作品列表
	 */
	public Cursor queryDeletePic() {
		// This works only while db is open, which is between the open and close steps in
		// clearCache.
		return db.rawQuery(
				"SELECT * FROM T_HALL_PAPER WHERE IS_DELETED = 1", null);
	}
	
}

/*
 * Shows the locally stored series list and lets the user open a series or fetch the files that are
 * still missing. onCreateView first reads T_HALL_CHECKED, creating it when absent, and then T_HALL
 * into lists that feed SeriesListViewAdapter. A tap on a row records the series in T_HALL_CHECKED
 * and replaces this fragment with PictureListFragment. The download button starts a worker thread
 * that fetches the server's picture list and keeps each picture that has neither a local .sqlite
 * file nor a deleted T_HALL_PAPER row. The thread posts a result string to the Handler built in
 * onCreateView, which closes the progress dialog and then shows an alert or opens
 * FileDownloadFragment. Every database method opens its own helper, stores the connection in the
 * shared db field and closes it before returning.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.adapter.CustomSwipeListView;
import com.ixrovel.cutpaper.adapter.SeriesListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.entity.SeriesCheckedInfo;
import com.ixrovel.cutpaper.entity.SeriesInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesListFragment extends Fragment implements View.OnClickListener,
		TextWatcher {

	private final static String TAG = SeriesListFragment.class.getSimpleName();
	private CustomSwipeListView listView;
	/**
	 * Holds the rows of T_HALL whose IS_DELETED is 0, in cursor order; list positions match
	 * adapter positions, so onItemClick indexes this list directly.
	 */
	private List<SeriesInfo> seriesInfoList;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	/**
	 * Shared by every query method and open only between a getWritableDatabase call and the close
	 * in the method that made it, so querySeries, queryDeletedPic, querySeriesChecked and
	 * queryEachSeriesChecked must be called inside that window.
	 */
	private SQLiteDatabase db;
	private FragmentActivity context;
	private SeriesListViewAdapter adapter;
	/**
	 * Formats CREATE_DATE and UPDATE_DATE for T_HALL_CHECKED rows, which therefore keep only the
	 * day, in year-month-day order.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private List<SeriesCheckedInfo> seriesCheckedInfoList;
	private String companyName = "";
	private String userName = "";
	/**
	 * Created on the UI thread in downloadFiles and dismissed by the handler for every message it
	 * receives.
	 */
	private ProgressDialog pd;
	/**
	 * Built in onCreateView and used by the download thread, so downloadFiles depends on
	 * onCreateView having run first.
	 */
	private Handler handler;
	/**
	 * downloadFiles appends the company name to this URL, URL-encoded; the reply is parsed as JSON
	 * with a dataMap array.
	 */
	private String tHallPaperUrl =  BuildConfig.SERVER_URL + "/mobile/pictureInfo4Json!listAllImage.action?type=mobile&companyName=";
	
	/**
	 * Cleared and refilled from the worker thread on each download run.
	 */
	private List<PictureInfo> tHallPaperList = new ArrayList<PictureInfo>();
	private String projectDir = "cut_paper";
	/**
	 * Together with projectDir this names the folder cut_paper/mobile_android/new_version under
	 * external storage, where checkFileExists looks for <sid>.sqlite files.
	 */
	private String sqliteDir = "mobile_android" + File.separator + "new_version";
	/**
	 * Replaced with a new list on each run; gotoDownloadFragment reads it after the handler
	 * receives NEED_TO_DOWNLOAD.
	 */
	private List<PictureInfo> downloadList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		context = getActivity();
		// get fragment data
		companyName = getArguments().getString("COMPANY_NAME", "");
		userName = getArguments().getString("USER_NAME");
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// get action bar component
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		// get bar title component
		TextView barTitle = (TextView) getActivity().findViewById(R.id.bar_title);
		// show hall title
		barTitle.setText(R.string.action_bar_cutPaper_hall_title);

		// add back button
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		// The back button, the download image and the download label all go to onClick.
		backBtn.setOnClickListener(this);

		TextView isCollectedView = (TextView) getActivity().findViewById(
				R.id.bar_is_collected);
		isCollectedView.setVisibility(View.GONE);

		LinearLayout downloadLayout = (LinearLayout) getActivity()
				.findViewById(R.id.download_linearLayout);
		downloadLayout.setVisibility(View.VISIBLE);

		ImageView downloadImage = (ImageView) getActivity().findViewById(
				R.id.download_image);
		downloadImage.setVisibility(View.VISIBLE);
		downloadImage.setOnClickListener(this);

		TextView download = (TextView) getActivity().findViewById(
				R.id.bar_download);
		download.setText(R.string.label_bar_download);
		download.setVisibility(View.VISIBLE);
		download.setOnClickListener(this);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
			// Undoes what onStart showed in the shared action bar; the collected label ends up
			// INVISIBLE here, whereas onStart sets it GONE.
			TextView isCollectedView = (TextView) getActivity().findViewById(
					R.id.bar_is_collected);
			isCollectedView.setVisibility(View.INVISIBLE);
		LinearLayout downloadLayout = (LinearLayout) getActivity()
		.findViewById(R.id.download_linearLayout);
		downloadLayout.setVisibility(View.GONE);
		ImageView downloadImage = (ImageView) getActivity().findViewById(R.id.download_image);
		downloadImage.setVisibility(View.GONE);
		TextView download = (TextView) getActivity().findViewById(R.id.bar_download);
		download.setVisibility(View.GONE);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// The checked list must be loaded before initListView builds the adapter, which receives
		// both lists.
		prepareCheckedData();
		// get series information from database
		prepareData();
		// show series information in series view
		View view = inflater.inflate(R.layout.list_view_series, container,
				false);
		listView = (CustomSwipeListView) view.findViewById(R.id.listView_series);
		initListView();
		
		// Created on the UI thread, so messages from the download thread are handled there, where
		// dialogs and fragment transactions can be used.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Each message closes the dialog first; a message with no result, such as the
				// empty one sent after an exception, does nothing else.
				pd.dismiss();
				String result = msg.getData().getString("result");
				if(result != null && "NET_ERROR".equals(result)){
					new AlertDialog.Builder(context).setMessage(R.string.net_error)
					.setPositiveButton(R.string.confirm_button, null).show();
				}else if(result != null && "NO_NEED_TO_DOWNLOAD".equals(result)){
					new AlertDialog.Builder(context).setTitle(R.string.no_need_to_download_title)
					.setMessage(R.string.no_need_to_download)
					.setPositiveButton(R.string.confirm_button, null).show();
				}else if(result != null && "WITHOUT_SDCARD".equals(result)){
					new AlertDialog.Builder(context).setMessage(R.string.without_sdcard)
					.setPositiveButton(R.string.confirm_button, null).show();
				}else if(result != null && "NEED_TO_DOWNLOAD".equals(result)){
					gotoDownloadFragment();
				}
				super.handleMessage(msg);
			}
		};
		return view;
	}
	
	private void initListView(){
		adapter = new SeriesListViewAdapter(context, R.layout.series_info_data, seriesInfoList, seriesCheckedInfoList);
		listView.setAdapter(adapter);
		// Returning false lets the list still handle the touch, so item clicks are still
		// delivered.
		listView.setOnTouchListener(new View.OnTouchListener() {
			int beginX = 0;
			int endX = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch event turns clicking back on; only a wide enough release turns it off
				// again before the click fires.
				setCanClickFlag(true);
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						beginX = (int)event.getX();
					case MotionEvent.ACTION_UP:
						endX = (int) event.getX();
						// a horizontal swipe is not treated as a click
						if(Math.abs(endX-beginX) > 30){
							setCanClickFlag(false);
						}
						break;
				}
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isCanClickFlag()){
					SeriesInfo eachSeriesInfo = seriesInfoList.get(position);
					// Records the series as opened before navigating, since the transaction
					// replaces this fragment.
					updateSeriesCheckedData(eachSeriesInfo);
					gotoPictureInfoView(eachSeriesInfo);
				}
			}
		});
		listView.setTextFilterEnabled(true);
		listView.setOnCreateContextMenuListener(this);
	}
	
	private void prepareData(){
		seriesInfoList = new ArrayList<SeriesInfo>();
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// query sqlite and collect series that are not deleted
		Cursor c = querySeries();
		while (c.moveToNext()) {
			// Deleted series stay in T_HALL but are skipped here, so they never reach the adapter.
			if (c.getInt(c.getColumnIndex("IS_DELETED")) == 0) {
				SeriesInfo seriesInfo = new SeriesInfo();
				seriesInfo.setSid(c.getInt(c.getColumnIndex("SID")));
				seriesInfo.setSeriesName(c
						.getString(c.getColumnIndex("SERIES_NAME")));
				seriesInfo.setCreateDate(c.getString(c
						.getColumnIndex("CREATE_DATE")));
				seriesInfo.setIsDelete(c.getInt(c.getColumnIndex("IS_DELETED")));
				seriesInfo.setSeriesCode(c.getString(c
						.getColumnIndex("SERIES_CODE")));
				seriesInfo
						.setUpdateDate(c.getString(c
								.getColumnIndex("UPDATE_DATE")));
				seriesInfoList.add(seriesInfo);
			}
		}
		c.close();
		db.close();
	}

	public Cursor querySeries() {
		return db.rawQuery("SELECT * FROM T_HALL", null);
	}
	
	public Cursor queryDeletedPic(int sid) {
		// Any returned row means the picture with this SID is marked deleted locally;
		// checkIsPicDelete only tests whether a row exists.
		return db.rawQuery("SELECT * FROM T_HALL_PAPER WHERE SID = ? and IS_DELETED = 1", new String[]{String.valueOf(sid)});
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
	
	public void prepareCheckedData(){
		seriesCheckedInfoList = new ArrayList<SeriesCheckedInfo>();
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// Creating the table on first use lets the SELECT below run on a fresh database; SID is
		// the primary key, so each series is stored at most once.
		String sql = "CREATE TABLE IF NOT EXISTS T_HALL_CHECKED (SID INTEGER PRIMARY KEY, SERIES_CODE TEXT, SERIES_NAME TEXT, CREATE_DATE TEXT,UPDATE_DATE TEXT)";
		db.execSQL(sql);
		Cursor c = querySeriesChecked();
		while (c.moveToNext()) {
				SeriesCheckedInfo seriesCheckedInfo = new SeriesCheckedInfo();
				seriesCheckedInfo.setSid(c.getInt(c.getColumnIndex("SID")));
				seriesCheckedInfo.setSeriesName(c.getString(c.getColumnIndex("SERIES_NAME")));
				seriesCheckedInfo.setCreateDate(c.getString(c.getColumnIndex("CREATE_DATE")));
				seriesCheckedInfo.setSeriesCode(c.getString(c.getColumnIndex("SERIES_CODE")));
				seriesCheckedInfo.setUpdateDate(c.getString(c.getColumnIndex("UPDATE_DATE")));
				seriesCheckedInfoList.add(seriesCheckedInfo);
		}
		c.close();
		db.close();
	}
	
	public Cursor querySeriesChecked() {
		return db.rawQuery("SELECT * FROM T_HALL_CHECKED",null);
	}
	
	public void updateSeriesCheckedData(SeriesInfo eachSeriesInfo){
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		Cursor c = queryEachSeriesChecked(eachSeriesInfo);
		// The body runs only when the cursor has no row, and the break ends it after one pass, so
		// a series not yet recorded is inserted once and an existing row keeps its dates.
		while (!c.moveToNext()) {
			ContentValues cv = new ContentValues();
			cv.put("SID", eachSeriesInfo.getSid());
			cv.put("SERIES_NAME", eachSeriesInfo.getSeriesName());
			cv.put("SERIES_CODE", eachSeriesInfo.getSeriesCode());
			cv.put("CREATE_DATE", sdf.format(new Date()));
			cv.put("UPDATE_DATE", sdf.format(new Date()));
			db.insert("T_HALL_CHECKED", null, cv);
			break;
		}
		c.close();
		db.close();
	}
	
	public Cursor queryEachSeriesChecked(SeriesInfo eachSeriesInfo) {
		// The SID is an integer and is joined straight into the SQL text.
		return db.rawQuery("SELECT * FROM T_HALL_CHECKED WHERE SID = " + eachSeriesInfo
				.getSid(), null);
	}

	private void gotoPictureInfoView(SeriesInfo eachSeriesInfo) {
		Integer sid = eachSeriesInfo.getSid();
		String seriesName = eachSeriesInfo.getSeriesName();
		Bundle args = new Bundle();
		// PictureListFragment receives the series and the user details under these keys.
		args.putInt("HALL_SID", sid);
		args.putString("SERIES_NAME", seriesName);
		args.putString("COMPANY_NAME", companyName);
		args.putString("USER_NAME", userName);
		Fragment pictureList = new PictureListFragment();
		pictureList.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, pictureList);
		// Adding to the back stack lets the back button return to this list.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			// Pops the top back stack entry, which leaves this fragment.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.download_image:
			downloadFiles();
			break;
		case R.id.bar_download:
			downloadFiles();
			break;
		}
	}
	
	public void downloadFiles(){
		// The dialog appears before the thread starts, and the handler dismisses it whatever the
		// outcome.
		pd = ProgressDialog.show(context, "", "正在打开。。。");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = tHallPaperUrl + URLEncoder.encode(companyName, "UTF-8");
					// May throw after posting NET_ERROR; the catch below then sends the empty
					// message.
					String tHallPaperResStr = getResponse(url);
					tHallPaperList.clear();
					tHallPaperJsonToList(tHallPaperResStr);
					// An empty list, which is also what a failed JSON parse leaves, is reported as
					// nothing to download.
					if(tHallPaperList != null && tHallPaperList.size() > 0){
						String sdcardState = Environment.getExternalStorageState();
						if(sdcardState.equals(Environment.MEDIA_MOUNTED)){
							File forder = new File(Environment.getExternalStorageDirectory().toString() + File
									.separator + projectDir + File.separator + sqliteDir);
							// Creates the target folder ahead of time, so FileDownloadFragment has
							// a place for its files.
							if (!forder.exists())
								forder.mkdirs();
							downloadList = new ArrayList<PictureInfo>();
							for(PictureInfo pictureInfo : tHallPaperList){
								// Example: a picture with sid 57 is skipped when 57.sqlite already
								// exists or when T_HALL_PAPER has a deleted row with SID 57;
								// otherwise it is queued. checkIsPicDelete opens and closes the
								// database once for each picture.
								if(!checkFileExists(pictureInfo) && !checkIsPicDelete(pictureInfo)){
									downloadList.add(pictureInfo);
								}
							}
							if(downloadList.size() > 0){
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("result", "NEED_TO_DOWNLOAD");
								msg.setData(b);
								handler.sendMessage(msg);
							}else{
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("result", "NO_NEED_TO_DOWNLOAD");
								msg.setData(b);
								handler.sendMessage(msg);
							}
						}else{
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("result", "WITHOUT_SDCARD");
							msg.setData(b);
							handler.sendMessage(msg);
						}
					}else{
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("result", "NO_NEED_TO_DOWNLOAD");
						msg.setData(b);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败", e);
					// A message with no result only closes the progress dialog.
					handler.sendEmptyMessage(0);
				}
			}

		}).start();
	}

	/**
	 * Reads the whole body in 1024-byte chunks and decodes it as UTF-8, returning an empty string
	 * when the entity has no content stream. A new client is made per call, so its connection
	 * manager is shut down in finally.
	 */
	public String getResponse(String url) throws Exception{
		InputStream input = null;
		ByteArrayOutputStream out = null;
		String responseStr = "";
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			input = httpEntity.getContent();
			if (input != null) {
				byte[] data = new byte[1024];
				out = new ByteArrayOutputStream();
				int len;
				while (-1 != (len = input.read(data))) {
					out.write(data, 0, len);
				}
				responseStr = new String(out.toByteArray(), "UTF-8");
			}
			// The streams are closed here and again in finally; closing a closed stream a second
			// time is harmless for these stream types.
			if (out != null) {
				out.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "NET_ERROR");
			msg.setData(b);
			// Guards against calls made before onCreateView has set up the handler.
			if(handler != null){
				handler.sendMessage(msg);
			}
			// NET_ERROR has already been posted; the empty message the caller's catch adds only closes
			// the dialog again.
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		return responseStr;
	}
	
	/**
	 * Fields missing from an entry become empty strings through optString. An appSid or setAppSid
	 * that is not an integer makes Integer.valueOf throw, which ends the loop and keeps the
	 * entries added so far. Example: appSid "57" with setAppSid "3" gives sid 57, hall sid 3 and
	 * image name 57.png.
	 */
	private void tHallPaperJsonToList(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.optJSONArray("dataMap");
			if(jsonArray != null){
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject item = jsonArray.getJSONObject(i);
					String pictureName = item.optString("pictureName");
					String appSid = item.optString("appSid");
					String pictureNo = item.optString("pictureNo");
					String setAppSid = item.optString("setAppSid");
					String status = item.optString("status");
					PictureInfo pictureInfo = new PictureInfo();
					// Each downloaded entry starts unchecked, not deleted and not tied to a paper.
					pictureInfo.setBelongToPaper("NO");
					pictureInfo.setHallSid(Integer.valueOf(setAppSid));
					pictureInfo.setImageName(appSid + ".png");
					pictureInfo.setIsDelete(0);
					pictureInfo.setPictureName(pictureName);
					pictureInfo.setPictureNo(pictureNo);
					pictureInfo.setSid(Integer.valueOf(appSid));
					pictureInfo.setStatus(status);
					pictureInfo.setChecked("NO");
					tHallPaperList.add(pictureInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean checkFileExists(PictureInfo pictureInfo){
		// Example: sid 57 is looked up as 57.sqlite in the folder that downloadFiles creates.
		String sqliteFile = pictureInfo.getSid().toString() + ".sqlite";
		File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + projectDir + File.separator + sqliteDir
				+ File.separator + sqliteFile);
		return file.exists();
	}
	
	public boolean checkIsPicDelete(PictureInfo pictureInfo){
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		boolean isPicDelete = false;
		Cursor c = queryDeletedPic(pictureInfo.getSid());
		// Only the presence of a first row matters, so the loop stops after at most one step.
		while (c.moveToNext()) {
			isPicDelete = true;
			break;
		}
		c.close();
		db.close();
		return isPicDelete;
	}
	
	private void gotoDownloadFragment(){
		// The bundle list holds a single element, the whole downloadList, under DOWNLOAD_LIST.
		ArrayList list = new ArrayList();
		list.add(downloadList);
		Bundle args = new Bundle();
		args.putParcelableArrayList("DOWNLOAD_LIST", list);
		args.putString("DOWN_TITLE", "所有文件");
		args.putBoolean("NEED_TO_UPDATE_HALL_DB", true);
		Fragment fileDownload = new FileDownloadFragment();
		fileDownload.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, fileDownload);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Starts false; the touch listener writes it on every event and the item click listener reads
	 * it.
	 */
	private boolean canClickFlag;

	public boolean isCanClickFlag() {
		return canClickFlag;
	}

	public void setCanClickFlag(boolean canClickFlag) {
		this.canClickFlag = canClickFlag;
	}
}

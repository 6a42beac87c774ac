/*
 * Downloads a series of picture files on the tap of a start button. A worker thread checks that
 * external storage is mounted, then asks a server whether this device's machine code may download.
 * If allowed, it may rewrite the local T_HALL_PAPER rows for the listed pictures, then hands the
 * list to FileDownloadManage and polls it until it reports completion. Three Handlers made in
 * onCreateView bring results back to the UI. The UI and the workers share the flags
 * passPermission, checkPermissionFinished, serviceSuccess and downloadFinished, and a tap after a
 * complete download only reports DOWNLOAD_FINISH.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.util.FileDownloadManage;
import com.ixrovel.cutpaper.util.MachineCodeCreater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The TextWatcher callbacks are empty; all behaviour comes from onClick, which handles the start
 * button and the action-bar back button.
 */
public class FileDownloadFragment extends Fragment implements View.OnClickListener, TextWatcher
{
	private static final String TAG = FileDownloadFragment.class.getSimpleName();
	
	private FragmentActivity context = null;
	private View view = null;
	private SQLiteDatabase db;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	
	/**
	 * projectDir and sqliteDir are joined under the external storage root in downloadSeriesSqlite,
	 * giving the local folder <external>/cut_paper/mobile_android/new_version.
	 */
	private String projectDir = "cut_paper";
	private String sqliteDir = "mobile_android" + File.separator + "new_version";
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long fileSize = 0;
	/**
	 * The server folder mirrors the local sub-path, so each file is fetched from and stored under
	 * the same relative location.
	 */
	private String sqliteForderUrl = BuildConfig.SERVER_URL + "/mobile_android/new_version/";
	
	/**
	 * The machine code is appended directly after machineCode= to form the full check URL.
	 */
	private String checkPermissionUrlTmp = BuildConfig.SERVER_URL + "/permissionManage!checkMachineCode.action?machineCode=";
	

	private List<PictureInfo> downloadList = null;
	private FileDownloadManage fileDownloadManager = null;
	/**
	 * The Handlers stay null until onCreateView runs, which is why every sendMessage call below is
	 * guarded by a null check.
	 */
	private Handler handler = null;
	private Handler downloadFinishHandler = null;
	private Handler msgHandler = null;
	
	private ProgressDialog progressDialog = null;
	
	private boolean passPermission = false;
	/**
	 * This is volatile because doSeriesDownload polls it while another thread sets it; without
	 * that, the polling loop might never see the change.
	 */
	private volatile boolean checkPermissionFinished = false;
	/**
	 * getResponse sets this to false on any exception, so a network failure can be told apart from
	 * a plain refusal.
	 */
	private boolean serviceSuccess = true;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd"); 
	
	private String downloadTitle;
	
	private boolean needToUpdateHallDb;
	
	/**
	 * This becomes true only after every file has downloaded with enough storage; from then on a
	 * tap shows DOWNLOAD_FINISH instead of downloading again.
	 */
	private boolean downloadFinished = false;
	
	private String tmDevice;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The first element of the DOWNLOAD_LIST parcelable list is itself cast to the List of
		// pictures, so the caller must wrap the list in that way.
		downloadList = (List) getArguments().getParcelableArrayList("DOWNLOAD_LIST").get(0);
		downloadTitle = getArguments().getString("DOWN_TITLE");
		needToUpdateHallDb = getArguments().getBoolean("NEED_TO_UPDATE_HALL_DB");
		tmDevice = MachineCodeCreater.getMachineCode(context);
		Log.d(TAG, "********机器码： " + tmDevice);
	}
	
	/**
	 * passPermission becomes true only when the JSON field "result" equals "1". An empty response,
	 * a parse error or any other value leaves it false. checkPermissionFinished is set after the
	 * try block in every case, so the caller's wait always ends. The caller must reset the flags
	 * before calling this.
	 */
	public void checkUserPermission()
	{
		//打开新线程检查用户权限
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String checkPermissionUrl = checkPermissionUrlTmp + tmDevice;
					
					// On failure getResponse returns an empty string, so the length check skips
					// parsing and serviceSuccess carries the error instead.
					String resultStr = getResponse(checkPermissionUrl);
					if(resultStr != null && resultStr.length() > 0)
					{
						String newUserResutl = getResult(resultStr);
						if(newUserResutl != null && "1".equals(newUserResutl))
						{
							passPermission = true;
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "*******验证用户权限出错", e);
				}
				checkPermissionFinished = true;
			}
		}).start();
	}
	
	/**
	 * Reads the whole response body into memory in 1024-byte chunks and decodes it as UTF-8. Any
	 * exception sets serviceSuccess to false and yields an empty string. A new client is made for
	 * each call, and its connection manager is shut down in the finally block.
	 */
	public String getResponse(String url)
	{
		String responseStr = "";
		InputStream in = null;
    	ByteArrayOutputStream out = null;
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResp = httpClient.execute(httpGet);
			HttpEntity entity = httpResp.getEntity();
			in = entity.getContent();
			// A null body returns an empty string but leaves serviceSuccess true, so the caller
			// treats it as no permission rather than a network error.
			if(in == null) return responseStr;
			byte[] data = new byte[1024];
			int len = -1;
			out = new ByteArrayOutputStream();
			while ((len = in.read(data)) != -1)
			{
				out.write(data, 0, len);
			}
			responseStr = new String(out.toByteArray(), "UTF-8");
		}
		catch (ClientProtocolException e)
		{
			serviceSuccess = false;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			serviceSuccess = false;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			serviceSuccess = false;
			e.printStackTrace();
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		return responseStr;
	}
	
	@Override
	public void onStart()
	{
		Log.d(TAG, "onStart");
		super.onStart();
		
		// The host activity must be an ActionBarActivity. The bar views are looked up in the
		// activity's layout, not in this fragment's view.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.show();
		TextView barTitle = (TextView) getActivity().findViewById(R.id.bar_title);
		barTitle.setText(R.string.bar_seriesDownload_title);
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView isCollected = (TextView) getActivity().findViewById(R.id.bar_is_collected);
		isCollected.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * JSONObject.getString throws when the key is missing. The exception is logged and rethrown,
	 * so the caller's catch leaves passPermission false.
	 */
	public String getResult(String jsonStr) throws Exception
	{
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			String result = json.getString("result");
			return result;
		}
		catch (Exception e)
		{
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
	}
	
	@Override
	public void onStop()
	{
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		view = inflater.inflate(R.layout.series_download, container, false);
		
		Button seriesDownloadStart = (Button) view.findViewById(R.id.series_download_start);
		seriesDownloadStart.setOnClickListener(this);
		
		TextView seriesNameLabel = (TextView) view.findViewById(R.id.series_name_label);
		seriesNameLabel.setText(downloadTitle);
		
		TextView totalFileField = (TextView) view.findViewById(R.id.file_size_field);
		// The list size is shown as the total before any download starts; the progress handler
		// later replaces it with the manager's own count.
		totalFileField.setText("" + downloadList.size());
		
		// This Handler is passed to FileDownloadManage. It ignores what each message contains and
		// just refreshes the total, finished and percent fields from the manager. It is bound to
		// the thread that runs onCreateView.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(fileDownloadManager != null)
				{
					int totalFileAmount = fileDownloadManager.getTotalFileAmount();
					int finishFileAmount = fileDownloadManager.getFinishFileAmount();
					int finishPercent = fileDownloadManager.getFinishPercent();
					
					TextView fileSizeField = (TextView) view.findViewById(R.id.file_size_field);
					fileSizeField.setText("" + totalFileAmount);
					
					TextView fileDownloadField = (TextView) view.findViewById(R.id.file_download_field);
					fileDownloadField.setText("" + finishFileAmount);
					
					TextView fileDownloadPercentField = (TextView) view.findViewById(R.id.file_download_percent_field);
					fileDownloadPercentField.setText("" + finishPercent + "%");
				}
			}	
		};
		
		// Any message relabels the start button as finished; it is sent only after a complete
		// download.
		downloadFinishHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Button seriesDownloadStart = (Button) view.findViewById(R.id.series_download_start);
				seriesDownloadStart.setText(R.string.series_download_finish);
			}
		};
		
		// The dialog is dismissed first, so every result, even an unknown or missing one, closes
		// it. Only the five known codes also show an alert.
		msgHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				
				Bundle b = msg.getData();
				String result = b.getString("result");
				if(result != null && "NET_ERROR".equals(result))
				{
					new AlertDialog.Builder(context).setMessage(R.string.pictureList_net_error)
							.setPositiveButton(R.string.confirm_button, null).show();
				}
				else if(result != null && "NOT_ENOUGH_STORE".equals(result))
				{
					new AlertDialog.Builder(context).setMessage(R.string.not_enough_store)
					.setPositiveButton(R.string.confirm_button, null).show();
				}
				else if(result != null && "DOWNLOAD_FINISH".equals(result))
				{
					new AlertDialog.Builder(context).setTitle(R.string.download_finished_title).setMessage(R.string.download_finished_content)
					.setPositiveButton(R.string.confirm_button, null).show();
				}
				else if(result != null && "WITHOUT_SDCARD".equals(result))
				{
					new AlertDialog.Builder(context).setMessage(R.string.without_sdcard)
					.setPositiveButton(R.string.confirm_button, null).show();
				}
				else if(result != null && "NO_PERMISSION_TO_DOWNLOAD".equals(result))
				{
					new AlertDialog.Builder(context).setMessage(R.string.no_permission_to_download)
					.setPositiveButton(R.string.confirm_button, null).show();
				}
				super.handleMessage(msg);
			}
		};
		
		return view;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.series_download_start:
				progressDialog = ProgressDialog.show(context, "", "正在下载。。。");
				progressDialog.show();
				
				// doSeriesDownload blocks while it polls, so it runs off the UI thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						doSeriesDownload();
					}
				}).start();
				break;
			case R.id.bar_action_back:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			default:
				break;
		}
	}
	
	/**
	 * For each picture, the existing row is read first to keep the user-owned columns
	 * BELONG_TO_MYPAPER, CHECKED, IS_SHARED and SHARED_INFO. The row is then deleted and inserted
	 * again with the new server fields plus the kept values. Missing values default to "NO",
	 * except SHARED_INFO, which may stay null.
	 */
	private void updateCutPaperHallDB()
	{
		if(downloadList == null || downloadList.size() <= 0) return;
		//更新数据库
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		
		// 创建T_HALL_PAPER表
		String sqlCreateTHallPaper = "CREATE TABLE IF NOT EXISTS T_HALL_PAPER " 
				+ "(SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, "
				+ "PICTURE_NAME TEXT, IMAGE_NAME TEXT, HALL_SID INTEGER, BELONG_TO_MYPAPER TEXT, CHECKED TEXT, "
				+ "IS_SHARED TEXT, SHARED_INFO TEXT)";
		// The table must exist before queryTHallPaper runs; otherwise the SELECT would fail on a
		// fresh database.
		db.execSQL(sqlCreateTHallPaper);
		
		for (int i = 0; i < downloadList.size(); i++)
		{
			// A fresh object is made on each pass, so a picture with no stored row reads all nulls
			// and falls back to the defaults.
			PictureInfo orgPictureInfo = new PictureInfo();
			PictureInfo pictureInfo = downloadList.get(i);
			Cursor cPictureInfo = queryTHallPaper(pictureInfo.getSid().toString());
			// SID is the primary key, so there is at most one row; only its first row is read.
			if(cPictureInfo.moveToNext())
			{
				orgPictureInfo.setSid(cPictureInfo.getInt(cPictureInfo.getColumnIndex("SID")));
				orgPictureInfo.setBelongToPaper(cPictureInfo.getString(cPictureInfo.getColumnIndex("BELONG_TO_MYPAPER")));
				orgPictureInfo.setChecked(cPictureInfo.getString(cPictureInfo.getColumnIndex("CHECKED")));
				orgPictureInfo.setIsShared(cPictureInfo.getString(cPictureInfo.getColumnIndex("IS_SHARED")));
				orgPictureInfo.setSharedInfo(cPictureInfo.getString(cPictureInfo.getColumnIndex("SHARED_INFO")));
			}
			if(cPictureInfo != null) cPictureInfo.close();
			
			// Deleting and then inserting replaces the row. For example, a stored CHECKED value of
			// "YES" is carried over, while a picture new to the table gets "NO".
			db.delete("T_HALL_PAPER", "SID=?", new String[] { pictureInfo.getSid().toString() });
			
			ContentValues values = new ContentValues();
			values.put("SID", pictureInfo.getSid());
			values.put("IS_DELETED", pictureInfo.getIsDelete());
			values.put("PICTURE_NO", pictureInfo.getPictureNo());
			values.put("PICTURE_NAME", pictureInfo.getPictureName());
			values.put("IMAGE_NAME", pictureInfo.getImageName());
			values.put("HALL_SID", pictureInfo.getHallSid());
			values.put("BELONG_TO_MYPAPER", orgPictureInfo.getBelongToPaper() == null ? "NO" : orgPictureInfo.getBelongToPaper());
			values.put("CHECKED", orgPictureInfo.getChecked() == null ? "NO": orgPictureInfo.getChecked());
			values.put("IS_SHARED", orgPictureInfo.getIsShared() == null ? "NO" : orgPictureInfo.getIsShared());
			values.put("SHARED_INFO", orgPictureInfo.getSharedInfo());
			db.insert("T_HALL_PAPER", null, values);
		}
		
		// The database is closed here and the field is set to null, so queryTHallPaper works only
		// inside the loop above.
		if (db != null)
		{
			db.close();
			db = null;
		}
	}
	
	/**
	 * This uses the db field opened by updateCutPaperHallDB and must not be called after it is
	 * closed.
	 */
	private Cursor queryTHallPaper(String sid)
	{
		return db.rawQuery("SELECT * FROM T_HALL_PAPER where SID = ?", new String[] { sid });
	}
	
	private void doSeriesDownload()
	{
		//判断sdcard是否挂载
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Message msg = new Message();
	        Bundle b = new Bundle();
	        b.putString("result", "WITHOUT_SDCARD");
	        msg.setData(b);
	        if(msgHandler != null) msgHandler.sendMessage(msg);
			return;
		}
		
		if(!downloadFinished)
		{
			// The flags are reset on every tap so a result from an earlier check cannot leak into
			// this one.
			passPermission = false;
			checkPermissionFinished = false;
			serviceSuccess = true;
			//检查用户权限
			checkUserPermission();
			//阻塞直到检查完成
			while(!checkPermissionFinished)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					Log.d(TAG, "*******休眠失败", e);
				}
			}
			
			// A network failure is checked before permission because a failed request also leaves
			// passPermission false.
			if(!serviceSuccess)
			{
				Message msg = new Message();
		        Bundle b = new Bundle();
		        b.putString("result", "NET_ERROR");
		        msg.setData(b);
		        if(msgHandler != null) msgHandler.sendMessage(msg);
				return;
			}
			
			// When permission is granted, the database update runs on this worker. The file
			// transfer and its polling then move to a new thread, and doSeriesDownload returns.
			if(passPermission)
			{
				if(needToUpdateHallDb)
				{
					// 更新CutPaperHall表
					updateCutPaperHallDB();
				}
				
				//下载珍图
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						//下载db文件
						downloadSeriesSqlite();
						
						// This polls every 500 ms. If no manager was created, for example because
						// the list is empty or an exception occurred, the loop exits at once.
						while(fileDownloadManager != null && !fileDownloadManager.isDownloadFinished())
						{
							try
							{
								Thread.sleep(500);
							}
							catch (Exception e)
							{
								Log.d(TAG, "*******休眠失败", e);
							}
						}
						
						// Success needs enough storage and finished equal to total, for example 10
						// of 10. With 9 of 10 and enough storage the result is NET_ERROR.
						if(fileDownloadManager != null && fileDownloadManager.getEnoughStrore()
								&& fileDownloadManager.getFinishFileAmount() == fileDownloadManager.getTotalFileAmount())
						{
							progressDialog.dismiss();
							downloadFinished = true;
							if(downloadFinishHandler != null) downloadFinishHandler.sendEmptyMessage(0);
						}
						else
						{
							// When fileDownloadManager is null, the condition below is false and
							// the result code becomes NOT_ENOUGH_STORE.
							Message msg = new Message();
					        Bundle b = new Bundle();
					        // A file that failed to download is reported as a network error.
					        b.putString("result", fileDownloadManager != null && fileDownloadManager.getEnoughStrore() ? "NET_ERROR" : "NOT_ENOUGH_STORE");
					        msg.setData(b);
					        if(msgHandler != null) msgHandler.sendMessage(msg);
						}
					}
				}).start();
			}
			else
			{
				//取消下载
				cancelDownload();
			}
		}
		else
		{
			Message msg = new Message();
	        Bundle b = new Bundle();
	        b.putString("result", "DOWNLOAD_FINISH");
	        msg.setData(b);
	        if(msgHandler != null) msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Reached when the server answered but its result was not "1"; the alert shown is the
	 * no-permission message.
	 */
	private void cancelDownload()
	{
		Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("result", "NO_PERMISSION_TO_DOWNLOAD");
        msg.setData(b);
        if(msgHandler != null) msgHandler.sendMessage(msg);
	}
	
	/**
	 * Builds the local folder path and starts FileDownloadManage with the list, that folder, the
	 * server folder URL, the value 3 and the progress handler. If storage is not mounted or the
	 * list is empty, fileDownloadManager keeps its previous value.
	 */
	private void downloadSeriesSqlite()
	{
		try
		{
			//如果sdcard存在，下载文件
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && downloadList != null && downloadList.size() > 0)
			{
				String storeForder = Environment.getExternalStorageDirectory().toString()
						+ File.separator + projectDir + File.separator + sqliteDir;
				
				fileDownloadManager = new FileDownloadManage(downloadList, storeForder, sqliteForderUrl, 3, handler);
				fileDownloadManager.doFileDownload();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "******下载出错", e);
			e.printStackTrace();
			// Ends the caller's wait, which otherwise never sees the download finish.
			fileDownloadManager = null;
		}
	}

	/**
	 * No-op callbacks required by the TextWatcher interface.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	@Override
	public void afterTextChanged(Editable s)
	{
	}
}

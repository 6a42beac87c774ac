/*
 * Lets the user download one series' SQLite file, but only after a server accepts this device's
 * machine code, and shows the download's progress on screen. onCreate reads SID, SERIES_NAME and
 * SERIES_CODE from the arguments and builds the download URL and the file name from SID.
 * onCreateView wires the start button and a Handler that redraws the size and percent fields from
 * the current FileDownloadAsyncTask. doSeriesDownload resets three flags, starts
 * checkUserPermission on a background thread and polls checkPermissionFinished. passPermission and
 * serviceSuccess, set by that thread and by getResponse, then choose between an error dialog, a
 * refusal dialog or downloadSeriesSqlite. updateSeriesDownloadCheckedData records the series in
 * T_HALL_DOWNLOAD_CHECKED at most once per SID.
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
import com.ixrovel.cutpaper.util.FileDownloadAsyncTask;
import com.ixrovel.cutpaper.util.MachineCodeCreater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SeriesDownloadFragment extends Fragment implements View.OnClickListener, TextWatcher {
	private static final String TAG = SeriesDownloadFragment.class.getSimpleName();
	
	private FragmentActivity context;
	private SQLiteDatabase db;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	
	/**
	 * Set from getInt("SID") in onCreate; it keys the download URL, the local file name and the
	 * database row.
	 */
	private Integer sid = null;
	
	private String seriesName = "";
	private String seriesCode = "";
	
	/**
	 * The local file sits under the external storage root as cut_paper/series_sqlite/<sid>.sqlite.
	 */
	private String projectDir = "cut_paper";
	private String seriesSqliteDir = "series_sqlite";
	
	/**
	 * With SID 42 this becomes "42.sqlite", and sqliteServiceUrl becomes SERVER_URL +
	 * "/mobile_android/42.sqlite".
	 */
	private String sqliteFile = "";
	
	private View view;
	
	/**
	 * Held as fields by downloadSqliteFromServer, which closes both in its finally block.
	 */
	private InputStream is = null;
	private OutputStream os = null;
	
	/**
	 * Filled from the response's Content-Length in getSqliteFromService, which is negative when
	 * the server sends no length.
	 */
	private long fileSize = 0l;

	private String sqliteServiceUrl;
	private String sqliteForderUrl = BuildConfig.SERVER_URL + "/mobile_android/";
	
	/**
	 * The machine code is appended to this as-is in checkUserPermission.
	 */
	private String checkPermissionUrlTmp = BuildConfig.SERVER_URL + "/permissionManage!checkMachineCode.action?machineCode=";
	
	private ProgressDialog pd;
		
	private String tmDevice;
	
	private Handler handler = null;
	
	private FileDownloadAsyncTask task;
	
	private boolean passPermission = false;
	
	/**
	 * The checking thread writes passPermission, and serviceSuccess via getResponse, before this
	 * volatile flag, so a thread that reads it as true also sees those values.
	 */
	private volatile boolean checkPermissionFinished = false;
	
	/**
	 * Starts true for each download and is cleared by getResponse on any exception.
	 */
	private boolean serviceSuccess = true;
	
	/**
	 * Gives day-precision stamps for CREATE_DATE and UPDATE_DATE.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		this.context = getActivity();
		
		// The arguments Bundle must be set before the fragment is created, since all three values
		// come from it.
		this.sid = getArguments().getInt("SID");
		
		this.seriesName = getArguments().getString("SERIES_NAME");
		
		this.seriesCode = getArguments().getString("SERIES_CODE");
		
		this.sqliteServiceUrl = sqliteForderUrl + sid.toString() + ".sqlite";
		this.sqliteFile = sid.toString() + ".sqlite";
		
		tmDevice = MachineCodeCreater.getMachineCode(context);
		
		Log.d(TAG, "********机器码： " + tmDevice);
		
	}
		

	/**
	 * Runs the request off the calling thread. passPermission turns true only when the server's
	 * "result" is exactly "1".
	 */
	public void checkUserPermission() {
		
		    new Thread (new Runnable() {
			
				@Override
				public void run() {
					try {
						String checkPermissionUrl = checkPermissionUrlTmp + tmDevice;
						
						String resultStr = getResponse(checkPermissionUrl);
						
						// getResponse returns an empty string on failure, so parsing is skipped
						// and passPermission stays false.
						if (resultStr != null && resultStr.length() > 0) {
							String newUserResutl = getResult(resultStr);
							
							if (newUserResutl != null && "1".equals(newUserResutl)) {
								passPermission = true;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "*******验证用户权限出错", e);
					}
					
					// Placed after the try so it runs after success or any exception, which lets
					// the polling loop in doSeriesDownload end.
					checkPermissionFinished = true;
				}
			}).start();	    
		
		
	}
	
	/**
	 * Reads the whole body into memory in 1 KB chunks and decodes it as UTF-8. It returns "" when
	 * there is no content stream or any exception occurs, and clears serviceSuccess in the
	 * exception case.
	 */
	public String getResponse(String url) {
		HttpClient httpClient = null;
		HttpGet httpGet;
		HttpResponse response;
		HttpEntity httpEntity;
			
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		
		String responseStr = "";
		
		try {
			try {
				httpClient = new DefaultHttpClient();
				httpGet = new HttpGet(url);
				response = httpClient.execute(httpGet);
					
				httpEntity = response.getEntity();
				is = httpEntity.getContent();
					
				if (is != null) {
					byte [] data = new byte[1024];
					bout = new ByteArrayOutputStream();
						
					int len = 0;
	
					while( (len = is.read(data)) != -1) {
						bout.write(data, 0, len);
					}
						
					responseStr = new String(bout.toByteArray(), "UTF-8");
				}
			} catch (ClientProtocolException e) {
				serviceSuccess = false;
				e.printStackTrace();
			} catch (IOException e) {
				serviceSuccess = false;
				e.printStackTrace();
			} catch (Exception e) {
				serviceSuccess = false;
				e.printStackTrace();
			} finally {
				if (bout != null) {
					try {
						bout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Shutting down the connection manager releases the connection, since each call
				// builds its own client.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		} catch(Exception e) {
			throw e;
		}
		
		return responseStr;
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");

		super.onStart();
		// The title and back button belong to the activity's layout, not this fragment's view, so
		// they are looked up through getActivity().
		TextView barTitle = (TextView)getActivity().findViewById(R.id.bar_title);
		barTitle.setText(R.string.bar_seriesDownload_title);
		
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}
		
	/**
	 * Expects a JSON object with a "result" field, so {"result":"1"} yields "1". Malformed JSON or
	 * a missing key is logged and rethrown, and checkUserPermission catches it.
	 */
	public String getResult(String json) throws Exception{
		try {
			JSONObject jsonObj = new JSONObject(json);
			String result = jsonObj.getString("result");
			return result;
		} catch(Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");

		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		view = inflater.inflate(R.layout.series_download, container, false);
		Button seriesDownloadStart = (Button)view.findViewById(R.id.series_download_start);
		seriesDownloadStart.setOnClickListener(this);
		
		TextView seriesNameLabel = (TextView)view.findViewById(R.id.series_name_label);
		seriesNameLabel.setText(seriesName);
		
		// Created on the UI thread, so handleMessage may touch the views. Each message rereads the
		// sizes from task.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				
				// Sizes above 1 MiB (1,048,576 bytes) are shown in whole MB with truncation, so
				// 5,500,000 bytes shows as 5MB.
				if (task.getFileSize() > 0 && task.getFileSize() > (1024 * 1024)) {
					int totalSize = task.getFileSize() / (1024*1024);
					int downloadSize = task.getDownloadedSize() / (1024*1024);
					
					int sizePercent = task.getProgress();
					
					TextView fileSizeField = (TextView)view.findViewById(R.id.file_size_field);
					fileSizeField.setText(String.valueOf(totalSize) + "MB");
					
					TextView fileDownloadField = (TextView)view.findViewById(R.id.file_download_field);
					fileDownloadField.setText(String.valueOf(downloadSize) + "MB");
					
					TextView fileDownloadPercentField = (TextView)view.findViewById(R.id.file_download_percent_field);
					fileDownloadPercentField.setText(String.valueOf(sizePercent) + "%");
				} else if (task.getFileSize() > 0 && task.getFileSize() <= (1024 * 1024)) {
					int totalSize = task.getFileSize() / 1024 ;
					int downloadSize = task.getDownloadedSize() / 1024 ;
					
					int sizePercent = task.getProgress();
					
					TextView fileSizeField = (TextView)view.findViewById(R.id.file_size_field);
					fileSizeField.setText(String.valueOf(totalSize) + "KB");
					
					TextView fileDownloadField = (TextView)view.findViewById(R.id.file_download_field);
					fileDownloadField.setText(String.valueOf(downloadSize) + "KB");
					
					TextView fileDownloadPercentField = (TextView)view.findViewById(R.id.file_download_percent_field);
					fileDownloadPercentField.setText(String.valueOf(sizePercent) + "%");
				}
			}
		};
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// The start button and the activity's back button share this listener. Back pops the
		// fragment back stack.
		switch(v.getId()) {
		case R.id.series_download_start:
			doSeriesDownload();
			
			break;
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}
	
	private void doSeriesDownload() {
		
		// Reset so that a later press does not reuse the outcome of the previous check.
		passPermission = false;
		checkPermissionFinished = false;
		serviceSuccess = true;
		
		pd = ProgressDialog.show(context, "", "正在下载。。。");
		pd.show();
		
		checkUserPermission();
		
		// wait for the permission check thread to finish
		while (!checkPermissionFinished) {
			try {
				Thread.sleep(100);
			} catch(Exception e) {
				Log.d(TAG, "*******休眠失败", e);
			}						
		}
		
		// A service failure takes precedence over the permission result, so a failed request shows
		// the service error rather than the refusal.
		if (!serviceSuccess) {
			pd.dismiss();
			new AlertDialog.Builder(context).setMessage(R.string.not_work_service)
			.setPositiveButton(R.string.confirm_button, null).show();
		} else if (passPermission) {
			downloadSeriesSqlite();
			
			
			// The watcher dismisses the progress dialog once the task reports it has finished. It
			// ends at once if task is null.
			new Thread( new Runnable() {
				
				@Override
				public void run() {
					while (task != null && !task.getDownloadFinished()) {
						try {
							Thread.sleep(100);
						} catch(Exception e) {
							Log.d(TAG, "*******休眠失败", e);
						}						
					}
					
					pd.dismiss();
				}
			}).start();
			
		} else {
			// The server answered but did not return "1", so the user sees the no-permission
			// dialog.
			pd.dismiss();
			this.cancelDownload();
		}
		
	}
	
	private void cancelDownload() {
		new AlertDialog.Builder(context).setMessage(R.string.no_permission_to_download)
		.setPositiveButton(R.string.confirm_button, null).show();
	}
	
	/**
	 * Needs mounted external storage; otherwise a dialog is shown and nothing is downloaded.
	 * Exceptions are only logged, which leaves task unchanged.
	 */
	private void downloadSeriesSqlite() {
		
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				final File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + projectDir + File.separator + seriesSqliteDir + File.separator + sqliteFile);
				// Any earlier copy is deleted and an empty file is created, so the task always
				// writes into a fresh file.
				if (file.exists()) {
					file.delete();
				}
				
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				
				if (!file.exists()) {
					file.createNewFile();
				}
				
				// The view and handler are passed so the task can report progress back to
				// handleMessage.
				task = new FileDownloadAsyncTask(context, sqliteServiceUrl, 1, file, view, handler);
				task.execute();
				
			} else {
				new AlertDialog.Builder(context).setMessage(R.string.without_sdcard)
				.setPositiveButton(R.string.confirm_button, null).show();
			}
			
		} catch(Exception e) {
			Log.e(TAG, "******下载出错", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a writable database and inserts a row only when none exists for this SID, so repeated
	 * calls keep a single row. Both date columns get today's date, and the cursor and database are
	 * closed afterwards.
	 */
	public void updateSeriesDownloadCheckedData() {
		this.cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		
		Cursor c = queryEachSeriesDownloadChecked();
		if (!c.moveToNext()) {
			ContentValues cv = new ContentValues();
			cv.put("SID", this.sid);
			cv.put("SERIES_NAME", this.seriesName);
			cv.put("SERIES_CODE", this.seriesCode);
			cv.put("CREATE_DATE", sdf.format(new Date()));
			cv.put("UPDATE_DATE", sdf.format(new Date()));
			
			db.insert("T_HALL_DOWNLOAD_CHECKED", null, cv);
		}
		c.close();
		db.close();
	}
	
	/**
	 * Relies on db having been opened by updateSeriesDownloadCheckedData. The SID is written into
	 * the SQL as a number.
	 */
	public Cursor queryEachSeriesDownloadChecked() {
		return db.rawQuery("SELECT * FROM T_HALL_DOWNLOAD_CHECKED WHERE SID = " + this.sid,null);
	}
	
	/**
	 * Downloads synchronously on the calling thread. It streams the body from getSqliteFromService
	 * into the same path that downloadSeriesSqlite uses, replacing any existing file, in 1 KB
	 * chunks.
	 */
	private void downloadSqliteFromServer() {
		
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				is = this.getSqliteFromService();
					
				if (is != null) {
						
					final File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + projectDir + File.separator + seriesSqliteDir + File.separator + sqliteFile);
					if (file.exists()) {
						file.delete();
					}
					
					if (!file.exists()) {
						file.createNewFile();
					}
					
					os = new FileOutputStream(file);
						
					if (os != null) {
						byte[] data = new byte[1024];
						int len = 0;
						while((len = is.read(data)) != -1) {
							os.write(data, 0, len);
						}
					}
						
				}
			} catch(Exception e) {
				Log.e(TAG, "******下载剪报出错", e);
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.d(TAG, "**********sdcard not exists");
		}
		
		
	}
	
	/**
	 * Executes the GET and records the length before returning the live content stream, which the
	 * caller must close. Network errors propagate to the caller.
	 */
	private InputStream getSqliteFromService() throws Exception{
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(this.sqliteServiceUrl);
		HttpResponse response = httpClient.execute(httpGet);
		
		HttpEntity httpEntity = response.getEntity();
		fileSize = httpEntity.getContentLength();
		
		
		return httpEntity.getContent();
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

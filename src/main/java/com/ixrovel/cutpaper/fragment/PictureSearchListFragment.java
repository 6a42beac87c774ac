/*
 * Searches pictures by name and opens the one the user taps. onCreate fetches server matches for
 * the company, picture name and user on a background thread and blocks until it ends. The matches
 * are stored in the local T_HALL_PAPER table, keeping each row's local flags. onCreateView then
 * reads the matching local rows into a swipe list. A tap starts a worker thread that checks
 * whether the picture's local SQLite file holds its image; if not, it checks this device's
 * permission and downloads the file. If all went well it marks the row CHECKED and opens
 * PictureShownFragment. The worker thread and the UI share the outcome flags and the progress
 * dialog, and failures reach the UI as handler messages whose "result" string picks a dialog.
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
import android.widget.TextView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.adapter.CustomSwipeListView;
import com.ixrovel.cutpaper.adapter.PictureSearchListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.util.FileDownloadManage;
import com.ixrovel.cutpaper.util.MachineCodeCreater;
import com.ixrovel.cutpaper.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PictureSearchListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

	private static final String TAG = PictureSearchListFragment.class.getSimpleName();

	private FragmentActivity context;
	/**
	 * Rows shown by the list, filled by prepareData from local rows with IS_DELETED 0; onItemClick
	 * indexes it by the tapped position because the adapter is built over this same list.
	 */
	private List<PictureInfo> pictureInfoList;
	private PictureSearchListViewAdapter adapter;
	private CustomSwipeListView listView;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	private SQLiteDatabase db;
	/**
	 * The tapped row, written on the UI thread and read by the worker thread, downloadSeriesSqlite
	 * and showPicture.
	 */
	private PictureInfo clickPictureInfo;
	/**
	 * Search term from the arguments; every query, delete and server request wraps or encodes it,
	 * for example "%flower%" in the LIKE patterns.
	 */
	private String pictureName = "";
	/**
	 * Shared between the UI thread and the picture thread; the picture thread dismisses it and
	 * then sets it to null.
	 */
	private ProgressDialog pd;
	/**
	 * Together with sqliteDir this names the folder under external storage that holds one
	 * "<sid>.sqlite" file per picture.
	 */
	private String projectDir = "cut_paper";
	private String sqliteDir = "mobile_android" + File.separator + "new_version";
	private FileDownloadManage fdm;
	/**
	 * Set only when the permission service answers with result "1"; the picture thread resets it
	 * for each tap.
	 */
	private boolean passPermission = false;
	private boolean checkPermissionFinished = false;
	/**
	 * Cleared by getResponse on any network failure and by failed or partial downloads; it gates
	 * marking and showing the picture.
	 */
	private boolean serviceSuccess = true;
	private String tmDevice;
	/**
	 * Copied from the download manager once a download ends; false makes the picture thread post
	 * NOT_ENOUGH_STORE.
	 */
	boolean enoughStrore = true;
	/**
	 * matchFileSize appends the picture SID to this URL.
	 */
	private String fileSizeUrl = BuildConfig.SERVER_URL + "/mobile/"
			+ "pictureInfo4Json!getSqliteSize.action?type=mobile&appSid=";

	private Handler handler = null;
	/**
	 * checkUserPermission appends this device's machine code to this URL.
	 */
	private String checkPermissionUrlTmp = BuildConfig.SERVER_URL + "/"
			+ "permissionManage!checkMachineCode.action?machineCode=";
	/**
	 * Base folder URL handed to FileDownloadManage for fetching the picture files.
	 */
	private String sqliteForderUrl = BuildConfig.SERVER_URL + "/"
			+ "mobile_android/new_version/";
	private boolean downloadFinished = false;
	private String companyName;
	private String userName;
	/**
	 * connectService appends the encoded company, picture and user names to this field itself.
	 */
	private String tHallPaperUrl = BuildConfig.SERVER_URL + "/mobile/" + "pictureInfo4Json!list4ClientWhenSearch_v11.action?type=mobile&companyName=";
	private List<PictureInfo> tHallPaperList = new ArrayList<PictureInfo>();
	/**
	 * Records that the download branch already marked the row CHECKED, so the final step does not
	 * run the UPDATE a second time.
	 */
	private boolean markPictureCheck;
	/**
	 * Volatile because the server thread writes it while onCreate polls it from another thread.
	 */
	private volatile boolean serviceFinished = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		this.context = this.getActivity();
		// Read with no default, unlike the company and user names, which fall back to empty
		// strings.
		this.pictureName = getArguments().getString("PICTURE_NAME");
		this.companyName = getArguments().getString("COMPANY_NAME", "");
		this.userName = getArguments().getString("USER_NAME", "");
		this.tmDevice = MachineCodeCreater.getMachineCode(this.context);
		// Blocks here, polling every 200 ms until the server thread's finally block sets
		// serviceFinished, so the local table is refreshed before onCreateView reads it; a failed
		// request still ends the wait.
		this.connectService();
		while(!this.serviceFinished) {
			try {
				Thread.sleep(200);
			} catch(Exception e) {
				Log.e(TAG, "休眠失败");
			}			
		}
		Log.d(TAG, "onCreate End");
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// 修改标题栏内容
		((ActionBarActivity) this.getActivity()).getSupportActionBar().show();
		TextView title = (TextView) getActivity().findViewById(R.id.bar_title);
		title.setText(R.string.bar_pictureSearch_title);
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(ImageView.VISIBLE);
		backBtn.setOnClickListener(this);
		TextView starBtn = (TextView) getActivity().findViewById(
				R.id.bar_is_collected);
		starBtn.setVisibility(View.INVISIBLE);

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
		// 准备数据
		this.prepareData();
		// 生成view
		View view = inflater.inflate(R.layout.list_view_picture, container,
				false);
		this.listView = (CustomSwipeListView) view
				.findViewById(R.id.listView_picture);
		this.initListView();
		// The handler exists only from here on, so a network error raised by connectService during
		// onCreate posts no NET_ERROR dialog, because getResponse skips sending while handler is
		// null.
		this.handler = new Handler() {
			// Maps the "result" code to a dialog; NEED_TO_DOWNLOAD, a null result or an unknown
			// code shows nothing beyond dismissing the progress dialog.
			public void handleMessage(android.os.Message msg) {
				// Read once: the picture thread sets pd to null once it is done with it.
				ProgressDialog shownPd = pd;
				if(shownPd != null) {
					shownPd.dismiss();
				}
				String result = msg.getData().getString("result");
				if (result != null && "NET_ERROR".equals(result)) {
					AlertDialog.Builder netErrorDialog = new AlertDialog.Builder(
							context)
							.setMessage(R.string.pictureList_net_error)
							.setPositiveButton(R.string.confirm_button, null);
					netErrorDialog.show();
				} else if (result != null
						&& "NO_NEED_TO_DOWNLOAD".equals(result)) {
					AlertDialog.Builder noNeedToDownload = new AlertDialog.Builder(
							context)
							.setTitle(R.string.no_need_to_download_title)
							.setMessage(
									R.string.no_need_to_download)
							.setPositiveButton(R.string.confirm_button, null);
					noNeedToDownload.show();
				} else if (result != null && "WITHOUT_SDCARD".equals(result)) {
					AlertDialog.Builder noSdcard = new AlertDialog.Builder(
							context).setMessage(R.string.without_sdcard)
							.setPositiveButton(R.string.confirm_button, null);
					noSdcard.show();
				} else if (result != null
						&& "NEED_TO_DOWNLOAD".equals(result)) {
				} else if (result != null
						&& "NO_PERMISSION_TO_DOWNLOAD".equals(result)) {
					AlertDialog.Builder noPermission = new AlertDialog.Builder(
							context).setMessage(R.string.no_permission_to_download)
							.setPositiveButton(R.string.confirm_button, null);
					noPermission.show();
				} else if (result != null && "NOT_ENOUGH_STORE".equals(result)) {
					AlertDialog.Builder notEnoughStore = new AlertDialog.Builder(
							context)
							.setMessage(R.string.not_enough_store)
							.setPositiveButton(R.string.confirm_button, null);
					notEnoughStore.show();
					
				}
				super.handleMessage(msg);
			}

		};
		return view;

		
	}

	private void initListView() {
		// 为ListView设置adapter
		this.adapter = new PictureSearchListViewAdapter(this.context,
				R.layout.picture_info_data, pictureInfoList);
		this.listView.setAdapter(this.adapter);
		// 设置TextFilter
		this.listView.setTextFilterEnabled(true);
		// 设置单击monitor
		listView.setOnTouchListener(new View.OnTouchListener() {
			int beginX = 0;
			int endX = 0;

			public boolean onTouch(View v, MotionEvent event) {
				// 设置点击标志
				setCanClickFlag(true);
				switch (event.getAction()) {
				// ACTION_DOWN falls through to ACTION_UP, so on a press endX equals beginX and the
				// flag stays true; only on release is the distance measured, for example down at
				// x=100 and up at x=140 gives 40 > 30 and blocks the click.
				case MotionEvent.ACTION_DOWN:
					beginX = (int) event.getX();
				case MotionEvent.ACTION_UP:
					endX = (int) event.getX();
					if (Math.abs(endX - beginX) > 30) {
						// 此时认为是发生了滑动事件
						setCanClickFlag(false);
					}
				default:
					break;
				}
				return false;
			}

		});

		this.listView.setOnItemClickListener(this);
		// The context menu callback below builds no items.
		this.listView.setOnCreateContextMenuListener(this);
	}

	/**
	 * Expects an object with a "dataMap" array; a missing array yields an empty list. Missing keys
	 * read as empty strings, so an empty or non-numeric appSid or setAppSid makes Integer.valueOf
	 * throw into the catch below.
	 */
	private void tHallPaperJsonToList(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.optJSONArray("dataMap");
			this.tHallPaperList = new ArrayList<PictureInfo>();
			if(jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
	
					JSONObject item = jsonArray.getJSONObject(i);
					String pictureName = item.optString("pictureName");
					String appSid = item.optString("appSid");
					String pictureNo = item.optString("pictureNo");
					String setAppSid = item.optString("setAppSid");
					String status = item.optString("status");
					String shareInfo = item.optString("shareInfo");
					String updateDate = item.optString("updateDate");
					String shareCount = item.optString("shareCount");
					String isRecommended = item.optString("isRecommended");
					PictureInfo pictureInfo = new PictureInfo();
					// Server entries carry no local state, so the local flags start as NO and the
					// row as not deleted; updateCutPaperHallDB later restores the flags from any
					// existing local row.
					pictureInfo.setBelongToPaper("NO");
					pictureInfo.setHallSid(Integer.valueOf(setAppSid));
					// The image file is named after the picture SID, for example appSid "42" gives
					// "42.png".
					pictureInfo.setImageName(appSid + ".png");
					pictureInfo.setIsDelete(0);
					pictureInfo.setPictureName(pictureName);
					pictureInfo.setPictureNo(pictureNo);
					pictureInfo.setSid(Integer.valueOf(appSid));
					pictureInfo.setStatus(status);
					pictureInfo.setChecked("NO");
					pictureInfo.setSharedInfo(shareInfo);
					pictureInfo.setIsShared("NO");
					pictureInfo.setUpdateDate(updateDate);
					// A blank share count becomes 0; otherwise the text is parsed, for example
					// "12" gives 12.
					pictureInfo.setShareCount(StringUtils.isBlank(shareCount)?0L:Long.valueOf(shareCount));
					pictureInfo.setIsRecommended(isRecommended);
					this.tHallPaperList.add(pictureInfo);
				}
				Log.i(TAG, "tHallPaperJsonToList tHallPaperList.size="
						+ this.tHallPaperList.size());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A list cut short by a bad entry must not replace the stored matches, so none is kept.
			this.tHallPaperList = new ArrayList<PictureInfo>();
		}
	}

	/**
	 * Runs on its own thread because onCreate runs on the UI thread and the request is network
	 * I/O.
	 */
	private void connectService() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					tHallPaperUrl += URLEncoder.encode(companyName, "UTF-8")
							+ "&pictureName="
							+ URLEncoder.encode(pictureName, "UTF-8")
							+ "&userName="
							+ URLEncoder.encode(userName, "UTF-8");
					String tHallPaperResStr = getResponse(tHallPaperUrl);
					tHallPaperJsonToList(tHallPaperResStr);
					// Writes to the table only when the parsed list is non-empty, so an empty or
					// failed response leaves the stored rows unchanged.
					updateCutPaperHallDB();
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败", e);

				} finally {
					serviceFinished = true;
				}
			}
		}).start();
	}
	/**
	 * Must run after onCreate's refresh so the list reflects the latest server matches; it closes
	 * the database, so later writers open their own.
	 */
	private void prepareData() {
		this.pictureInfoList = new ArrayList<PictureInfo>();
		// 从数据库取数据
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// Ensures the table exists on a first run so the query below cannot fail on a missing
		// table.
		db.execSQL("CREATE TABLE IF NOT EXISTS T_HALL_PAPER (SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, PICTURE_NAME TEXT, IMAGE_NAME TEXT, HALL_SID INTEGER, BELONG_TO_MYPAPER TEXT, CHECKED TEXT, IS_SHARED TEXT, SHARED_INFO TEXT, UPDATE_DATE TEXT, SHARE_COUNT TEXT, IS_RECOMMENDED TEXT)");
		Cursor c = queryPictures();
		while (c.moveToNext()) {
			int isDeleted = c.getInt(c
					.getColumnIndex("IS_DELETED"));
			if (isDeleted == 0) {
				PictureInfo pictureInfo = new PictureInfo();
				pictureInfo.setSid(c.getInt(c
						.getColumnIndex("SID")));
				pictureInfo
						.setPictureName(c.getString(c
								.getColumnIndex("PICTURE_NAME")));
				pictureInfo.setBelongToPaper(c.getString(c
						.getColumnIndex("BELONG_TO_MYPAPER")));
				pictureInfo.setHallSid(c.getInt(c
						.getColumnIndex("HALL_SID")));
				pictureInfo
						.setImageName(c.getString(c
								.getColumnIndex("IMAGE_NAME")));
				pictureInfo.setIsDelete(c.getInt(c
						.getColumnIndex("IS_DELETED")));
				pictureInfo
						.setPictureNo(c.getString(c
								.getColumnIndex("PICTURE_NO")));
				pictureInfo.setChecked(c.getString(c
						.getColumnIndex("CHECKED")));
				pictureInfo.setIsShared(c.getString(c
						.getColumnIndex("IS_SHARED")));
				pictureInfo.setSharedInfo(c.getString(c
						.getColumnIndex("SHARED_INFO")));
				pictureInfo.setUpdateDate(c.getString(c
						.getColumnIndex("UPDATE_DATE")));
				pictureInfo.setShareCount(c.getLong(c
						.getColumnIndex("SHARE_COUNT")));
				pictureInfo.setIsRecommended(c.getString(c
						.getColumnIndex("IS_RECOMMENDED")));
				this.pictureInfoList.add(pictureInfo);
			}
		}
		c.close();
		db.close();
	}

	/**
	 * Upper-casing both sides makes the match case-insensitive, for example "flower" matches "Red
	 * FLOWER 2"; the term is passed as a bound argument rather than pasted into the SQL.
	 */
	public Cursor queryPictures() {
		return db.rawQuery("SELECT * FROM T_HALL_PAPER"
				+ " where upper(PICTURE_NAME) like upper(?)",
				new String[] { "%" + this.pictureName + "%" });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {

		// Ignores the click when the touch listener judged the gesture to be a swipe.
		if (isCanClickFlag()) {
			// Picture files live on external storage, so a tap without mounted storage only shows
			// a dialog.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder noSdcard = new AlertDialog.Builder(
						this.context)
						.setMessage(R.string.without_sdcard)
						.setPositiveButton(R.string.confirm_button, null);
				noSdcard.show();
			} else {
				this.markPictureCheck = false;
				this.clickPictureInfo = this.pictureInfoList.get(position);
				pd = ProgressDialog.show(this.context, "", "正在下载或打开图片。。。");
				pd.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Resets the flags so the outcome of an earlier tap cannot block or allow
						// this one.
						serviceSuccess = true;
						passPermission = true;
						enoughStrore = true;
						// When the local file already holds this picture's image, permission and
						// download are skipped; the flags stay true from the reset, so the row is
						// marked and shown below.
						if (!checkPictureExist(clickPictureInfo)) {
							doPictureDownload();
							// Marks the row right after a successful download and records it in
							// markPictureCheck.
							if (serviceSuccess && passPermission && enoughStrore) {
								updateTHallPaperChecked(clickPictureInfo);
								markPictureCheck = true;
							}
							
							try {
								Thread.sleep(200);
							} catch (Exception e) {
								Log.d(TAG, "*******休眠失败", e);
							}
							if (!enoughStrore) {
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("result", "NOT_ENOUGH_STORE");
								msg.setData(b);
								if (handler != null) {
									handler.sendMessage(msg);
								}
							}
						}
						pd.dismiss();
						pd = null;
						fdm = null;
						// Final gate for both branches: only a run with no network failure,
						// granted permission and enough storage marks and shows the picture.
						if (serviceSuccess && passPermission && enoughStrore) {
							if (!markPictureCheck) {
								updateTHallPaperChecked(clickPictureInfo);
							}
							showPicture(clickPictureInfo);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Runs on the picture thread in this order: permission check, download, a wait for the
	 * download to finish, then copying its outcome into the shared flags.
	 */
	private void doPictureDownload() {
		this.passPermission = false;
		this.checkPermissionFinished = false;
		this.serviceSuccess = true;
		this.enoughStrore = true;
		this.checkUserPermission();
		// getResponse has already cleared serviceSuccess and posted NET_ERROR for the dialog.
		if (!serviceSuccess) {
			pd.dismiss();
		} else if (this.passPermission) {
			// 文件下载
			this.downloadSeriesSqlite();
			// Polls every 500 ms until the manager reports the download finished; a null manager
			// means no download started, so the loop is skipped.
			while (this.fdm != null && !fdm.isDownloadFinished()) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					Log.d(TAG, "*******休眠失败", e);
				}
			}
			if (this.fdm != null) {
				this.enoughStrore = fdm.getEnoughStrore();
				// A picture whose file failed to download is neither checked nor shown.
				if (this.enoughStrore && fdm.getFinishFileAmount() < fdm.getTotalFileAmount()) {
					this.serviceSuccess = false;
				}
			}
			this.downloadFinished = true;

		} else {
			// Permission was refused, so the NO_PERMISSION_TO_DOWNLOAD dialog is requested.
			pd.dismiss();
			this.cancelDownload();
		}
	}

	/**
	 * Downloads only the tapped picture's file into the same folder checkPictureExist reads;
	 * without mounted storage no manager is created.
	 */
	private void downloadSeriesSqlite() {
		// 文件下载
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				List<PictureInfo> downloadPictureList = new ArrayList<PictureInfo>();
				downloadPictureList.add(this.clickPictureInfo);
				String storeForder = Environment.getExternalStorageDirectory()
						.toString();
				storeForder += File.separator + this.projectDir
						+ File.separator + this.sqliteDir;
				this.fdm = new FileDownloadManage(downloadPictureList,
						storeForder, this.sqliteForderUrl,
						3, null);
				this.fdm.doFileDownload();
			}
		} catch (Exception e) {
			Log.e(TAG, "******下载出错", e);
			e.printStackTrace();
			// The picture was not downloaded: no wait on it, and it is neither checked nor shown.
			this.fdm = null;
			this.serviceSuccess = false;
		}

	}

	/**
	 * Only posts the refusal message to the UI; it touches no download state.
	 */
	private void cancelDownload() {
		// 取消下载
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("result", "NO_PERMISSION_TO_DOWNLOAD");
		msg.setData(b);
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * passPermission becomes true only when the response parses and its "result" is "1"; an empty
	 * body, bad JSON or a network failure leaves it false, and a network failure also clears
	 * serviceSuccess through getResponse.
	 */
	public void checkUserPermission() {
		try {
			String checkPermissionUrl = this.checkPermissionUrlTmp
					+ this.tmDevice;
			String resultStr = this.getResponse(checkPermissionUrl);
			if (resultStr != null && resultStr.length() > 0) {
				String newUserResutl = this.getResult(resultStr);
				if (newUserResutl != null && "1".equals(newUserResutl)) {
					this.passPermission = true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "*******验证用户权限出错", e);
		}
		this.checkPermissionFinished = true;
	}

	/**
	 * Passes the picture's identifiers and sharing state as arguments and adds the replacement to
	 * the back stack, so Back returns to this list.
	 */
	private void showPicture(PictureInfo eachPictureInfo) {
		Bundle args = new Bundle();
		args.putInt("SID", eachPictureInfo.getSid());
		args.putString("BELONG_TO_MYPAPER", eachPictureInfo.getBelongToPaper());
		args.putInt("HALL_SID", eachPictureInfo.getHallSid());
		args.putString("IS_SHARED", eachPictureInfo.getIsShared());
		args.putString("SHARED_INFO", eachPictureInfo.getSharedInfo());
		args.putString("PICTURE_NAME", eachPictureInfo.getPictureName());
		Fragment pictureShown = new PictureShownFragment();
		pictureShown.setArguments(args);

		// 使用Frament处理
		// Called from the picture thread, which may end after this fragment has left its activity or
		// after the activity has saved its state.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, pictureShown);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();

	}

	/**
	 * Looks for "<sid>.sqlite" in the picture folder, for example SID 42 gives "42.sqlite"; true
	 * only when the file exists, contains T_IMAGE and has a row for the SID. Any exception counts
	 * as missing, so a download is attempted.
	 */
	public boolean checkPictureExist(PictureInfo eachPictureInfo) {
		boolean result = false;
		try {
			String sqliteFile = eachPictureInfo.getSid().toString() + ".sqlite";
			File file = new File(
					Environment.getExternalStorageDirectory().toString()
							+ File.separator + this.projectDir + File.separator
							+ this.sqliteDir + File.separator + sqliteFile);
			if (file.exists()) {
				result = this.checkPictureDataExist(file, eachPictureInfo.getSid());
			}
		} catch (Exception e) {
			Log.e(TAG, "检查图片是否存在出错");
		}

		return result;
	}

	/**
	 * Returns false only when the server reports a size that differs from the file's length, for
	 * example "2048" against a 2000-byte file; a failed request or an unreadable answer counts as
	 * a match.
	 */
	public boolean matchFileSize(File file, Integer sid) {
		try {
			String resultStr = this
					.getResponseWithoutWarning(this.fileSizeUrl + sid);
			String fileSize = this.getResult(resultStr);
			if (fileSize != null && !fileSize.equals(String.valueOf(file.length()))) {
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "获取图片大小出错");
		}

		return true;

	}

	/**
	 * Same read as getResponse, but a failure is only rethrown: no flag changes and no dialog
	 * message.
	 */
	public String getResponseWithoutWarning(String url) throws Exception {
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		String responseStr = "";
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			HttpEntity httpEntity = response.getEntity();
			is = httpEntity.getContent();

			// A body with no content stream yields the empty string.
			if (is != null) {
				byte[] data = new byte[1024];

				int len = -1;

				bout = new ByteArrayOutputStream();
				while ((len = is.read(data)) != -1) {
					bout.write(data, 0, len);
				}
				// Decodes only after all bytes are collected, so a multi-byte UTF-8 character
				// split across two 1024-byte reads stays intact.
				responseStr = new String(bout.toByteArray(), "UTF-8");

			}
			if (bout != null)
				bout.close();
			if (is != null)
				is.close();
		} catch (Exception e) {

			throw e;

		} finally {
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}

		return responseStr;
	}

	/**
	 * Reads the whole body into memory; on any failure it clears serviceSuccess and posts
	 * NET_ERROR before rethrowing, so callers see both the flag and the exception.
	 */
	public String getResponse(String url) throws Exception {
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		String responseStr = "";
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			HttpEntity httpEntity = response.getEntity();
			is = httpEntity.getContent();

			if (is != null) {
				byte[] data = new byte[1024];

				int len = -1;

				bout = new ByteArrayOutputStream();
				while ((len = is.read(data)) != -1) {
					bout.write(data, 0, len);
				}

				responseStr = new String(bout.toByteArray(), "UTF-8");

			}
			if (bout != null)
				bout.close();
			if (is != null)
				is.close();
		} catch (Exception e) {
			this.serviceSuccess = false;
			e.printStackTrace();
			// 发送消息给UI，显示网络错误
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "NET_ERROR");
			msg.setData(b);
			if (handler != null) {
				handler.sendMessage(msg);
			}
			throw e;
		} finally {
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Shut down on every path, because each call creates its own client.
			client.getConnectionManager().shutdown();
		}

		return responseStr;
	}

	/**
	 * Returns the "result" value of a JSON object; text that is not JSON or has no "result" key is
	 * logged and rethrown, so callers treat it like a failed request.
	 */
	public String getResult(String json) throws Exception {
		JSONObject jsonObj = null;
		String resultStr = null;
		try {
			jsonObj = new JSONObject(json);
			resultStr = jsonObj.getString("result");
		} catch (Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
		return resultStr;
	}

	/**
	 * Any error opening or querying the file counts as no data; the database is closed on every
	 * path.
	 */
	public boolean checkPictureDataExist(File file, Integer sid) {
		boolean result = false;
		SQLiteDatabase pictureDb = null;
		try {
			pictureDb = SQLiteDatabase.openOrCreateDatabase(file, null);
			if (pictureDb != null
					&& this.checkTableExist(pictureDb)) {
				result = this.checkDataExist(pictureDb, sid);
			}
		} catch (Exception e) {
			Log.e(TAG, "******出错", e);
		} finally {
			if (pictureDb != null) {
				pictureDb.close();
			}
			pictureDb = null;
		}
		return result;
	}

	/**
	 * A row in sqlite_master for T_IMAGE means the table exists; an empty cursor gives false and a
	 * query error is rethrown.
	 */
	public boolean checkTableExist(SQLiteDatabase pictureDb) throws Exception {
		Cursor cursor = null;
		try {
			String checkTableSql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name='T_IMAGE'";
			cursor = pictureDb.rawQuery(checkTableSql, null);
			if (cursor.moveToNext()) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
				return true;
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
		return false;
	}

	/**
	 * True when T_IMAGE has a row for the SID; the blob is read but only its presence decides the
	 * result, and a query error gives false.
	 */
	public boolean checkDataExist(SQLiteDatabase pictureDb, Integer sid)
			throws Exception {
		boolean result = true;
		Cursor cursor = null;
		InputStream is = null;
		try {
			String sql = "select IMG_DATA from T_IMAGE where IMG_APP_SID = "
					+ sid;
			cursor = pictureDb.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				result = true;
				byte[] imageData = cursor.getBlob(cursor
						.getColumnIndex("IMG_DATA"));
				is = new ByteArrayInputStream(imageData);

			} else {
				result = false;
			}
		} catch (Exception ex) {
			result = false;
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;

			if (is != null) {
				is.close();
			}
		}

		return result;
	}
	
	/**
	 * Opens its own helper and database because prepareData closes the shared one, and this runs
	 * on the picture thread.
	 */
	private void updateTHallPaperChecked(PictureInfo eachPictureInfo) {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.context);
		db = cutPaperHallDbHelper.getWritableDatabase();
		db.execSQL("UPDATE T_HALL_PAPER SET CHECKED = 'YES' WHERE SID = " + eachPictureInfo.getSid());
		db.close();
	}
	
	/**
	 * Uses the same pattern as the delete in updateCutPaperHallDB, so the rows read here are the
	 * ones that delete removes.
	 */
	private Cursor queryTHallPaper() {
		return db
				.rawQuery(
						"SELECT * FROM T_HALL_PAPER"
								+ " where PICTURE_NAME like ?",
						new String[] { "%" + this.pictureName + "%" });
	}

	/**
	 * Replaces the local rows matching the search with the server entries whose status is "1".
	 * Local flags are kept for entries already stored: for example a local SID 7 with CHECKED YES
	 * comes back still YES, while a matching local row the server no longer lists with status "1"
	 * is gone.
	 */
	private void updateCutPaperHallDB() {
		if (this.tHallPaperList == null || this.tHallPaperList.size() <= 0) {
			return;
		}
		List<PictureInfo> pictureInfoList = new ArrayList<PictureInfo>();
		// 从数据库取数据
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS T_HALL_PAPER (SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, PICTURE_NAME TEXT, IMAGE_NAME TEXT, HALL_SID INTEGER, BELONG_TO_MYPAPER TEXT, CHECKED TEXT, IS_SHARED TEXT, SHARED_INFO TEXT, UPDATE_DATE TEXT,SHARE_COUNT TEXT, IS_RECOMMENDED TEXT)");
		Cursor cPictureInfo = this.queryTHallPaper();

		while (cPictureInfo.moveToNext()) {
			PictureInfo eachPictureInfo = new PictureInfo();
			eachPictureInfo
					.setSid(cPictureInfo.getInt(cPictureInfo
							.getColumnIndex("SID")));
			eachPictureInfo
					.setBelongToPaper(cPictureInfo
							.getString(cPictureInfo
									.getColumnIndex("BELONG_TO_MYPAPER")));
			eachPictureInfo.setIsDelete(cPictureInfo.getInt(cPictureInfo
					.getColumnIndex("IS_DELETED")));
			eachPictureInfo.setChecked(cPictureInfo
					.getString(cPictureInfo
							.getColumnIndex("CHECKED")));
			eachPictureInfo
					.setIsShared(cPictureInfo.getString(cPictureInfo
							.getColumnIndex("IS_SHARED")));
			eachPictureInfo.setSharedInfo(cPictureInfo.getString(cPictureInfo
					.getColumnIndex("SHARED_INFO")));
			eachPictureInfo.setPictureName(cPictureInfo.getString(cPictureInfo
					.getColumnIndex("PICTURE_NAME")));
			eachPictureInfo.setShareCount(cPictureInfo.getLong(cPictureInfo
					.getColumnIndex("SHARE_COUNT")));
			eachPictureInfo.setIsRecommended(cPictureInfo
					.getString(cPictureInfo
							.getColumnIndex("IS_RECOMMENDED")));
			pictureInfoList.add(eachPictureInfo);
		}
		if (cPictureInfo != null) {
			cPictureInfo.close();
		}

		// Deleting before inserting lets the same SID primary keys be inserted again without
		// conflicts.
		db.delete("T_HALL_PAPER",
				"PICTURE_NAME like ?", new String[] { "%" + pictureName + "%" });
		for (int i = 0; i < this.tHallPaperList.size(); i++) {
			PictureInfo pictureInfo = this.tHallPaperList.get(i);
			// 只保存status为1的记录
			if ("1".equals(pictureInfo.getStatus())) {
				ContentValues cv = new ContentValues();

				cv.put("SID", pictureInfo.getSid());

				cv.put("IS_DELETED",
						pictureInfo.getIsDelete());

				cv.put("PICTURE_NO",
						pictureInfo.getPictureNo());

				cv.put("PICTURE_NAME",
						pictureInfo.getPictureName());

				cv.put("IMAGE_NAME",
						pictureInfo.getImageName());

				cv.put("HALL_SID",
						pictureInfo.getHallSid());

				cv.put("BELONG_TO_MYPAPER",
						pictureInfo.getBelongToPaper());

				cv.put("CHECKED", pictureInfo.getChecked());

				cv.put("IS_SHARED",
						pictureInfo.getIsShared());

				cv.put("SHARED_INFO",
						pictureInfo.getSharedInfo());
				cv.put("UPDATE_DATE",
						pictureInfo.getUpdateDate());
				
				cv.put("SHARE_COUNT",
						pictureInfo.getShareCount());
				
				cv.put("IS_RECOMMENDED",
						pictureInfo.getIsRecommended());

				// For a SID already stored, the local ownership, checked, shared and deleted
				// values replace the server defaults; name, number, image, hall, date, count and
				// recommendation come from the server.
				if (pictureInfoList != null && pictureInfoList.size() > 0) {
					for (int j = 0; j < pictureInfoList.size(); j++) {
						PictureInfo orgPictureInfo = pictureInfoList.get(j);
						if (orgPictureInfo.getSid() != null
								&& pictureInfo.getSid() != null
								&& orgPictureInfo.getSid().intValue() == pictureInfo
										.getSid().intValue()) {
							cv.put("BELONG_TO_MYPAPER",
									orgPictureInfo.getBelongToPaper());
							cv.put("CHECKED",
									orgPictureInfo.getChecked());
							cv.put("IS_SHARED",
									orgPictureInfo.getIsShared());
							cv.put("SHARED_INFO",
									orgPictureInfo.getSharedInfo());
							cv.put("IS_DELETED",
									orgPictureInfo.getIsDelete());
							
							break;
						}
					}
				}

				db.insert("T_HALL_PAPER", null, cv);
			}
		}
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * The back button in the bar pops this fragment off the back stack.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			// 返回List
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		return super.onContextItemSelected(menuItem);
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

	public boolean isCanClickFlag() {
		return canClickFlag;
	}

	public void setCanClickFlag(boolean canClickFlag) {
		this.canClickFlag = canClickFlag;
	}

	/**
	 * Written by the touch listener and read by onItemClick, both on the UI thread.
	 */
	private boolean canClickFlag;

}

/*
 * Lists the pictures of one series from the local SQLite table T_HALL_PAPER, refreshes that table
 * from the server, and on a tap makes sure the picture's own sqlite file is on external storage
 * before opening a picture view. onStart starts a thread that runs three requests one after
 * another (permission check, maximum available date, picture list), polling a volatile finished
 * flag after each, and then asks the handler to redraw the list. Worker threads reach the UI only
 * through the handler built in onCreate, sending a Bundle whose "result" string picks a dialog or
 * a screen change. The flags serviceSuccess, passPermission, enoughStrore and canPreview, together
 * with pd, fdm and clickPictureInfo, are shared between the tap thread and the UI thread. Local
 * tables T_PERMISSION and T_USER_DOWNLOAD, keyed by the machine code, hold the permission, the
 * expiry date and a download count that decide whether a tap may download.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import com.ixrovel.cutpaper.adapter.PictureListViewAdapter;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.util.FileDownloadManage;
import com.ixrovel.cutpaper.util.MachineCodeCreater;
import com.ixrovel.cutpaper.util.StringUtils;
import com.cutpaper.DbUtils;

import java.io.ByteArrayInputStream;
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

public class PictureListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {
	private static final String TAG = PictureListFragment.class.getSimpleName();
	
	private PictureListViewAdapter adapter;
	private CustomSwipeListView listView;
	/**
	 * Set in onCreate from the "HALL_SID" argument; getInt yields 0 when the key is absent, so it
	 * is non-null from then on, and every T_HALL_PAPER query and delete filters on it.
	 */
	private Integer hallSid = null;
	/**
	 * Prefix of the list request; connectService and downloadFiles append the URL-encoded
	 * companyName, then "&setAppSid=" with hallSid and "&userName=" with the URL-encoded userName.
	 */
	private String tHallPaperUrl=BuildConfig.SERVER_URL + "/mobile/pictureInfo4Json!list4Client_v11.action?type=mobile&companyName=";
	/**
	 * Each tHallPaperJsonToList call replaces this list rather than clearing it;
	 * updateCutPaperHallDB and downloadFiles read it on the worker thread that filled it.
	 */
	private List<PictureInfo> tHallPaperList = new ArrayList<PictureInfo>();
	/**
	 * Written by connectService and downloadFiles on their worker threads and polled by the
	 * onStart chain thread, so it must stay volatile.
	 */
	private volatile boolean serviceFinished = false;
	/**
	 * Created per tap by downloadSeriesSqlite; it stays null when external storage is not mounted
	 * or creation failed, and the tap thread polls it until isDownloadFinished turns true, then
	 * sets it back to null.
	 */
	private FileDownloadManage fdm;
	private String companyName = "";
	private String userName = "";
	private Handler handler = null;
	/**
	 * Records that the tap thread already set CHECKED after a download, so the later show step
	 * does not write it again.
	 */
	private boolean markPictureCheck;
	/**
	 * The picture last tapped; set on the UI thread before the tap thread starts and read by that
	 * thread and its helpers.
	 */
	private PictureInfo clickPictureInfo;
	/**
	 * Shown by onCreate, onItemClick and downloadFiles; the handler dismisses it on every message,
	 * and the tap thread dismisses it and sets it to null when done.
	 */
	private ProgressDialog pd;
	private FragmentActivity context;
	private String projectDir = "cut_paper";
	/**
	 * Joined under the external storage root as cut_paper, mobile_android, new_version; each
	 * picture's file there is named after its sid, e.g. sid 42 gives 42.sqlite.
	 */
	private String sqliteDir = "mobile_android"+File.separator+"new_version";
	/**
	 * Becomes true only when a permission request returns result "1"; the tap thread and
	 * doPictureDownload reset it before each check.
	 */
	private boolean passPermission = false;
	private volatile boolean checkPermissionFinished = false;
	/**
	 * getResponse sets it false on any request failure; downloadFiles refuses to send a request
	 * while it is false, and only the tap thread sets it back to true.
	 */
	private boolean serviceSuccess = true;
	/**
	 * Base URL handed to FileDownloadManage together with the storage folder.
	 */
	private String sqliteForderUrl=BuildConfig.SERVER_URL + "/mobile_android/new_version/";
	private String checkPermissionUrlTmp=BuildConfig.SERVER_URL + "/permissionManage!checkMachineCode.action?machineCode=";
	/**
	 * Machine code from MachineCodeCreater; it keys the T_PERMISSION and T_USER_DOWNLOAD rows and
	 * is sent to the permission and expiry endpoints.
	 */
	private String tmDevice;
	private boolean downloadFinished = false;
	/**
	 * Copied from fdm after a tap download; false makes the tap thread post NOT_ENOUGH_STORE and
	 * skip showing the picture.
	 */
	boolean enoughStrore = true;
	/**
	 * Written by the list's touch listener on every touch event and read by onItemClick, which
	 * ignores the click when the last gesture was a horizontal swipe.
	 */
	private boolean canClickFlag;
	/**
	 * A picture's appSid is appended to this prefix to ask the server for the expected size of its
	 * sqlite file.
	 */
	private String fileSizeUrl = BuildConfig.SERVER_URL + "/mobile/pictureInfo4Json!getSqliteSize.action?type=mobile&appSid=";
	/**
	 * Set false only when a tap is refused for registration or permission; it lets a trial
	 * download be shown even though passPermission is false.
	 */
	private boolean canPreview;
	private String tempGetMaxAvailableDateUrl =BuildConfig.SERVER_URL + "/permissionManage!getMaxAvailableDate.action?machineCode=";
	/**
	 * Set in a finally block so the onStart chain stops waiting even when the expiry request
	 * fails.
	 */
	volatile boolean maxAvailableDateFinished = false;
	private String seriesName;
	/**
	 * Filled by downloadFiles on its worker thread just before it posts NEED_TO_DOWNLOAD, which
	 * makes the handler pass it to the download fragment.
	 */
	List<PictureInfo> downloadList;
	/**
	 * Compared with the PASS_PERMISSION column of T_PERMISSION, where
	 * checkUserPermissionForAvailable stores "YES" or "NO".
	 */
	private static final String PASS_PERMISSION = "YES";
	private static final String NO_PASS_PERMISSION = "NO";
	
	/**
	 * Assigned by each getPictureListFromDb call; onItemClick indexes it by list position, which
	 * matches the adapter because initListView is always given a fresh getPictureListFromDb
	 * result.
	 */
	private List<PictureInfo> renderPictureInfoList;
	
	/**
	 * Reads the series arguments, builds the UI-thread handler and, when no visible rows are
	 * stored for this series yet, shows a progress dialog that stays up until the onStart chain
	 * posts its redraw message.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		context = getActivity();
		tmDevice = MachineCodeCreater.getMachineCode(context);
		hallSid = this.getArguments().getInt("HALL_SID");
		seriesName = this.getArguments().getString("SERIES_NAME");
		// Defaults keep both values non-null, because URLEncoder.encode is later called on them.
		companyName = this.getArguments().getString("COMPANY_NAME", "");
		userName = this.getArguments().getString("USER_NAME", "");
		// Created on the thread that runs onCreate, so handleMessage runs on the UI thread; a
		// message without a "result" value, or with an unknown one, only dismisses the dialog.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Read once: the picture thread sets pd to null once it is done with it.
				ProgressDialog shownPd = pd;
				if(shownPd != null){
					shownPd.dismiss();
				}
				
				String result = msg.getData().getString("result");
				if(result!=null && "NET_ERROR".equals(result)){
					new AlertDialog.Builder(context)
							.setMessage(R.string.pictureList_net_error)
							.setPositiveButton(R.string.confirm_button, null)
							.show();
				}else
				if(result!=null && "NO_NEED_TO_DOWNLOAD".equals(result)){
					new AlertDialog.Builder(context)
					.setTitle(R.string.no_need_to_download_title)
					.setMessage(R.string.no_need_to_download)
					.setPositiveButton(R.string.confirm_button, null)
					.show();
				}else
				if(result!=null && "WITHOUT_SDCARD".equals(result)){
					new AlertDialog.Builder(context)
					.setMessage(R.string.without_sdcard)
					.setPositiveButton(R.string.confirm_button, null)
					.show();
				}else
				if(result!=null && "NEED_TO_DOWNLOAD".equals(result)){
					// downloadList has already been filled by downloadFiles' worker thread when
					// this message arrives.
					gotoDownloadFragment();
				}else
				
				if(result!=null && "NO_PERMISSION_TO_DOWNLOAD".equals(result)){
					new AlertDialog.Builder(context)
					.setMessage(R.string.no_permission_to_download)
					.setPositiveButton(R.string.confirm_button, null)
					.show();
				}else
				if(result!=null && "NOT_ENOUGH_STORE".equals(result)){
					new AlertDialog.Builder(context)
					.setMessage(R.string.not_enough_store)
					.setPositiveButton(R.string.confirm_button, null)
					.show();
				}else
				if(result!=null && "DO_REGISTER_FIRST".equals(result)){
					new AlertDialog.Builder(context)
					.setTitle(R.string.do_register_first_title)
					.setMessage(R.string.do_register_first)
					.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Registration is offered because a device with no T_USER row used up
							// its five trial downloads.
							gotoRegisterView();
						}
					})
					.setNegativeButton(R.string.cancel_button, null)
					.show();
				}else
				if(result!=null && "DO_PERMISSION_FIRST".equals(result)){
					new AlertDialog.Builder(context)
					.setTitle(R.string.do_permission_first_title)
					.setMessage(R.string.do_permission_first)
					.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gotoCutPaperPayOnlineView();
						}
					})
					.setNegativeButton(R.string.cancel_button, null)
					.show();
				}else
				if(result!=null && "GREAT_THAN_AVAILABLE_DATE".equals(result)){
					new AlertDialog.Builder(context)
					.setTitle(R.string.great_than_available_date_title)
					.setMessage(R.string.get_permission_again)
					.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gotoCutPaperPayOnlineView();
						}
					})
					.setNegativeButton(R.string.cancel_button, null)
					.show();
				}else
				if(result!=null && "UPDATE_PICTURE_LIST_VIEW".equals(result)){
					// Rebuilding the adapter from the table also refreshes renderPictureInfoList,
					// keeping tap positions in line with the rows shown.
					initListView(getPictureListFromDb());
				}
				
				super.handleMessage(msg);
			}
		};
		// Both calls query the table; getPictureListFromDb never returns null, so only an empty
		// row set shows the dialog.
		if(getPictureListFromDb() == null || getPictureListFromDb().size() == 0){
			pd = ProgressDialog.show(context, "", "正在更新剪报信息。。。");
			pd.show(); 
		}
	}
	/**
	 * Runs the list request on its own thread, parses the reply and rewrites this series' rows; on
	 * a request failure getResponse has already posted NET_ERROR and the stored rows are left as
	 * they were.
	 */
	private void connectService() {
		new Thread(new Runnable(){
			public void run() {
				try {
					// For example companyName "A B" is encoded as "A+B", so hallSid 7 gives
					// "...companyName=A+B&setAppSid=7&userName=" followed by the encoded user
					// name.
					String hallPaperUrl = tHallPaperUrl + URLEncoder.encode(companyName,"UTF-8") + "&setAppSid=" + hallSid + "&userName=" + URLEncoder.encode(userName,"UTF-8");
					String tHallPaperResStr = getResponse(hallPaperUrl);
					tHallPaperJsonToList(tHallPaperResStr);
					updateCutPaperHallDB();
					
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败", e);
				} finally {
					// Set whatever happened, since onStart's chain thread waits on it before
					// posting the redraw message.
					serviceFinished = true;
				}
			}
		}).start();
	}
	/**
	 * Sends a GET and returns the whole body decoded as UTF-8, or an empty string when the entity
	 * has no content; any failure sets serviceSuccess to false, posts NET_ERROR to the handler and
	 * is rethrown to the caller.
	 */
	public String getResponse(String url) throws Exception{
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		String responseStr = "";
		HttpClient client = new DefaultHttpClient();
		try {
		    HttpGet get = new HttpGet(url);
		    HttpResponse response = client.execute(get);
		    HttpEntity httpEntity = response.getEntity();
		    is = httpEntity.getContent();
		    if(is != null){
			    // The body is copied in 1024-byte chunks until read returns -1.
			    byte[] data = new byte[1024]; 
				int len = 0; 
				bout = new ByteArrayOutputStream(); 
				while((len = is.read(data)) != -1){ 
					bout.write(data, 0, len); 
				} 
				// The status code is not examined, so whatever body arrives is returned and the
				// caller's JSON parsing decides whether it is usable.
				responseStr = new String(bout.toByteArray(),"UTF-8"); 
		    } 
			if(bout != null){
				bout.close();
			} 
			if(is!=null){
				is.close();
			}
		} catch (Exception e) {
			serviceSuccess = false;
			e.printStackTrace();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "NET_ERROR");
			msg.setData(b);
			handler.sendMessage(msg);
			throw e;
		} finally {
			if(bout != null){
				try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Each call builds its own client, so its connection manager is shut down here on
			// every path.
			client.getConnectionManager().shutdown();
		} 
		return responseStr;
	}
	/**
	 * Same request as getResponse, but a failure neither changes serviceSuccess nor posts a
	 * message, so no alert is raised; the exception still reaches the caller.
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
		    if(is != null){
			    byte[] data = new byte[1024]; 
				int len = 0; 
				bout = new ByteArrayOutputStream(); 
				while((len = is.read(data)) != -1){ 
					bout.write(data, 0, len); 
				} 
				responseStr = new String(bout.toByteArray(),"UTF-8"); 
		    } 
			if(bout != null){
				bout.close();
			} 
			if(is!=null){
				is.close();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(bout != null){
				try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		} 
		return responseStr;
	}
	/**
	 * Turns the "dataMap" array into PictureInfo objects; a reply without that array yields an
	 * empty list, and a non-JSON reply also ends with an empty list through the catch.
	 */
	private void tHallPaperJsonToList(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.optJSONArray("dataMap");
			tHallPaperList = new ArrayList<PictureInfo>();
			if(jsonArray != null){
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
					// Local-only flags start as "NO" or 0; updateCutPaperHallDB later copies back
					// the stored values for pictures already known.
					pictureInfo.setBelongToPaper("NO");
					// Integer.valueOf throws on a missing or non-numeric id, which ends the loop
					// and empties the list in the catch.
					pictureInfo.setHallSid(Integer.valueOf(setAppSid));
					// For appSid "42" this gives image name "42.png" and sid 42.
					pictureInfo.setImageName(appSid+ ".png");
					pictureInfo.setIsDelete(0);
					pictureInfo.setPictureName(pictureName);
					pictureInfo.setPictureNo(pictureNo);
					pictureInfo.setSid(Integer.valueOf(appSid));
					pictureInfo.setStatus(status);
					pictureInfo.setChecked("NO");
					pictureInfo.setSharedInfo(shareInfo);
					pictureInfo.setIsShared("NO");
					pictureInfo.setUpdateDate(updateDate);
					// A blank share count is stored as 0 rather than passed to Long.valueOf, which
					// would throw.
					pictureInfo.setShareCount(StringUtils.isBlank(shareCount)?0L:Long.valueOf(shareCount));
					pictureInfo.setIsRecommended(isRecommended);
					
					tHallPaperList.add(pictureInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A list cut short by a bad entry must not replace the series' stored rows, so none is kept.
			tHallPaperList = new ArrayList<PictureInfo>();
		}
	}
	/**
	 * Replaces this series' rows with the fetched list while keeping local state; it does nothing
	 * on an empty list, so a failed or empty fetch never wipes the stored rows.
	 */
	private void updateCutPaperHallDB() {
		if(tHallPaperList != null && tHallPaperList.size()>0){
			List<PictureInfo> pictureInfoList = new ArrayList<PictureInfo>();
			// Created here as well because this method can run on a worker thread before any other
			// method has made the table.
			DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_HALL_PAPER (SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, PICTURE_NAME TEXT, IMAGE_NAME TEXT, HALL_SID INTEGER, BELONG_TO_MYPAPER TEXT, CHECKED TEXT, IS_SHARED TEXT, SHARED_INFO TEXT, UPDATE_DATE TEXT ,SHARE_COUNT TEXT,IS_RECOMMENDED TEXT)");
			// The old rows are read before the delete below, since the delete would otherwise
			// remove the local flags that must be carried over.
			Cursor cPictureInfo = queryTHallPaper();
			while (cPictureInfo.moveToNext()) {
				PictureInfo eachPictureInfo = new PictureInfo();
				eachPictureInfo.setSid(cPictureInfo.getInt(cPictureInfo.getColumnIndex("SID")));
				eachPictureInfo.setBelongToPaper(cPictureInfo.getString(cPictureInfo.getColumnIndex("BELONG_TO_MYPAPER")));
				eachPictureInfo.setChecked(cPictureInfo.getString(cPictureInfo.getColumnIndex("CHECKED")));
				eachPictureInfo.setIsShared(cPictureInfo.getString(cPictureInfo.getColumnIndex("IS_SHARED")));
				eachPictureInfo.setSharedInfo(cPictureInfo.getString(cPictureInfo.getColumnIndex("SHARED_INFO")));
				eachPictureInfo.setPictureName(cPictureInfo.getString(cPictureInfo.getColumnIndex("PICTURE_NAME")));
				eachPictureInfo.setIsDelete(cPictureInfo.getInt(cPictureInfo.getColumnIndex("IS_DELETED")));
				eachPictureInfo.setShareCount(cPictureInfo.getLong(cPictureInfo.getColumnIndex("SHARE_COUNT")));
				eachPictureInfo.setIsRecommended(cPictureInfo.getString(cPictureInfo.getColumnIndex("IS_RECOMMENDED")));
				pictureInfoList.add(eachPictureInfo);
			}
			if(cPictureInfo!=null){
				cPictureInfo.close();
			}
			// Every row of the series goes, so a picture that is missing from the new list, or
			// whose status is not "1", disappears from the table.
			DbUtils.db.delete("T_HALL_PAPER", "HALL_SID=?", new String[]{hallSid.toString()});
			for (int i = 0; i < tHallPaperList.size(); i++) {
				PictureInfo pictureInfo = tHallPaperList.get(i);
				if("1".equals(pictureInfo.getStatus())){
					ContentValues cv = new ContentValues();
					cv.put("SID", pictureInfo.getSid());
					cv.put("PICTURE_NO", pictureInfo.getPictureNo());
					cv.put("PICTURE_NAME", pictureInfo.getPictureName());
					cv.put("IMAGE_NAME", pictureInfo.getImageName());
					cv.put("HALL_SID", pictureInfo.getHallSid());
					cv.put("BELONG_TO_MYPAPER", pictureInfo.getBelongToPaper());
					cv.put("CHECKED", pictureInfo.getChecked());
					cv.put("IS_SHARED", pictureInfo.getIsShared());
					cv.put("SHARED_INFO", pictureInfo.getSharedInfo());
					cv.put("IS_DELETED", pictureInfo.getIsDelete());
					cv.put("UPDATE_DATE", pictureInfo.getUpdateDate());
					cv.put("SHARE_COUNT", pictureInfo.getShareCount());
					cv.put("IS_RECOMMENDED", pictureInfo.getIsRecommended());
					// An old row with the same sid hands back its local flags, e.g. a row with sid
					// 42, CHECKED "YES" and IS_DELETED 1 is reinserted with those values, so it
					// stays hidden from the list.
					if (pictureInfoList != null && pictureInfoList.size() > 0) {
						for (int j = 0;j < pictureInfoList.size(); j++) {
							PictureInfo orgPictureInfo = pictureInfoList.get(j);
							if(orgPictureInfo.getSid() != null && pictureInfo.getSid() != null){
								if (orgPictureInfo.getSid().intValue() == pictureInfo.getSid().intValue()) {
									cv.put("BELONG_TO_MYPAPER", orgPictureInfo.getBelongToPaper());
									cv.put("CHECKED", orgPictureInfo.getChecked());
									cv.put("IS_SHARED", orgPictureInfo.getIsShared());
									cv.put("SHARED_INFO", orgPictureInfo.getSharedInfo());
									cv.put("IS_DELETED", orgPictureInfo.getIsDelete());
									break;
								}
							}
						}
					} 
	
					// SID is the primary key, so an entry whose sid is repeated in the list, or
					// already stored under another HALL_SID, makes insert fail and return -1, and
					// that entry is not stored.
					DbUtils.db.insert("T_HALL_PAPER", null, cv);
				}
			}
		}
	}
	private Cursor queryTHallPaper() {
		return DbUtils.db.rawQuery("SELECT * FROM T_HALL_PAPER where HALL_SID = ?", new String[]{hallSid.toString()});
	}
	
	/**
	 * Shows and wires the action bar controls of this screen, then starts the chain thread that
	 * refreshes permission, expiry date and picture list in that order.
	 */
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		TextView title = (TextView) getActivity().findViewById(R.id.bar_title);
		title.setText(seriesName);

		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		TextView button = (TextView) getActivity().findViewById(R.id.bar_is_collected);
		button.setVisibility(View.GONE);
		
		LinearLayout downloadLayout = (LinearLayout)getActivity().findViewById(R.id.download_linearLayout);
		downloadLayout.setVisibility(View.VISIBLE);
		
		ImageView downloadImage = (ImageView) getActivity().findViewById(R.id.download_image);
		downloadImage.setVisibility(View.VISIBLE);
		downloadImage.setOnClickListener(this);
		
		TextView download = (TextView) getActivity().findViewById(R.id.bar_download);
		download.setText(R.string.download_series);
		download.setVisibility(View.VISIBLE);
		download.setOnClickListener(this);
		
		// Reset before the chain starts so that flags left true by an earlier run cannot end its
		// waits at once.
		checkPermissionFinished = maxAvailableDateFinished = serviceFinished = false;
		// Each step starts its own worker thread, and this thread polls the step's finished flag;
		// every step sets its flag even on failure, so the chain always reaches the redraw
		// message.
		new Thread(new Runnable(){
			@Override
			public void run() {
				checkUserPermissionForAvailable();
				
				try {
					while(!checkPermissionFinished){
						Thread.sleep(100);
					}
				} catch (Exception e) {
					Log.e(TAG, "*******休眠失败", e);
				}
				checkMaxAvailableDate();
				
				try {
					while(!maxAvailableDateFinished){
						Thread.sleep(100);
					}
				} catch (Exception e) {
					Log.e(TAG, "*******休眠失败", e);
				}
				
				connectService();
				
				try {
					while(!serviceFinished){
						Thread.sleep(200);
					}
				} catch (Exception e) {
					Log.e(TAG, "*******休眠失败", e);
				}
				// Posted even when the list request failed, so the handler dismisses the dialog
				// and redraws from whatever rows are stored.
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("result", "UPDATE_PICTURE_LIST_VIEW");
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Hides the download controls that onStart made visible; the title and back button are left as
	 * they are.
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

		LinearLayout downloadLayout = (LinearLayout)getActivity().findViewById(R.id.download_linearLayout);
		downloadLayout.setVisibility(View.GONE);
		
		ImageView downloadImage = (ImageView) getActivity().findViewById(R.id.download_image);
		downloadImage.setVisibility(View.GONE);
		
		TextView download = (TextView) getActivity().findViewById(R.id.bar_download);
		download.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.list_view_picture, container,false);
		listView = (CustomSwipeListView) view.findViewById(R.id.listView_picture);
		initListView(getPictureListFromDb());
		return view;
	}

	/**
	 * Builds a new adapter over the given list and sets the touch, click and context-menu
	 * listeners on the list view.
	 */
	private void initListView(List<PictureInfo> pictureInfoList) {
		adapter = new PictureListViewAdapter(context, R.layout.picture_info_data, pictureInfoList);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnTouchListener(new View.OnTouchListener() {
			int beginX = 0;
			int endX = 0;
		
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every event first allows the click; only an up event that ends far from the down
				// position forbids it.
				setCanClickFlag(true);
				switch (event.getAction()) {
					// Without a break, a down event falls through and sets endX equal to beginX,
					// so the distance is 0 and the click stays allowed.
					case MotionEvent.ACTION_DOWN:
						beginX = (int) event.getX();
					case MotionEvent.ACTION_UP:
						endX = (int) event.getX();
						// a horizontal swipe is not treated as a click
						if (Math.abs(endX - beginX) > 30) {
							setCanClickFlag(false);
						}
					break;
				}
				// Returning false lets the list handle the touch itself, so the item click still
				// fires after the up event.
				return false;
			}
		});
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	/**
	 * Returns this series' visible rows in query order, never null, and stores the same list in
	 * renderPictureInfoList as a side effect that onItemClick depends on.
	 */
	private List<PictureInfo> getPictureListFromDb() {
		List<PictureInfo> pictureInfoList = new ArrayList<PictureInfo>();
		
		DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_HALL_PAPER (SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, PICTURE_NAME TEXT, IMAGE_NAME TEXT, HALL_SID INTEGER, BELONG_TO_MYPAPER TEXT, CHECKED TEXT, IS_SHARED TEXT, SHARED_INFO TEXT, UPDATE_DATE TEXT , SHARE_COUNT TEXT, IS_RECOMMENDED TEXT)");
		Cursor c = queryPictures();
		while (c.moveToNext()) {
			// queryPictures already filters IS_DELETED = 0; this check keeps deleted rows out even
			// if that query changes.
			if (c.getInt(c.getColumnIndex("IS_DELETED")) == 0) {
				PictureInfo pictureInfo = new PictureInfo();
				pictureInfo.setSid(c.getInt(c.getColumnIndex("SID")));
				pictureInfo.setPictureName(c.getString(c.getColumnIndex("PICTURE_NAME")));
				pictureInfo.setBelongToPaper(c.getString(c.getColumnIndex("BELONG_TO_MYPAPER")));
				pictureInfo.setHallSid(c.getInt(c.getColumnIndex("HALL_SID")));
				pictureInfo.setImageName(c.getString(c.getColumnIndex("IMAGE_NAME")));
				pictureInfo.setIsDelete(c.getInt(c.getColumnIndex("IS_DELETED")));
				pictureInfo.setPictureNo(c.getString(c.getColumnIndex("PICTURE_NO")));
				pictureInfo.setChecked(c.getString(c.getColumnIndex("CHECKED")));
				pictureInfo.setIsShared(c.getString(c.getColumnIndex("IS_SHARED")));
				pictureInfo.setSharedInfo(c.getString(c.getColumnIndex("SHARED_INFO")));
				pictureInfo.setUpdateDate(c.getString(c.getColumnIndex("UPDATE_DATE")));
				// SHARE_COUNT is declared TEXT but read with getLong.
				pictureInfo.setShareCount(c.getLong(c.getColumnIndex("SHARE_COUNT")));
				pictureInfo.setIsRecommended(c.getString(c.getColumnIndex("IS_RECOMMENDED")));
				pictureInfoList.add(pictureInfo);
			}
		}
		c.close();
		renderPictureInfoList = pictureInfoList;
		return pictureInfoList;
	}

	/**
	 * Matches the sid in any series, whatever its HALL_SID.
	 */
	public Cursor queryDeletedPic(int sid) {
		return DbUtils.db.rawQuery("SELECT * FROM T_HALL_PAPER WHERE SID = ? and IS_DELETED = 1",new String[] { String.valueOf(sid) });
	}
	/**
	 * UPDATE_DATE and PICTURE_NO are TEXT, so the order is by string comparison: in descending
	 * order "9" comes before "10".
	 */
	public Cursor queryPictures() {
		return DbUtils.db.rawQuery("SELECT * FROM T_HALL_PAPER where HALL_SID = ? AND IS_DELETED = 0 order by UPDATE_DATE DESC, PICTURE_NO DESC", new String[]{hallSid.toString()});
	}
	
	/**
	 * A tap is ignored after a swipe, refused without mounted storage, and blocked when the stored
	 * expiry check fails; otherwise a worker thread opens the picture, downloading its file first
	 * when it is not stored locally.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isCanClickFlag()) {
			if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				new AlertDialog.Builder(context)
				.setMessage(R.string.without_sdcard)
				.setPositiveButton(R.string.confirm_button, null)
				.show();
			}else{
				markPictureCheck = false;
				// The position indexes renderPictureInfoList, which holds the rows the adapter was
				// built from.
				clickPictureInfo = renderPictureInfoList.get(position);
				pd = ProgressDialog.show(context, "", "正在下载或打开图片。。。");
				pd.show();
				boolean isAvailable = true;
				try {
					// A blank stored date lets the tap through; with a date, the stored permission
					// must be "YES" and the date, turned from yyyy-MM-dd into an eight-digit
					// yyyyMMdd number, must not be smaller than today's, so a date one day in the
					// past blocks the tap.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					if(!StringUtils.isBlank(getMaxAvailableDate())){
						if(!StringUtils.isBlank(getPermissionFromDb()) && PASS_PERMISSION.equals(getPermissionFromDb())){
							if(Integer.parseInt(sdf.format(new SimpleDateFormat("yyyy-MM-dd").parse(getMaxAvailableDate())))< Integer.parseInt(sdf.format(new Date()))){
								isAvailable = false;
							}
						}else{
							isAvailable = false;
						}
					}
				} catch (Exception e) {
					// A parse failure, or a query failure while T_PERMISSION does not exist yet,
					// leaves isAvailable true, so the tap goes on.
					e.printStackTrace();
				}
				
				if(!isAvailable){
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("result", "GREAT_THAN_AVAILABLE_DATE");
					msg.setData(b);
					if(handler != null){
						handler.sendMessage(msg);
					}
				}else{
					// The flags are reset for this tap; when the local file already holds the
					// picture's image data, no request is made and the picture is shown at once.
					new Thread(new Runnable() {
						public void run() {
							serviceSuccess = true;
							passPermission = true;
							enoughStrore = true;
							canPreview = true;
							if(!checkPictureExist(clickPictureInfo)){
								doPictureDownload();
								
								// The picture is marked checked only when the permission check,
								// the download and the storage test all succeeded.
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
							// pd is dismissed from this worker thread and then cleared; the
							// handler reads the field once for this reason.
							pd.dismiss();
							pd = null;
							fdm = null;
							// Both cases need serviceSuccess and enoughStrore; a cached file or a
							// permitted download passes the first case, a trial download without
							// permission passes the second, and a refusal for registration or
							// permission fails both because canPreview is false.
							if (serviceSuccess && passPermission && enoughStrore || 
									serviceSuccess && enoughStrore && canPreview) {
								if(!markPictureCheck){
									updateTHallPaperChecked(clickPictureInfo);
								} 
								
								showPicture(clickPictureInfo);
							}
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * Runs on the tap thread: checks the permission online, then downloads the picture's sqlite
	 * file when the permission passed or the trial count allows, otherwise posts a register or pay
	 * prompt.
	 */
	private void doPictureDownload() {
		
		passPermission = false;
		checkPermissionFinished = false;
		serviceSuccess = true;
		enoughStrore = true;
		canPreview = true;
		
		// Runs synchronously here; on a network failure getResponse has set serviceSuccess to
		// false and posted NET_ERROR itself.
		checkUserPermission();
		
		if (!serviceSuccess) {
			pd.dismiss();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "NET_ERROR");
			msg.setData(b);
			if (handler != null) {
				handler.sendMessage(msg);
			}
		} else{
			// Without permission, a device with no T_USER row may download while fewer than 5
			// downloads are counted and one with a row while fewer than 10 are; e.g. a count of 4
			// allows a trial download, which raises the count to 5 and blocks the next one.
			if(passPermission || (!passPermission && !userExist() && visitPictureLessForDownload(5)) || (!passPermission && userExist() && visitPictureLessForDownload(10))){
				downloadSeriesSqlite();
				
				// Polls every 500 ms; when fdm is null, because storage is not mounted or the
				// download could not start, no wait happens.
				while(fdm != null && !fdm.isDownloadFinished()){
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						Log.d(TAG, "*******休眠失败", e);
					}
				}
				
				if(fdm != null){
					enoughStrore = fdm.getEnoughStrore();
					// A picture whose file failed to download is a network error: it is neither checked nor shown.
					if(enoughStrore && fdm.getFinishFileAmount() < fdm.getTotalFileAmount()){
						serviceSuccess = false;
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("result", "NET_ERROR");
						msg.setData(b);
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
				}
				
				// The count grows after every download attempt that passed the gate above,
				// including failed ones and ones made with permission.
				updateTUserDownload();
				downloadFinished = true;
			}else if((!passPermission && !userExist() && !visitPictureLessForDownload(5))){
				canPreview = false;
				pd.dismiss();
				doRegisterFirst();
			} else if(!passPermission && !visitPictureLessForDownload(10)){
				canPreview = false;
				pd.dismiss();
				doPermissionFirst();
			}
		}
	}
	/**
	 * Synchronous permission request used on the tap thread; result "1" sets passPermission, any
	 * other reply or failure leaves it as it was, nothing is written to T_PERMISSION, and
	 * checkPermissionFinished is always set at the end.
	 */
	public void checkUserPermission() {
		// 验证用户权限
		try {
			String checkPermissionUrl = checkPermissionUrlTmp + tmDevice;
			String resultStr = getResponse(checkPermissionUrl);
			if(resultStr!= null && resultStr.length()>0){
				String newUserResutl = getResult(resultStr);
				if(newUserResutl != null && "1".equals(newUserResutl)){
					passPermission = true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "*******验证用户权限出错", e);
		} 
		checkPermissionFinished = true;
	}
	/**
	 * Asynchronous version used by the onStart chain; it also stores "YES" or "NO" in
	 * T_PERMISSION, and a failed request leaves the stored value as it was.
	 */
	public void checkUserPermissionForAvailable() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String checkPermissionUrl = checkPermissionUrlTmp + tmDevice;
					String resultStr = getResponse(checkPermissionUrl);
					if(resultStr!= null && resultStr.length()>0){
						String newUserResutl = getResult(resultStr);
						if(newUserResutl != null && "1".equals(newUserResutl)){
							passPermission = true;
						}
						if (newUserResutl != null && "1".equals(newUserResutl)) {
							updateTPermissionForPermission("YES");
						} else if (newUserResutl != null && !"1".equals(newUserResutl)) {
							updateTPermissionForPermission("NO");
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "*******验证用户权限出错", e);
				}
				checkPermissionFinished = true;
			}
		}).start();
	}
	/**
	 * Returns the "result" member as a string; getString also converts a number, so {"result":1}
	 * gives "1", while a missing member or a non-JSON reply is logged and rethrown.
	 */
	public String getResult(String json)throws Exception{
		try {
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.getString("result");
		} catch (Exception e) {
			Log.e(TAG, "*******解释service结果出错",e);
			throw e;
		}
	}
	/**
	 * Starts a FileDownloadManage for a one-element list holding the tapped picture, stored in the
	 * series folder; with storage not mounted nothing is started and fdm stays null.
	 */
	private void downloadSeriesSqlite(){
		try {
			if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				List<PictureInfo> downloadPictureList= new ArrayList<PictureInfo>();
				downloadPictureList.add(clickPictureInfo);
				String storeForder = Environment.getExternalStorageDirectory().toString() + File.separator + projectDir + File.separator+sqliteDir;
				fdm = new FileDownloadManage(downloadPictureList,storeForder,sqliteForderUrl,3,null);
		    	fdm.doFileDownload();
			}
		}  catch (Exception e) {
			Log.e(TAG, "******下载出错",e);
			e.printStackTrace();
			// The picture was not downloaded: no wait on it, and it is neither checked nor shown.
			fdm = null;
			serviceSuccess = false;
		}
	}
	/**
	 * Posts NO_PERMISSION_TO_DOWNLOAD, which the handler shows as an alert.
	 */
	private void cancelDownload(){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("result", "NO_PERMISSION_TO_DOWNLOAD");
		msg.setData(b);
		if(handler != null){
			handler.sendMessage(msg);
		}
	}
	/**
	 * Posts DO_REGISTER_FIRST; the handler's dialog can open the registration screen.
	 */
	private void doRegisterFirst(){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("result", "DO_REGISTER_FIRST");
		msg.setData(b);
		if(handler != null){
			handler.sendMessage(msg);
		}
	}
	/**
	 * Posts DO_PERMISSION_FIRST; the handler's dialog can open the pay list.
	 */
	private void doPermissionFirst(){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("result", "DO_PERMISSION_FIRST");
		msg.setData(b);
		if(handler != null){
			handler.sendMessage(msg);
		}
	}
	/**
	 * True only when the picture's sqlite file exists and its T_IMAGE table holds a row for that
	 * sid, e.g. sid 42 needs 42.sqlite with a row whose IMG_APP_SID is 42; any failure gives
	 * false.
	 */
	public boolean checkPictureExist(PictureInfo eachPictureInfo){
		boolean z = false;
		try {
			String sqliteFile = eachPictureInfo.getSid().toString()+".sqlite";
			File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + projectDir + File.separator + sqliteDir + File.separator+sqliteFile);
			if(file.exists()){
				z = checkPictureDataExist(file,eachPictureInfo.getSid());
			}
		} catch (Exception e) {
			Log.e(TAG, "检查图片是否存在出错");
		}
		return z;
	}
	/**
	 * Compares the local file length with the size the server reports for the sid; it returns
	 * false only on a definite mismatch, so a failed request or a null size counts as a match.
	 */
	public boolean matchFileSize(File file,Integer sid){
		try {
			String resultStr = getResponseWithoutWarning(fileSizeUrl+sid);
			String fileSize = getResult(resultStr);
			if(fileSize!=null){
				if(!fileSize.equals(String.valueOf(file.length()))){
					return false;
				}
			} 
		} catch (Exception e) {
			Log.e(TAG, "获取图片大小出错");
		}
		return true;
	}
	/**
	 * Opens the picture file as a database, tests for the T_IMAGE table and the sid's row, and
	 * closes it on every path; any exception gives false.
	 */
	public boolean checkPictureDataExist(File file, Integer sid){
		boolean z = false;
		SQLiteDatabase pictureDb = null;
		try {
			pictureDb = SQLiteDatabase.openOrCreateDatabase(file, null);
			if (pictureDb != null) {
				if(checkTableExist(pictureDb)){
					z = checkDataExist(pictureDb,sid);
				} 
			}
		} catch (Exception e) {
			Log.e(TAG, "******出错", e);
		} finally {
			if(pictureDb != null){
				pictureDb.close();
			}
		}
		return z;
	}
	public boolean checkTableExist(SQLiteDatabase pictureDb)throws Exception{
		Cursor cursor = null;
		try {
			// sqlite_master lists the schema, so one row here means the T_IMAGE table exists.
			String checkTableSql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name='T_IMAGE'";
			cursor = pictureDb.rawQuery(checkTableSql, null);
			if (cursor.moveToNext()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Only the presence of a row matters; a NULL IMG_DATA blob makes the stream constructor throw,
	 * which counts as missing, and a null sid gives "= null", which matches no row.
	 */
	public boolean checkDataExist(SQLiteDatabase pictureDb,Integer sid) throws Exception{
		boolean flag = true;
		ByteArrayInputStream stream = null;
		Cursor cursor = null;
		try {
			String sql = "select IMG_DATA from T_IMAGE where IMG_APP_SID = "+ sid;
			cursor = pictureDb.rawQuery(sql, null);
			if (cursor.moveToNext()) {
	            stream = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("IMG_DATA")));
	        }else{
	        	flag = false;
	        }
		} catch (Exception e) {
			flag = false;
		} finally {
			if(cursor != null){
				cursor.close();
			}
			if(stream != null){
				stream.close();
			}
		}
        return flag;
	}
	
	/**
	 * Matches by SID alone, so the row is marked checked whatever series it is stored under.
	 */
	private void updateTHallPaperChecked(PictureInfo eachPictureInfo){
		DbUtils.db.execSQL("UPDATE T_HALL_PAPER SET CHECKED = 'YES' WHERE SID = "+ eachPictureInfo.getSid());
	}
	
	/**
	 * Opens the picture view, passing the sid, the series and the picture's local flags as
	 * arguments.
	 */
	private void showPicture(PictureInfo eachPictureInfo) {
		Bundle args = new Bundle();
		args.putInt("SID", eachPictureInfo.getSid());
		args.putString("BELONG_TO_MYPAPER", eachPictureInfo.getBelongToPaper());		
		args.putString("IS_SHARED", eachPictureInfo.getIsShared());
		args.putString("SHARED_INFO", eachPictureInfo.getSharedInfo());
		args.putString("PICTURE_NAME", eachPictureInfo.getPictureName());
		args.putInt("HALL_SID", hallSid);

		Fragment pictureShown = new PictureShownFragment();
		pictureShown.setArguments(args);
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
	 * The bundle's list holds one element, the whole downloadList, so the download fragment
	 * receives it nested one level deep.
	 */
	private void gotoDownloadFragment(){
		ArrayList list = new ArrayList();
		list.add(downloadList);
		Bundle args = new Bundle();
		args.putParcelableArrayList("DOWNLOAD_LIST", list);
		args.putString("DOWN_TITLE", seriesName);

		Fragment fileDownload = new FileDownloadFragment();
		fileDownload.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, fileDownload);
		ft.addToBackStack(null);
		ft.commit();
	}

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	/**
	 * The back image pops the back stack; the download image and the download label both start
	 * downloadFiles.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bar_action_back:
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
	/**
	 * Shows a progress dialog, then either posts NET_ERROR at once, when the last request failed,
	 * or fetches the series list again on a worker thread and posts whether any picture still
	 * needs downloading.
	 */
	public void downloadFiles(){
		pd = ProgressDialog.show(context, "", "正在打开。。。");
		pd.show(); 
		// serviceSuccess is reset only by the tap thread, so after a network failure this keeps
		// reporting NET_ERROR until a picture is tapped.
		if(!serviceSuccess){
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "NET_ERROR");
			msg.setData(b);
			if(handler != null){
				handler.sendMessage(msg);
			}
		}else{
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						String hallPaperUrl = tHallPaperUrl + URLEncoder.encode(companyName,"UTF-8") + "&setAppSid=" + hallSid + "&userName=" + URLEncoder.encode(userName,"UTF-8");
						String tHallPaperResStr = getResponse(hallPaperUrl);
						tHallPaperJsonToList(tHallPaperResStr);
						
						if(tHallPaperList!=null && tHallPaperList.size()>0){
							if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("result", "WITHOUT_SDCARD");
								msg.setData(b);
								handler.sendMessage(msg);
							}else{
								// The folder is created before the download screen opens, so the
								// files can later be written into it.
								File forder = new File(Environment.getExternalStorageDirectory().toString()+File.separator+projectDir+File.separator+sqliteDir);
								if(!forder.exists()){
									forder.mkdirs();
								}
								downloadList = new ArrayList<PictureInfo>();
								// A picture is queued only when its status is "1", its sqlite file
								// does not exist yet and no stored row marks its sid deleted.
								for (PictureInfo pictureInfo: tHallPaperList) {
									if(!"1".equals(pictureInfo.getStatus())){
										continue;
									} 
									if(checkFileExists(pictureInfo)){
										continue;
									}
									if(checkIsPicDelete(pictureInfo)) {
										continue;
									}
									downloadList.add(pictureInfo);
								}
								if(downloadList.size()>0){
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
							}
						}else{
							// An empty or unparsable list is reported as nothing to download.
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
					} finally {
						serviceFinished = true;
					}
				}
			}).start();
		}
	}
	
	/**
	 * True when any stored row with this sid has IS_DELETED 1, in any series; each such row is
	 * logged.
	 */
	public boolean checkIsPicDelete(PictureInfo pictureInfo) {
		boolean result = false;
		Cursor c = queryDeletedPic(pictureInfo.getSid());
		while (c.moveToNext()) {
			Log.i(TAG," pic_no="+ c.getString(c.getColumnIndex("PICTURE_NO"))+ " , deleted="+ c.getInt(c.getColumnIndex("IS_DELETED")));
			result = true;
		}
		c.close();
		return result;
	}
	/**
	 * Tests only that the file exists, unlike checkPictureExist, which also looks for the image
	 * data inside it.
	 */
	public boolean checkFileExists(PictureInfo pictureInfo) {
		String sqliteFile = pictureInfo.getSid().toString()+".sqlite";
		File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + projectDir + File.separator + sqliteDir + File.separator+sqliteFile);
		return file.exists();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
	}
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		return super.onContextItemSelected(menuItem);
	}
	public boolean isCanClickFlag() {
		return canClickFlag;
	}
	public void setCanClickFlag(boolean canClickFlag) {
		this.canClickFlag = canClickFlag;
	}
	/**
	 * Counts as under the limit unless a stored count is strictly greater; e.g. a count of 5 with
	 * limit 5 gives true.
	 */
	public boolean visitPictureLess(Integer paramAmount){
		boolean flag = true;
		DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_USER_DOWNLOAD (MACHINE_CODE TEXT, DOWNLOAD_AMOUNT INTEGER)");
		Cursor cUserDown =  queryTUserDownload();
		while (cUserDown.moveToNext()) {
			Integer downloadAmount = cUserDown.getInt(cUserDown.getColumnIndex("DOWNLOAD_AMOUNT"));
			if(downloadAmount > paramAmount){
				flag = false;
			}
		}
		cUserDown.close();
		return flag;
	}
	/**
	 * Stricter than visitPictureLess: a count equal to the limit already gives false, e.g. 5 with
	 * limit 5; any of several rows for the machine code can make it false.
	 */
	public boolean visitPictureLessForDownload(Integer paramAmount){
		boolean flag = true;
		DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_USER_DOWNLOAD (MACHINE_CODE TEXT, DOWNLOAD_AMOUNT INTEGER)");
		Cursor cUserDown =  queryTUserDownload();
		while (cUserDown.moveToNext()) {
			Integer downloadAmount = cUserDown.getInt(cUserDown.getColumnIndex("DOWNLOAD_AMOUNT"));
			if(downloadAmount >= paramAmount){
				flag = false;
			}
		}
		cUserDown.close();
		return flag;
	}
	/**
	 * True when T_USER has any row at all, whatever user it describes.
	 */
	public boolean userExist(){
		boolean isExists = false;
		Cursor cUser =  queryTUser();
		while (cUser.moveToNext()) {
			isExists = true;
		}
		cUser.close();
		return isExists;
	}
	private Cursor queryTUser() {
		return DbUtils.db.rawQuery("SELECT * FROM T_USER",new String[] {});
	} 
	private Cursor queryTUserDownload() {
		return DbUtils.db.rawQuery("SELECT * FROM T_USER_DOWNLOAD WHERE MACHINE_CODE = ?", new String[] { tmDevice });
	} 
	/**
	 * Adds one to the first stored count for the machine code, e.g. 4 becomes 5, or inserts a row
	 * with 1 when none exists yet.
	 */
	private void updateTUserDownload() {
		DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_USER_DOWNLOAD (MACHINE_CODE TEXT, DOWNLOAD_AMOUNT INTEGER)");
		Cursor cUserDown =  queryTUserDownload();
		if (cUserDown.moveToNext()) {
			Integer updateAmount = cUserDown.getInt(cUserDown.getColumnIndex("DOWNLOAD_AMOUNT")) + 1;
			DbUtils.db.execSQL("UPDATE T_USER_DOWNLOAD SET DOWNLOAD_AMOUNT = ? WHERE MACHINE_CODE = ?", new Object[] { updateAmount, tmDevice });
		} else {
			DbUtils.db.execSQL("INSERT INTO T_USER_DOWNLOAD(MACHINE_CODE, DOWNLOAD_AMOUNT) VALUES(?, 1)", new Object[] { tmDevice });
		}
		cUserDown.close();
	} 
	/**
	 * Opens the registration screen, passing "pictureListFragment" as its backAction argument.
	 */
	private void gotoRegisterView(){
		Bundle args = new Bundle();
		args.putString("backAction", "pictureListFragment");
		RegisterFragment registerFragment = new RegisterFragment();
		registerFragment.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, registerFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * Opens the pay list screen and keeps this fragment on the back stack.
	 */
	private void gotoCutPaperPayOnlineView(){
		Fragment payFeeList = new PayFeeListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction(); 
		ft.replace(R.id.realtabcontent,payFeeList);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * No CREATE is issued here; the table is created by the two update methods below.
	 */
	private Cursor queryTPermission() {
		return DbUtils.db.rawQuery("SELECT * FROM T_PERMISSION WHERE MACHINE_CODE = ?", new String[] { tmDevice });
	}
	/**
	 * Returns the stored AVAILABLE_DATE for the machine code, or an empty string when no row
	 * exists.
	 */
	private String getMaxAvailableDate(){
		String result = "";
		Cursor cPermission = queryTPermission();
		if(cPermission.moveToNext()){
			result = cPermission.getString(cPermission.getColumnIndex("AVAILABLE_DATE"));
		}
		cPermission.close();
		return result;
	}
	
	/**
	 * Asynchronous expiry request of the onStart chain; a non-empty reply is stored, a failure
	 * stores nothing, and the finished flag is set in finally either way.
	 */
	private void checkMaxAvailableDate() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String getMaxAvailableDateUrl = tempGetMaxAvailableDateUrl+ URLEncoder.encode(tmDevice,"UTF-8");
					String maxAvailableDateResStr = getResponse(getMaxAvailableDateUrl);
					if(maxAvailableDateResStr != null && !"".equals(maxAvailableDateResStr) && maxAvailableDateResStr.length()>0){
						String maxAvailableDate = getResultForAvailableDate(maxAvailableDateResStr);
						updateTPermissionForAvailableDate(maxAvailableDate);
					}
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败, 不能获取最大有效时间");
				} finally {
					maxAvailableDateFinished = true;
				}
			}
		}).start();
	}
	/**
	 * A JSON null gives an empty string, e.g. {"maxAvailableDate":null} gives "", which is then
	 * stored; a missing member makes get throw, and the error is rethrown.
	 */
	private String getResultForAvailableDate(String json)throws Exception{
		try {
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.get("maxAvailableDate") != JSONObject.NULL && !jsonObj.isNull("maxAvailableDate")? jsonObj.getString("maxAvailableDate"):"";
		} catch (Exception e) {
			Log.e(TAG, "*******解释service结果出错",e);
			throw e;
		}
	}
	/**
	 * Updates the date of the machine code's row or inserts a row, in which case PASS_PERMISSION
	 * stays NULL until a permission reply arrives.
	 */
	private void updateTPermissionForAvailableDate(String maxAvailableDate){
		DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_PERMISSION (AVAILABLE_DATE TEXT, MACHINE_CODE TEXT, PASS_PERMISSION TEXT)");
		Cursor cPermission = queryTPermission();
		if(cPermission.moveToNext()){
			DbUtils.db.execSQL("UPDATE T_PERMISSION SET AVAILABLE_DATE = ? WHERE MACHINE_CODE = ?", new Object[] { maxAvailableDate, tmDevice });
		}else{
			DbUtils.db.execSQL("INSERT INTO T_PERMISSION(AVAILABLE_DATE, MACHINE_CODE) VALUES(?, ?)", new Object[] { maxAvailableDate, tmDevice });
		}
		cPermission.close();
	}
	/**
	 * Updates or inserts the permission value for the machine code; an inserted row has a NULL
	 * AVAILABLE_DATE until the expiry reply is stored.
	 */
	private void updateTPermissionForPermission(String passPermission){
		DbUtils.db.execSQL("CREATE TABLE IF NOT EXISTS T_PERMISSION (AVAILABLE_DATE TEXT, MACHINE_CODE TEXT, PASS_PERMISSION TEXT)");
		Cursor cPermission = queryTPermission();
		if(cPermission.moveToNext()){
			DbUtils.db.execSQL("UPDATE T_PERMISSION SET PASS_PERMISSION = ? WHERE MACHINE_CODE = ?", new Object[] { passPermission, tmDevice });
		}else{
			DbUtils.db.execSQL("INSERT INTO T_PERMISSION(PASS_PERMISSION, MACHINE_CODE) VALUES(?, ?)", new Object[] { passPermission, tmDevice });
		}
		cPermission.close();
	}
	/**
	 * Returns the stored "YES" or "NO", or an empty string when the machine code has no row.
	 */
	public String getPermissionFromDb(){
		String result = "";
		Cursor cPermission = queryTPermission();
		if(cPermission.moveToNext()){
			result = cPermission.getString(cPermission.getColumnIndex("PASS_PERMISSION"));
		}
		cPermission.close();
		return result;
	}
}

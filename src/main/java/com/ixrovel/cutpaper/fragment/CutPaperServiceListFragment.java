/*
 * Shows the service menu screen, whose rows and icons swap other fragments into the realtabcontent
 * container, and displays whether this device is authorized and until when. On each start a
 * background thread runs updateDataFromService: it launches the permission check, polls until that
 * thread sets its flag, launches the expiry-date request, polls again, then posts
 * UPDATE_AVAILABLE_DATE_VIEW to the handler. Network results are written into the local
 * T_PERMISSION table keyed by machine code, and the label is always rebuilt by reading that table
 * back. Version checking compares the server's androidVersion with the stored T_VERSION row and
 * reports the outcome to the handler as a "result" string. Each synchronized database method opens
 * its own helper and connection and closes them before returning.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.util.MachineCodeCreater;
import com.ixrovel.cutpaper.util.StringUtils;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CutPaperServiceListFragment extends Fragment implements View.OnClickListener, TextWatcher {
	
    /**
     * Share controller used by shareApp to open the share panel over the host activity.
     */
    final UMSocialService appController = UMServiceFactory.getUMSocialService("com.umeng.share");
    
	private EditText pictureNameField = null;
	
	/**
	 * Reassigned by every synchronized database method; queryTPermission and queryVersion read db,
	 * so they only work while such a method holds it open.
	 */
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	
	private SQLiteDatabase db;
	
	private boolean passPermission = false;
	
	/**
	 * Set by the permission thread and polled by updateDataFromService; onStart resets it to false
	 * before each refresh.
	 */
	private boolean checkPermissionFinished = false;
	
	private static final String TAG = CutPaperServiceListFragment.class.getSimpleName();
	
	/**
	 * Bound in onCreateView and rewritten by the handler once the server refresh ends.
	 */
	TextView availableDateView;
	
	/**
	 * Device machine code, used both as the T_PERMISSION row key and as the query parameter sent
	 * to the server.
	 */
	private String tmDevice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Host activity captured once; the handler's dialogs, checkVersion and queryCurrentVersion
		// use it instead of calling getActivity again.
		context = getActivity();
	
		tmDevice = MachineCodeCreater.getMachineCode(getActivity());
		Log.d(TAG, "********机器码： " + tmDevice);	
		
		// Created with the no-argument constructor during onCreate, so it binds to the main
		// thread's looper and handleMessage may touch views and show dialogs.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// pd stays null until checkVersion first runs, and it is dismissed for every
				// message type, including the date refresh.
				if(pd != null) {
					pd.dismiss();
				}
				
				// Background threads report through a single "result" string in the message
				// bundle; any other value is ignored.
				String result = msg.getData().getString("result");
				
				if(result != null && "NET_ERROR".equals(result)) {
					new AlertDialog.Builder(context)
						.setMessage(R.string.net_error)
						.setPositiveButton(R.string.confirm_button, null)
						.show();
				} else if(result != null && "IS_LATEST_VERSION".equals(result)) {
					new AlertDialog.Builder(context)
							.setMessage(R.string.is_latest_version)
							.setPositiveButton(R.string.confirm_button, null)
							.show();
				} else if(result != null && "NOT_LATEST_VERSION".equals(result)) {
					// Relies on the version thread having written latestVersion and currentVersion
					// before it sent this message.
					new AlertDialog.Builder(context)
							.setMessage("有新版本可以更新\n当前版本：" + currentVersion + "\n最新版本：" + latestVersion)
							.setPositiveButton(R.string.updateVersion_button, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									updateVersionView();
								}
								
							})
							.setNegativeButton(R.string.notUpdateVersion_button, null)
							.show();
				} else if(result != null && "UPDATE_AVAILABLE_DATE_VIEW".equals(result)) {
					// The expiry date is shown only when a date is stored and the stored
					// permission is exactly "YES"; for example, a row holding a date with
					// permission "NO" shows the unauthorized text.
					if(!StringUtils.isBlank(getMaxAvailableDate()) && !StringUtils.isBlank(getPermissionFromDb()) && PASS_PERMISSION.equals(getPermissionFromDb())) {
						availableDateView.setText("使用期限：" + getMaxAvailableDate());
					} else {
						availableDateView.setText("设备未授权");
					}
				}
				
				super.handleMessage(msg);
			}
	    };

	}
	
	/**
	 * Blocks its caller with 100 ms sleeps, so it must run off the main thread. Running the
	 * permission check to completion first means its upsert creates the machine-code row before
	 * the date write looks for it, so both values end up in the same row.
	 */
	public void updateDataFromService() {
		// 用户验证
		checkUserPermissionForAvailable();
		// 等待授权验证完毕
		try {
			// The permission thread sets the flag after its catch block, so this loop ends even
			// when the request or parsing fails.
			while(!checkPermissionFinished) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// If the sleep is interrupted, the wait is abandoned and the date request starts at
			// once.
			Log.e(TAG, "*******休眠失败", e);
		}
		
		// 用户验证完毕后请求最大有效期
		checkMaxAvailableDate();
		// 等待最大有效期请求完毕
		try {
			// The date thread sets this flag in a finally block, so the wait ends whatever the
			// outcome.
			while(!maxAvailableDateFinished) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			Log.e(TAG, "*******休眠失败", e);
		}
		// 更新使用期限界面	
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("result", "UPDATE_AVAILABLE_DATE_VIEW");
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		
		((ActionBarActivity)getActivity()).getSupportActionBar().show();
		((TextView)getActivity().findViewById(R.id.bar_title)).setText(R.string.action_bar_cutPaper_service_title);
		ImageView backBtn = (ImageView)getActivity().findViewById(R.id.bar_action_back);
		// The back icon is hidden on this screen but keeps this listener, which handles
		// bar_action_back by popping the back stack.
		backBtn.setVisibility(View.INVISIBLE);
		backBtn.setOnClickListener(this);
		
		TextView isCollected = (TextView)getActivity().findViewById(R.id.bar_is_collected);
		isCollected.setVisibility(View.INVISIBLE);
		
		// Both flags are cleared before the worker starts; otherwise values left from an earlier
		// visit would end the waits at once.
		checkPermissionFinished = false;
		maxAvailableDateFinished = false;
		// 用户验证
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Any failure is only logged, and the label keeps the value onCreateView read
					// from the database.
					updateDataFromService();
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败, 获取数据中断", e);
				}
			}
			
		}).start();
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
		View view = inflater.inflate(R.layout.list_view_service, container, false);
		
		TableRow payOnline = (TableRow) view.findViewById(R.id.pay_online);
		payOnline.setOnClickListener(this);
		
		TableRow useDeclare = (TableRow) view.findViewById(R.id.use_declare);
		useDeclare.setOnClickListener(this);
		
		TableRow register = (TableRow) view.findViewById(R.id.register);
		register.setOnClickListener(this);
		
		TableRow callHelp = (TableRow) view.findViewById(R.id.call_help);
		callHelp.setOnClickListener(this);
		
		TableRow checkVersion = (TableRow) view.findViewById(R.id.check_version);
		checkVersion.setOnClickListener(this);
		
		TableRow publishInfo = (TableRow) view.findViewById(R.id.publish_info);
		publishInfo.setOnClickListener(this);
		
		TableRow publishDeclare = (TableRow) view.findViewById(R.id.publish_declare);
		publishDeclare.setOnClickListener(this);
		
		TableRow userInfo = (TableRow) view.findViewById(R.id.user_info);
		userInfo.setOnClickListener(this);
		
		TableRow appShare = (TableRow) view.findViewById(R.id.share_app);
		appShare.setOnClickListener(this);
		
		ImageView service_shouye = (ImageView) view.findViewById(R.id.service_shouye);
		service_shouye.setOnClickListener(this);
		
		ImageView service_collect = (ImageView) view.findViewById(R.id.service_collect);
		service_collect.setOnClickListener(this);
		
		ImageView service_share = (ImageView) view.findViewById(R.id.service_share);
		service_share.setOnClickListener(this);

		availableDateView = (TextView)view.findViewById(R.id.field_valid_date);
		// The first text comes from whatever an earlier run stored; the network refresh started in
		// onStart may later replace it.
		if(!StringUtils.isBlank(getMaxAvailableDate()) && !StringUtils.isBlank(getPermissionFromDb()) && PASS_PERMISSION.equals(getPermissionFromDb())) {
			availableDateView.setText("使用期限：" + getMaxAvailableDate());
		} else {
			availableDateView.setText("设备未授权");
		}
		
		TableRow availableDate = (TableRow) view.findViewById(R.id.valid_date);
		availableDate.setOnClickListener(this);
		return view;
	}
	
	public void updateVersionView() {
		// Opens the download page in whatever app handles ACTION_VIEW for that URL.
		Uri uri = Uri.parse(updateVersionUrl);
		Intent it = new Intent();
		it.setAction(Intent.ACTION_VIEW);
		it.setData(uri);
		context.startActivity(it);
	}

	@Override
	public void onClick(View v) {
		// Each row or icon id maps to one navigation or action; ids with no case fall through to
		// default and do nothing.
		switch(v.getId()) {
			case R.id.register:
				gotoRegisterView();
				break;
			case R.id.pay_online:
				gotoCutPaperPayOnlineView();
				break;
			case R.id.check_version:
				checkVersion();
				break;
			case R.id.user_info:
				gotoCutPaperUserDetailsView();
				break;
			case R.id.call_help:
				callHelp();
				break;
			case R.id.publish_info:
				gotoPublishInfoView();
				break;
			case R.id.publish_declare:
				gotoPublishDeclareView();
				break;
			case R.id.use_declare:
				gotoUseDeclareView();
				break;
			case R.id.share_app:
				shareApp();
				break;
			case R.id.valid_date:
				// The expiry-date row opens the share-and-declare list, passing the stored date.
				gotoCutPaperShareAndDeclareView();
				break;
			case R.id.service_shouye:
				gotoCutPaperHome();
				break;
			case R.id.service_share:
				gotoCutPaperShareView();
				break;
			case R.id.service_collect:
				gotoCutPaperCollectView();
				break;
			case R.id.bar_action_back:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			default:
				break;
		}		
	}
	
	/**
	 * Unlike the other navigation methods, this transaction is not added to the back stack, so
	 * back does not return to this screen.
	 */
	private void gotoRegisterView() {
		Fragment registerFragment = new RegisterFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, registerFragment);
		ft.commit();
	}
	
	private void shareApp() {
	    // Opens the share panel over the host activity.
	    appController.openShare(getActivity(), false);
	}
	
	private void gotoCutPaperShareView() {
		Fragment pictureShareList = new PictureShareListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, pictureShareList);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void gotoCutPaperCollectView() {
		Fragment pictureCollectList = new PictureCollectListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, pictureCollectList);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void gotoCutPaperHome() {
		CutPaperHomeFragment cutPaperHome = new CutPaperHomeFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, cutPaperHome);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void gotoCutPaperUserDetailsView() {
		UserDetailsFragment userDetails = new UserDetailsFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, userDetails);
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
		
	private void gotoPublishDeclareView() {
		Fragment publishDeclare = new PublishDeclareFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, publishDeclare);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void gotoPublishInfoView() {
		Fragment publishInfo = new PublishInfoFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, publishInfo);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void gotoCutPaperShareAndDeclareView() {
		Fragment shareAndDeclare = new ShareAndDeclareListFragment();
		Bundle args = new Bundle();
		// The date is passed only when the stored permission is "YES"; otherwise the target
		// receives an empty string.
		args.putString("availableDate", PASS_PERMISSION.equals(getPermissionFromDb()) ? getMaxAvailableDate() : "");
		shareAndDeclare.setArguments(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, shareAndDeclare);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void callHelp() {
		// The call starts only after the user confirms. ACTION_CALL dials directly and needs the
		// CALL_PHONE permission.
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_call_help)
			.setMessage("拨打电话：400-555-0199")
			.setNegativeButton(R.string.title_cancel, null)
			.setPositiveButton(R.string.title_confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:400-555-0199"));
					startActivity(intent);
				}

			})
			.show();
	}

	/**
	 * The same label is stored under both SUBJECT and BODY, and the fee is passed along as a
	 * string.
	 */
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
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void gotoCutPaperPayOnlineView() {
		Fragment payFeeList = new PayFeeListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, payFeeList);
		ft.addToBackStack(null);
		ft.commit();
	}

	private Handler handler;
	
	/**
	 * Written by the version-check thread and read by the handler when it builds the update
	 * dialog.
	 */
	private String latestVersion = "";
	private String currentVersion = "";
	
	/**
	 * All endpoints are built from BuildConfig.SERVER_URL.
	 */
	private String checkVersionUrl = BuildConfig.SERVER_URL + "/mobile/seriesInfo4Json!getServerVersion.action?type=mobile";
	private String updateVersionUrl = BuildConfig.SERVER_URL + "/custom/ipa_down.html";
	private ProgressDialog pd;
	private FragmentActivity context;
	
	public void checkVersion() {
		// The progress dialog stays up until the handler receives a message and dismisses it.
		pd = ProgressDialog.show(context, "", "正在检查版本。。。");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getResponse returns an empty string on network failure, so the JSON parse in
					// getVersionResult throws and control lands in the catch that reports
					// NET_ERROR.
					String versionStr = getResponse(checkVersionUrl);
					latestVersion = getVersionResult(versionStr);
					
					currentVersion = queryCurrentVersion();
					
					Log.i(TAG, "latestVersion=" + latestVersion);
					Log.i(TAG, "currentVersion=" + currentVersion);
					
					// Compared ignoring case. For example, a server value of "1.2" with "1.2"
					// stored gives IS_LATEST_VERSION, while an empty stored version (no T_VERSION
					// row) gives NOT_LATEST_VERSION.
					if(latestVersion != null && currentVersion != null && latestVersion.equalsIgnoreCase(currentVersion)) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("result", "IS_LATEST_VERSION");
						msg.setData(bundle);
						handler.sendMessage(msg);
					} else if(latestVersion != null && currentVersion != null && !latestVersion.equalsIgnoreCase(currentVersion)) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("result", "NOT_LATEST_VERSION");
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Reached on any failure, including a blank response or a missing key; the
					// user gets a network-error dialog.
					Log.e(TAG, "****服务器端连接失败, 不能获取版本信息");
					
					// 获取版本信息出错，停止等待并提示
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("result", "NET_ERROR");
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}	
		}).start();
	}
	
	/**
	 * 获取版本的返回值
	 * @param json
	 * @return androidVersion
	 * @throws Exception
	 */
	public String getVersionResult(String json) throws Exception {
		// Reads the androidVersion key; if it is missing, the JSON exception is logged and
		// rethrown to the caller.
		try {
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.getString("androidVersion");
		} catch(Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
	}
	
	/**
	 * 获取service返回的内容
	 * @param url
	 * @return
	 */
	public String getResponse(String url) {
		// Returns the body as a string, or "" when there is no content or any exception occurs;
		// failures are printed, set serviceSuccess to false and never propagate. The body is read
		// in 1024-byte chunks into a buffer.
		String responseStr = "";
  		InputStream inputStream = null;   		
   		ByteArrayOutputStream byteOut = null;
		try {
	   	    HttpClient httpClient= new DefaultHttpClient();  
	    	HttpGet httpGet = new HttpGet(url);    
	    	HttpResponse httpResponse = httpClient.execute(httpGet);
	    	HttpEntity httpEntity = httpResponse.getEntity(); 
	    	inputStream = httpEntity.getContent();
	    	if(inputStream != null) {
    			byte[] by=new byte[1024];

    			int len=0;

    			byteOut = new ByteArrayOutputStream();

    			while((len=inputStream.read(by))!=-1){

	    			byteOut.write(by,0,len);

		    	}

    			byte[] bt=byteOut.toByteArray();

    			// The whole buffer is decoded at once, so a multi-byte UTF-8 character split
    			// across two chunks still decodes correctly.
    			responseStr= new String(bt,"UTF-8");    			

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
	    	// Both streams are closed even after a failure; errors while closing are only printed.
	    	if(byteOut != null) {
			    try {
			    	byteOut.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
	    	}
	    	if(inputStream != null) {
			    try {
		    		inputStream.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
	    	}
		}

	    return responseStr;
	}
	
	private Cursor queryTPermission() {
		// Uses the db field with a bound parameter; the caller must have opened db and must close
		// the returned cursor.
		Cursor c = this.db.rawQuery("SELECT * FROM T_PERMISSION WHERE MACHINE_CODE = ?", new String[] { String.valueOf(tmDevice) });
		return c;
	}
	
	/**
	 * Returns AVAILABLE_DATE from the first row for this machine code, or "" when no row exists.
	 */
	private synchronized String getMaxAvailableDate() {
		String result = "";
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = this.cutPaperHallDbHelper.getWritableDatabase();
		Cursor cPermission = queryTPermission();
		if(cPermission.moveToNext()) {
			result = cPermission.getString(cPermission.getColumnIndex("AVAILABLE_DATE"));
		}
		cPermission.close();
		db.close();
		cutPaperHallDbHelper.close();
		return result;
	}
	
	private String checkPermissionUrlTmp = BuildConfig.SERVER_URL + "/permissionManage!checkMachineCode.action?machineCode=";
	
	/**
	 * Values written to the PASS_PERMISSION column; the screen treats only "YES" as authorized.
	 */
	private static final String PASS_PERMISSION = "YES";
	private static final String NO_PASS_PERMISSION = "NO";
	
	/**
	 * A server result of "1" is stored as "YES", and any other non-null result as "NO".
	 */
	public void checkUserPermissionForAvailable() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String checkPermissionUrl = checkPermissionUrlTmp + tmDevice;
					String resultStr = getResponse(checkPermissionUrl);
					// An empty response, which is how getResponse reports failure, leaves the
					// stored permission unchanged.
					if(resultStr != null && resultStr.length() > 0) {
						String newUserResutl = getResult(resultStr);
						if(newUserResutl != null && "1".equals(newUserResutl)) {
							updateTPermissionForPermission(PASS_PERMISSION);
						} else if(newUserResutl != null && !"1".equals(newUserResutl)){
							updateTPermissionForPermission(NO_PASS_PERMISSION);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "*******验证用户权限出错", e);
				}
				// Placed after the try/catch so that updateDataFromService stops waiting even when
				// this check fails.
				checkPermissionFinished = true;
			}
			
		}).start();
	}
	
	/**
	 * The machine code is appended after URL-encoding in checkMaxAvailableDate.
	 */
	private String tempGetMaxAvailableDateUrl = BuildConfig.SERVER_URL + "/permissionManage!getMaxAvailableDate.action?machineCode=";
	
	/**
	 * Polled by updateDataFromService and reset in onStart; serviceSuccess is cleared by
	 * getResponse on any failure.
	 */
	boolean maxAvailableDateFinished = false;
	boolean serviceSuccess = true;
	
	private void checkMaxAvailableDate() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The machine code is URL-encoded as UTF-8 before being appended to the query
					// string.
					String getMaxAvailableDateUrl = tempGetMaxAvailableDateUrl + URLEncoder.encode(tmDevice, "UTF-8");
					String maxAvailableDateResStr = getResponse(getMaxAvailableDateUrl);
					if(maxAvailableDateResStr != null && !"".equals(maxAvailableDateResStr)) {
						if(maxAvailableDateResStr != null && maxAvailableDateResStr.length() > 0) {
							// A parse failure throws before the write, so the stored date stays as
							// it was.
							String maxAvailableDate = getResultForAvailableDate(maxAvailableDateResStr);
							updateTPermissionForAvailableDate(maxAvailableDate);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败, 不能获取最大有效时间");
				} finally {
					maxAvailableDateFinished = true;
				}
			}
			
		}).start();
	}
	
	private String getResultForAvailableDate(String json) throws Exception {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A present key with a JSON null value returns "", so the stored date is cleared and
			// the label shows the unauthorized text. A missing key makes get throw, and that
			// exception is logged and rethrown.
			if(jsonObj.get("maxAvailableDate") != JSONObject.NULL && !jsonObj.isNull("maxAvailableDate")) {
				String serviceResult = jsonObj.getString("maxAvailableDate");
				return serviceResult;
			}
		} catch(Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
		return "";
	}
	
	public String getResult(String json) throws Exception {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// getString coerces non-string values, so {"result":1} yields "1", which the
			// permission check accepts.
			String serviceResult = jsonObj.getString("result");
			return serviceResult;
		} catch(Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
	}
	
	/**
	 * Upserts the date for this machine code: it updates the existing row if there is one,
	 * otherwise inserts a new row.
	 */
	private synchronized void updateTPermissionForAvailableDate(String maxAvailableDate) {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = this.cutPaperHallDbHelper.getWritableDatabase();
		
		// Creates the table when it is missing so that the lookup below does not fail on a fresh
		// database.
		db.execSQL("CREATE TABLE IF NOT EXISTS T_PERMISSION (AVAILABLE_DATE TEXT, MACHINE_CODE TEXT)");
		Cursor cPermission = queryTPermission();
		
		if(cPermission.moveToNext()) {
			db.execSQL("UPDATE T_PERMISSION SET AVAILABLE_DATE = ? WHERE MACHINE_CODE = ?", new Object[] { maxAvailableDate, String.valueOf(tmDevice) });
		} else {
			db.execSQL("INSERT INTO T_PERMISSION(AVAILABLE_DATE, MACHINE_CODE) VALUES(?, ?)", new Object[] { maxAvailableDate, String.valueOf(tmDevice) });
		}
		cPermission.close();
		db.close();
		cutPaperHallDbHelper.close();
	}
	
	/**
	 * Returns VERSION from the first T_VERSION row, or "" when the table is empty; the table is
	 * created if it does not exist yet.
	 */
	public synchronized String queryCurrentVersion() {
		String currentVersion = "";
		cutPaperHallDbHelper = new CutPaperHallDbHelper(context);
		db = this.cutPaperHallDbHelper.getWritableDatabase();
		
		 db.execSQL("CREATE TABLE IF NOT EXISTS T_VERSION (VERSION TEXT)");
		 Cursor cVersion = queryVersion();
		 
		 if(cVersion.moveToNext()) {
			 currentVersion = cVersion.getString(cVersion.getColumnIndex("VERSION"));
		  }
		 cVersion.close();
		 
		 db.close();
		 cutPaperHallDbHelper.close();
		 
		 return currentVersion;
	}
	
	public Cursor queryVersion() {
		// Reads through the db field, so it may only run while queryCurrentVersion holds the
		// connection open.
		return this.db.rawQuery("SELECT VERSION FROM T_VERSION", null);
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
	
	/**
	 * Upserts the permission value for this machine code. An insert leaves AVAILABLE_DATE null
	 * until the date thread later updates the same row.
	 */
	private synchronized void updateTPermissionForPermission(String passPermission) {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = this.cutPaperHallDbHelper.getWritableDatabase();
		
		db.execSQL("CREATE TABLE IF NOT EXISTS T_PERMISSION (AVAILABLE_DATE TEXT, MACHINE_CODE TEXT, PASS_PERMISSION TEXT)");
		Cursor cPermission = queryTPermission();
		
		if(cPermission.moveToNext()) {
			db.execSQL("UPDATE T_PERMISSION SET PASS_PERMISSION = ? WHERE MACHINE_CODE = ?", new Object[] { passPermission, String.valueOf(tmDevice) });
		} else {
			db.execSQL("INSERT INTO T_PERMISSION(PASS_PERMISSION, MACHINE_CODE) VALUES(?, ?)", new Object[] { passPermission, String.valueOf(tmDevice) });
		}
		cPermission.close();
		db.close();
		cutPaperHallDbHelper.close();
	}
	
	/**
	 * Returns PASS_PERMISSION from the first row for this machine code, or "" when there is no
	 * row.
	 */
	public synchronized String getPermissionFromDb() {
		String result = "";
		
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = this.cutPaperHallDbHelper.getWritableDatabase();
		Cursor cPermission = queryTPermission();
		if(cPermission.moveToNext()) {
			result = cPermission.getString(cPermission.getColumnIndex("PASS_PERMISSION"));
		}
		cPermission.close();
		db.close();
		cutPaperHallDbHelper.close();
		return result;
	}
	
}

/*
 * A login screen that reads the user name stored for this device's machine code from SQLite, sizes
 * its images from the screen width, and starts a server version check as soon as its view is
 * built. Network work runs on plain threads that call getResponse and parse the JSON reply. Each
 * outcome is sent as a "result" string in a Message bundle to the Handler made in onCreateView,
 * which dismisses the shared ProgressDialog pd and shows dialogs on the UI thread. Login asks the
 * server first and compares against the locally stored user only when the request itself failed.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.util.MachineCodeCreater;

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

public class LoginFragment extends Fragment implements View.OnClickListener{
	private static final String TAG = LoginFragment.class.getSimpleName();
	/**
	 * Ends with "userName=" so that loginIntoSystem can append the encoded name directly.
	 */
	private String checkLoginUrl = BuildConfig.SERVER_URL + "/permissionManage!checkUserAccess.action?userName=";
	private Context context;
	private int homeViewWidth;
	private SQLiteDatabase db;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	private EditText fieldUserName;
	private ProgressDialog pd;
	/**
	 * getResponse sets this to false on any exception. loginIntoSystem resets it before each
	 * request and reads it afterwards to decide on the local fallback.
	 */
	private boolean loginSericeSuccess = true;
	private Handler handler;
	private String tmDevice;
	private String userName;
	private String checkVersionUrl = BuildConfig.SERVER_URL + "/mobile/seriesInfo4Json!getServerVersion.action?type=mobile";
	private String updateVersionUrl = BuildConfig.SERVER_URL + "/custom/ipa_down.html";
	/**
	 * Written by the version-check thread and read by the handler to build the update dialog text.
	 */
	private String latestVersion = "";
	private String currentVersion = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "HomeFragment.onCreate");
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		// The machine code is the key for the T_USER lookup in queryUser.
		tmDevice = MachineCodeCreater.getMachineCode(context);
		Log.d(TAG, "********机器码： " + tmDevice);
		DisplayMetrics dm = new DisplayMetrics();
		// The pixel width of the screen, used in onCreateView to size the logo images.
		homeViewWidth = getResources().getDisplayMetrics().widthPixels;
		
		getUserNameFromSqlite();
	}
	
	/**
	 * Only the first matching row is read; if no row matches, userName stays null.
	 */
	private void getUserNameFromSqlite() {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		Cursor cUser = queryUser();
		if(cUser.moveToNext()){
			userName = cUser.getString(cUser.getColumnIndex("USER_NAME"));
		}
		cUser.close();
		db.close();
		cutPaperHallDbHelper.close();
	}
	
	/**
	 * db must already be open, and the caller must close the returned cursor. String.valueOf turns
	 * a null machine code into the text "null".
	 */
	public  Cursor queryUser() {

		Cursor c = db.rawQuery("SELECT USER_NAME FROM T_USER WHERE MACHINE_CODE = ?", new String[]{String.valueOf(tmDevice)});

		return c;
	}
	
	/**
	 * Reads the whole body in 1024-byte chunks and decodes it as UTF-8. On any failure it returns
	 * "" and clears loginSericeSuccess instead of throwing, so callers must check for an empty
	 * string or the flag.
	 */
	public String getResponse(String url)
	{
		String response = "";
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse rsp = client.execute(get);
			HttpEntity entity = rsp.getEntity();
			is = entity.getContent();
			if(is != null){
				byte[] temp = new byte[1024];
				int len = -1;
				bout = new ByteArrayOutputStream();
				while ((len = is.read(temp)) != -1) {
					bout.write(temp, 0, len);
				}
				// 获取返回的字符数据
				response = new String(bout.toByteArray(), "UTF-8");
			}
			if (bout != null) {
				bout.close();
			}
			if (is != null) {
				is.close();
			}
		} catch (ClientProtocolException e) {
			loginSericeSuccess = false;
			e.printStackTrace();
		} catch (IOException e) {
			loginSericeSuccess = false;
			e.printStackTrace();
		} catch (Exception e){
			loginSericeSuccess = false;
			e.printStackTrace();
		}finally {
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
			// A new client is made on each call, so its connection manager is shut down here to
			// release its connections.
			client.getConnectionManager().shutdown();
		}
		return response;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "HomeFragment.onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().hide();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "HomeFragment.onStop");
		super.onStop();
	}
	
	/**
	 * A null width or height leaves that dimension as it was; the view must already have layout
	 * params.
	 */
	public void setLayoutParams(View imgView, Integer w, Integer h)
	{
		ViewGroup.LayoutParams params = imgView.getLayoutParams();
		if(w != null)
			params.width = w;
		
		if(h != null)
			params.height = h;
		
		imgView.setLayoutParams(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The commit only schedules the replacement of realtabcontent with RegisterFragment, so
		// this view is still inflated below and the version check still starts.
		RegisterFragment registerFragment = new RegisterFragment();
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, registerFragment);
		ft.commit();
		Log.d(TAG, "LoginFragment.onCreateView");
		View view = inflater.inflate(R.layout.login_fragment_view, container, false);
		ImageView logo = (ImageView)view.findViewById(R.id.login_logo);
		// Integer arithmetic runs left to right. For a width of 1080 the logo is 216 by 288
		// (1080*4=4320, /3=1440, /5=288), font1 is 540 by 270, and font2 is 270 by 30 (1080/9=120,
		// /4=30).
		setLayoutParams(logo, homeViewWidth/5, homeViewWidth*4/3/5 );
		
		ImageView font1 = (ImageView)view.findViewById(R.id.login_font1);
		setLayoutParams(font1, homeViewWidth/2, homeViewWidth/2/2);
		
		ImageView font2 = (ImageView)view.findViewById(R.id.login_font2);
		setLayoutParams(font2, homeViewWidth/4, homeViewWidth/9/4);

		Button registerButton = (Button) view.findViewById(R.id.register_button); 
		registerButton.setOnClickListener(this);
		
		// Created on the UI thread, so worker threads can post results here to touch views. A
		// missing or unrecognised result changes nothing.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String result = msg.getData().getString("result");
				if(result != null && "SUCCESS".equals(result))
				{
					// gotoCutPaperHomeView dismisses pd itself after switching fragments.
					gotoCutPaperHomeView();
	            }else if(result != null && "FAILURE".equals(result))
	            {
	            	pd.dismiss();
	            	new AlertDialog.Builder(context)
	            	.setMessage(R.string.login_failure) 
					.setPositiveButton(R.string.confirm_button, null)
	            	.show();
	            	
	            }else if(result != null && "NET_ERROR".equals(result))
	            {
	            	// Network errors and an up-to-date version only close the progress dialog,
	            	// without any message.
	            	pd.dismiss();
	            	
	            }else if(result != null && "IS_LATEST_VERSION".equals(result))
	            {
	            	pd.dismiss();
	            	
	            }else if(result != null && "NOT_LATEST_VERSION".equals(result))
	            {
	            	pd.dismiss();
	            	new AlertDialog.Builder(context)
	            	.setMessage("有新版本可以更新\n当前版本："+currentVersion+"\n最新版本："+latestVersion) 
					.setPositiveButton(R.string.updateVersion_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Opens the download page through updateVersionView.
                        	updateVersionView();
                        }
                    })
                	.setNegativeButton(R.string.notUpdateVersion_button, null)
	            	.show();
	            	
	            }
				super.handleMessage(msg);	
			}
			
		};
		
		// Called only after handler is assigned, because the check thread posts its result to it.
		checkVersion();
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			gotoRegisterView();
			break;
		}
	}

	/**
	 * Swaps RegisterFragment into the same realtabcontent container used by the other navigation
	 * methods.
	 */
	private void gotoRegisterView() {		 
		RegisterFragment registerFragment = new RegisterFragment();
		FragmentManager fm = getActivity().
				getSupportFragmentManager();
		
		android.support.v4.app.FragmentTransaction ft = 
				fm.beginTransaction();
		ft.replace(R.id.realtabcontent, registerFragment);
		ft.commit();
		
	}

	/**
	 * Blank or whitespace-only input shows an alert and sends no request. Otherwise pd is shown
	 * and the login runs on a new thread.
	 */
	private void loginSystem() {		
		if(fieldUserName.getText()!= null && fieldUserName.getText().toString().trim().length() != 0)
		{
			pd=ProgressDialog.show(context, "", "正在登录。。。");

			pd.show();
			new Thread(new Runnable() {
				public void run() {
					loginIntoSystem();
				}
			}).start();		
		}else
        {
        	new AlertDialog.Builder(getActivity())
        	.setMessage(R.string.login_empty_username) 
			.setPositiveButton(R.string.confirm_button, null)
        	.show();
        }
	}
	
	/**
	 * Runs on a worker thread and reports back only through handler messages. A server result of
	 * "1" sends SUCCESS, "0" sends FAILURE, and any other value sends no message.
	 */
	public void loginIntoSystem()
	{
		try{
			// Resets the flag so that a failure from an earlier attempt cannot trigger the
			// fallback.
			loginSericeSuccess = true;
			String userName = fieldUserName.getText().toString().trim();
			// Encoding keeps special characters intact in the query string; for example "a b"
			// becomes "a+b".
			String loginUrl = checkLoginUrl + URLEncoder.encode(userName, "UTF-8") + "&password=123456" ;
			String resultStr = getResponse(loginUrl);
			// An empty string means either a failed request or an empty body, so parsing is
			// skipped.
			if(resultStr != null && resultStr.length() > 0){
				// A reply that is not JSON, or has no "result" key, throws to the outer catch,
				// which dismisses pd.
				String loginResutl = getResult(resultStr);
				if(loginResutl != null && "1".equals(loginResutl))
				{
					Message msg = new Message();
		            Bundle b = new Bundle();
		            b.putString("result", "SUCCESS");
		            msg.setData(b);
		            handler.sendMessage(msg);
				}else if(loginResutl != null && "0".equals(loginResutl))
	            {
					Message msg = new Message();
		            Bundle b = new Bundle();
		            b.putString("result", "FAILURE");
		            msg.setData(b);
		            handler.sendMessage(msg);
	            }
			}
			
			// Server unreachable: fall back to the locally stored user
			if(loginSericeSuccess == false)
			{
				if(passCheckOnTUser(userName))
				{
					Message msg = new Message();
		            Bundle b = new Bundle();
		            b.putString("result", "SUCCESS");
		            msg.setData(b);
		            handler.sendMessage(msg);
					
				}else{
					Message msg = new Message();
		            Bundle b = new Bundle();
		            b.putString("result", "FAILURE");
		            msg.setData(b);
		            handler.sendMessage(msg);
				}
				
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "*******登录出错", e);
			pd.dismiss();

		}
	}
	
	/**
	 * Returns true only when both names are non-empty and exactly equal, case included. The stored
	 * name is the one for this device's machine code.
	 */
	public boolean passCheckOnTUser(String userName)
	{
		String userOnSqlite = "";
		
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this.getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		Cursor cUser = queryUser();
		if(cUser.moveToNext()){
			userOnSqlite = cUser.getString(cUser.getColumnIndex("USER_NAME"));
		}
		cUser.close();
		db.close();
		cutPaperHallDbHelper.close();
		
		if(userName!= null && userName.length() > 0 && userOnSqlite!=null && userOnSqlite.length() > 0 && userName.equals(userOnSqlite))
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * JSONObject.getString throws when the key is missing; the exception is logged and rethrown so
	 * callers can tell it apart from a real value.
	 */
	public String getResult(String json) throws Exception
	{
		String result = "";
		try
		{ 
			result = new JSONObject(json).getString("result");
		}catch(Exception e)
		{
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Dismisses pd after committing, ending the progress shown by loginSystem.
	 */
	private void gotoCutPaperHomeView() {
		CutPaperHomeFragment cutPaperHomeFragment = new CutPaperHomeFragment();
		FragmentManager fm = this.getActivity().
				getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, cutPaperHomeFragment);
		ft.commit();  
		
		pd.dismiss();
	}
	
	/**
	 * Any exception in the thread sends NET_ERROR. A failed request makes getResponse return "",
	 * and new JSONObject("") then throws, so an unreachable server also ends up here.
	 */
	public void checkVersion(){
		pd=ProgressDialog.show(context, "", "正在检查版本。。。");

		pd.show();
		new Thread(new Runnable() {   
			public void run() {
				try {
					String versionStr = getResponse(checkVersionUrl);	
					latestVersion = getVersionResult(versionStr);
					currentVersion = queryCurrentVersion();
					Log.i(TAG, "latestVersion="+latestVersion);
					Log.i(TAG, "currentVersion="+currentVersion);
					// The comparison ignores case, so "1.2A" matches "1.2a". An empty T_VERSION
					// gives "", which differs from any non-empty server version and leads to
					// NOT_LATEST_VERSION.
					if(latestVersion != null && currentVersion != null && latestVersion.equalsIgnoreCase(currentVersion))
					{
						Message msg = new Message();
			            Bundle b = new Bundle();
			            b.putString("result", "IS_LATEST_VERSION");
			            msg.setData(b);
			            handler.sendMessage(msg);
						
					}else if(latestVersion != null && currentVersion != null && (!latestVersion.equalsIgnoreCase(currentVersion)))
					{
						Message msg = new Message();
			            Bundle b = new Bundle();
			            b.putString("result", "NOT_LATEST_VERSION");
			            msg.setData(b);
			            handler.sendMessage(msg);
						
					}
				} catch (Exception e) {
					Log.e(TAG, "****服务器端连接失败, 不能获取版本信息");
					Message msg = new Message();
		            Bundle b = new Bundle();
		            b.putString("result", "NET_ERROR");
		            msg.setData(b);
		            handler.sendMessage(msg);
				}
			}
					
		}).start();
		
	}
	/**
	 * Reads the "androidVersion" key, with the same throw-on-missing behaviour as getResult.
	 */
	public String getVersionResult(String json) throws Exception
	{
		String result = "";
		
		try
		{ 
			result = new JSONObject(json).getString("androidVersion");
		}catch(Exception e)
		{
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Creates T_VERSION if it is missing so the query cannot fail on a first run. Returns the
	 * first row's VERSION, or "" if the table is empty.
	 */
	public String queryCurrentVersion()
	{
		String currentVersion = "";
		cutPaperHallDbHelper = new CutPaperHallDbHelper(context);
		db = cutPaperHallDbHelper.getWritableDatabase();
		// 存在版本信息表T_version
		db.execSQL("CREATE TABLE IF NOT EXISTS T_VERSION (VERSION TEXT)");
				
		Cursor cVersion = queryVersion();
		if(cVersion.moveToNext()){
			currentVersion = cVersion.getString(cVersion.getColumnIndex("VERSION"));
		}
		cVersion.close();
		db.close();
		cutPaperHallDbHelper.close();	
		return currentVersion;
	}
	
	/**
	 * db must already be open; queryCurrentVersion opens and closes it around this call.
	 */
	public Cursor queryVersion() {

		return db.rawQuery("SELECT VERSION FROM T_VERSION", null);
	}
	
	/**
	 * Sends an ACTION_VIEW intent for the download URL so that the system picks an app able to
	 * show it.
	 */
	public void updateVersionView(){
		Uri uri = Uri.parse(updateVersionUrl);
		Intent it = new Intent();
		it.setAction("android.intent.action.VIEW");
		it.setData(uri);
		context.startActivity(it);
	}
}

/*
 * Shows a registration form, checks it, and sends a new-user request to the server on a worker
 * thread. onCreate reads the arguments and the device machine code, and onCreateView binds the
 * views and builds the Handler that turns result codes into dialogs. commitRegister starts
 * newUserAction, which builds the GET URL, calls getResponse and maps the JSON "result" value to a
 * result code. On success it also records the company and user rows in local SQLite before the
 * Handler shows the success dialog. The Handler dismisses the shared ProgressDialog field pd, so
 * results are only posted after commitRegister has created it.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.util.MachineCodeCreater;
import com.ixrovel.cutpaper.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so one onClick switch serves the company field, the declaration
 * link and both buttons.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = RegisterFragment.class.getSimpleName();
	private Context context = null;
	private int homeViewWidth;
	
	private TextView regCompanyName;
	private EditText regUserName;
	private EditText regChineseName;
	private EditText regPhoneNo;
	
	private String companyName;
	private ProgressDialog pd;
	
	/**
	 * Created in onCreateView and stays null until then; background threads post result codes to
	 * it as a "result" string in the message bundle.
	 */
	private Handler handler; 
	private CheckBox declareCheckBox;
	/**
	 * When the argument equals "pictureListFragment", confirming cancel pops the back stack
	 * instead of opening the service list.
	 */
	private String backAction;
	/**
	 * 手机机器号码
	 */
	private String tmDevice;
	
	private SQLiteDatabase db;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	
	private String availableDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		Log.d(TAG, "HomeFragment.onCreate");
		super.onCreate(savedInstanceState);
		// Arguments may be absent, in which case backAction and companyName stay null and the form
		// starts empty.
		Bundle b = getArguments();
		if (b != null) {
			backAction = b.getString("backAction");
		}
		context = getActivity();
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		// Screen width in pixels, used only to size the logo in onCreateView.
		homeViewWidth = dm.widthPixels;
		if (getArguments() != null) {
			companyName = getArguments().getString("COMPANY_NAME");
		}
		
		// Read once per creation, then sent with the registration request and used as the key for
		// the local T_USER and T_COMPANY rows.
		tmDevice = MachineCodeCreater.getMachineCode(context);
		Log.d(TAG, "********机器码： " + tmDevice);
	}
	
	/**
	 * Performs a blocking GET, so it must run off the main thread. On any exception it posts
	 * NET_ERROR to the handler and returns the empty string, which newUserAction treats as no
	 * result, so only one message is sent.
	 */
	public String getResponse(String url) {
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		String str = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();  
            HttpGet request = new HttpGet(url);  
			HttpResponse response = httpClient.execute(request);  
			HttpEntity entity = response.getEntity(); 
			is = entity.getContent();
			// When the entity gives no content stream, the method returns the empty string.
			if (is != null) {
				bout = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				while (true) {
					int count = is.read(b);
					if (count == -1) break;
					bout.write(b, 0, count);
				}
				// The whole body is collected before decoding, so a UTF-8 character split across
				// two 1024-byte reads still decodes correctly.
				str = new String(bout.toByteArray(), "UTF-8");
			}
		} catch(Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "NET_ERROR");
			msg.setData(b);
			handler.sendMessage(msg); 
		} finally {
			// Both streams are closed here whether or not the read failed; failures while closing
			// are only printed.
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
		}
		return str;
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "HomeFragment.onStart");
		super.onStart();
		// Assumes the host activity is an ActionBarActivity, and hides its action bar while the
		// form is shown.
		ActionBarActivity mAppCompatActivity=(ActionBarActivity)getActivity();
		mAppCompatActivity.getSupportActionBar().hide();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "HomeFragment.onStop");
		// Hides the activity's download bar widgets when leaving; the collected label is made
		// INVISIBLE, so it keeps its space, while the others are GONE.
		LinearLayout downloadLayout = (LinearLayout) getActivity().findViewById(R.id.download_linearLayout);
		downloadLayout.setVisibility(View.GONE);
		ImageView downloadImage = (ImageView) getActivity().findViewById(R.id.download_image);
		downloadImage.setVisibility(View.GONE);
		TextView download = (TextView) getActivity().findViewById(R.id.bar_download);
		download.setVisibility(View.GONE);
		TextView isCollected = (TextView) getActivity().findViewById(R.id.bar_is_collected);
		isCollected.setVisibility(View.INVISIBLE);
		
		super.onStop();
	}

	/**
	 * ImageView图片适应宽度、高度
	 * 
	 * @param view
	 * @param width
	 * @param height
	 */
	public void setLayoutParams(View view, Integer width, Integer height) {
		// A null width or height leaves that dimension as it is; the view must already have layout
		// params, as inflated views do.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (width != null) {
			params.width = width;
		}
		if (height != null) {
			params.height = height;
		}
		view.setLayoutParams(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "LoginFragment.onCreateView");

		View view = inflater.inflate(R.layout.register_fragment_view, container, false);
		
		ImageView logo = (ImageView) view.findViewById(R.id.login_logo);
		// The logo is one fifth of the screen width, with height four thirds of that; on a 1080 px
		// screen, 1080 / 5 = 216 wide and 1080 * 4 / 3 / 5 = 288 high, using integer division.
		setLayoutParams(logo, homeViewWidth / 5,
				(homeViewWidth * 4 / 3) / 5);
		
		regCompanyName = (TextView) view.findViewById(R.id.field_reg_company_name);
		// A company name passed in the arguments is shown; otherwise the field keeps its layout
		// text, and tapping it opens the company list.
		if (companyName != null && companyName.length() > 0) {
			regCompanyName.setText(companyName);
		}
		
		regCompanyName.setOnClickListener(this);
		
		regUserName = (EditText) view.findViewById(R.id.field_reg_user_name);
		regChineseName = (EditText) view.findViewById(R.id.field_reg_chinese_name);
		regPhoneNo = (EditText) view.findViewById(R.id.field_reg_phone_no);
		
		Button commitButton = (Button) view.findViewById(R.id.commit_reg_button);
		commitButton.setOnClickListener(this);
		Button cancelButton = (Button) view.findViewById(R.id.cancel_reg_button);
		cancelButton.setOnClickListener(this);
		
		declareCheckBox = (CheckBox) view.findViewById(R.id.reg_checkbox);
		
		TextView regDeclare = (TextView) view.findViewById(R.id.reg_declaration);
		regDeclare.setOnClickListener(this);
		
		// Built on the main thread, so handleMessage runs on the UI thread. It dismisses pd first,
		// then shows one dialog chosen by the result code, and a missing or unknown code shows
		// none. Only the success dialog moves on, and only after the user confirms.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pd.dismiss();
				Bundle b = msg.getData();
				String result = b.getString("result");
				if (result != null && "NEW_USER_SUCCESS".equals(result)) {
					// 跳转到主窗口
					new AlertDialog.Builder(context)
						.setMessage(R.string.register_success)
						.setPositiveButton(R.string.confirm_button,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								gotoCutPaperHomeView();
							}
						}).show();
				} else if (result != null && "COMPANY_NOT_EXISTS".equals(result)) {
					new AlertDialog.Builder(context).setMessage(R.string.register_failure_company_not_exists).
					setPositiveButton(R.string.confirm_button, null).show();
				} else if (result != null && "USER_EXISTS".equals(result)) {
					new AlertDialog.Builder(context).setMessage(R.string.register_failure_username_exists).
					setPositiveButton(R.string.confirm_button, null).show();
				} else if (result != null && "PHONE_NO_WRONG_FORMAT".equals(result)) {
					new AlertDialog.Builder(context).setMessage(R.string.register_failure_wrong_phone_no).
					setPositiveButton(R.string.confirm_button, null).show();
				} else if (result != null && "SERVER_ERROR".equals(result)) {
					new AlertDialog.Builder(context).setMessage(R.string.register_failure_server_error).
					setPositiveButton(R.string.confirm_button, null).show();
				} else if (result != null && "NET_ERROR".equals(result)) {
					new AlertDialog.Builder(context).setMessage(R.string.net_error).
					setPositiveButton(R.string.confirm_button, null).show();
				}
				super.handleMessage(msg);
			}	
		};
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids not listed are ignored.
		switch (v.getId()) {
			case R.id.field_reg_company_name:
				gotoCompanyListView();
				break;
			case R.id.reg_declaration:
				gotoRegDeclareView();
				break;
			case R.id.commit_reg_button:
				commitRegister();
				break;
			case R.id.cancel_reg_button:
				cancelRegister();
				break;
			default:
				break;
		}
	}
	
	/**
	 * The declaration screen is added to the back stack, so pressing back returns to this form.
	 */
	private void gotoRegDeclareView() {
		Fragment regDeclare = new RegisterDeclareFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, regDeclare);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Shows a progress dialog, waits 500 ms on a new thread, then replaces the content with the
	 * company list (added to the back stack) and dismisses the dialog.
	 */
	public void gotoCompanyListView() {
		pd = ProgressDialog.show(context, "", "正在打开。。。"); 
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Fragment companyListFragment = new CompanyListFragment();
				FragmentManager fm = ((ActionBarActivity) context).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.realtabcontent, companyListFragment);
				ft.addToBackStack(null);
				ft.commit();
				pd.dismiss();
			}
		}).start();
	}

	
	/**
	 * Asks for confirmation before leaving. The negative button only closes the dialog, and the
	 * form stays as it was.
	 */
	public void cancelRegister() {
		new AlertDialog.Builder(context).setMessage(R.string.register_give_up).
		setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				// Only the exact backAction value "pictureListFragment" returns through the back
 				// stack; any other or missing value opens the service list.
 				if (!StringUtils.isBlank(backAction) && "pictureListFragment".equals(backAction)) {
 					gotoPictureListFragment();
				} else {
					gotoCutPaperServiceView();
				}
 			}
		}).
		setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 	 			dialog.cancel();
 			}
 		}).show();
	}
	
	/**
	 * Pushes the service list onto the back stack, so back returns to this form.
	 */
	private void gotoCutPaperServiceView() {
		Fragment serviceListFragment = new CutPaperServiceListFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, serviceListFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Pops the top back-stack entry, returning to whatever screen pushed this form.
	 */
	private void gotoPictureListFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
	}

	private void commitRegister() {
		// Fields are checked in a fixed order: company, full name, phone, user name, then the
		// declaration checkbox. Only the first failing check shows its message; text of only
		// whitespace counts as empty because of trim.
		if (regCompanyName.getText() == null || regCompanyName.getText().toString().trim().length() == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.register_empyt_company).
			setPositiveButton(R.string.confirm_button, null).show();
		} else if (regChineseName.getText() == null || regChineseName.getText().toString().trim().length() == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.register_empyt_chinesename).
			setPositiveButton(R.string.confirm_button, null).show();
		} else if (regPhoneNo.getText() == null || regPhoneNo.getText().toString().trim().length() == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.register_empyt_phone_no).
			setPositiveButton(R.string.confirm_button, null).show();
		} else if (regUserName.getText() == null || regUserName.getText().toString().trim().length() == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.register_empyt_username).
			setPositiveButton(R.string.confirm_button, null).show();
		} else if (!declareCheckBox.isChecked()) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.register_checkbox_not_checked).
			setPositiveButton(R.string.confirm_button, null).show();
		} else {
			// Reached only when every check passes; pd must exist before the worker thread can
			// post a result to the handler.
			pd = ProgressDialog.show(context, "", "正在注册。。。"); 
			pd.show();
			new Thread(new Runnable() {
				public void run() {
					newUserAction();
				}
			}).start();
		}
	}
	
	
	/**
	 * Runs on the worker thread. Server result "1" means success, "-1" company not found, "-2"
	 * user exists and "-3" wrong phone format; any other value maps to SERVER_ERROR. An empty
	 * response sends nothing from here, since getResponse posts NET_ERROR itself when the request
	 * fails.
	 */
	private void newUserAction() {
		try {
			String url = BuildConfig.SERVER_URL + "/";
			String dept = "";
			String password = "123456";
			String regCompanyNameParam = regCompanyName.getText().toString().trim();
			String regUserNameParam = regUserName.getText().toString().trim();
			String regChineseNameParam = regChineseName.getText().toString().trim();
			String regPhoneNoParam = regPhoneNo.getText().toString().trim();
			// Company, dept, user name, full name and phone are URL-encoded as UTF-8, while the
			// password and machine code are appended as they are.
			url += "permissionManage!newUserAction.action?companyName=" + URLEncoder.encode(regCompanyNameParam, "UTF-8") + "&dept=" + URLEncoder.encode(dept, "UTF-8")
					+ "&userName=" + URLEncoder.encode(regUserNameParam, "UTF-8") + "&chineseName=" +  URLEncoder.encode(regChineseNameParam, "UTF-8")
					+ "&password=" + password + "&machineCode=" + tmDevice + "&phoneNo=" + URLEncoder.encode(regPhoneNoParam, "UTF-8");

			String result = getResponse(url);
			if (result != null && result.length() > 0) {
				// getResult throws when the body is not JSON or has no "result" key; the catch
				// below turns that into SERVER_ERROR.
				String newUserResutl = getResult(result);
				if (newUserResutl != null && "1".equals(newUserResutl)) {
					// Local rows are written before the success message, so they exist by the time
					// the user confirms and the home view opens.
					updateTCompanyAndTUser(regCompanyNameParam, regUserNameParam, regChineseNameParam);
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("result", "NEW_USER_SUCCESS");
					msg.setData(b);
					handler.sendMessage(msg); 	
				} else if (newUserResutl != null && "-1".equals(newUserResutl)) {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("result", "COMPANY_NOT_EXISTS");
					msg.setData(b);
					handler.sendMessage(msg); 
				} else if (newUserResutl != null && "-2".equals(newUserResutl)) {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("result", "USER_EXISTS");
					msg.setData(b);
					handler.sendMessage(msg); 
				} else if (newUserResutl != null && "-3".equals(newUserResutl)) {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("result", "PHONE_NO_WRONG_FORMAT");
					msg.setData(b);
					handler.sendMessage(msg); 
				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("result", "SERVER_ERROR");
					msg.setData(b);
					handler.sendMessage(msg); 
				}
			}
		} catch (Exception e) {
			// Any exception here, including a parse failure rethrown by getResult or a database
			// error, is shown to the user as SERVER_ERROR.
			Log.e(TAG, "********注册出错", e);
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", "SERVER_ERROR");
			msg.setData(b);
			handler.sendMessage(msg); 
		}
	}
	
	/**
	 * Binds this device to the registered company and user in local SQLite, creating the tables if
	 * needed. Every company row first loses its machine code, then only rows whose name matches
	 * the registered company get this device's code; if no row matches, none is marked. T_USER is
	 * updated when a row with this machine code exists and inserted otherwise.
	 */
	public void updateTCompanyAndTUser(String regCompanyNameParam, String regUserNameParam, String regChineseNameParam) {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS T_COMPANY (COMPANY_NAME TEXT, MACHINE_CODE TEXT)"); 
		db.execSQL("CREATE TABLE IF NOT EXISTS T_USER (USER_NAME TEXT, MACHINE_CODE TEXT, CHINESE_NAME TEXT)"); 
		db.execSQL("UPDATE T_COMPANY SET MACHINE_CODE = NULL");
		db.execSQL("UPDATE T_COMPANY SET MACHINE_CODE = ? WHERE COMPANY_NAME = ?", new Object[] { tmDevice, regCompanyNameParam });
		// queryUser reads the db field, so it must be called after getWritableDatabase above and
		// before db.close below.
		Cursor cUser = queryUser();
		if (cUser.moveToNext()) {
			db.execSQL("UPDATE T_USER SET USER_NAME = ?, CHINESE_NAME = ? WHERE MACHINE_CODE = ?", new Object[] { regUserNameParam, regChineseNameParam, tmDevice });
		} else {
			db.execSQL("INSERT INTO T_USER(USER_NAME, MACHINE_CODE, CHINESE_NAME) VALUES(?, ?, ?)", new Object[] { regUserNameParam, tmDevice, regChineseNameParam });
		}
		// The cursor is closed before the database and the helper that opened it.
		cUser.close();
		db.close();
		cutPaperHallDbHelper.close();
	}
	
	/**
	 * Selects a constant 1 for each T_USER row with this device's machine code; the caller only
	 * checks whether a first row exists and must close the cursor.
	 */
	public Cursor queryUser() {
		String sql = "SELECT 1 FROM T_USER WHERE MACHINE_CODE = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(tmDevice) });
		return c;
	}
	
	/**
	 * Returns the "result" value from the response JSON. Parse errors or a missing key are logged
	 * and rethrown, so newUserAction reports SERVER_ERROR.
	 */
	public String getResult(String res) throws Exception {
		try {
			JSONObject json = new JSONObject(res);
			return json.getString("result");
		} catch (Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
	}
	
	/**
	 * 转到剪图宝主页
	 */
	private void gotoCutPaperHomeView() {
		// The home view replaces the content without adding this transaction to the back stack, so
		// back does not undo this switch.
		CutPaperHomeFragment cutPaperHomeFragment = new CutPaperHomeFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, cutPaperHomeFragment);
		ft.commit();
	}
	
}

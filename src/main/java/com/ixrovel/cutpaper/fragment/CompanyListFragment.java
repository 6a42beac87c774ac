/*
 * Lists the companies stored in the local T_COMPANY table after first trying to refresh that table
 * from a server. onCreateView starts connectService's background thread. That thread downloads the
 * list with getResponse, parses it in tCompanyJsonToList, rewrites the table in updateTCompany and
 * finally sets tCompanyServiceFinished. The calling thread waits in a sleep loop for that flag,
 * then prepareData reads the table into companyInfoList for the adapter. Clicking a row opens
 * RegisterFragment with the company name, and the back button also pushes a new RegisterFragment.
 */
package com.ixrovel.cutpaper.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovel.cutpaper.BuildConfig;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.adapter.CompanyListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.SeriesInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyListFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, TextWatcher {
	
	private static final String TAG = CompanyListFragment.class.getSimpleName();

	private CompanyListViewAdapter adapter;
	private List<SeriesInfo> seriesInfoList;
	private ListView listView;
	/**
	 * Captured in onCreate and given to the adapter when the list is built.
	 */
	private FragmentActivity context;
	/**
	 * Rows read from T_COMPANY, each holding COMPANY_NAME and MACHINE_CODE; onItemClick indexes
	 * this list by row position.
	 */
	private List<Map<String, String>> companyInfoList;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	/**
	 * Shared by updateTCompany, prepareData and queryCompanies; each of the first two opens its
	 * own connection into this field and closes it when done.
	 */
	private SQLiteDatabase db;
	/**
	 * The endpoint is built from BuildConfig.SERVER_URL, so it follows the build configuration.
	 */
	private String serviceUrl = BuildConfig.SERVER_URL + "/companyManage!list4Client.action";
	/**
	 * Companies parsed from the server, keyed COMPANY_CODE and COMPANY_NAME; filled and read on
	 * the background thread.
	 */
	private List<Map<String, String>> tCompanyList;
	/**
	 * volatile so the write from the background thread is seen by the wait loop in onCreateView.
	 */
	private volatile boolean tCompanyServiceFinished = false;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		// Kept from onCreate so initListView can pass it to the adapter.
		context = getActivity();
	}
	
	@Override
	public void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView) getActivity().findViewById(R.id.bar_title))
				.setText(R.string.bar_company_select_title);

		// The back button sits in the activity's bar and is wired to this fragment's onClick.
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");
		/******服务器端连接 开始*****/
		connectService();// 连接服务器
		//同步到服务器的消息获取完毕之后，画面才执行下面的显示，否则画面无显示，等待数据从服务器一侧获得完成后才开始
		//当前线程睡眠一段时间(50毫秒)，完成其他线程的执行		
		while (!tCompanyServiceFinished) {
			// The loop blocks in 50 ms steps until the finally block in connectService sets the
			// flag, which happens whether the refresh succeeded or failed.
			try {				
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		// Runs only after the refresh has ended, so it reads the table as updateTCompany left it.
		prepareData();// 生成页面显示数据
		
		View view = inflater.inflate(R.layout.list_view_company, container,
				false);
		listView = (ListView) view.findViewById(R.id.listView_company);
		// listView must be assigned before initListView attaches the adapter to it.
		initListView();
		return view;
	}

	private void initListView() {
		adapter = new CompanyListViewAdapter(context, R.layout.company_info_data,
				companyInfoList);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	/**
	 * 连接服务器
	 * */
	public void connectService() {

		// The network request runs on a separate thread, and the finally block sets the flag on
		// every path so the wait loop can end.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// On a protocol or I/O error getResponse returns "", the JSON parse then fails
					// and leaves tCompanyList empty, and updateTCompany keeps the existing rows.
					String tCompanyResStr = getResponse(serviceUrl);// 获取公司列表
					// 转换为list
					tCompanyJsonToList(tCompanyResStr);
					// 执行数据更新
					updateTCompany();

				} catch (Exception e) {
					// Catches anything thrown by the fetch or the database update; the flag is
					// still set in finally.
					Log.e(TAG,"****服务器端连接失败");
				} finally {
					tCompanyServiceFinished = true;
				}
			}
		}).start();
	}

	/**
	 * 将JSON格式插入到list
	 * */
	private void tCompanyJsonToList(String json) {
		try {
			// A new list is made on each parse, so a bad response leaves it empty instead of
			// keeping older data.
			tCompanyList = new ArrayList<Map<String, String>>();
			JSONObject jsonObject = new JSONObject(json);
			// optJSONArray returns null when "result" is missing or is not an array, and the list
			// then stays empty.
			JSONArray jsonArray = jsonObject.optJSONArray("result");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject companyJson = jsonArray.getJSONObject(i);
					// optString yields "" for a missing key; the code is collected, but
					// updateTCompany inserts only the name.
					String companyCode = companyJson.optString("companyCode");
					String companyName = companyJson.optString("companyName");
					Map<String, String> companyInfo = new HashMap<String, String>();
					companyInfo.put("COMPANY_CODE", companyCode);
					companyInfo.put("COMPANY_NAME", companyName);
					tCompanyList.add(companyInfo);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 更新公司库表
	 * */
	private void updateTCompany() {
		// 打开数据库
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		db = cutPaperHallDbHelper.getWritableDatabase();
		// 获得服务器数据时，删除原有的公司记录
		if (tCompanyList != null && tCompanyList.size() > 0) {
			// A null where clause deletes every row before the new list is inserted.
			db.delete("T_COMPANY", null, null);
			for (int i = 0; i < tCompanyList.size(); i++) {
				Map<String, String> companyInfo = tCompanyList.get(i);
				// 插入公司名
				ContentValues cv = new ContentValues();
				// Only the name is inserted, so MACHINE_CODE is null in rows written here.
				cv.put("COMPANY_NAME", companyInfo.get("COMPANY_NAME"));
				db.insert("T_COMPANY", null, cv);
			}
		}

		if (db != null) {
			db.close();
		}
	}

	/**
	 * 通过get方式提交参数给服务器
	 */
	public String getResponse(String url) {
		InputStream inputStream = null;
    	// Stays "" and is returned as is when the request throws a protocol or I/O error or the
    	// entity has no content stream.
    	String responseStr = "";
		ByteArrayOutputStream output = null;
    	
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			HttpEntity httpEntity = response.getEntity();
			inputStream = httpEntity.getContent();
			
	    	 //输入流转换为字符串数据
	    	 if (inputStream != null) {
	             // Reads in 1024-byte chunks until read returns -1, then decodes all bytes as
	             // UTF-8 at once, so a multibyte character split across two chunks still decodes
	             // correctly.
	             byte[] temp = new byte[1024];
	             int len = 0;
	             output = new ByteArrayOutputStream();
					while ((len = inputStream.read(temp)) != -1) {
						output.write(temp, 0, len);
					}
	             
				responseStr = new String(output.toByteArray(),"UTF-8");
	    	 }			
    	}catch (ClientProtocolException e) {
    		e.printStackTrace();    	
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally{
    		//关闭流
    		if (output != null) {
    			try {
    				output.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		if (inputStream != null) {
    			try {
    				inputStream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		// Runs on every path and releases the client's connections.
    		client.getConnectionManager().shutdown();
    	}
    		
    	return responseStr;
    }
	
	private void prepareData() {
		
		companyInfoList = new ArrayList<Map<String, String>>();
		// 打开或者创建表单
		cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
		// The table is created if missing, so the SELECT below works even when nothing has been
		// stored yet.
		db = cutPaperHallDbHelper.getWritableDatabase();
		// 默认公司库不存在时，追加创建方法
		db.execSQL("CREATE TABLE IF NOT EXISTS T_COMPANY (COMPANY_NAME TEXT, MACHINE_CODE TEXT)");

		// queryCompanies reads through the db field, so it must run while the database opened here
		// is still open.
		Cursor c = queryCompanies();
		
		while (c.moveToNext()) {
			Map<String, String> comapnyInfo = new HashMap<String, String>();
			comapnyInfo.put("COMPANY_NAME",
					c.getString(c.getColumnIndex("COMPANY_NAME")));
			comapnyInfo.put("MACHINE_CODE",
					c.getString(c.getColumnIndex("MACHINE_CODE")));
			
			companyInfoList.add(comapnyInfo);
		}
		// The cursor is closed before the database it reads from.
		c.close();
		db.close();
	}

	/**
	 * 获得所有的公司库记录
	 * */
	public Cursor queryCompanies() {
		// SELECT * returns both COMPANY_NAME and MACHINE_CODE, which prepareData reads by column
		// name.
		return db.rawQuery("SELECT * FROM T_COMPANY", null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position matches companyInfoList because the adapter was built over that same list.
		Map<String, String> companyInfo = companyInfoList.get(position);
		gotoRegisterFragment(companyInfo);
	}
	
	private void gotoRegisterFragment(Map<String, String> companyInfo) {
		// 公司名字提供给注册画面
		String companyName = companyInfo.get("COMPANY_NAME");
		// 公司库提供给注册画面
		Bundle args = new Bundle();
		// Only the company name reaches the register screen, under the key COMPANY_NAME.
		args.putString("COMPANY_NAME", companyName);
		
		Fragment registerFragment = new RegisterFragment();
		registerFragment.setArguments(args);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Replacing the content and adding to the back stack lets the system back key return to
		// this list.
		ft.replace(R.id.realtabcontent, registerFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void gotoPictureInfoView(SeriesInfo eachSeriesInfo) {
		Integer sid = eachSeriesInfo.getSid();

		Bundle args = new Bundle();
		args.putInt("HALL_SID", sid);

		Fragment pictureList = new PictureListFragment();
		pictureList.setArguments(args);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.realtabcontent, pictureList);
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case (R.id.bar_action_back) :
			// Back pushes a new RegisterFragment instead of popping the back stack, so each press
			// adds a back-stack entry.
			Fragment registerFragment = new RegisterFragment();
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.realtabcontent, registerFragment);
			ft.addToBackStack(null);
			ft.commit();
			break;
		default :
			break;
		}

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


}

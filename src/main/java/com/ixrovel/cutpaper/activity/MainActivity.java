/*
 * Hosts the main screen: a TabHost whose four tabs only supply indicators, while the visible page
 * is a fragment swapped into the realtabcontent container. onCreate starts push messaging and
 * builds the tabs. It then derives a machine code and opens the hall database to read the user and
 * company rows for that code. Finally it shows either the picture list for a series named in the
 * launch extras or the cut-paper home fragment. A tab change detaches the current fragment and
 * adds or reattaches the chosen one, all in one transaction held in the ft field.
 */
package com.ixrovel.cutpaper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.cutpaper.DbUtils;
import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.fragment.BarcodeFragment;
import com.ixrovel.cutpaper.fragment.CategoryListFragment;
import com.ixrovel.cutpaper.fragment.CutPaperHomeFragment;
import com.ixrovel.cutpaper.fragment.EventListFragment;
import com.ixrovel.cutpaper.fragment.HomeFragment;
import com.ixrovel.cutpaper.fragment.ItemListFragment;
import com.ixrovel.cutpaper.fragment.PictureListFragment;
import com.ixrovel.cutpaper.fragment.SetupFragment;
import com.ixrovel.cutpaper.fragment.VendorListFragment;
import com.ixrovel.cutpaper.util.DummyTabContent;
import com.ixrovel.cutpaper.util.MachineCodeCreater;
import com.ixrovel.cutpaper.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives barcode scan results from BarcodeFragment through OnScanConfirmedListener and
 * keeps the last one in scanResult.
 */
public class MainActivity extends ActionBarActivity implements BarcodeFragment.OnScanConfirmedListener {
	
	
	
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Tab ids and fragment tags at once: onTabChanged compares the tab id with these strings, and
	 * the isTab methods tag new fragments with the same strings so findFragmentByTag finds them on
	 * the next change.
	 */
	public static final String 
	                           TAB_CETEGORY_MAIN = "cetegoryMain",
	                           TAB_HOME = "home", 
	                           TAB_ITEM = "item", 
	                           TAB_VENDOR ="vendor", 
	                           TAB_SETUP ="setup",
	                           TAB_CATEGORY = "category", 
	                           TAB_BARCODE = "barcode",
	                           TAB_CURRENCY = "currency",
	                           TAB_ZXING_BARCODE = "zxingBarcode",
	                           TAB_PROFILE = "profile",
	                           TAB_ITEM_MAIN = "itemMain", 
	                           TAB_ITEM_IMAGE = "itemImage",
	                           TAB_CAMERA = "camera",
	                           TAB_VENDOR_MAIN = "vendorMain",
	                           TAB_SUBMIT_ITEM = "submitItem",
	                           TAB_SUBMIT_ITEM_EVENT = "submitItemEvent",
	                           TAB_SUBMIT_ITEM_VENDOR = "submitItemVendor",
	                           TAB_ABOUT_US = "aboutUs",
	                           TAB_EVENT = "event",
	                           TAB_EVENT_MAIN = "eventMain",
	                           TAB_ABOUTUS = "aboutus";
	
	 private DbHelper db;
	 
	 private Context context;
	 private EditText fieldUserName; 
	 HomeFragment homeFragment;
	 ItemListFragment itemFragment;
	 EventListFragment eventFragment;
	 VendorListFragment vendorFragment;
	 CategoryListFragment categoryFragment;
	 SetupFragment setupFragment; 
	 /**
	  * Transaction opened in onTabChanged; the isTab methods add to it and only work while it is
	  * open, before its commit.
	  */
	 FragmentTransaction ft;
	 
	TabHost tabHost;

	 TabWidget tabWidget;
	 RelativeLayout  tabIndicatorHome,
	                 tabIndicatorItem, 
	                 tabIndicatorVendor, 
	                 tabIndicatorEvent,
	                 tabIndicatorCategory,
	                 tabIndicatorSetup;
	 LinearLayout bottom_layout;
	 
	 private SQLiteDatabase hallDb;
	 private String userName;
	 private String companyName;
	 private String seriesName;
	 /**
	  * Filled from the same series row as seriesName, so it is set whenever seriesName is
	  * non-blank and putInt can unbox it.
	  */
	 private Integer hallSId;
	 private ProgressDialog pd;
	 /**
	  * Machine code bound as the parameter of queryUser and queryCompany, so it must be set before
	  * either runs.
	  */
	 private String tmDevice;
	 /**
	  * Starts empty rather than null, so getScanResult returns an empty string until a scan is
	  * confirmed.
	  */
	 private String scanResult="";
	 int CURRENT_TAB = 0,adb=1;
	 private CutPaperHallDbHelper cutPaperHallDbHelper = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		context = this;
		// Push messaging is initialised here; onResume and onPause report the activity's lifecycle
		// to it afterwards.
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.view_bar);
        setContentView(R.layout.cutpaper_activity_main);
        // Order matters: findTabView must find tabHost and build the indicators, and setup must
        // run before initTab adds tabs to the host.
        findTabView();
        tabHost.setup();
        initTab();
        // Registered after initTab, so the first addTab, which selects tab 0, does not trigger it;
        // only later tab changes do.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The fields are refreshed from the FragmentManager on every change, so a fragment
				// added earlier under its tag is reattached instead of a second copy being added.
				FragmentManager fm = getSupportFragmentManager();
				homeFragment = (HomeFragment) fm.findFragmentByTag(TAB_HOME);
				itemFragment = (ItemListFragment) fm.findFragmentByTag(TAB_ITEM);
				vendorFragment = (VendorListFragment) fm.findFragmentByTag(TAB_VENDOR);
				setupFragment = (SetupFragment) fm.findFragmentByTag(TAB_SETUP);
				ft = fm.beginTransaction();
				// The current fragment is detached, not removed, so the manager keeps it and
				// attach can bring it back with a fresh view.
				Fragment shown = fm.findFragmentById(R.id.realtabcontent);
				if (shown != null) {
					ft.detach(shown);
				}
				if (TAB_HOME.equals(tabId)) {
					isTabHome();
				} else if (TAB_ITEM.equals(tabId)) {
					isTabItem();
				} else if (TAB_VENDOR.equals(tabId)) {
					isTabVendor();
				} else {
					isTabSetup();
				}
				ft.commit();
			}
		});
        // 获取设备识别码
		tmDevice = MachineCodeCreater.getMachineCode(context);	
		
		cutPaperHallDbHelper = new CutPaperHallDbHelper(this);
		// A second helper instance supplies a writable database stored in the static DbUtils.db;
		// unlike hallDb and cutPaperHallDbHelper, it is not closed in this method.
		DbUtils.db = new CutPaperHallDbHelper(this).getWritableDatabase();
		db = new DbHelper(this);
		// The query helpers below read hallDb, so they only work while it is open; it is closed at
		// the end of onCreate.
		hallDb = cutPaperHallDbHelper.getReadableDatabase();
		
		Cursor cUser = queryUser();
        // Only the first matching user row is read; with no row, userName stays null.
        if(cUser.moveToNext()) {
            userName = cUser.getString(cUser.getColumnIndex("USER_NAME"));
        }
        cUser.close();
        
		Cursor companyCursor = queryCompany();
        // Every company row is walked and the last one wins; with no row, companyName stays null.
        while(companyCursor.moveToNext()) {
        	companyName = companyCursor.getString(companyCursor.getColumnIndex("COMPANY_NAME"));
        }
        companyCursor.close();
        
        // Started with a series code in the extras: open the picture list of that series
        Intent intent = getIntent();
		// Expects the extras key "data" to hold JSON such as {"seriesCode":123}; String.valueOf
		// turns the number into "123" for querySeries.
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null && bundle.getString("data") != null){
				String data = bundle.getString("data");
				try {
					JSONObject obj = new JSONObject(data);
					// JSONObject.get throws JSONException for a missing key, so JSON without
					// seriesCode lands in the catch and start-up continues to the home fragment.
					if(obj.get("seriesCode") != null){
						String seriesCode = String.valueOf(obj.get("seriesCode"));
						Cursor seriesCursor = querySeries(seriesCode);
						// As with the company, the last matching series row decides both the SID
						// and the name.
						while(seriesCursor.moveToNext()) {
							hallSId = seriesCursor.getInt(seriesCursor.getColumnIndex("SID"));
				        	seriesName = seriesCursor.getString(seriesCursor.getColumnIndex("SERIES_NAME"));
				        }
				        seriesCursor.close();
				        // With no matching series, seriesName stays blank and start-up falls
				        // through to the home fragment.
				        if(!StringUtils.isBlank(seriesName)){
				        	Bundle args = new Bundle();
							args.putInt("HALL_SID", hallSId);
							args.putString("SERIES_NAME", seriesName);
							args.putString("COMPANY_NAME", companyName);
							args.putString("USER_NAME", userName);
							
							CutPaperHomeFragment cutPaperHomeFragment = new CutPaperHomeFragment();
				        	// Two transactions: the home fragment is added, then replaced by the
				        	// picture list, and each step is recorded on the back stack, so the
				        	// home fragment lies beneath the list.
				        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.add(R.id.realtabcontent, cutPaperHomeFragment);
							ft.addToBackStack(null);
							ft.commit();
							
							Fragment pictureListFragment = new PictureListFragment();
							pictureListFragment.setArguments(args);
				        	FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
				        	ft2.replace(R.id.realtabcontent, pictureListFragment);
							ft2.addToBackStack(null);
							ft2.commit();
							// This return skips the closing steps at the end of onCreate, so the
							// database and its helper are closed here as well.
							hallDb.close();
							cutPaperHallDbHelper.close();
							return;
				        }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
        
        // Both branches add the same home fragment, without a back stack entry. A recreated
        // activity (e.g. after a rotation) gets its fragments back, so it adds none.
        if(savedInstanceState == null && !StringUtils.isBlank(userName)){
        	CutPaperHomeFragment cutPaperHomeFragment = new CutPaperHomeFragment();
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.realtabcontent, cutPaperHomeFragment);
			ft.commit();
        }
        else if(savedInstanceState == null){
        	CutPaperHomeFragment cutPaperHomeFragment = new CutPaperHomeFragment();
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.realtabcontent, cutPaperHomeFragment);
			ft.commit();
        }
        hallDb.close();
        cutPaperHallDbHelper.close();
	}
	
	/**
	 * Returns the T_USER rows for this device's machine code; the caller must close the cursor.
	 */
	public Cursor queryUser() {
		return hallDb.rawQuery("SELECT USER_NAME FROM T_USER WHERE MACHINE_CODE = ?", new String[] { String.valueOf(tmDevice) });	   
	}
	
	/**
	 * Returns the SID and name of the T_HALL rows with the given series code; the caller closes
	 * the cursor.
	 */
	public Cursor querySeries(String seriesCode) {
		return hallDb.rawQuery("SELECT SID, SERIES_NAME FROM T_HALL WHERE SERIES_CODE = ?", new String[] { String.valueOf(seriesCode) });	   
	}
	
	/**
	 * Returns the T_COMPANY rows for this device's machine code; the caller closes the cursor.
	 */
	public Cursor queryCompany() {
		return hallDb.rawQuery("SELECT COMPANY_NAME FROM T_COMPANY WHERE MACHINE_CODE = ?", new String[] { String.valueOf(tmDevice) });	   
	}
	
    /**
     * The first time, adds a new HomeFragment under TAB_HOME; afterwards it reattaches the
     * fragment found by tag, which rebuilds its view after the detach. It needs ft open and
     * homeFragment freshly looked up.
     */
    public void isTabHome() {
	  
	  if(homeFragment ==null) {
			     ft.add(R.id.realtabcontent,  new HomeFragment(),TAB_HOME);
			 }else{
				ft.attach(homeFragment);
			 }
	      
	}
       
    /**
     * Same add-or-attach pattern as isTabHome, keyed by TAB_EVENT, and it also needs an open ft.
     */
    public void isTabEvent() {
    	
    	if(eventFragment ==null) {
    		ft.add(R.id.realtabcontent,  new EventListFragment(),TAB_EVENT);
    	}else{
    		ft.attach(eventFragment);
    	}
    	
    }
    
    /**
     * Same add-or-attach pattern, keyed by TAB_CATEGORY, using the open ft.
     */
    public void isTabCategory() {
    	    	
    	if(categoryFragment == null){
    	    ft.add(R.id.realtabcontent, new CategoryListFragment(),TAB_CATEGORY);
    	}else{
    	    ft.attach(categoryFragment);
    	}
    }
    
    /**
     * Same add-or-attach pattern for the item list, keyed by TAB_ITEM.
     */
    public void isTabItem() {
		  
   	 if(itemFragment ==null){
   		   ft.add(R.id.realtabcontent,  new ItemListFragment(),TAB_ITEM);
   	 }else{
   		   ft.attach(itemFragment);
   	 }
   }
 
    /**
     * Same add-or-attach pattern for the vendor list, keyed by TAB_VENDOR.
     */
    public void isTabVendor() {
    	   
      if(vendorFragment ==null){
             ft.add(R.id.realtabcontent,  new VendorListFragment(),TAB_VENDOR);
      }else{
    	     ft.attach(vendorFragment);
      }
  }
   
    /**
     * Same add-or-attach pattern for setup, keyed by TAB_SETUP; onTabChanged also uses it for any
     * unknown tab id.
     */
    public void isTabSetup() {
    	   
        if(setupFragment ==null){
               ft.add(R.id.realtabcontent, new SetupFragment(),TAB_SETUP);
        }else{
      	     ft.attach(setupFragment);
        }
    }
    
    /**
     * Looks up the tab views and builds the tab indicators.
     */
	public void findTabView() {
		 tabHost = (TabHost)findViewById(android.R.id.tabhost);
		 
	
	     tabWidget = (TabWidget) findViewById(android.R.id.tabs);
				
	     // Assumes the TabHost's first child is a LinearLayout whose second child is the
	     // TabWidget; the casts depend on that layout.
	     LinearLayout layout = (LinearLayout) tabHost.getChildAt(0);
         TabWidget tw = (TabWidget) layout.getChildAt(1);

         // Inflated against tw with attachToRoot false, so it takes the tab widget's layout params
         // without being added; setIndicator in initTab places it later.
         tabIndicatorHome = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabs_indicator, tw, false );	    
         
         // Children are taken by position: index 0 is the icon and index 1 the label in
         // tabs_indicator, and each indicator below follows the same pattern.
         TextView tvTab1 = (TextView) tabIndicatorHome.getChildAt(1);
	     ImageView imgTab1 = (ImageView)tabIndicatorHome.getChildAt(0);
	     imgTab1.setBackgroundResource(R.drawable.btn_home_icon);
	     tvTab1.setText(R.string.btn_home_text);	
	     	    
	     tabIndicatorItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabs_indicator, tw, false);
         TextView tvTab4 = (TextView) tabIndicatorItem.getChildAt(1);
	     ImageView imgTab4 = (ImageView)tabIndicatorItem.getChildAt(0);
	     imgTab4.setBackgroundResource(R.drawable.btn_item_icon);
	     tvTab4.setText(R.string.btn_item_text);	
	     	    
	     tabIndicatorVendor =(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabs_indicator, tw, false);
	     TextView tvTab5 = (TextView) tabIndicatorVendor.getChildAt(1);
	     ImageView imgTab5 = (ImageView)tabIndicatorVendor.getChildAt(0);
	     imgTab5.setBackgroundResource(R.drawable.btn_vendor_icon);
	     tvTab5.setText(R.string.btn_vendor_text);

	     tabIndicatorSetup =(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabs_indicator, tw, false);
	     TextView tvTab6 = (TextView) tabIndicatorSetup.getChildAt(1);
	     ImageView imgTab6 = (ImageView)tabIndicatorSetup.getChildAt(0);
	     imgTab6.setBackgroundResource(R.drawable.btn_setup_icon);
	     tvTab6.setText(R.string.title_setup);
		
	}
	
	/**
     * Adds the home, item, vendor and setup tabs.
     */
	public void initTab() {
		 Log.d(TAG, "initTab");
		 
		  // DummyTabContent only fills the TabHost's own content slot; the real page is the
		  // fragment that onTabChanged puts in realtabcontent. The order of addTab sets the
		  // indices: home 0, item 1, vendor 2, setup 3.
		  TabHost.TabSpec tSpecHome = tabHost.newTabSpec(TAB_HOME);             
	      tSpecHome.setIndicator(tabIndicatorHome);
	      tSpecHome.setContent(new DummyTabContent(getBaseContext()));         
	      tabHost.addTab(tSpecHome);
	               
	      TabHost.TabSpec tSpecItem = tabHost.newTabSpec(TAB_ITEM);             
	      tSpecItem.setIndicator(tabIndicatorItem);
	      tSpecItem.setContent(new DummyTabContent(getBaseContext()));         
	      tabHost.addTab(tSpecItem);
	   
	      TabHost.TabSpec tSpecVendor = tabHost.newTabSpec(TAB_VENDOR);
	      tSpecVendor.setIndicator(tabIndicatorVendor);
	      tSpecVendor.setContent(new DummyTabContent(getBaseContext()));
	      tabHost.addTab(tSpecVendor);
	      
	      TabHost.TabSpec tSpecSetup = tabHost.newTabSpec(TAB_SETUP);
	      tSpecSetup.setIndicator(tabIndicatorSetup);
	      tSpecSetup.setContent(new DummyTabContent(getBaseContext()));
	      tabHost.addTab(tSpecSetup);	 
	
	 }

	public DbHelper getDb() {
		return db;
	}

	public void setDb(DbHelper db) {
		this.db = db;
	}
	

	/**
	 * Only logs; handling of the change is left to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  Log.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	public String getScanResult() {
		return scanResult;
	}

	public void setScanResult(String scanResult) {
		this.scanResult = scanResult;
	}

	/**
	 * Called through BarcodeFragment's listener interface; the value is only stored, for later
	 * reads through getScanResult.
	 */
	@Override
	public void onScanConfirmed(String scanResult) {
		setScanResult(scanResult);
	}

	/**
	 * Replaces the default back handling: super is never called, so the back key never pops the
	 * fragment back stack. Only the confirm button finishes the activity; cancel just dismisses
	 * the dialog.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.msg_exit_confirm)
		.setIcon(R.drawable.ic_action_warning)
		.setPositiveButton(R.string.title_confirm,
                   new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton){
            	   MainActivity.this.finish();
               }
		}).setNegativeButton(R.string.title_cancel,
                           new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {	  	 
            }
		}).show();	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with JPushInterface.onPause in onPause, so push messaging sees each foreground
		// period.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	

}

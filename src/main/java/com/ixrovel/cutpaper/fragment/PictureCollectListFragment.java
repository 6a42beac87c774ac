/*
 * Lists the user's collected pictures and hands each one off to a detail page. prepareData reads
 * every row of T_HALL_PAPER that is marked BELONG_TO_MYPAPER = 'YES' and not deleted into
 * pictureInfoList, and initListView shows that list through the adapter. Tapping a row first
 * writes CHECKED = 'YES' for that SID, then replaces the realtabcontent container with
 * PictureCollectShownFragment, passing the row's fields as arguments. The footer icons and the
 * action-bar back button switch fragments through the same FragmentManager and back stack. The db
 * field is opened and closed inside each database step, so queryPictures works only while
 * prepareData holds it open.
 */
package com.ixrovel.cutpaper.fragment;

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

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.adapter.PictureCollectListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.PictureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance acts as the list's item-click and context-menu listener and as the click listener
 * for the footer icons and the action-bar back button.
 */
public class PictureCollectListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

    private static final String TAG = PictureCollectListFragment.class.getSimpleName();

    private PictureCollectListViewAdapter adapter;
    /**
     * The adapter gets this same list, so a row position indexes it directly in onItemClick.
     */
    private List<PictureInfo> pictureInfoList; // 显示的picture Info list
    private ListView listView;
    /**
     * Set in onCreate, which runs before onCreateView, so it is ready when initListView builds the
     * adapter.
     */
    private FragmentActivity context;

    private String availableDate;

    /**
     * Opened and closed again by each database method rather than held for the fragment's
     * lifetime.
     */
    private SQLiteDatabase db;
    private CutPaperHallDbHelper cutPaperHallDbHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        context = this.getActivity();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        ((ActionBarActivity) getActivity()).getSupportActionBar().show();
        TextView barTextView = (TextView)getActivity().findViewById(R.id.bar_title);
        barTextView.setText(R.string.action_bar_cutPaper_picture_title);
        ImageView actionBack = (ImageView)getActivity().findViewById(R.id.bar_action_back);
        actionBack.setVisibility(View.INVISIBLE);
        actionBack.setOnClickListener(this);
        TextView isCollected = (TextView)getActivity().findViewById(R.id.bar_is_collected);
        isCollected.setVisibility(View.INVISIBLE);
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
		// Must run before initListView because the adapter is built from pictureInfoList. The list
		// is reloaded from the database each time the view is created.
		prepareData();
		View view = inflater.inflate(R.layout.list_view_collect, container, false);

        listView = (ListView) view.findViewById(R.id.listView_picture);
        initListView();

        // Footer click Listener
        ImageView ivShouYe =(ImageView)view.findViewById(R.id.shouye_collect);
        ivShouYe.setOnClickListener(this);

        ImageView ivService =(ImageView)view.findViewById(R.id.collect_service);
        ivService.setOnClickListener(this);

        ImageView ivShare =(ImageView)view.findViewById(R.id.collect_share);
        ivShare.setOnClickListener(this);
        
        return view; 
        
	}

    private void initListView() {
        // Rows are inflated from picture_info_data_old and bound to pictureInfoList.
        adapter = new PictureCollectListViewAdapter(context,R.layout.picture_info_data_old, pictureInfoList);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);
        // Registers this fragment for long-press menus, but onCreateContextMenu adds no items.
        listView.setOnCreateContextMenuListener(this);
    }

	private void prepareData(){
		// A fresh list on every call, so rows from an earlier load are not repeated.
		this.pictureInfoList = new  ArrayList<PictureInfo>();

        cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
        db = cutPaperHallDbHelper.getWritableDatabase();

        // Creating the table if it is missing lets the query below run on a fresh database, where
        // it returns an empty list instead of failing.
        String CreateSQL = "CREATE TABLE IF NOT EXISTS T_HALL_PAPER (" + "SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, PICTURE_NAME TEXT, IMAGE_NAME TEXT, " + "HALL_SID INTEGER, " + "BELONG_TO_MYPAPER TEXT, " +
                "CHECKED TEXT, IS_SHARED TEXT, " + "SHARED_INFO TEXT, UPDATE_DATE TEXT," +
                "SHARE_COUNT TEXT, IS_RECOMMENDED TEXT"+")";

        db.execSQL(CreateSQL);
        Cursor c = queryPictures();
        // Each row is copied by column name into a PictureInfo. SHARE_COUNT is declared TEXT but
        // read with getLong, so SQLite converts the stored value to an integer.
        while (c.moveToNext()) {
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
            pictureInfo.setShareCount(c.getLong(c.getColumnIndex("SHARE_COUNT")));
            pictureInfo.setIsRecommended(c.getString(c.getColumnIndex("IS_RECOMMENDED")));
            pictureInfoList.add(pictureInfo);
        }
        // The cursor is closed before its database, and db must not be used again until it is
        // reopened.
        c.close();
        db.close();
	}

    public Cursor queryPictures() {
        // Needs db open, so it is called from prepareData between opening and closing it. No
        // matching rows gives an empty cursor and an empty list.
        return db.rawQuery("SELECT * FROM T_HALL_PAPER where BELONG_TO_MYPAPER = 'YES' AND IS_DELETED = 0", null);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For example, tapping the third row gives position 2 and reads pictureInfoList.get(2),
		// because no header rows shift the positions.
		PictureInfo eachPictureInfo = this.pictureInfoList.get(position);
        // The flag is saved before navigating, so it is stored even though this fragment's view is
        // then replaced.
        updateTHallPaperChecked(eachPictureInfo);
		showCollectPicture(eachPictureInfo); 
	}

    private void updateTHallPaperChecked(PictureInfo eachPictureInfo){
        // A new connection is needed here because prepareData closed the previous one.
        cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
        db = cutPaperHallDbHelper.getWritableDatabase();

        // With SID 7 this builds "UPDATE T_HALL_PAPER SET CHECKED = 'YES' WHERE SID = 7". The
        // PictureInfo in memory keeps its old CHECKED value.
        String updateSQL = "UPDATE T_HALL_PAPER SET CHECKED = 'YES' "
                + "WHERE SID = "+ eachPictureInfo.getSid();
        db.execSQL(updateSQL);
        db.close();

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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        return super.onContextItemSelected(menuItem);
    }

    /*******************************************************************************************
     *
     *  Footer Button handler : 首页、服务、分享
     *
     */
    private void gotoCutPaperHome(){
        // Each footer target replaces the shared container and is added to the back stack, so Back
        // returns to this list.
        CutPaperHomeFragment cutPaperHome = new CutPaperHomeFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, cutPaperHome);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void gotoCutPaperServiceView(){
        Fragment cutPaperServiceList = new CutPaperServiceListFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, cutPaperServiceList);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void gotoCutPaperShareView(){
        Fragment pictureShareList = new PictureShareListFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, pictureShareList);
        ft.addToBackStack(null);
        ft.commit();
    }

    /*******************************************************************************************************
     *
     *  跳转到图片的正常显示和分享页面
     *
     */
    private void showCollectPicture (PictureInfo eachPictureInfo){
        /****
         *  send parameter to next page
         *
         */
        Bundle args = new Bundle();
        // The argument keys match the table's column names, and only these six fields go to the
        // detail page.
        args.putInt("SID", eachPictureInfo.getSid());
        args.putString("BELONG_TO_MYPAPER", eachPictureInfo.getBelongToPaper());
        args.putInt("HALL_SID",eachPictureInfo.getHallSid());
        args.putString("IS_SHARED", eachPictureInfo.getIsShared());
        args.putString("SHARED_INFO", eachPictureInfo.getSharedInfo());
        args.putString("PICTURE_NAME", eachPictureInfo.getPictureName());

        Fragment pictureCollectShown = new PictureCollectShownFragment();
        pictureCollectShown.setArguments(args);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.realtabcontent, pictureCollectShown);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the view that was clicked, and any other id is ignored.
        switch (v.getId()) {
            case  R.id.shouye_collect:
                gotoCutPaperHome();
                break;
            case R.id.collect_share:
                gotoCutPaperShareView();
                break;
            case R.id.collect_service:
                gotoCutPaperServiceView();
                break;
            case R.id.bar_action_back:
                // Reverses the most recent back-stack transaction, returning to whatever this
                // fragment replaced.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;

        }
    }
}

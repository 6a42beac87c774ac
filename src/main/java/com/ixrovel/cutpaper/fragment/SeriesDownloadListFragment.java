/*
 * Lists every row of the T_HALL table and, when a row is tapped, replaces the content area with a
 * SeriesDownloadFragment for that series. onCreateView runs prepareData first, which opens the
 * database, copies each row into seriesInfoList and closes it. It then builds the adapter from
 * that list and from seriesDownloadCheckedInfoList. prepareCheckedData fills the second list from
 * T_HALL_DOWNLOAD_CHECKED, but nothing in this class calls it. onStart takes over the activity's
 * shared action bar, and its back button pops the fragment back stack.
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
import com.ixrovel.cutpaper.adapter.SeriesDownloadListViewAdapter;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.SeriesDownloadCheckedInfo;
import com.ixrovel.cutpaper.entity.SeriesInfo;

import java.util.ArrayList;
import java.util.List;

public class SeriesDownloadListFragment extends Fragment implements AdapterView.OnItemClickListener,
    View.OnClickListener, TextWatcher {
  private static final String TAG = SeriesDownloadListFragment.class.getSimpleName();
  private ListView listView;
  private SeriesDownloadListViewAdapter adapter;
  /**
   * Row source for the adapter, so a list position is also an index here, which onItemClick relies
   * on.
   */
  private List<SeriesInfo> seriesInfoList;
  private List<SeriesDownloadCheckedInfo> seriesDownloadCheckedInfoList;
  private CutPaperHallDbHelper cutPaperHallDbHelper;
  /**
   * Reassigned by each prepare method and closed at its end, so the query methods only work
   * between that open and close.
   */
  private SQLiteDatabase db;
  private FragmentActivity context;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // Captured here because onCreateView, which runs after onCreate, passes it to the adapter.
    context = getActivity();

  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
    ((ActionBarActivity) getActivity()).getSupportActionBar().show();
    ((TextView) getActivity().findViewById(R.id.bar_title)).setText(R.string.bar_seriesDownload_title);
    // The title and back button belong to the activity and are shared with other fragments, so
    // each start re-registers this fragment as the click handler; the last fragment started
    // receives the clicks.
    ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
    backBtn.setVisibility(View.VISIBLE);
    backBtn.setOnClickListener(this);
  }

  @Override
  public void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    // Must come before initListView, because the adapter is built from seriesInfoList.
    prepareData();
    View view = inflater.inflate(R.layout.list_view_series, container, false);

    listView = (ListView) view.findViewById(R.id.listView_series);

    initListView();
    return view;
  }

  /**
   * Binds the adapter and listeners to the series list.
   */
  private void initListView() {
    adapter = new SeriesDownloadListViewAdapter(context, R.layout.series_info_data, seriesInfoList,
        seriesDownloadCheckedInfoList);
    listView.setAdapter(adapter);
    listView.setTextFilterEnabled(true);
    listView.setOnItemClickListener(this);

    // The context menu is hooked up, but onCreateContextMenu adds no entries.
    listView.setOnCreateContextMenuListener(this);
  }

  /**
   * Columns are looked up by name on each row. An empty table leaves an empty list, and the
   * adapter then shows no rows.
   */
  private void prepareData() {
    seriesInfoList = new ArrayList<SeriesInfo>();
    cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
    db = cutPaperHallDbHelper.getWritableDatabase();
    Cursor c = querySeries();
    while (c.moveToNext()) {
      SeriesInfo seriesInfo = new SeriesInfo();
      seriesInfo.setSid(c.getInt(c.getColumnIndex("SID")));
      seriesInfo.setSeriesName(c.getString(c.getColumnIndex("SERIES_NAME")));
      seriesInfo.setCreateDate(c.getString(c.getColumnIndex("CREATE_DATE")));
      seriesInfo.setIsDelete(c.getInt(c.getColumnIndex("IS_DELETED")));
      seriesInfo.setSeriesCode(c.getString(c.getColumnIndex("SERIES_CODE")));
      seriesInfo.setUpdateDate(c.getString(c.getColumnIndex("UPDATE_DATE")));
      seriesInfoList.add(seriesInfo);
    }
    c.close();
    // The cursor is closed before the database, because it reads through that connection.
    db.close();
  }

  public Cursor querySeries() {
    return db.rawQuery("SELECT * FROM T_HALL", null);
  }

  public void prepareCheckedData() {
    seriesDownloadCheckedInfoList = new ArrayList<SeriesDownloadCheckedInfo>();
    cutPaperHallDbHelper = new CutPaperHallDbHelper(getActivity());
    db = cutPaperHallDbHelper.getWritableDatabase();
    // Creating the table when it is absent keeps the following SELECT from failing on first use.
    // The table has no IS_DELETED column, so the delete flag is never set on these entries.
    db.execSQL("CREATE TABLE IF NOT EXISTS T_HALL_DOWNLOAD_CHECKED (SID INTEGER PRIMARY KEY, SERIES_CODE TEXT, SERIES_NAME TEXT,"
        + " CREATE_DATE TEXT,UPDATE_DATE TEXT)");
    Cursor c = querySeriesDownloadChecked();
    while (c.moveToNext()) {
      SeriesDownloadCheckedInfo seriesDownloadCheckedInfo = new SeriesDownloadCheckedInfo();
      seriesDownloadCheckedInfo.setSid(c.getInt(c.getColumnIndex("SID")));
      seriesDownloadCheckedInfo.setSeriesName(c.getString(c.getColumnIndex("SERIES_NAME")));
      seriesDownloadCheckedInfo.setCreateDate(c.getString(c.getColumnIndex("CREATE_DATE")));
      seriesDownloadCheckedInfo.setSeriesCode(c.getString(c.getColumnIndex("SERIES_CODE")));
      seriesDownloadCheckedInfo.setUpdateDate(c.getString(c.getColumnIndex("UPDATE_DATE")));
      seriesDownloadCheckedInfoList.add(seriesDownloadCheckedInfo);
    }
    c.close();
    db.close();
  }

  public Cursor querySeriesDownloadChecked() {
    return db.rawQuery("SELECT * FROM T_HALL_DOWNLOAD_CHECKED", null);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SeriesInfo eachSeriesInfo = this.seriesInfoList.get(position);
    gotoSeriesDownloadView(eachSeriesInfo);
  }

  private void gotoSeriesDownloadView(SeriesInfo eachSeriesInfo) {
    Integer sid = eachSeriesInfo.getSid();
    String seriesName = eachSeriesInfo.getSeriesName();
    String seriesCode = eachSeriesInfo.getSeriesCode();
    Bundle args = new Bundle();
    // sid is unboxed here; rows built by prepareData always set it from getInt, so it is non-null.
    args.putInt("SID", sid);
    args.putString("SERIES_NAME", seriesName);
    args.putString("SERIES_CODE", seriesCode);

    Fragment seriesDownload = new SeriesDownloadFragment();
    seriesDownload.setArguments(args);

    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.realtabcontent, seriesDownload);
    // Added to the back stack so that the back button's popBackStack returns to this list.
    ft.addToBackStack(null);
    ft.commit();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.bar_action_back:
      getActivity().getSupportFragmentManager().popBackStack();
      break;
    default:
      break;
    }

  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    return super.onContextItemSelected(menuItem);
  }

}

/*
 * Binds a list of SeriesInfo records to swipeable rows that show the series code and name, and
 * turns a row black when its SID appears in the checked list. getView reuses or builds a
 * SwipeItemView with a ViewHolder in its tag, fills the texts, and wires the slid-out holder to
 * delete the series. Deleting marks the series and all of its pictures deleted in SQLite, removes
 * the entry from the shared list and invalidates the list. A slide listener shared by all rows
 * closes the row that was open before.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.SeriesCheckedInfo;
import com.ixrovel.cutpaper.entity.SeriesInfo;

import java.util.List;

// 定义系列作品数据适配器
public class SeriesListViewAdapter extends BaseAdapter {
	// 定义Context
	Context context;
	/**
	 * Series currently being bound; each getView call overwrites it.
	 */
	SeriesInfo item;

	// 定义整型变量，绑定ListView列表的每行显示列表项布局文件
	int resourceId;
	private static final String TAG = SeriesListViewAdapter.class
			.getSimpleName();
	/**
	 * The caller's list is held directly, so removals on delete also change it.
	 */
	List<SeriesInfo> seriesInfoList;
	List<SeriesCheckedInfo> seriesCheckedInfoList;
	private CutPaperHallDbHelper cutPaperHallDbHelper = null;
	private SQLiteDatabase db;
	// 自定义控件
	private SwipeItemView mLastSlideViewWithStatusOn;
	private LayoutInflater mInflater;

	// 自定义适配器
	public SeriesListViewAdapter(Context context, int resource,
			List<SeriesInfo> seriesInfoList,
			List<SeriesCheckedInfo> seriesCheckedInfoList) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.resourceId = resource;
		this.seriesInfoList = seriesInfoList;
		this.seriesCheckedInfoList = seriesCheckedInfoList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SwipeItemView slideView = (SwipeItemView) convertView;

		ViewHolder holder = null;

		// A missing convertView means a new row: the content is inflated, wrapped in a
		// SwipeItemView, given a holder and given the slide listener once.
		if (slideView == null) {

			View itemView = mInflater.inflate(resourceId, null);

			slideView = new SwipeItemView(context);
			slideView.setContentView(itemView);

			holder = new ViewHolder(slideView);

			slideView.setOnSlideListener(new SwipeItemView.OnSlideListener() {
				@Override
				public void onSlide(View view, int status) {
					// Shrinks the row last left open, if that is not the row now sliding.
					if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
						mLastSlideViewWithStatusOn.shrink();
						Log.i("是否", view + "");
					}

					// 状态2：删除按钮已滑出
					if (status == SwipeItemView.SLIDE_STATUS_ON) {
						mLastSlideViewWithStatusOn = (SwipeItemView) view;
					}
				}
			});

		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		// Runs on both paths, so a recycled row stores the same holder again.
		slideView.setTag(holder);
		this.item = this.seriesInfoList.get(position);
		// Shrinks the row held in the list view's static focused field before this row is filled.
		if (CustomSwipeListView.mFocusedItemView != null) {
			CustomSwipeListView.mFocusedItemView.shrink();
		}
		holder.deleteHolder.setTag(position);

		String seriesName = item.getSeriesName();
		// The title view gets the series code with every "X" replaced by "0", so "X12" becomes
		// "012". The code view gets the name.
		holder.title.setText(item.getSeriesCode().replace("X", "0") + " - ");
		holder.code.setText(seriesName);
		// Both texts are reset to red first because recycled rows keep their colour; a match in
		// the checked list turns them black.
		holder.title.setTextColor(Color.RED);
		holder.code.setTextColor(Color.RED);
		// 判断是否学会
		if (seriesCheckedInfoList != null && seriesCheckedInfoList.size() > 0) {
			// A linear scan compares SIDs by int value and skips entries where either SID is null.
			// The first match turns both texts black and stops the scan.
			for (SeriesCheckedInfo seriesChecked : seriesCheckedInfoList) {
				if (item.getSid() == null || seriesChecked.getSid() == null) {
					continue;
				}
				if (item.getSid().intValue() == seriesChecked.getSid().intValue()) {
					holder.title.setTextColor(Color.BLACK);
					holder.code.setTextColor(Color.BLACK);
					break;
				}
			}
		}

		holder.deleteHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click uses the position captured at bind time. It marks the series deleted,
				// removes it from the list and invalidates the list view so that all rows are
				// rebuilt.
				SeriesInfo entity = seriesInfoList.get(position);
				deleteSeriesCheckedData(entity);
				seriesInfoList.remove(entity);
				notifyDataSetInvalidated();
			}

		});

		return slideView;
	}

	@Override
	public int getCount() {
		// A null list is reported as zero rows.
		return seriesInfoList == null ? 0 : seriesInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return seriesInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the series SID through intValue, the same value used to find its checked
		// state and to delete it.
		return seriesInfoList.get(position).getSid().intValue();
	}

	// 自定义ListItemView对象内容，并进行初始化
	public class ViewHolder {

		public TextView code;
		public TextView title;
		public ViewGroup deleteHolder;

		ViewHolder(View view) {
			code = (TextView) view.findViewById(R.id.codemsg);
			title = (TextView) view.findViewById(R.id.titlemsg);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}

	/**
	 * Sets IS_DELETED to "1" on the T_HALL row with this SID and on every T_HALL_PAPER row whose
	 * HALL_SID matches it. Both updates use one database opened for the call and closed after it.
	 */
	public void deleteSeriesCheckedData(SeriesInfo seriesInfo) {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(context);
		db = cutPaperHallDbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("IS_DELETED", "1");
		db.update("T_HALL", cv, "SID=?",
				new String[] { String.valueOf(seriesInfo.getSid()) });

		ContentValues cv2 = new ContentValues();
		cv2.put("IS_DELETED", "1");
		db.update("T_HALL_PAPER", cv2, "HALL_SID=?",
				new String[] { String.valueOf(seriesInfo.getSid()) });
		db.close();
		cutPaperHallDbHelper.close();
	}
}

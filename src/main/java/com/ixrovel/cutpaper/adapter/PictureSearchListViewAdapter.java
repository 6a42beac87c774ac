/*
 * Binds search results of PictureInfo records to swipeable rows, each wrapping an inflated layout
 * in a SwipeItemView whose holder deletes the picture. getView reuses or builds a row with a
 * ViewHolder kept in its tag. It fills in the picture number, name, share count, recommended badge
 * and an icon picked from checked state and position. A delete marks the picture's T_HALL_PAPER
 * row as deleted, removes it from the shared list and refreshes the rows. Opening one row's delete
 * button closes the row opened before it.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.util.StringUtils;

import java.util.List;

// 切纸作品搜索列表数据适配器
public class PictureSearchListViewAdapter extends BaseAdapter {
	// 定义Context
	Context context;
	// 定义整型变量，绑定ListView列表的每行显示列表项布局文件
	int resourceId;

	private static final String TAG = PictureSearchListViewAdapter.class
			.getSimpleName();
	/**
	 * Built once in the constructor and used for every row inflation.
	 */
	private LayoutInflater mInflater;

	/**
	 * The caller's list is held directly, so a delete also removes the item from the caller's
	 * list.
	 */
	List<PictureInfo> pictureInfoList;
	/**
	 * Item of the row currently being bound; each getView call overwrites it.
	 */
	PictureInfo picItem;

	boolean showCheckBox;
	CutPaperHallDbHelper cutPaperHallDbHelper;
	private SQLiteDatabase db;
	// 自定义控件
	private SwipeItemView mLastSlideViewWithStatusOn;

	// 自定义适配器
	public PictureSearchListViewAdapter(Context context, int resource,
			List<PictureInfo> pictureInfoList) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.resourceId = resource;
		this.pictureInfoList = pictureInfoList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SwipeItemView slideView = (SwipeItemView) convertView;

		ViewHolder holder = null;

		// With no recycled view, the content is inflated and wrapped in a SwipeItemView, its views
		// are cached in a holder, and the slide listener is attached once.
		if (slideView == null) {

			View itemView = mInflater.inflate(resourceId, null);

			slideView = new SwipeItemView(context);
			slideView.setContentView(itemView);

			holder = new ViewHolder(slideView);

			slideView.setOnSlideListener(new SwipeItemView.OnSlideListener() {
				@Override
				public void onSlide(View view, int status) {
					// A different row sliding shrinks the previously opened row, so only the
					// newest one stays open.
					if (mLastSlideViewWithStatusOn != null
							&& mLastSlideViewWithStatusOn != view) {
						mLastSlideViewWithStatusOn.shrink();
					}

					// 状态2：删除按钮已滑出
					if (status == SwipeItemView.SLIDE_STATUS_ON) {
						mLastSlideViewWithStatusOn = (SwipeItemView) view;
					}
				}
			});

			slideView.setTag(holder);
		} else {
			// A reused row already carries the holder stored as its tag when it was built.
			holder = (ViewHolder) slideView.getTag();
		}
		this.picItem = this.pictureInfoList.get(position);

		// Shrinks whatever row the list view holds in its static focused field before filling this
		// one.
		if (CustomSwipeListView.mFocusedItemView != null) {
			CustomSwipeListView.mFocusedItemView.shrink();
		}

		holder.deleteHolder.setTag(position);

		// Resetting to red first matters because recycled rows keep their colour; only a checked
		// value of exactly "YES" turns it black.
		holder.code.setTextColor(Color.RED);

		if ("YES".equals(picItem.getChecked())) {
			holder.code.setTextColor(Color.BLACK);
		}

		// "0" or blank hides the badge with INVISIBLE, keeping its space, and "1" shows it. Any
		// other value keeps the recycled row's previous visibility.
		if ("0".equals(picItem.getIsRecommended())
				|| StringUtils.isBlank(picItem.getIsRecommended())) {
			holder.recommended.setVisibility(View.INVISIBLE);
		} else if ("1".equals(picItem.getIsRecommended())) {
			holder.recommended.setVisibility(View.VISIBLE);
		}

		// Uses the picture's own number rather than the list position. The code view was set to
		// GONE in ViewHolder, so the text is stored but not visible.
		holder.code.setText(picItem.getPictureNo() + " -");
		holder.title.setText(picItem.getPictureName());
		holder.shareCount.setText(picItem.getShareCount() + "");

		// The click uses the index captured at bind time. It marks that item deleted in the
		// database, drops it from the list and notifies the list view.
		holder.deleteHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PictureInfo picture = pictureInfoList.get(position);
				deletePictureInfoData(picture);
				pictureInfoList.remove(picture);
				notifyDataSetChanged();
			}

		});

		// 按是否学会和位置选择图标
		if ("YES".equals(picItem.getChecked())) {
			// Exactly one of the ten blocks matches position % 10. For example, position 17 gives
			// 7 and selects o8 when checked is "YES", n8 otherwise. The cycle repeats every ten
			// rows.
			if (position % 10 == 0) {
				holder.icon.setImageResource(R.drawable.o1);
			}
		} else {
			if (position % 10 == 0) {
				holder.icon.setImageResource(R.drawable.n1);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 1) {
				holder.icon.setImageResource(R.drawable.o2);
			}
		} else {
			if (position % 10 == 1) {
				holder.icon.setImageResource(R.drawable.n2);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 2) {
				holder.icon.setImageResource(R.drawable.o3);
			}
		} else {
			if (position % 10 == 2) {
				holder.icon.setImageResource(R.drawable.n3);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 3) {
				holder.icon.setImageResource(R.drawable.o4);
			}
		} else {
			if (position % 10 == 3) {
				holder.icon.setImageResource(R.drawable.n4);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 4) {
				holder.icon.setImageResource(R.drawable.o5);
			}
		} else {
			if (position % 10 == 4) {
				holder.icon.setImageResource(R.drawable.n5);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 5) {
				holder.icon.setImageResource(R.drawable.o6);
			}
		} else {
			if (position % 10 == 5) {
				holder.icon.setImageResource(R.drawable.n6);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 6) {
				holder.icon.setImageResource(R.drawable.o7);
			}
		} else {
			if (position % 10 == 6) {
				holder.icon.setImageResource(R.drawable.n7);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 7) {
				holder.icon.setImageResource(R.drawable.o8);
			}
		} else {
			if (position % 10 == 7) {
				holder.icon.setImageResource(R.drawable.n8);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 8) {
				holder.icon.setImageResource(R.drawable.o9);
			}
		} else {
			if (position % 10 == 8) {
				holder.icon.setImageResource(R.drawable.n9);
			}
		}

		if ("YES".equals(picItem.getChecked())) {
			if (position % 10 == 9) {
				holder.icon.setImageResource(R.drawable.o10);
			}
		} else {
			if (position % 10 == 9) {
				holder.icon.setImageResource(R.drawable.n10);
			}
		}
		return slideView;
	}

	@Override
	public int getCount() {
		// A null list is reported as zero rows.
		return pictureInfoList == null ? 0 : pictureInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return pictureInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the hall SID through intValue, not the picture SID, so pictures of the same hall
		// report the same id.
		return pictureInfoList.get(position).getHallSid().intValue();
	}

	/**
	 * Sets IS_DELETED to "1" on the matching T_HALL_PAPER row instead of deleting it. Each call
	 * opens and then closes its own helper and database. The picture's SID must not be null
	 * because toString is called on it.
	 */
	public void deletePictureInfoData(PictureInfo pictureInfo) {
		cutPaperHallDbHelper = new CutPaperHallDbHelper(context);
		db = cutPaperHallDbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("IS_DELETED", "1");
		db.update("T_HALL_PAPER", cv, "SID=?", new String[] { pictureInfo
				.getSid().toString() });

		db.close();
		cutPaperHallDbHelper.close();
	}

	// 自定义ListItemView对象内容，并进行初始化
	public class ViewHolder {
		public TextView code;
		public TextView title;
		public TextView updateDate;
		public ViewGroup deleteHolder;
		public ImageView icon;
		public TextView shareCount;
		public LinearLayout recommended;

		/**
		 * All child views are found on the swipe wrapper around the inflated content, and the code
		 * view is hidden once when the row is built.
		 */
		ViewHolder(View view) {
			code = (TextView) view.findViewById(R.id.series_content);
			code.setVisibility(View.GONE);
			title = (TextView) view.findViewById(R.id.picture_content);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
			icon = (ImageView) view.findViewById(R.id.cutPaper_icon);
			shareCount = (TextView) view.findViewById(R.id.share_count);
			recommended = (LinearLayout) view.findViewById(R.id.tuijian);
		}
	}
}

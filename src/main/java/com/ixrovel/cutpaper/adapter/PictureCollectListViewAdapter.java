/*
 * Shows PictureInfo rows with a name, a share count, an optional recommended marker and an icon
 * picked by position. Rows are inflated from the layout id given to the constructor, with the
 * views cached in a ViewHolder tag. The icon repeats in a cycle of ten drawables as the position
 * grows.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.util.StringUtils;

import java.util.List;

public class PictureCollectListViewAdapter extends
		ArrayAdapter<PictureInfo> {
	Context context;
	int resourceId;
	List<PictureInfo> pictureInfoList;

	boolean showCheckBox;

	public PictureCollectListViewAdapter(Context _context, int _resourceId,
			List<PictureInfo> _pictureInfoList) {
		super(_context, _resourceId, _pictureInfoList);
		this.context = _context;
		this.resourceId = _resourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		PictureInfo pictureInfo = getItem(position);
		String pictureContent = pictureInfo.getPictureName();
		pictureInfo.getUpdateDate();
		Long shareCount = pictureInfo.getShareCount();

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Looks the views up only for a newly inflated row. A recycled row takes them from its
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.pictureContent = (TextView) convertView
					.findViewById(R.id.picture_content_old);
			holder.shareCount = (TextView) convertView
					.findViewById(R.id.share_count_old);
			holder.collectIcon = (ImageView) convertView
					.findViewById(R.id.collect_icon);
			holder.recommended = (LinearLayout) convertView
					.findViewById(R.id.tuijian_old);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// "1" shows the recommended layout, while "0" or a blank value hides it as INVISIBLE,
		// which keeps its space. Any other non-blank value leaves its visibility as it was.
		if (!"0".equals(pictureInfo.getIsRecommended())
				&& !StringUtils.isBlank(pictureInfo.getIsRecommended())) {// 推荐标识
			if ("1".equals(pictureInfo.getIsRecommended())) {
				holder.recommended.setVisibility(View.VISIBLE);
			}
		} else {
			holder.recommended.setVisibility(View.INVISIBLE);
		}
		holder.pictureContent.setText(pictureContent);
		// Concatenating with "" turns a null count into the text "null".
		holder.shareCount.setText("" + shareCount);
		if ("YES".equals(pictureInfo.getChecked()))
			;
		// The position modulo 10 picks the icon: position 0 uses o1, 13 uses o4 and 29 uses o10.
		// Exactly one of the ten checks matches, so the icon is set on every bind.
		if (position % 10 == 0)

			holder.collectIcon
					.setImageResource(R.drawable.o1);
		if (position % 10 == 1)

			holder.collectIcon
					.setImageResource(R.drawable.o2);
		if (position % 10 == 2)

			holder.collectIcon
					.setImageResource(R.drawable.o3);
		if (position % 10 == 3)

			holder.collectIcon
					.setImageResource(R.drawable.o4);
		if (position % 10 == 4)

			holder.collectIcon
					.setImageResource(R.drawable.o5);
		if (position % 10 == 5)

			holder.collectIcon
					.setImageResource(R.drawable.o6);
		if (position % 10 == 6)

			holder.collectIcon
					.setImageResource(R.drawable.o7);
		if (position % 10 == 7)

			holder.collectIcon
					.setImageResource(R.drawable.o8);
		if (position % 10 == 8)

			holder.collectIcon
					.setImageResource(R.drawable.o9);
		if (position % 10 == 9)

			holder.collectIcon
					.setImageResource(R.drawable.o10);
		return convertView;
	}

	public class ViewHolder {
		public TextView pictureContent;
		public TextView shareCount;
		public ImageView collectIcon;
		public TextView pictureDate;
		public LinearLayout recommended;

	}
}

/*
 * Shows each SeriesInfo as one text row made of its SID padded to three digits, a dash and the
 * series name. The series list is handed to ArrayAdapter, which supplies getItem and the row
 * count; the checked-download list is only stored. Rows are recycled with a ViewHolder kept in the
 * view's tag.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.SeriesDownloadCheckedInfo;
import com.ixrovel.cutpaper.entity.SeriesInfo;

import java.util.List;

// 定义系列作品数据适配器
public class SeriesDownloadListViewAdapter extends ArrayAdapter<SeriesInfo> {
	// 定义Context
	Context context;
	// 定义整型变量，绑定ListView列表的每行显示列表项布局文件
	int resourceId;

	List<SeriesInfo> seriesInfoList;
	List<SeriesDownloadCheckedInfo> seriesDownloadCheckedInfoList;
	boolean showCheckBox;

	// 自定义适配器
	public SeriesDownloadListViewAdapter(Context context, int resource,
			List<SeriesInfo> seriesInfoList,
			List<SeriesDownloadCheckedInfo> seriesDownloadCheckedInfoList) {
		super(context, resource, seriesInfoList);
		this.context = context;
		this.resourceId = resource;
		// Stored for later use; getView does not read it.
		this.seriesDownloadCheckedInfoList = seriesDownloadCheckedInfoList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取ListView每行的数据
		SeriesInfo series = getItem(position);
		// Pads to at least three digits: SID 7 gives "007" and SID 123 stays "123".
		String seq = String.format("%03d", series.getSid());
		String seriesName = series.getSeriesName();

		// 获取布局填充器
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;
		// 复用已有的列表项视图
		if (convertView == null) {

			// Only a new row inflates the layout and looks up its text view; a recycled row reuses
			// the holder from its tag.
			convertView = mInflater.inflate(resourceId, null);
			holder = new ViewHolder();

			holder.seriesContent = (TextView) convertView
					.findViewById(R.id.series_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A row reads like "007 - " followed by the series name.
		holder.seriesContent.setText(seq + " - " + seriesName);
		return convertView;
	}

	// 自定义ListItemView对象内容，并进行初始化
	public class ViewHolder {

		public TextView seriesContent;
	}
}

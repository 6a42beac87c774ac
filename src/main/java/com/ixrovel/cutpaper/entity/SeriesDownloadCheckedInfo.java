/*
 * Mirrors the five columns of T_HALL_DOWNLOAD_CHECKED, whose SID is its INTEGER PRIMARY KEY.
 * Because it is Serializable, it can be passed in a Bundle or Intent.
 */
package com.ixrovel.cutpaper.entity;

import java.io.Serializable;

/**
 * 一行T_HALL_DOWNLOAD_CHECKED：已打包下载过的系列。
 */
public class SeriesDownloadCheckedInfo implements Serializable {

	//主键id
	private Integer sid;

	//系列编号
	private String seriesCode;

	//系列名称
	private String seriesName;

	//创建日期
	private String createDate;

	//更新日期
	private String updateDate;

	/**
	 * sid is boxed, so it stays null until this setter runs.
	 */
	public void setSid(Integer sid) {
		this.sid = sid;
	}

	public void setSeriesCode(String seriesCode) {
		this.seriesCode = seriesCode;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
}

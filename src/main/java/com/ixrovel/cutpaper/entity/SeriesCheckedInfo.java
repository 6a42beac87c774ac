/*
 * Carries the five T_HALL_CHECKED columns, SID through UPDATE_DATE, as Java fields. Because it is
 * Serializable, it can be put into a Bundle or Intent.
 */
package com.ixrovel.cutpaper.entity;

import java.io.Serializable;

/**
 * One series the user has opened (a T_HALL_CHECKED row).
 */
public class SeriesCheckedInfo implements Serializable {

	//主键id
	private Integer sid;

	//系列名称
	private String seriesName;

	//系列编号
	private String seriesCode;

	//创建时间
	private String createDate;

	//更新时间
	private String updateDate;

	/**
	 * sid is a boxed Integer, so it stays null until setSid runs.
	 */
	public Integer getSid() {
		return sid;
	}

	public void setSid(Integer sid) {
		this.sid = sid;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public void setSeriesCode(String seriesCode) {
		this.seriesCode = seriesCode;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
}

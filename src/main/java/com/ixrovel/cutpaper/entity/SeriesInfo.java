/*
 * Mirrors one T_HALL row field by field, with its IS_DELETED flag held as isDelete.
 * CutPaperHomeFragment writes such rows from the server's series list. The class is Serializable
 * so a series can go into a Bundle or Intent.
 */
package com.ixrovel.cutpaper.entity;

import java.io.Serializable;

/**
 * One series (a T_HALL row).
 */
public class SeriesInfo implements Serializable {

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

	//删除标识
	private Integer isDelete;

	public Integer getSid() {
		return sid;
	}

	public void setSid(Integer sid) {
		this.sid = sid;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getSeriesCode() {
		return seriesCode;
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

	/**
	 * Corresponds to T_HALL's IS_DELETED, which is an INTEGER column.
	 */
	public void setIsDelete(Integer isDelete) {
		this.isDelete = isDelete;
	}
}

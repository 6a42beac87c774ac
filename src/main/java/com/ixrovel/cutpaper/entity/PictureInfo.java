/*
 * Plain serializable record of one picture: ids, names, image file name, owning hall id, flags and
 * a share count, with a getter and a setter for each field and no checks or defaults.
 */
package com.ixrovel.cutpaper.entity;

import java.io.Serializable;

public class PictureInfo  implements Serializable {
	
	//主键id
	private Integer sid;
	
	//删除标识
	private Integer isDelete;
	
	//图片编号
	private String pictureNo;
	
	//图片名称
	private String pictureName;
	
	//图片文件名
	private String imageName;
	
	//所属大厅id
	private Integer hallSid;
	
	//是否属于我的剪纸
	private String belongToPaper;
	
	//状态
	private String status; 
	
	//是否被选中
	private String checked; 
	
	//是否共享
	private String isShared;
	
	//共享信息
	private String sharedInfo;
	
	//更新时间
	private String updateDate;
	
	//分享次数
	private Long shareCount;
	
	
	//是否推荐
	private String isRecommended;
	

	/**
	 * The Integer and Long fields start as null, not zero, so unboxing what a getter returns
	 * before its setter has run throws NullPointerException.
	 */
	public Integer getSid() {
		return sid;
	}

	public void setSid(Integer sid) {
		this.sid = sid;
	}

	public Integer getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Integer isDelete) {
		this.isDelete = isDelete;
	}

	public String getPictureNo() {
		return pictureNo;
	}

	public void setPictureNo(String pictureNo) {
		this.pictureNo = pictureNo;
	}

	public String getPictureName() {
		return pictureName;
	}

	public void setPictureName(String pictureName) {
		this.pictureName = pictureName;
	}

	
	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public Integer getHallSid() {
		return hallSid;
	}

	public void setHallSid(Integer hallSid) {
		this.hallSid = hallSid;
	}

	
	public String getBelongToPaper() {
		return belongToPaper;
	}

	public void setBelongToPaper(String belongToPaper) {
		this.belongToPaper = belongToPaper;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Yes/no flags such as checked, isShared, belongToPaper and isRecommended are Strings, while
	 * isDelete is an Integer; this class does not fix which values stand for true and false.
	 */
	public String getChecked() {
		return checked;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}

	public String getIsShared() {
		return isShared;
	}

	public void setIsShared(String isShared) {
		this.isShared = isShared;
	}

	public String getSharedInfo() {
		return sharedInfo;
	}

	public void setSharedInfo(String sharedInfo) {
		this.sharedInfo = sharedInfo;
	}

	/**
	 * The update time is kept as a String, so its format and parsing are left to callers.
	 */
	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public Long getShareCount() {
		return shareCount;
	}

	public void setShareCount(Long shareCount) {
		this.shareCount = shareCount;
	}

	public String getIsRecommended() {
		return isRecommended;
	}

	public void setIsRecommended(String isRecommended) {
		this.isRecommended = isRecommended;
	}

}

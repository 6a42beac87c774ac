/*
 * Downloads one .sqlite file per PictureInfo, in list order, from sqliteForderUrl plus the item's
 * sid into storeForder. Each file uses a single-thread FileDownloadAsyncTask, and doFileDownload
 * blocks its caller by polling that task every 500 ms before moving on. After each successful
 * file, finishFileAmount and finishPercent are updated and message 0 goes to the handler. If free
 * space was not larger than the file, the file is deleted, enoughStrore becomes false and the loop
 * stops. downloadFinished becomes true when the loop ends, even if files failed, but stays false
 * for a null or empty list.
 */
package com.ixrovel.cutpaper.util;

import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.ixrovel.cutpaper.entity.PictureInfo;

import java.io.File;
import java.util.List;

public class FileDownloadManage {
	private List<PictureInfo> downloadList;
	private String storeForder;
	private String sqliteForderUrl;
	private int maxThread;
	private Handler handler;
	private int totalFileAmount;
	private int finishFileAmount;
	private boolean downloadFinished;
	private int finishPercent;
	/**
	 * Reset to true at the start of each doFileDownload. False means a run stopped for lack of
	 * space.
	 */
	boolean enoughStrore = true;

	public FileDownloadManage(List<PictureInfo> downloadList,
			String storeForder, String sqliteForderUrl, int maxThread,
			Handler handler) {
		super();
		this.downloadList = downloadList;
		this.storeForder = storeForder;
		this.sqliteForderUrl = sqliteForderUrl;
		this.maxThread = maxThread;
		this.handler = handler;
		this.totalFileAmount = 0;
		this.finishFileAmount = 0;
		this.downloadFinished = false;
		this.finishPercent = 0;
	}

	public void doFileDownload() throws Exception {

		try {
			enoughStrore = true;
			if (this.downloadList != null && this.downloadList.size() > 0) {
				this.totalFileAmount = this.downloadList.size();
				this.mkdirs();
				for (PictureInfo pictureInfo : this.downloadList) {
					// Free space is measured before this file downloads and compared afterwards
					// with the size the task read from Content-Length.
					File sdcardDir = Environment.getExternalStorageDirectory();
					// check available store equal not to file size,
					StatFs sf = new StatFs(sdcardDir.getPath());
					// get block size
					long blockSize = sf.getBlockSize();
					// get available bytes
					long availableBytes = sf.getAvailableBlocks()* blockSize;

					String sqliteFileName = pictureInfo.getSid().toString()+ ".sqlite";
					String sqliteServiceUrl = this.sqliteForderUrl+ sqliteFileName;
					File destFile = new File(this.storeForder + File.separator + sqliteFileName);

					// check file exists or not, delete it if exists

					if (destFile.exists()) {
						// The old copy is replaced by an empty file because the download writes by
						// position. Otherwise bytes from a longer earlier file would remain past
						// the end of the new one.
						destFile.delete();
					}

					// create the file if not exists
					if (!destFile.exists()) {
						destFile.createNewFile();
					}

					// initial sqlite thread run
					FileDownloadAsyncTask fda =new FileDownloadAsyncTask(null,
							sqliteServiceUrl, 1, destFile,null,null);

					fda.execute();

					// polling the sqlite download thread for counting the
					// finish percent

					while (!fda.getDownloadFinished()) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A failed task leaves fileSize at -1, which passes this check. fda.get() then
					// returns false, so the file is not counted.
					if (availableBytes> fda.getFileSize() ){
						if (fda.get()) {
							this.finishFileAmount++;
							// For example, the 2nd of 3 files gives (2/3)*100 = 66.67, stored as
							// 66.
							this.finishPercent = (int) (((double) this.finishFileAmount / this.totalFileAmount) * 100);
							if (this.handler != null) {
								this.handler.sendEmptyMessage(0);
							}
						}						
					} else{ 
						enoughStrore =false;
						// not enough space: drop the file and stop downloading the rest
						if ( destFile.exists()) {
							destFile.delete();							
						}
						break;
					}
				} // end of for (PictureInfo pictureInfo : this.downloadList) {

				// finally update overall downloadFinished state to true
				this.downloadFinished = true;
			}
}catch (Exception e){
			throw e;
		}
	}

	/**
	 * Creates storeForder with any missing parents. A failed creation is not reported.
	 */
	public void mkdirs() {
		File newDirectory = new File(this.storeForder);
		if (!newDirectory.exists()) {
			newDirectory.mkdirs();
		}
	}

	public List<PictureInfo> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(List<PictureInfo> downloadList) {
		this.downloadList = downloadList;
	}

	public String getStoreForder() {
		return storeForder;
	}

	public void setStoreForder(String storeForder) {
		this.storeForder = storeForder;
	}

	public String getSqliteForderUrl() {
		return sqliteForderUrl;
	}

	public void setSqliteForderUrl(String sqliteForderUrl) {
		this.sqliteForderUrl = sqliteForderUrl;
	}

	public int getMaxThread() {
		return maxThread;
	}

	public void setMaxThread(int maxThread) {
		this.maxThread = maxThread;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getTotalFileAmount() {
		return totalFileAmount;
	}

	public void setTotalFileAmount(int totalFileAmount) {
		this.totalFileAmount = totalFileAmount;
	}

	public int getFinishFileAmount() {
		return finishFileAmount;
	}

	public void setFinishFileAmount(int finishFileAmount) {
		this.finishFileAmount = finishFileAmount;
	}

	public boolean isDownloadFinished() {
		return downloadFinished;
	}

	public void setDownloadFinished(boolean downloadFinished) {
		this.downloadFinished = downloadFinished;
	}

	public int getFinishPercent() {
		return finishPercent;
	}

	public void setFinishPercent(int finishPercent) {
		this.finishPercent = finishPercent;
	}

	public boolean getEnoughStrore() {
		return enoughStrore;
	}

	public void setEnoughStrore(boolean enoughStrore) {
		this.enoughStrore = enoughStrore;
	}

}

/*
 * Downloads one URL into a file by splitting it into byte ranges, which FileDownloadThread
 * instances fetch in parallel over one shared pooled HttpClient. doInBackground first calls
 * getDownloadFileInfo to learn the size and range support, and falls back to one thread when
 * ranges are not supported. It then starts one thread per range and polls them, summing their
 * counts into downloadedSize and progress and sending message 0 to the handler on each pass. The
 * overall result is true only when every thread reports success. Finally the connection manager is
 * shut down and downloadFinished is set, which FileDownloadManage polls.
 */
package com.ixrovel.cutpaper.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class FileDownloadAsyncTask extends AsyncTask<Void, Integer, Boolean>{
	private static String TAG="FileDownloadAsyncTask";
	private int downloadedSize = 0;
	private int fileSize = 0;
	private String urlStr;
	private int threadNum =5; 
	private File file;
	private HttpClient httpClient;
	private boolean acceptRanges=false;
	private Context mContext;
	private int progress = 0;
	/**
	 * Volatile because the background thread sets it and another thread polls it.
	 */
	private volatile boolean downloadFinished = false;
	private int blockSize;
	private int downloadSizeMore;
	private View view;
	private Handler handler;
	
	public FileDownloadAsyncTask(Context context, String urlStr, int threadNum, File file
			,View view, Handler handler){
		// A pooled manager gives each download thread its own connection.
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager();
		connManager.setDefaultMaxPerRoute(Math.max(threadNum, 1));
		httpClient = new DefaultHttpClient(connManager);
		this.urlStr = urlStr;
		// Counts below 1 are raised to 1, matching the pool limit set above.
		if (threadNum < 1) {
			this.threadNum = 1;
		}else {
			this.threadNum = threadNum;
		}
		mContext = context;
		this.file = file;
		this.view = view;
		this.handler = handler;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			getDownloadFileInfo();
			Log.v(TAG, "fileSize:"+fileSize);
			// -1 means the HEAD failed, did not return 200, or had no Content-Length. No thread
			// starts and the file is untouched.
			if (fileSize==-1) {
				return false;
			}
			// Without a 206 answer to the range probe, one thread fetches 0 to fileSize-1, the
			// whole file.
			if (!acceptRanges) {
				threadNum = 1;
			}
			FileDownloadThread[] fds = new FileDownloadThread[threadNum];
			// For example, 1003 bytes over 5 threads gives blocks of 200 (0-199 ... 800-999) and a
			// remainder of 3, which the last thread also fetches (800-1002).
			blockSize = fileSize/threadNum;
			downloadSizeMore = (fileSize%threadNum);
			Log.v(TAG, "doInBackground2");
			for(int i=0; i<fds.length; i++){
				FileDownloadThread fdt = new FileDownloadThread(httpClient,
						urlStr,
						file,
						i*blockSize, 
						(i+1)*blockSize-1+(i==fds.length-1 ? downloadSizeMore : 0));
				fdt.setName("Thread"+i);
				fdt.start();
				fds[i]=fdt;
			}
			boolean finish = false;
			// Each pass resets and re-sums the per-thread counts, so nothing is counted twice. For
			// example, 500 of 1003 bytes gives (int)49.85, which is 49.
			while(!finish){
				downloadedSize = 0;
				finish=true;
				for(int i=0; i<fds.length; i++){
					downloadedSize += fds[i].getDownloadSize();
					if(!fds[i].isFinished()){
						finish=false;
					}
					Log.v(TAG, "fds[" + i + "]:" + fds[i].isFinished());
				}
				progress = (int) (((double)downloadedSize/fileSize)*100);
				this.updateDownloadProgress();
				// log the progress
				Log.v(TAG, "downloadedSize:"+downloadedSize);
			}			
			result = true;
			// A thread that ended on an exception, or on a status other than 200 or 206, reports
			// false and fails the whole download.
			for(int i=0; i<threadNum; i++){
				result = result&&fds[i].getResult();
			}
			Log.v(TAG, "Result:"+result);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}finally{
			// Runs on every path, including the early return for -1, so pollers are released on
			// failure too. downloadFinished is set after the connections close.
			httpClient.getConnectionManager().shutdown();
			this.setDownloadFinished(true);
		}
		return result;
	}
	private void updateDownloadProgress() {
		if (this.handler != null) {
			this.handler.sendEmptyMessage(0);
		}
		
	}

	/**
	 * Sets fileSize from Content-Length, or -1 on network errors, a status other than 200 or without
	 * Content-Length. With one thread no range probe is sent, so acceptRanges stays false.
	 */
	private void getDownloadFileInfo(){
		try{
			HttpHead httpHead = new HttpHead(urlStr);
			HttpResponse response = httpClient.execute(httpHead);
			// A 200 leaves fileSize at its initial 0, so the check below can tell a failed status
			// apart from a good one.
			if(response.getStatusLine().getStatusCode() == 200){
			
			}else{
				fileSize=-1;
			}
			Log.v(TAG, "response");
			Header[] headers = response.getHeaders("Content-Length");
			if(fileSize!=-1 && headers.length>0){
				fileSize=Integer.parseInt(headers[0].getValue());
			}else{
				fileSize=-1;
			}
			httpHead.abort();
			if(threadNum==1) return;
			HttpHead httpHead1 = new HttpHead(urlStr);
			// The probe asks for the whole file as one range. Only a 206 reply marks the server as
			// range capable.
			httpHead1.addHeader("Range", "bytes=0-"+(this.fileSize-1));
			response = httpClient.execute(httpHead1);
			if(response.getStatusLine().getStatusCode()==206) acceptRanges=true;

			Log.v(TAG, "acceptRanges:"+response.getStatusLine().getStatusCode());
			httpHead1.abort();
		}catch(ClientProtocolException e){
			fileSize=-1;
			Log.e(TAG, String.valueOf(e.getMessage()));	
		}catch(IOException e){
			fileSize=-1;
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean getDownloadFinished() {
		return downloadFinished;
	}

	public void setDownloadFinished(boolean downloadFinished) {
		this.downloadFinished = downloadFinished;
	}
}

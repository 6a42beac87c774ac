/*
 * Fetches one inclusive byte range of a URL with a Range GET on a shared HttpClient. It writes the
 * range into the target file from startPosition through a RandomAccessFile, so several threads can
 * fill disjoint parts of the same file. FileDownloadAsyncTask reads downloadSize, finished and
 * result while it polls. finished is set on every exit from run. result is true only when the
 * reply was 200 or 206 and the read loop ended without an exception.
 */
package com.ixrovel.cutpaper.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FileDownloadThread extends Thread{
	private static final int BUFFER_SIZE=1024;
	private static final String TAG = "FileDownloadThread";
	private HttpClient httpClient;
	private String url;
	private int startPosition;
	private int curPosition;
	private int endPosition;
	private volatile boolean finished = false;
	private volatile boolean result = false;
	private File file;
	private volatile int downloadSize= 0;
	private Object sizeLock = new Object();
	
	public FileDownloadThread(HttpClient httpClient, String url, File file
			,int startPosition, int endPosition){
		this.httpClient=httpClient;
		this.url=url;
		this.file = file;
		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}
	
	@Override
	public void run() {
		// With no client the thread ends at once as finished and failed, so the poller never waits
		// on it.
		if(httpClient==null){
			finished=true;
			result=false;
		}else{
			byte[] buf = new byte[BUFFER_SIZE];
			try{
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("Range", "bytes="+this.startPosition+"-"+endPosition);
				HttpResponse response = httpClient.execute(httpGet);
	
				// A 200 means the server sent the whole body instead of the range. It is still
				// written from startPosition, which lines up only when the range starts at 0.
				if(response.getStatusLine().getStatusCode()==200 || response.getStatusLine().getStatusCode()==206){
					HttpEntity entity = response.getEntity();
					
					RandomAccessFile fos = new RandomAccessFile(file, "rw");
					fos.seek(startPosition);
					BufferedInputStream bis = new BufferedInputStream(entity.getContent());
					int len;
					// Stops once curPosition passes endPosition or the stream ends. The last read
					// can run past endPosition, and all of it is still written.
					while(curPosition<=endPosition && (len=bis.read(buf, 0, BUFFER_SIZE))!=-1){
						fos.write(buf,0,len);
						curPosition = curPosition + len;
						if(curPosition>endPosition){
							// Only bytes inside the range are counted. With start 0, end 999 and
							// one 1024-byte read, curPosition becomes 1024 and 1024-(1024-999)+1 =
							// 1000 is added.
							downloadSize += len-(curPosition-endPosition)+1;
						}else{
							downloadSize += len;
						}
					}
					// result is set before finished, so a poller that sees finished reads the result;
					// finished is set before the streams close, so a poller may see completion
					// slightly early.
					this.result=true;
					this.finished=true;
					bis.close();
					fos.close();
					httpGet.abort();
				}else{
					this.finished=true;
					this.result=false;
				}

			}catch(Exception e){
				this.finished=true;
				this.result=false;
				e.printStackTrace();
				Log.v(TAG, String.valueOf(e.getMessage()));
			}
		}
	}
	public boolean isFinished() {
		return finished;
	}
	public int getDownloadSize() {
		synchronized(sizeLock){
			return downloadSize;
		}
	}
	public boolean getResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
}

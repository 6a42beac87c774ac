/*
 * Asks a server whether a device code is allowed and makes the caller wait for the answer.
 * checkUserPermission starts a worker thread that appends the code to the check URL, fetches the
 * body through getResponse, reads its "result" field through getResult, and sets passPermission
 * only when that field is "1". The calling thread polls checkPermissionFinished every 500 ms and
 * then returns passPermission. Network failures inside getResponse clear serviceSuccess, which
 * callers can read through getServiceSuccess.
 */
package com.ixrovel.cutpaper.service;

import android.util.Log;
import com.ixrovel.cutpaper.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UserPermissionService {
	
	private static final String TAG = UserPermissionService.class.getSimpleName();
	
	/**
	 * The device code is appended as is, without URL encoding.
	 */
	private String checkPermissionUrlTmp = BuildConfig.SERVER_URL + "/permissionManage!checkMachineCode.action?machineCode=";
	
	//UserPermissionService自身属性
	private boolean passPermission = false;	// 是否通过用户权限验证
	/**
	 * The worker thread sets this when it ends, whether the check passed or failed, and the wait
	 * loop stops on it.
	 */
	private boolean checkPermissionFinished = false;
	/**
	 * Starts true; only the catch blocks in getResponse set it to false.
	 */
	private boolean serviceSuccess = true;
	
	/***
	 * 验证用户权限 （主线程等待交易结束）
	 * return true:验证用户权限正常  false:验证用户权限不正常或者提交失败
	 */
	public boolean checkUserPermission(final String tmDevice) {
		
		/****************start 验证用户权限****************/
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String checkPermissionUrl = checkPermissionUrlTmp + tmDevice;
					String resultStr = getResponse(checkPermissionUrl);
					if (resultStr!=null && resultStr.length()>0) {
						String newUserResutl = getResult(resultStr);
						// Only the exact string "1" grants permission; any other value, an empty
						// body or an exception leaves passPermission false.
						if (newUserResutl != null && "1".equals(newUserResutl)) {
							passPermission = true;
						}
					}
				} catch(Exception e) {
					Log.e(TAG, "*******验证用户权限出错", e);
				}
				// Set outside the try block so that the wait loop still ends when the request or
				// the parsing throws.
				checkPermissionFinished = true;
			}
		}).start();
		
		/**等待交易结束****/
		while(!checkPermissionFinished) {
			try {
				// Because of the 500 ms polling, the result can be returned up to about half a
				// second after the worker has finished.
				Thread.sleep(500);
			} catch(Exception e) {
				Log.d(TAG, "*******休眠失败", e);
			}
		}
		
		return passPermission;
	}
	
	/**
	 * 网络请求
	 * @param url
	 * @return
	 */
	public String getResponse(String url) {
		InputStream is = null;
	  ByteArrayOutputStream output = null;
	  // Stays empty when the request fails or the entity has no content, and checkUserPermission
	  // treats an empty body as a denial.
	  String resultStr = "";
	  try { 
	   HttpClient httpClient = new DefaultHttpClient();
	   HttpGet httpGet = new HttpGet(url); 
	   HttpResponse response = httpClient.execute(httpGet);
	   HttpEntity httpEntity = response.getEntity();
	   
	   is = httpEntity.getContent();
	   if(null != is) {
	    // Copies the body in 1 KB chunks until read returns -1, then decodes all of it as UTF-8.
	    byte[] buffer = new byte[1024];
	    int i = -1;
	    output = new ByteArrayOutputStream();
	    while((i=is.read(buffer))!=-1) {
	     output.write(buffer,0,i);
	    }
	    resultStr = new String(output.toByteArray(),"UTF-8");   
	   }
	  } catch (ClientProtocolException e) {
	   // All three catch blocks clear serviceSuccess and fall through to return the empty string.
	   this.setServiceSuccess(false);
	   e.printStackTrace();
	  } catch (IOException e) {
	   this.setServiceSuccess(false);
	   e.printStackTrace();
	  } catch(Exception e) {
	   this.setServiceSuccess(false);
	   e.printStackTrace();
	  } finally {  
	   if (null != output) {
	    try {
	     output.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	   }
	   if (null != is) {
	    try {
	     is.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	   }
	  }
	  return resultStr;
	}
	
	/**
	 * 获取返回结果
	 * @return
	 * @throws Exception 
	 */
	public String getResult(String resultStr) throws Exception {
		String result = null;
		
		try {
			JSONObject json = new JSONObject(resultStr);
			// getString throws if the "result" key is missing; the exception is logged, rethrown,
			// and then caught in the worker's run method.
			result = json.getString("result");
		} catch (Exception e) {
			Log.e(TAG, "*******解释service结果出错", e);
			throw e;
		}
		return result;
	}

	public boolean getServiceSuccess() {
		return this.serviceSuccess;
	}
	
	public void setServiceSuccess(boolean success) {
		this.serviceSuccess = success;
	}
	
}

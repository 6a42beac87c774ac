package com.ixrovel.cutpaper.fragment;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.surface.CameraPreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Shows a camera preview and writes JPEG captures into the "com.ixrovel" folder on external
 * storage. The camera is not opened here. It comes from setCamera, which must run before
 * onCreateView because the preview is built with it there.
 */
public class CameraFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "CameraFragment";
	
	private Camera camera;
	private CameraPreview preview;
	private Button clickButton;
	
	private Item item;
	private String imagePath;
	private String imageId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("appdebug", "CameraFragment.onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("appdebug", "CameraFragment.onCreateView");
		
		// Makes sure the folder exists before any capture, because FileOutputStream does not
		// create parent directories. The mkdirs result is not checked.
		File picDirectory = new File(Environment.getExternalStorageDirectory(), "com.ixrovel");
		if(!picDirectory.exists()) {
			picDirectory.mkdirs();
		}
		
		View view = inflater.inflate(R.layout.view_camera, container, false);
		// Null preview and focus callbacks mean this preview only displays frames.
		preview = new CameraPreview(getActivity(), camera, null, null);
		FrameLayout previewLayout = (FrameLayout) view.findViewById(R.id.camera_preview);
		previewLayout.addView(preview);
		
		clickButton = (Button) view.findViewById(R.id.camera_click_button);
		clickButton.setOnClickListener(this);
		
		return view;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		Log.d("appdebug", "CameraFragment.onStart");
		super.onStart();
		
		TextView titleLabel = (TextView) getActivity().findViewById(R.id.bar_title);
		titleLabel.setText(R.string.title_camera);
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// The title, back button and tabs are set on every start. onStop restores the back button
		// and tabs.
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d("appdebug", "CameraFragment.onStop");
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.camera_click_button:
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			break;
		default:
			break;
		}
	}
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		
		public void onShutter() {
			Log.d(TAG, "shutterCallback.onShutter");
		}
	};
	
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "rawCallback.onPictureTaken");
		}
	};

	
	/**
	 * item must be set through setItem before a capture. Its image path, and imagePath here,
	 * change only after the write and close succeed. On an IOException the stream is closed in
	 * finally and item keeps its previous path.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

	    public void onPictureTaken(byte[] data, Camera camera) {
	    	Log.d(TAG, "jpegCallback.onPictureTaken");  
	        FileOutputStream outStream = null;
	        try{
	        	// A random UUID with its dashes removed gives 32 hex characters, so each capture
	        	// gets a new file name such as <storage>/com.ixrovel/<32 hex>.jpg.
	        	imageId = UUID.randomUUID().toString().replaceAll("-", "");
	        	String path = String.format(Environment.getExternalStorageDirectory()+"/com.ixrovel/%s.jpg", imageId);
	            outStream = new FileOutputStream(path);
	            outStream.write(data);
	            outStream.close();
	            imagePath = path;
	            item.setImagePath(imagePath);
	            Log.d(TAG, "jpegCallback.onPictureTaken - wrote bytes: " + data.length); 
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                if (outStream != null)
	                    outStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        // takePicture stopped the preview; it must run again before the next capture.
	        camera.startPreview();
	    }
	};

	public Camera getCamera() {
		return camera;
	}


	public void setCamera(Camera camera) {
		this.camera = camera;
	}


	public CameraPreview getPreview() {
		return preview;
	}


	public void setPreview(CameraPreview preview) {
		this.preview = preview;
	}


	public Button getClickButton() {
		return clickButton;
	}


	public void setClickButton(Button clickButton) {
		this.clickButton = clickButton;
	}


	public Item getItem() {
		return item;
	}


	public void setItem(Item item) {
		this.item = item;
	}


	public String getImagePath() {
		return imagePath;
	}


	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}


	public String getImageId() {
		return imageId;
	}


	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	
}

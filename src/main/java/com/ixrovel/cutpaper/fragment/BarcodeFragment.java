/*
 * Reads barcodes from the live camera preview with the ZBar scanner and hands the text to the host
 * activity on confirm. Each preview frame is scanned as a grayscale image. On the first hit the
 * frame callback and the preview stop, the result goes into scanText and barcodeScanned is set;
 * rescan starts scanning again. Auto-focus repeats through a Handler while previewing is true, and
 * the camera is released on pause and reopened with a new preview on resume.
 */
package com.ixrovel.cutpaper.fragment;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.surface.CameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = BarcodeFragment.class.getSimpleName();
	private Camera camera;
	private CameraPreview cameraPreview;
	private Handler autoFocusHandler;
	
	TextView scanText;
	Button scanButton;
	Button confirmButton;
	Button cancelButton;
	
	ImageScanner scanner;
	
	private boolean barcodeScanned = false;
	private boolean previewing = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// The flag is added to the activity's window, so the screen stays on for that whole window
		// while scanning.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View view = inflater.inflate(R.layout.view_barcode, container, false);
		autoFocusHandler = new Handler();
		camera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to all types. An X and Y density of 3 makes ZBar scan
		// every third column and every third row of pixels instead of each one.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// previewCb and autoFocusCB are field initializers, so they already exist here even though
		// they are declared further down.
		cameraPreview = new CameraPreview(getActivity(), camera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) view.findViewById(R.id.cameraPreview);
		preview.addView(cameraPreview);

		scanText = (TextView) view.findViewById(R.id.scanText);
		
		scanButton = (Button) view.findViewById(R.id.barcode_rescan);
		scanButton.setOnClickListener(this);

		confirmButton = (Button) view.findViewById(R.id.barcode_confirm);
		confirmButton.setOnClickListener(this);

		cancelButton = (Button) view.findViewById(R.id.barcode_cancel);
		cancelButton.setOnClickListener(this);
		
		return view;
	}
	
    /**
     * Camera.open opens the first back-facing camera; on any exception, or when there is no such
     * camera, the result is null.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    
    private void releaseCamera(){
        if (camera != null){
            // previewing goes false first so that a pending doAutoFocus does not call the camera,
            // and camera becomes null so that onResume knows to reopen it.
            previewing = false;
            camera.setPreviewCallback(null);
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // onResume opens the camera again for a view that outlives the pause.
        releaseCamera();              // release the camera immediately on pause event
    }

	@Override
	public void onResume() {
		super.onResume();
		// After a pause the view is kept but releaseCamera let its camera go and cleared previewing:
		// a new camera gets a new preview, whose surface starts it again.
		if (camera == null && !previewing) {
			camera = getCameraInstance();
			previewing = true;
			// The old preview still holds the released camera, so it is replaced in the same
			// parent by one built on the new camera.
			ViewGroup preview = (ViewGroup) cameraPreview.getParent();
			preview.removeView(cameraPreview);
			cameraPreview = new CameraPreview(getActivity(), camera, previewCb, autoFocusCB);
			preview.addView(cameraPreview);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		TextView titleLabel = (TextView) getActivity().findViewById(R.id.bar_title);
		titleLabel.setText(R.string.title_barcode);
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		getActivity().findViewById(R.id.bar_action_back).setVisibility(View.GONE);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.barcode_confirm:
			((OnScanConfirmedListener)getActivity()).onScanConfirmed(scanText.getText().toString());
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.barcode_rescan:
			// Acts only after a hit; before that, the preview and scanning are still running.
			if (barcodeScanned) {
				barcodeScanned = false;
				scanText.setText(getResources().getString(R.string.barcode_scanning));
				camera.setPreviewCallback(previewCb);
				camera.startPreview();
				previewing = true;
				// The focus loop ended when previewing went false, so it is started again here.
				camera.autoFocus(autoFocusCB);
			}
			break;
		case R.id.barcode_cancel:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
	    public void run() {
	        // The loop stops here once previewing is false, after a hit or a camera release.
	        if (previewing)
	            camera.autoFocus(autoFocusCB);
	    }
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
	    public void onPreviewFrame(byte[] data, Camera camera) {
	        Camera.Parameters parameters = camera.getParameters();
	        Camera.Size size = parameters.getPreviewSize();

	        // Y800 is 8-bit grayscale, so ZBar reads only the first width*height bytes. In the
	        // default NV21 preview format those bytes are the luminance plane, for example 307200
	        // bytes of a 640x480 frame.
	        Image barcode = new Image(size.width, size.height, "Y800");
	        barcode.setData(data);

	        int result = scanner.scanImage(barcode);
	        
	        if (result != 0) {
	            // Clearing the callback and stopping the preview keep later frames from
	            // overwriting the result, and setting previewing to false ends the focus loop.
	            previewing = false;
	            camera.setPreviewCallback(null);
	            camera.stopPreview();

	            SymbolSet syms = scanner.getResults();
	            // If one frame holds several symbols, each overwrites the text, so the last one is
	            // shown.
	            for (Symbol sym : syms) {
	                scanText.setText("Barcode Result:\r\n" + sym.getData());
	            	barcodeScanned = true;
	            }
	        }
	    }
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
	    public void onAutoFocus(boolean success, Camera camera) {
	        // Posted whether or not focusing succeeded, so focus is retried one second after each
	        // attempt for as long as previewing stays true.
	        autoFocusHandler.postDelayed(doAutoFocus, 1000);
	    }
	};
	
	public interface OnScanConfirmedListener {
		void onScanConfirmed(String serialNumber);
	}
}

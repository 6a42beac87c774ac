/*
 * Shows a picture and, when confirmed, saves its centred square as a JPEG. Callers start it for a
 * result through startActivity. The save path is external storage, then the caller's timeAll
 * prefix, then fileName(), which subclasses override. RESULT_OK comes back only when the file is
 * written. Cancel, a picture that cannot be decoded and a failed write all finish with no result
 * set.
 */
package com.ixrovel.cutpaper.userdetails.imageclip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.fragment.UserDetailsFragment;

import java.io.FileOutputStream;

/**
 * Crops the avatar ("touxiang") or the QR picture ("erweima") of UserDetailsFragment: shows the
 * picture and, on confirm, writes its centred square to the file the fragment reads back for the
 * flag, <external storage>/<timeAll>userImage.jpg or <timeAll>QRImage.jpg.
 */
public class ClipUesrQRImageActivity extends Activity implements View.OnClickListener {
	private static final String TAG = ClipUesrQRImageActivity.class.getSimpleName();

	private Bitmap bitmap;
	/**
	 * Protected so that subclasses can pick the file name from it.
	 */
	protected String flag;
	private String timeAll;

	/**
	 * requestCode comes back in the caller's onActivityResult.
	 */
	public static void startActivity(Activity activity, String srcPath, int requestCode, String flag, String timeAll) {
		Intent intent = new Intent(activity, ClipUesrQRImageActivity.class);
		intent.putExtra("srcPath", srcPath);
		intent.putExtra("flag", flag);
		intent.putExtra("timeAll", timeAll);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image_view);
		flag = getIntent().getStringExtra("flag");
		timeAll = getIntent().getStringExtra("timeAll");
		// decodeFile gives null when the file is missing or is not an image, and confirm then
		// saves nothing.
		bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("srcPath"));
		((ImageView) findViewById(R.id.clip_image)).setImageBitmap(bitmap);
		findViewById(R.id.clip_confirm).setOnClickListener(this);
		findViewById(R.id.clip_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clip_confirm && bitmap != null) {
			if (writeSquare(bitmap, Environment.getExternalStorageDirectory() + "/" + timeAll + fileName())) {
				setResult(RESULT_OK);
			}
		}
		// Both buttons finish. Without setResult the caller receives RESULT_CANCELED.
		finish();
	}

	/**
	 * The name of the file that UserDetailsFragment reads back for the flag.
	 */
	protected String fileName() {
		// "erweima" picks the QR file. Any other flag, the avatar's included, picks TMP_PATH.
		return "erweima".equals(flag) ? UserDetailsFragment.QR_PATH : UserDetailsFragment.TMP_PATH;
	}

	/**
	 * 截取图片中间的正方形，保存为JPEG
	 */
	private static boolean writeSquare(Bitmap bitmap, String path) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: a 400 by 300 picture gives side 300 and offsets 50 and 0, so the 300 by 300
		// square starts at (50, 0).
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		try {
			FileOutputStream out = new FileOutputStream(path);
			// JPEG quality 90 out of 100.
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "*******保存裁剪图片出错", e);
			return false;
		}
	}
}

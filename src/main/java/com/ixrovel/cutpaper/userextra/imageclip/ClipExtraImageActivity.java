package com.ixrovel.cutpaper.userextra.imageclip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.fragment.UserDetailsFragment;
import com.ixrovel.cutpaper.userdetails.imageclip.ClipUesrQRImageActivity;

/**
 * Crops the extra pictures ("fengcai1" to "fengcai4") of UserDetailsFragment: shows the picture and,
 * on confirm, writes its centred square to <external storage>/<timeAll>crop_extraPic<n>.jpg, the
 * file the fragment reads back for the flag.
 */
public class ClipExtraImageActivity extends Activity implements View.OnClickListener {

	private Bitmap bitmap;
	private String flag;
	private String timeAll;

	public static void startActivity(Activity activity, String srcPath, int requestCode, String flag, String timeAll) {
		Intent intent = new Intent(activity, ClipExtraImageActivity.class);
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
		bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("srcPath"));
		((ImageView) findViewById(R.id.clip_image)).setImageBitmap(bitmap);
		findViewById(R.id.clip_confirm).setOnClickListener(this);
		findViewById(R.id.clip_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clip_confirm && bitmap != null) {
			String[] names = { UserDetailsFragment.EXTRA_PIC_1, UserDetailsFragment.EXTRA_PIC_2,
					UserDetailsFragment.EXTRA_PIC_3, UserDetailsFragment.EXTRA_PIC_4 };
			String name = names[Integer.parseInt(flag.substring("fengcai".length())) - 1];
			if (ClipUesrQRImageActivity.writeSquare(bitmap, Environment.getExternalStorageDirectory() + "/" + timeAll + name)) {
				setResult(RESULT_OK);
			}
		}
		finish();
	}
}

package com.ixrovel.cutpaper.userextra.imageclip;

import android.app.Activity;
import android.content.Intent;

import com.ixrovel.cutpaper.fragment.UserDetailsFragment;
import com.ixrovel.cutpaper.userdetails.imageclip.ClipUesrQRImageActivity;

/**
 * Crops the extra pictures ("fengcai1" to "fengcai4") of UserDetailsFragment like
 * ClipUesrQRImageActivity, writing to <external storage>/<timeAll>crop_extraPic<n>.jpg, the file the
 * fragment reads back for the flag.
 */
public class ClipExtraImageActivity extends ClipUesrQRImageActivity {

	public static void startActivity(Activity activity, String srcPath, int requestCode, String flag, String timeAll) {
		Intent intent = new Intent(activity, ClipExtraImageActivity.class);
		intent.putExtra("srcPath", srcPath);
		intent.putExtra("flag", flag);
		intent.putExtra("timeAll", timeAll);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected String fileName() {
		String[] names = { UserDetailsFragment.EXTRA_PIC_1, UserDetailsFragment.EXTRA_PIC_2,
				UserDetailsFragment.EXTRA_PIC_3, UserDetailsFragment.EXTRA_PIC_4 };
		return names[Integer.parseInt(flag.substring("fengcai".length())) - 1];
	}
}

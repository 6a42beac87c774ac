/*
 * Shows one clipping image with pinch zoom and lets the user collect or share it. onCreate reads
 * SID and the text fields from the arguments. onCreateView loads the image bytes from a
 * per-picture SQLite file on external storage and attaches PhotoViewAttacher. onStart takes over
 * the activity's bar, setting the title, the back button and the collect label, and onStop hides
 * the label again. Collect toggles BELONG_TO_MYPAPER and share sets IS_SHARED in T_HALL_PAPER for
 * the same SID.
 */
package com.ixrovel.cutpaper.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cutpaper.DbUtils;
import com.ixrovel.cutpaper.R;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows one downloaded picture (IMG_DATA of <SID>.sqlite in the picture folder) with zoom. The bar's
 * collect label toggles BELONG_TO_MYPAPER, and the share button shares SHARED_INFO and marks the
 * picture shared.
 */
public class PictureShownFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = PictureShownFragment.class.getSimpleName();

	/**
	 * Read with getInt, so it is 0 when the SID argument is absent.
	 */
	private Integer sid;
	private String belongToMyPaper;
	private String sharedInfo;
	private String pictureName;
	/**
	 * Folders under external storage that hold the per-picture database files.
	 */
	private String projectDir = "cut_paper";
	private String sqliteDir = "mobile_android" + File.separator + "new_version";
	private PhotoViewAttacher attacher;
	private TextView isCollectedView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		sid = getArguments().getInt("SID");
		belongToMyPaper = getArguments().getString("BELONG_TO_MYPAPER");
		sharedInfo = getArguments().getString("SHARED_INFO");
		pictureName = getArguments().getString("PICTURE_NAME");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.picture_shown_view, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.picture_shown_image);
		byte[] data = readImage();
		// With no file or no matching row the image view stays empty, but zoom is still attached.
		if (data != null) {
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		}
		attacher = new PhotoViewAttacher(imageView);
		view.findViewById(R.id.picture_shown_share).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		((ActionBarActivity) getActivity()).getSupportActionBar().show();
		((TextView) getActivity().findViewById(R.id.bar_title)).setText(pictureName);
		ImageView backBtn = (ImageView) getActivity().findViewById(R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// Found in onStart, so onStop and the collect click depend on onStart having run.
		isCollectedView = (TextView) getActivity().findViewById(R.id.bar_is_collected);
		isCollectedView.setVisibility(View.VISIBLE);
		isCollectedView.setOnClickListener(this);
		showCollected();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// The label lives in the activity's bar, so without this it would stay visible on the next
		// screen.
		isCollectedView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		attacher.cleanup();
	}

	private byte[] readImage() {
		// Example: SID 12 gives <external storage>/cut_paper/mobile_android/new_version/12.sqlite.
		File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + projectDir
				+ File.separator + sqliteDir + File.separator + sid + ".sqlite");
		if (!file.exists()) {
			return null;
		}
		byte[] data = null;
		// Opened read-only. Only the first matching T_IMAGE row is used.
		SQLiteDatabase pictureDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = pictureDb.rawQuery("SELECT IMG_DATA FROM T_IMAGE WHERE IMG_APP_SID = ?", new String[] { String.valueOf(sid) });
		if (c.moveToNext()) {
			data = c.getBlob(0);
		}
		c.close();
		pictureDb.close();
		return data;
	}

	private void showCollected() {
		// The label names the action, so a collected picture shows the uncollect text.
		isCollectedView.setText("YES".equals(belongToMyPaper) ? R.string.label_uncollect : R.string.label_collect);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bar_is_collected:
			// Any value other than "YES", null included, becomes "YES". The field changes first so
			// that the stored value and the label agree.
			belongToMyPaper = "YES".equals(belongToMyPaper) ? "NO" : "YES";
			DbUtils.db.execSQL("UPDATE T_HALL_PAPER SET BELONG_TO_MYPAPER = ? WHERE SID = ?", new Object[] { belongToMyPaper, sid });
			showCollected();
			break;
		case R.id.picture_shown_share:
			UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.share");
			controller.setShareContent(sharedInfo);
			controller.openShare(getActivity(), false);
			// The row is marked shared right after the share panel is opened.
			DbUtils.db.execSQL("UPDATE T_HALL_PAPER SET IS_SHARED = 'YES' WHERE SID = ?", new Object[] { sid });
			break;
		}
	}
}

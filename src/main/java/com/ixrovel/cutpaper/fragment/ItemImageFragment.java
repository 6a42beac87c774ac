/*
 * Shows an item's large image with pinch-zoom and lets the user replace it with a camera shot or a
 * gallery image. onStart shows the back and photo buttons in the activity's bar, hides the tabs
 * and draws the item; onStop undoes those bar changes. The photo button opens a dialog whose
 * choices start the camera, writing to a timestamped temp file, or an image picker.
 * onActivityResult gets the outcome and passes the source file to setPicToView, which writes three
 * resized copies under a month/day folder, stores their paths on the item and redraws. The goBack
 * and newImage flags take effect at the next onStart.
 */
package com.ixrovel.cutpaper.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovel.cutpaper.R;
import com.ixrovel.cutpaper.entity.BaseEntity;
import com.ixrovel.cutpaper.entity.Item;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.ixrovel.cutpaper.util.BitmapUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ItemImageFragment extends Fragment implements View.OnClickListener {
	// Debugging
	private static final String TAG = ItemImageFragment.class.getSimpleName();
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

	private static final String BITMAP_STORAGE_KEY = "viewbitmap";
	private static final String IMAGEVIEW_VISIBILITY_STORAGE_KEY = "imageviewvisibility";

	private ImageView imageView;
	private Bitmap imageBitmap;

	private TextView matrixText;
	private PhotoViewAttacher attacher;
	private Toast toast;

	private Item item;

	/**
	 * Filled by prepareImagePath: the external storage root, the app folder, then year-month and
	 * day subfolders, ending in a slash so a file name can be appended directly.
	 */
	private String imageDirectory;
	/**
	 * The three base names share one random id and differ only by the suffixes _s, _b and _m;
	 * setPicToView appends .jpg.
	 */
	private String imageNameSmall;
	private String imageNameBig;
	private String imageName;
	private String imagePathBig;
	private String imagePathSmall;
	private String imagePath;
	/**
	 * When true at onStart and an item is set, the photo dialog opens at once; it is cleared first
	 * so it fires once per setting.
	 */
	private boolean newImage = false;

	/**
	 * Set when the camera or a picker returns without success while the item has no image path
	 * yet; the next onStart then pops this screen.
	 */
	private boolean goBack = false;

	/*------------------------camera/gallery-----------------------------------*/
	private static final int REQUEST_CAMERA = 1;
	/**
	 * Request codes, with REQUEST_CAMERA above, that onActivityResult switches on to know which
	 * action returned.
	 */
	private static final int REQUEST_ALBUMS = 2;
	private static final int REQUEST_CROP = 3;
	private static final int REQUEST_GET_IMAGE_CONTENT = 4;

	/**
	 * Source file for setPicToView: a new timestamped file for the camera, or the picked image's
	 * own file on the gallery path. It is a field because the result arrives in a later callback.
	 */
	private File tempFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Kept over a configuration change (e.g. rotation while the camera is shown), so the result
		// still finds the item and tempFile.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.view_item_image, container, false);

		imageView = (ImageView) view.findViewById(R.id.item_image_imagePath);
		matrixText = (TextView) view.findViewById(R.id.item_image_matrix);
		imageBitmap = null;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// bar
		ImageView backBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		ImageView saveBtn = (ImageView) getActivity().findViewById(
				R.id.bar_action_photo);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);

		// The tabs stay hidden while this screen is up; onStop shows them again.
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.GONE);

		// Nothing is drawn and neither flag is read until setItem has given this fragment an item.
		if (item != null) {
			TextView titleView = (TextView) getActivity().findViewById(
					R.id.bar_title);
			titleView.setText(R.string.title_item_image);

			updateView(item);

			// Each flag is cleared before it acts, so a setting is handled once.
			if (goBack) {
				goBack = false;
				getActivity().getSupportFragmentManager().popBackStack();
			}

			if (newImage) {
				newImage = false;
				showDialog();
			}
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");

		// The bar is reset before super.onStop, so the next screen finds the back and photo
		// buttons hidden and the tabs shown.
		getActivity().findViewById(R.id.bar_action_back).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.bar_action_photo).setVisibility(
				View.GONE);
		getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
		super.onStop();
	}

	/**
	 * Caches the item's three paths. Only when the big path is non-empty does it decode that file
	 * into imageView and attach a new zoom handler; otherwise the view keeps what it showed
	 * before.
	 */
	public void updateView(Item item) {
		this.item = item;
		if (item != null) {
			this.imagePathBig = item.getImagePathBig();
			this.imagePathSmall = item.getImagePathSmall();
			this.imagePath = item.getImagePath();
			if (this.imagePathBig != null && this.imagePathBig.length() > 0) {
				setPic(imageView, this.imagePathBig);
				attacher = new PhotoViewAttacher(imageView);
				attacher.setOnMatrixChangeListener(new MatrixChangeListener());
				attacher.setOnPhotoTapListener(new PhotoTapListener());
			}
		}
	}

	public BaseEntity getItem() {
		return this.item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_action_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bar_action_photo:
			showDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * The camera writes the full photo to tempFile through EXTRA_OUTPUT, so onActivityResult reads
	 * the file itself rather than the returned intent.
	 */
	private void requestCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		tempFile = buildTempFile();
		// Without a folder for the photo the camera is not started.
		if (tempFile == null) {
			return;
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(tempFile));
		this.startActivityForResult(cameraIntent, REQUEST_CAMERA);
	}

	/**
	 * Opens a chooser over image pickers, with tempFile as the output target; its result comes
	 * back under REQUEST_GET_IMAGE_CONTENT.
	 */
	private void requestGetImageContent() {

		Intent intent = new Intent(Intent.ACTION_PICK, null);

		intent.setType("image/*");
		tempFile = buildTempFile();
		if (tempFile == null) {
			return;
		}
		intent.putExtra("output", Uri.fromFile(tempFile));
		startActivityForResult(Intent.createChooser(intent, "Image Chooser"),
				REQUEST_GET_IMAGE_CONTENT);
	}

	/**
	 * The positive button takes a photo. The negative button uses a plain ACTION_PICK, whose
	 * result carries the picked content URI in data, read under REQUEST_ALBUMS.
	 */
	private void showDialog() {

		new AlertDialog.Builder(getActivity()).setTitle(R.string.title_photo)
				.setPositiveButton(
						getResources().getString(R.string.title_takePhoto),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								requestCamera();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.title_choosePhoto),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								Intent intent = new Intent(Intent.ACTION_PICK,
										null);

								intent.setType("image/*");
								startActivityForResult(intent, REQUEST_ALBUMS);
							}
						}).show();
	}

	/**
	 * For each request code, success hands a file to setPicToView and returns. Any other outcome
	 * sets goBack only if the item still has no image path, so cancelling the first photo leaves
	 * this screen, while cancelling a replacement keeps the old image.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// true because the camera's temp file was made just for this app and is deleted
				// after resizing; gallery sources pass false so the user's own picture is kept.
				setPicToView(tempFile, true);
				return;
			}
			if (TextUtils.isEmpty(item.getImagePath()))
				goBack = true;
			break;
		case REQUEST_ALBUMS:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				// The DATA column turns the picked content URI into a file path, so the source can
				// be read as a plain File. A provider without a local file gives null, and with no
				// file setPicToView changes nothing.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				Log.d(TAG, "picturePath=" + picturePath);
				tempFile = picturePath == null ? null : new File(picturePath);

				setPicToView(tempFile, false);

				return;
			}
			if (TextUtils.isEmpty(item.getImagePath()))
				goBack = true;
			break;
		case REQUEST_CROP:
			if (resultCode == Activity.RESULT_OK) {
				setPicToView(tempFile, false);
				return;
			}
			if (TextUtils.isEmpty(item.getImagePath()))
				goBack = true;
			break;
		case REQUEST_GET_IMAGE_CONTENT:
			if (resultCode == Activity.RESULT_OK) {
				setPicToView(tempFile, false);
				return;
			}
			if (TextUtils.isEmpty(item.getImagePath()))
				goBack = true;
		default:
			break;
		}
	}

	/**
	 * Asks for a 640 by 480 JPEG crop written to uri, rather than returned inline in the result.
	 */
	private void initCropIntent(Uri uri, Intent intent) {
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 640);
		intent.putExtra("aspectY", 480);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
	}

	/**
	 * Does nothing without an item or an existing source file. Otherwise it takes a fresh id and
	 * folder and writes big, medium and small copies from the same source, using the sizes given
	 * to BitmapUtils.buildImage. It stores each path on the item, then redraws from the big one.
	 */
	private void setPicToView(File tempFile, boolean needDelete) {
		if (item == null || tempFile == null || !tempFile.exists()) {
			return;
		}
		prepareImagePath();
		String tempFilePath = tempFile.getAbsolutePath();

		// Example: with id X the big copy lands at
		// <root>/.app.example/tradepartner/<yyyyMM>/<dd>/X_b.jpg.
		imagePathBig = imageDirectory + imageNameBig + ".jpg";
		BitmapUtils.buildImage(tempFilePath, imagePathBig, 500, 500, 500);
		item.setImagePathBig(imagePathBig);

		imagePath = imageDirectory + imageName + ".jpg";
		BitmapUtils.buildImage(tempFilePath, imagePath, 300, 300, 300);
		item.setImagePath(imagePath);

		imagePathSmall = imageDirectory + imageNameSmall + ".jpg";
		BitmapUtils.buildImage(tempFilePath, imagePathSmall, 150, 150, 100);
		item.setImagePathSmall(imagePathSmall);

		updateView(item);
		// Deletion comes last because all three copies are read from this file.
		if (needDelete && tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * Decodes the whole file with default options. A missing or unreadable file gives a null
	 * bitmap, which leaves the ImageView without an image.
	 */
	private void setPic(ImageView imageView, String imagePath) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Names the file by the current second, so two calls within one second give the same name.
	 * Returns null only when the folder cannot be created. If storage is not mounted the folder
	 * stays null, and the returned file has just the bare name with no parent directory.
	 */
	private File buildTempFile() {
		File pictureFileDir = null;

		// 日期格式的图片名称
		Date currentDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.US);
		String fileName = dateFormat.format(currentDate) + ".jpg";

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			pictureFileDir = new File(
					Environment.getExternalStorageDirectory()
							+ "/.app.example/tradepartner/");
			if (pictureFileDir != null && !pictureFileDir.exists()) {
				if (!pictureFileDir.mkdirs()) {
					Log.d(TAG, "failed to create directory");
					return null;
				}
			}
		} else {
			String msg = getString(R.string.app_name);
			Log.v(msg, "External storage is not mounted READ/WRITE.");
		}

		return new File(pictureFileDir, fileName);
	}

	/**
	 * Failing to create the folder is only logged; the caller still builds paths inside it.
	 */
	private void prepareImagePath() {
		// 日期格式的目录名称
		Date currentDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM",
				Locale.US);
		String monthDir = dateFormat.format(currentDate);

		dateFormat = new SimpleDateFormat("dd", Locale.US);
		String dayDir = dateFormat.format(currentDate);

		// 文件夹名称
		imageDirectory = Environment.getExternalStorageDirectory()
				+ "/.app.example/tradepartner/" + monthDir + "/" + dayDir + "/";
		File imageDirFile = new File(imageDirectory);

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (imageDirFile != null && !imageDirFile.exists()) {
				if (!imageDirFile.mkdirs()) {
					Log.e(TAG,
							"prepareImagePath - failed to create directory");
				}
			}
		} else {
			Log.e(TAG,
					"prepareImagePath - External storage is not mounted READ/WRITE.");
		}

		// 图片名称
		String imageId = UUID.randomUUID().toString().replaceAll("-", "");
		imageNameSmall = imageId + "_s";
		imageNameBig = imageId + "_b";
		imageName = imageId + "_m";
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public String getImageNameSmall() {
		return imageNameSmall;
	}

	public void setImageNameSmall(String imageNameSmall) {
		this.imageNameSmall = imageNameSmall;
	}

	public String getImageNameBig() {
		return imageNameBig;
	}

	public void setImageNameBig(String imageNameBig) {
		this.imageNameBig = imageNameBig;
	}

	public String getImagePathBig() {
		return imagePathBig;
	}

	public void setImagePathBig(String imagePathBig) {
		this.imagePathBig = imagePathBig;
	}

	public String getImagePathSmall() {
		return imagePathSmall;
	}

	public void setImagePathSmall(String imagePathSmall) {
		this.imagePathSmall = imagePathSmall;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}

	public boolean isNewImage() {
		return newImage;
	}

	public void setNewImage(boolean newImage) {
		this.newImage = newImage;
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) {
		}

	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
		}

	}
}

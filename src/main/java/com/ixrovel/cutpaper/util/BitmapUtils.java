/*
 * Static helpers for JPEG images on device storage: reading the EXIF rotation, decoding a file at
 * reduced size, rotating, compressing, saving and showing bitmaps, and making a new dated image
 * path. buildImage chains them: it reads the source's EXIF angle, decodes a subsampled bitmap with
 * resizeBitmap, rotates it when the angle is positive and writes it with saveToFile. The class
 * keeps no state. readPictureDegree, saveToFile and compressImage catch their errors, print them
 * and return 0, false or null.
 */
package com.ixrovel.cutpaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BitmapUtils {
	/**
	 * Delegates to the path version and drops its boolean, so callers of this form cannot tell
	 * whether the write succeeded.
	 */
	public static void saveToFile(Bitmap bitmap, File tempFile) {
		saveToFile(bitmap, tempFile.getAbsolutePath());
	}

	/**
	 * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270. A missing tag, a
	 * mirrored or other orientation, or an unreadable file all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * The true flag filters the pixels while they are resampled through the rotation matrix.
	 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	public static boolean buildImage(String srcPath, String targetPath,
			int targetWidth, int targetHight, int targetMaxSize) {
		// The angle comes from the source file because the decoded bitmap carries no EXIF data.
		int degree = readPictureDegree(srcPath);
		Bitmap bmp = BitmapUtils.resizeBitmap(srcPath,
				targetWidth, targetHight);
		if ( degree >0 ) {
			bmp = rotateBitmap(degree, bmp);
		}
		return BitmapUtils.saveToFile(bmp, targetPath);
	}

	public static Bitmap resizeBitmap(String srcPath, int targetWidth,
			int targetHight) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, bmOptions);
		int photoWidth = bmOptions.outWidth;
		int photoHeight = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleX = photoWidth / targetWidth;
		int scaleY = photoHeight / targetHight;
		// The larger integer ratio is used. For example, a 4000x3000 photo with an 800x600 target
		// gives 5 and 5, so the factor is 5. A 400x300 photo gives 0 and 0, which is clamped to 1
		// so it decodes at full size.
		int scaleFactor = scaleX > scaleY ? scaleX : scaleY;
		if (scaleFactor < 1) {
			scaleFactor = 1;
		}
		// Decode the image file into a Bitmap scaled down by scaleFactor
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		return BitmapFactory.decodeFile(srcPath, bmOptions);
	}

	public static boolean saveToFile(Bitmap bitmap, String targetPath) {
		boolean result = false;
		FileOutputStream out = null;
		ByteArrayOutputStream boas = null ;
		try {
			// Opening the stream creates or truncates the target. The JPEG is then built in memory
			// at quality 100 and written in one call.
			out = new FileOutputStream(targetPath);
			// set file stream to write bitmap output stream
			boas = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, boas);
			// write output stream to file
			out.write(boas.toByteArray());
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (boas != null)
					boas.close();
				if (out != null)
					out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * this method is compress image to target size by decrease quality
	 * 
	 * @param image
	 *            bitmap
	 * @param targetSize
	 *            max size (KB)
	 * @return compressed bitmap
	 */
	public static Bitmap compressImage(Bitmap image, int targetSize) {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		Bitmap bitmap = null;
		try {
			baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int quality = 100;
			// Loops while the output, in whole KB by integer division, exceeds targetSize. Each
			// pass re-encodes at the current quality, then lowers it by 10. The first pass reuses
			// 100, so the qualities run 100, 100, 90, 80 and so on.
			while (baos.toByteArray().length / 1024 > targetSize) {
				baos.reset();
				image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				quality -= 10;
			}
			// Decoding the final bytes means the result carries the JPEG losses. It stays null if
			// anything above throws.
			bais = new ByteArrayInputStream(baos.toByteArray());
			bitmap = BitmapFactory.decodeStream(bais, null, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (bais != null) 
					bais.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	public static String prepareImageFilePath() throws IOException {
		// check directory, create it if not exists
		Date now = new Date();
		String yearMonthDir = new SimpleDateFormat("yyyyMM").format(now);
		String dayDir = new SimpleDateFormat("dd").format(now);

		String uploadImagePath = Environment.getExternalStorageDirectory()
				+ "/.imagestore.example/tradepartner/"+yearMonthDir+"/"+dayDir+"/";
		File folder = new File(uploadImagePath);
		String state = Environment.getExternalStorageState();
		// Folders are created only when storage is mounted. Otherwise a message is logged and a
		// path is still returned. A failed mkdirs returns null.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (folder != null && !folder.exists()) {
				if (!folder.mkdirs()) {
					Log.d("ItemImageFragment", "failed to create directory");
					return null;
				}
			}
		} else {
			Log.v("Trade Partner",
					"External storage is not mounted READ/WRITE.");
		}
		// A random UUID without hyphens gives a 32-character hex name.
		String imageId = UUID.randomUUID().toString().replaceAll("-", "");
		File imageFile = new File(folder, imageId + ".jpg");
		return imageFile.getAbsolutePath();

	}
	
	public static void showImage(ImageView imageView, String path ) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}		
	}
}

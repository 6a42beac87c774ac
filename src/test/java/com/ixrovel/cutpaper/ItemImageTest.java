/*
 * Checks how the item editor gets its picture. Tapping the image opens a dialog whose positive
 * button starts a camera capture and whose negative button starts a gallery pick; the activity
 * result then becomes three image files whose paths the saved item keeps. openPhotoDialog sets up
 * mounted storage, opens a new item on the item tab and answers the dialog, and each test then
 * delivers a result through ShadowActivity.receiveResult. The cases are a cancelled capture, a
 * camera photo, a gallery picture, a photo folder that cannot be made, a picture with no local
 * file, and a result that arrives after the activity was recreated.
 */
package com.ixrovel.cutpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.schema.ItemSchema;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** An item's picture from the camera or the gallery, in three sizes, shown and saved. */
@RunWith(RobolectricTestRunner.class)
public class ItemImageTest {

	/**
	 * Runs all work queued on the main looper, so dialogs, result handling and fragment changes
	 * are done before anything is asserted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the item tab: a new item, its image tapped, and the photo dialog answered with button. */
	private static ActivityController<MainActivity> openPhotoDialog(int button) {
		// The photo folder lives on external storage, which must read as mounted for the camera
		// path to work.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAB_ITEM);
		idle();
		activity.findViewById(R.id.bar_action_new).performClick();
		idle();
		((EditText) activity.findViewById(R.id.item_main_field_itemNo)).setText("P-1");
		// An item without a picture opens the photo dialog at once.
		activity.findViewById(R.id.item_main_image_imagePath).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
		return controller;
	}

	@Test
	public void cameraPhotoWritesThreeSizesAndCancelKeepsTheItem() throws Exception {
		MainActivity activity = openPhotoDialog(DialogInterface.BUTTON_POSITIVE).get();
		// The capture intent is recorded instead of launched, so the test plays the camera app's
		// part.
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// A cancelled capture must leave the image view empty.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		idle();
		ImageView image = (ImageView) activity.findViewById(R.id.item_image_imagePath);
		assertNull(image.getDrawable());

		// The toolbar photo action reopens the same dialog from the image screen.
		activity.findViewById(R.id.bar_action_photo).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		capture = shadowOf(activity).getNextStartedActivityForResult();
		// The editor names its own output file in EXTRA_OUTPUT; the test writes a 640x480 JPEG
		// there before reporting RESULT_OK, as a camera would.
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		idle();

		assertNotNull(image.getDrawable());
		// Back leaves the image screen for the item form, whose save stores the three paths.
		activity.findViewById(R.id.bar_action_back).performClick();
		idle();
		activity.findViewById(R.id.bar_action_save).performClick();
		idle();
		Item item = (Item) activity.getDb().queryAsList(new SearchCriteria(new ItemSchema())).get(0);
		// The big, normal and small paths must each name an existing file.
		for (String path : new String[] { item.getImagePathBig(), item.getImagePath(), item.getImagePathSmall() }) {
			assertTrue(path, new File(path).isFile());
		}
		// The camera's own file is only a source.
		assertFalse(photo.exists());
	}

	@Test
	public void galleryPictureWritesThreeSizesAndIsSaved() throws Exception {
		MainActivity activity = openPhotoDialog(DialogInterface.BUTTON_NEGATIVE).get();

		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// The gallery holds a 1000x800 JPEG and answers with its media URI.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "p.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The insert gives a media URI, and its DATA column gives the file path the provider
		// assigned; the test JPEG is written to that path.
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = activity.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		File src = new File(cursor.getString(0));
		cursor.close();
		// The provider's folder may not exist yet in the test file system.
		src.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", src);
		// The result carries only the URI, and the editor finds the file behind it through the
		// content resolver.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();

		assertNotNull(((ImageView) activity.findViewById(R.id.item_image_imagePath)).getDrawable());
		activity.findViewById(R.id.bar_action_back).performClick();
		idle();
		activity.findViewById(R.id.bar_action_save).performClick();
		idle();

		List<Item> items = activity.getDb().queryAsList(new SearchCriteria(new ItemSchema()));
		assertEquals(1, items.size());
		Item item = items.get(0);
		for (String path : new String[] { item.getImagePathBig(), item.getImagePath(), item.getImagePathSmall() }) {
			assertTrue(path, new File(path).isFile());
		}
		// The large and small copies are told apart by their _b and _s suffixes.
		assertTrue(item.getImagePathBig().endsWith("_b.jpg"));
		assertTrue(item.getImagePathSmall().endsWith("_s.jpg"));
		// Unlike the camera's file, the gallery original is left in place.
		assertTrue(src.exists());
	}

	@Test
	public void noPhotoFolderOrNoLocalFileLeavesThePictureAsItWas() throws Exception {
		// A file stands where the photo folder should be made.
		File dir = new File(Environment.getExternalStorageDirectory(), ".app.example");
		dir.getParentFile().mkdirs();
		// createNewFile must succeed, so a plain file now blocks the folder; the editor then
		// starts no capture intent.
		assertTrue(dir.createNewFile());
		MainActivity activity = openPhotoDialog(DialogInterface.BUTTON_POSITIVE).get();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// The gallery answers with a picture its provider has no local file for.
		UserDetailsTest.Gallery.path = null;
		// Registers the gallery provider under the authority test.gallery, so the content URI
		// below resolves to it.
		Robolectric.setupContentProvider(UserDetailsTest.Gallery.class, "test.gallery");
		activity.findViewById(R.id.bar_action_photo).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		idle();
		// A URI with no local file leaves the picture empty.
		assertNull(((ImageView) activity.findViewById(R.id.item_image_imagePath)).getDrawable());
	}

	@Test
	public void cameraPhotoReachesTheItemWhenTheActivityIsRecreatedMeanwhile() throws Exception {
		ActivityController<MainActivity> controller = openPhotoDialog(DialogInterface.BUTTON_POSITIVE);
		// The capture intent and its output file come from the first activity instance.
		Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// e.g. the camera app turned the screen
		MainActivity activity = controller.recreate().get();
		// The result goes to the recreated instance; the saved item must still get an image path,
		// so the pending output file has to survive recreation.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		activity.findViewById(R.id.bar_action_back).performClick();
		idle();
		activity.findViewById(R.id.bar_action_save).performClick();
		idle();
		assertNotNull(((Item) activity.getDb().queryAsList(new SearchCriteria(new ItemSchema())).get(0)).getImagePath());
	}
}

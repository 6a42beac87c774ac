/*
 * Registers a user, opens user details, sets an avatar picked from a gallery and cropped square,
 * then saves and checks what reaches CutPaperServer, keyed by the device's machine code. Gallery
 * is a content provider that resolves the picked URI to a real PNG path. The crop activity is
 * built by hand from the intent MainActivity starts, and a pause-to-resume cycle brings
 * MainActivity back to show the result. A second test saves with no avatar and expects the
 * not-enough-info dialog.
 */
package com.ixrovel.cutpaper;

import static com.ixrovel.cutpaper.ServicePages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.fragment.UserDetailsFragment;
import com.ixrovel.cutpaper.userdetails.imageclip.ClipUesrQRImageActivity;
import com.ixrovel.cutpaper.util.MachineCodeCreater;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import server.CutPaperServer;

/** User details, with a gallery picture cropped square, saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

	/** A gallery whose rows have _data as their third column, as MediaStore's need not be second. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; every query returns it in the _data
		 * column.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
			c.addRow(new Object[] { 1, "photo.png", path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are never used by the test; insert returns null and delete and update report 0
		 * rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The instance start returns. The test reads what was posted to it through savedFields and
	 * savedFile, and reset runs before each test.
	 */
	private CutPaperServer server;

	@Before
	public void startServer() {
		server = CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort());
		server.reset();
	}

	/**
	 * Returns the same activity, so a freshly built one can be passed and used in a single
	 * expression.
	 */
	private static MainActivity openUserDetails(MainActivity activity) throws Exception {
		openService(activity);
		click(activity, R.id.user_info);
		assertTrue(shown(activity) instanceof UserDetailsFragment);
		return activity;
	}

	@Test
	public void savedDetailsReachTheServerAndShowAgainOnReturn() throws Exception {
		// Keeps the controller so the activity can later be taken through pause, stop, restart and
		// resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		openService(activity);
		fillRegister(activity, 0, "wangfang", "王芳", "13900000002");
		// commitRegister returns the answering dialog, not the progress dialog; its positive
		// button closes it and finishes registration.
		commitRegister(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		openUserDetails(activity);
		assertEquals("王芳", text(activity, R.id.field_chinese_name));

		// The avatar: a 200x100 picture from the gallery, cropped square.
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = photo.getPath();
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		click(activity, R.id.userPic_linearLayout);
		// The avatar row opens a popup window whose pick-photo button starts an ACTION_PICK
		// activity for result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the gallery URI back as the pick result. MainActivity resolves it to a path
		// through Gallery and then starts the crop activity with srcPath.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(photo.getPath(), crop.getStringExtra("srcPath"));
		// Robolectric does not run the started activity, so the crop activity is built from the
		// captured intent.
		ClipUesrQRImageActivity clip = Robolectric.buildActivity(ClipUesrQRImageActivity.class, crop).setup().get();
		clip.findViewById(R.id.clip_confirm).performClick();
		assertTrue(clip.isFinishing());
		// A full background-to-foreground cycle, as when returning from the crop screen, after
		// which the avatar must be shown.
		controller.pause().stop().restart().resume();
		idle();
		assertNotNull(((ImageView) activity.findViewById(R.id.userPic)).getDrawable());

		((TextView) activity.findViewById(R.id.field_phone)).setText("13900000002");
		((TextView) activity.findViewById(R.id.field_email)).setText("wf@mail.example");
		click(activity, R.id.bar_save);
		// The machine code is the key under which the server stores both the fields and the image.
		final String machineCode = MachineCodeCreater.getMachineCode(activity);
		// PHONE_NO appears in T_USER_DETAILS once the save has been written locally, and then the
		// server's copy is read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return query(activity, "SELECT PHONE_NO FROM T_USER_DETAILS WHERE USER_NAME = 'wangfang'") != null;
			}
		});
		Map<String, String> fields = server.savedFields(machineCode);
		assertEquals("13900000002", fields.get("phoneNo"));
		assertEquals("wf@mail.example", fields.get("email"));
		byte[] image = server.savedFile(machineCode, "image");
		Bitmap avatar = BitmapFactory.decodeByteArray(image, 0, image.length);
		// The 200x100 source cropped to its 100 px short side gives a 100x100 image.
		assertEquals(100, avatar.getWidth());
		assertEquals(100, avatar.getHeight());

		// After going back and settling, reopening details must show the saved phone, email and
		// avatar.
		click(activity, R.id.bar_action_back);
		settle(600);
		click(activity, R.id.user_info);
		assertEquals("13900000002", text(activity, R.id.field_phone));
		assertEquals("wf@mail.example", text(activity, R.id.field_email));
		assertNotNull(((ImageView) activity.findViewById(R.id.userPic)).getDrawable());

		// The stored avatar file is deleted from the device: saving again still reaches the server.
		assertTrue(new File(query(activity, "SELECT USER_IMAGE_PATH FROM T_USER_DETAILS")).delete());
		((TextView) activity.findViewById(R.id.field_phone)).setText("13900000003");
		click(activity, R.id.bar_save);
		// The second save must still reach the server with the new phone number, even though the
		// avatar file is gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "13900000003".equals(server.savedFields(machineCode).get("phoneNo"));
			}
		});
	}

	@Test
	public void savingWithoutAnAvatarSaysWhatIsMissing() throws Exception {
		// A fresh activity with no registration and no avatar. Saving with only a phone number
		// must show the not_enough_info dialog.
		final MainActivity activity = openUserDetails(Robolectric.buildActivity(MainActivity.class).setup().get());
		((TextView) activity.findViewById(R.id.field_phone)).setText("13900000002");
		click(activity, R.id.bar_save);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialogMessage().equals(activity.getString(R.string.not_enough_info));
			}
		});
	}
}

package com.ixrovel.cutpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrovel.cutpaper.activity.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** A QR frame from the camera fills an item's note, or a vendor from a vCard. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 640x480 NV21 preview frame (the shadow camera's size) showing a QR code of text. */
	private static byte[] qrFrame(String text) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				if (qr.get(x, y)) {
					frame[(y + 40) * 640 + x + 120] = 0;
				}
			}
		}
		return frame;
	}

	/** Opens the scanner from the shown editor. */
	private static void openScanner(MainActivity activity) {
		activity.findViewById(R.id.bar_action_barcode).performClick();
		idle();
		// The system creates the preview surface; the preview then starts on the shadow camera.
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
	}

	/** Opens the scanner from the shown editor, lets the camera see text, and confirms. */
	private static void scan(MainActivity activity, String text) throws Exception {
		openScanner(activity);
		see(activity, text);
		activity.findViewById(R.id.barcode_confirm).performClick();
		idle();
	}

	/** The previewing camera sees a frame without a code, then one showing text. */
	private static void see(MainActivity activity, String text) throws Exception {
		Fragment barcode = activity.getSupportFragmentManager().findFragmentByTag("barcode");
		Camera camera = ReflectionHelpers.getField(barcode, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// A frame without a code changes nothing and the preview goes on.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(activity.getString(R.string.barcode_scanning), ((TextView) activity.findViewById(R.id.scanText)).getText().toString());
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(qrFrame(text));
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(((TextView) activity.findViewById(R.id.scanText)).getText().toString().contains(text));
	}

	private static ActivityController<MainActivity> openTab(String tab) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		idle();
		controller.get().findViewById(R.id.bar_action_new).performClick();
		idle();
		return controller;
	}

	@Test
	public void qrTextFillsItemNote() throws Exception {
		MainActivity activity = openTab(MainActivity.TAB_ITEM).get();
		scan(activity, "SN-4711 纸样");
		TextView note = (TextView) activity.findViewById(R.id.item_main_field_note);
		assertTrue(note.getText().toString(), note.getText().toString().endsWith("SN-4711 纸样"));
		assertEquals("", activity.getScanResult());
	}

	@Test
	public void qrVCardFillsVendor() throws Exception {
		MainActivity activity = openTab(MainActivity.TAB_VENDOR).get();
		scan(activity, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Wang;Li\r\nFN:Li Wang\r\nORG:Hongye Paper\r\n"
				+ "EMAIL;TYPE=INTERNET:li@hongye.example\r\nTEL;TYPE=WORK:021-5550123\r\nEND:VCARD\r\n");
		assertEquals("Hongye Paper", text(activity, R.id.vendor_main_field_vendorName));
		assertEquals("li@hongye.example", text(activity, R.id.vendor_main_field_email));
		assertEquals("021-5550123", text(activity, R.id.vendor_main_field_officePhone));
		assertEquals("Li Wang", text(activity, R.id.vendor_main_field_displayName));
	}

	@Test
	public void rescanAfterPauseAndResumeReadsTheNextCode() throws Exception {
		ActivityController<MainActivity> controller = openTab(MainActivity.TAB_ITEM);
		MainActivity activity = controller.get();
		openScanner(activity);
		see(activity, "SN-1");
		// The pause releases the camera; the resume opens another for the kept view.
		controller.pause().resume();
		activity.findViewById(R.id.barcode_rescan).performClick();
		see(activity, "SN-2");
		activity.findViewById(R.id.barcode_confirm).performClick();
		idle();
		assertTrue(text(activity, R.id.item_main_field_note).endsWith("SN-2"));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

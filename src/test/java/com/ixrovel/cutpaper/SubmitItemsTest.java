/*
 * Follows a user from the home row through the event list and the vendor list to the item list,
 * then mails the selected items. setUp seeds one event, two vendors and three items, two of them
 * belonging to Hongye Paper, and opens Hongye's items. The send dialog's positive button produces
 * item.xls and its negative button produces item.pdf. Each test reads the written file back with
 * POI or iText. It also checks that the chooser addresses only the vendor's email and attaches
 * that file.
 */
package com.ixrovel.cutpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.entity.Vendor;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Home → event → vendor → select items → mail them as Excel or PDF. */
@RunWith(RobolectricTestRunner.class)
public class SubmitItemsTest {
	/**
	 * Both fields are rebuilt by setUp before each test.
	 */
	private MainActivity activity;
	/**
	 * The folder where the tests expect item.xls and item.pdf to be written.
	 */
	private File dir;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		// Sets the storage state before the activity is built, so it already reads MEDIA_MOUNTED
		// at whatever point the app checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dir = new File(Environment.getExternalStorageDirectory(), ".vendor-app.example/tradepartner");
		DbHelper db = activity.getDb();
		Event fair = new Event();
		fair.setEventName("Canton Fair");
		// item() copies getId() from the event and vendor, so these are saved before any item is
		// created.
		db.save(fair);
		Vendor hongye = vendor(db, "Hongye Paper", "li@hongye.example");
		Vendor other = vendor(db, "Other Co", "x@other.example");
		item(db, "A-1", fair, hongye);
		item(db, "A-2", fair, hongye);
		item(db, "B-1", fair, other);

		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainActivity.TAB_HOME);
		idle();
		activity.findViewById(R.id.home_row_submitItemByEventAndVendor).performClick();
		idle();
		clickRow("Canton Fair");
		clickRow("Hongye Paper");
	}

	private static Vendor vendor(DbHelper db, String name, String email) {
		Vendor vendor = new Vendor();
		vendor.setVendorName(name);
		vendor.setEmail(email);
		db.save(vendor);
		return vendor;
	}

	private static void item(DbHelper db, String no, Event event, Vendor vendor) {
		Item item = new Item();
		item.setItemNo(no);
		item.setItemDesc(no + " 窗花");
		item.setEventId(event.getId());
		item.setEventName(event.getEventName());
		item.setVendorId(vendor.getId());
		item.setVendorName(vendor.getVendorName());
		db.save(item);
	}

	/**
	 * Robolectric does no layout on its own. Measuring and laying out at 480x1600 makes the
	 * ListView create child views for the rows that fit, so getChildCount and getChildAt see them;
	 * rows below 1600 px would not be children.
	 */
	private ListView list() {
		ListView list = (ListView) activity.findViewById(R.id.view_list_items);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	/** Taps the row whose shown text contains text. */
	private void clickRow(String text) {
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// innerText gathers the row's visible text, so "A-1" also matches the row whose
			// description is "A-1 窗花".
			if (shadowOf(list.getChildAt(i)).innerText().contains(text)) {
				// Passes the child view, its position and its id, as a real tap would, and then
				// idles so the resulting navigation or toggle is applied.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		// Fails when no laid-out row contains the text.
		throw new AssertionError("no row " + text);
	}

	/**
	 * The send button opens a dialog, and the chosen button picks the format. Idling after each
	 * click lets the file be written and the chooser start.
	 */
	private void send(int button) {
		activity.findViewById(R.id.send_mail).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Consumes the next started activity. It must be a chooser wrapping ACTION_SEND, addressed
	 * only to Hongye's email, with the file's URI as EXTRA_STREAM.
	 */
	private Intent sentMail(File file) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "li@hongye.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.fromFile(file), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		return mail;
	}

	@Test
	public void selectedItemsGoOutAsExcelAndPdf() throws Exception {
		// Only Hongye's two items are listed; B-1 belongs to the other vendor.
		assertEquals(2, list().getChildCount());
		activity.findViewById(R.id.select_all).performClick();
		send(DialogInterface.BUTTON_POSITIVE);
		File xls = new File(dir, "item.xls");
		assertEquals("application/excel", sentMail(xls).getType());
		HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(xls)).getSheetAt(0);
		// getLastRowNum is zero-based: a header in row 0 plus two items gives 2. Column 1 holds
		// the item number.
		assertEquals(2, sheet.getLastRowNum());
		assertTrue(sheet.getRow(1).getCell(1).getStringCellValue().contains("A-1"));
		assertTrue(sheet.getRow(2).getCell(1).getStringCellValue().contains("A-2"));
		// The header row carries the logo from assets/ic_logo.jpg.
		assertEquals(1, sheet.getWorkbook().getAllPictures().size());

		// Unselect all, then pick the two rows one by one.
		activity.findViewById(R.id.select_all).performClick();
		clickRow("A-1");
		// Each row tap toggles one item, so both end up selected.
		clickRow("A-2");
		send(DialogInterface.BUTTON_NEGATIVE);
		File pdf = new File(dir, "item.pdf");
		assertEquals("application/pdf", sentMail(pdf).getType());
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		String page = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(page, page.contains("A-1") && page.contains("A-2") && !page.contains("B-1"));
		assertTrue(page, page.contains("Page 1"));
		// One XObject on page 1, just as the Excel sheet holds one picture.
		assertEquals(1, reader.getPageResources(1).getAsDict(PdfName.XOBJECT).size());
		reader.close();
	}

	@Test
	public void sendingWithNothingSelectedOnlySaysSo() {
		// Nothing is selected, so sending must stop at a toast.
		send(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.message_no_item_select), ShadowToast.getTextOfLatestToast());
		// No chooser is started, and no Excel file is left in the folder.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(!new File(dir, "item.xls").exists());
	}
}

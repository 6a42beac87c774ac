/*
 * Drives MainActivity's service page in Robolectric against a local CutPaperServer, checking the
 * licence refresh, the call, version and share rows, cache clearing, online payment and the
 * declaration pages. Each test builds a fresh activity and enters the page through openService,
 * which returns only after T_PERMISSION has been rewritten. The tests then tap rows and assert on
 * the intents, dialogs, toasts, database rows and files that follow. The shared ServicePages steps
 * idle the main looper after every click, so posted work runs before each assertion. waitFor and
 * settle poll while background threads finish.
 */
package com.ixrovel.cutpaper;

import static com.ixrovel.cutpaper.ServicePages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.fragment.PayMethodListFragment;
import com.ixrovel.cutpaper.fragment.ShareAndDeclareListFragment;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.CutPaperServer;

/** The service page, pay online, the declarations and the share & declare page. */
@RunWith(RobolectricTestRunner.class)
public class ServicePageTest {

	/**
	 * Runs once for the whole class, before any activity sends a request. java.net.URI.getPort
	 * returns the explicit port, so a URL ending in ":8080/" gives 8080; a URL with no port gives
	 * -1.
	 */
	@BeforeClass
	public static void startServer() {
		CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort());
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist and can be
	 * clicked.
	 */
	private MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void servicePageRefreshesLicenceAndOpensItsRows() throws Exception {
		final MainActivity activity = home();
		// openService blocks until both T_PERMISSION fields are written, so the query below reads
		// the refreshed state and not an empty table.
		openService(activity);
		// The licence server refuses: the state is NO and no valid date shows.
		assertEquals("NO", query(activity, "SELECT PASS_PERMISSION FROM T_PERMISSION"));
		assertEquals("设备未授权", text(activity, R.id.field_valid_date));

		click(activity, R.id.call_help);
		// getLatestAlertDialog returns the most recent dialog, so it must be read straight after
		// the click that opens the confirmation.
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the positive button's posted work run before the started intents are inspected.
		idle();
		// getNextStartedActivity removes the intent from Robolectric's queue, so the chooser read
		// after the share click is the next one.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:400-555-0199", dial.getDataString());

		// T_VERSION holds the app's 1.0, as the server does.
		click(activity, R.id.check_version);
		// The version check answers on another thread. waitFor polls up to 200 times at 50 ms
		// intervals and fails with "timed out" if the dialog's message never matches.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialogMessage().equals(activity.getString(R.string.is_latest_version));
			}
		});

		click(activity, R.id.share_app);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share row starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent; only the
		// inner action is checked.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void returningToServicePageRefreshesAgainWithoutCrashing() throws Exception {
		// Leaving for the valid-date page and coming back 20 times starts overlapping refreshes
		// while the page reads the table, so a race shows up as a crash or wrong text.
		MainActivity activity = home();
		openService(activity);
		// Each return starts a new refresh while the page reads T_PERMISSION on the main thread.
		for (int i = 0; i < 20; i++) {
			click(activity, R.id.valid_date);
			click(activity, R.id.bar_action_back);
			// settle(150) runs 150 / 50 = 3 idle-and-sleep rounds and then one last idle.
			settle(150);
			assertEquals("设备未授权", text(activity, R.id.field_valid_date));
		}
		// Gives the last refresh time to finish before the stored state is checked.
		settle(600);
		assertEquals("NO", query(activity, "SELECT PASS_PERMISSION FROM T_PERMISSION"));
	}

	@Test
	public void clearCacheRemovesOnlyTheDeletedPicturesFiles() throws Exception {
		MainActivity activity = home();
		SQLiteDatabase db = new CutPaperHallDbHelper(activity).getWritableDatabase();
		// Two papers in hall 1. SID 101 is marked deleted (IS_DELETED 1) and SID 102 is kept; each
		// cache file below is named after its SID.
		db.execSQL("INSERT INTO T_HALL_PAPER (SID, IS_DELETED, HALL_SID) VALUES (101, 1, 1), (102, 0, 1)");
		db.close();
		File dir = new File(Environment.getExternalStorageDirectory(), "cut_paper/mobile_android/new_version");
		// mkdirs must run first, because createNewFile throws IOException when the parent
		// directory is missing.
		dir.mkdirs();
		File deleted = new File(dir, "101.sqlite"), kept = new File(dir, "102.sqlite");
		deleted.createNewFile();
		kept.createNewFile();

		openService(activity);
		// The valid-date row opens ShareAndDeclareListFragment, which holds the clear-cache row.
		click(activity, R.id.valid_date);
		assertTrue(shown(activity) instanceof ShareAndDeclareListFragment);
		assertEquals("设备未授权", text(activity, R.id.field_valid_date));
		click(activity, R.id.clear_cache);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Only the file of the paper with IS_DELETED = 1 is removed. The kept paper's file must
		// survive.
		assertFalse(deleted.exists());
		assertTrue(kept.exists());
		assertEquals(activity.getString(R.string.clear_cache_popup_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payOnlineEndsUnpaid() throws Exception {
		final MainActivity activity = home();
		openService(activity);
		click(activity, R.id.pay_online);
		ListView fees = (ListView) activity.findViewById(R.id.listView_pay_fee);
		// populateItems makes the ListView build its rows, so performItemClick(0) can pick the
		// first fee.
		shadowOf(fees).populateItems();
		shadowOf(fees).performItemClick(0);
		assertTrue(shown(activity) instanceof PayMethodListFragment);
		assertTrue(text(activity, R.id.pay_order).contains("一个月使用费"));
		assertTrue(text(activity, R.id.pay_order).contains("30元"));
		click(activity, R.id.pay_button);
		// PayTask.pay answers resultStatus 4000 for every order and runs off the main thread, so
		// the result text is polled until it reads pay_unpaid.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.pay_result).equals(activity.getString(R.string.pay_unpaid));
			}
		});
		assertEquals(activity.getString(R.string.pay_unpaid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachDeclarationPageShowsItsText() throws Exception {
		MainActivity activity = home();
		openService(activity);
		// Each row holds the id to tap, the id of the detail TextView and the expected bar title
		// string.
		int[][] pages = { { R.id.use_declare, R.id.use_declare_detail, R.string.bar_use_declare_title },
				{ R.id.publish_info, R.id.publish_info_detail, R.string.bar_publish_info_title },
				{ R.id.publish_declare, R.id.publish_declare_detail, R.string.bar_publish_declare_title } };
		for (int[] page : pages) {
			click(activity, page[0]);
			assertEquals(activity.getString(page[2]), text(activity, R.id.bar_title));
			// Requires more than 100 characters, so a page showing only a heading or empty text
			// fails.
			assertTrue(text(activity, page[1]).length() > 100);
			// Going back restores the service page, so the next row's id can be found.
			click(activity, R.id.bar_action_back);
		}
	}
}

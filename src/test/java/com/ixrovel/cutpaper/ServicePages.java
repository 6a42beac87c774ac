package com.ixrovel.cutpaper;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.CutPaperHallDbHelper;
import com.ixrovel.cutpaper.fragment.CompanyListFragment;
import com.ixrovel.cutpaper.fragment.CutPaperServiceListFragment;
import com.ixrovel.cutpaper.fragment.RegisterFragment;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the service page tests: a user's way from the home to each page. */
final class ServicePages {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done answers true, for up to 10 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Idles the main looper for ms, letting background threads post. */
	static void settle(int ms) throws Exception {
		for (int i = 0; i < ms / 50; i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	static Fragment shown(MainActivity activity) {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The first value of sql, or null. */
	static String query(MainActivity activity, String sql, String... args) {
		SQLiteDatabase db = new CutPaperHallDbHelper(activity).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		String value = c.moveToNext() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/** The message of the latest dialog, or "". */
	static String dialogMessage() {
		ShadowAlertDialog latest = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return latest == null ? "" : String.valueOf(latest.getMessage());
	}

	/**
	 * Taps the home's service footer and waits until the page has refreshed the licence state
	 * (both T_PERMISSION fields written) and shown it.
	 */
	static void openService(final MainActivity activity) throws Exception {
		click(activity, R.id.home_service);
		assertTrue(shown(activity) instanceof CutPaperServiceListFragment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return query(activity, "SELECT AVAILABLE_DATE FROM T_PERMISSION WHERE PASS_PERMISSION IS NOT NULL") != null;
			}
		});
		settle(600);
	}

	/** From the service page: register, choose the company at row, and fill the form. */
	static void fillRegister(final MainActivity activity, int row, String userName, String chineseName, String phoneNo) throws Exception {
		click(activity, R.id.register);
		click(activity, R.id.field_reg_company_name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(activity) instanceof CompanyListFragment;
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.listView_company);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		assertTrue(shown(activity) instanceof RegisterFragment);
		((TextView) activity.findViewById(R.id.field_reg_user_name)).setText(userName);
		((TextView) activity.findViewById(R.id.field_reg_chinese_name)).setText(chineseName);
		((TextView) activity.findViewById(R.id.field_reg_phone_no)).setText(phoneNo);
	}

	/** Checks the agreement box, commits, and returns the dialog that answers (not the progress). */
	static AlertDialog commitRegister(MainActivity activity) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.reg_checkbox).performClick();
		click(activity, R.id.commit_reg_button);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != before && !(latest instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}

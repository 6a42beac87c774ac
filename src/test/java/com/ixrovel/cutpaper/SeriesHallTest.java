/*
 * Robolectric tests of the hall and series picture lists reached from the home. Before each test
 * the CutPaperServer is started, external storage is mounted with registered free space, and a
 * MainActivity is built and kept with its controller so it can be recreated. Server work runs off
 * the main thread, so waitFor idles the looper and sleeps until a database count or shown fragment
 * matches, failing after 150 rounds. Tests read the local database through DbUtils.db and drive
 * rows with synthetic touch events. They check download limits, swipe deletion that survives the
 * home's refresh, the download queue, push intents, and server or file failures.
 */
package com.ixrovel.cutpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cutpaper.DbUtils;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.fragment.CutPaperHomeFragment;
import com.ixrovel.cutpaper.fragment.FileDownloadFragment;
import com.ixrovel.cutpaper.fragment.PictureListFragment;
import com.ixrovel.cutpaper.fragment.PictureShownFragment;
import com.ixrovel.cutpaper.fragment.SeriesListFragment;
import com.ixrovel.cutpaper.util.MachineCodeCreater;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import server.CutPaperServer;

/**
 * The home's hall refresh, the hall, a series' pictures with the trial gate, viewing,
 * collecting and sharing a picture, and opening a series from a push.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesHallTest {

	private static int port;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// 18080 unless -Dcutpaper.server names another port
		port = new URL(BuildConfig.SERVER_URL).getPort();
		CutPaperServer.start(port);
		// a mounted SD card with free space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the external storage directory block counts, so a StatFs query on it reports free
		// space instead of an unregistered path.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Advances the looper clock by 100 ms and runs what falls due, so messages posted with
		// delays up to 100 ms also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 150 rounds of idle plus a 100 ms sleep, roughly 15 s of wall time; the sleep lets
		// server and download threads progress between checks.
		for (int i = 0; i < 150; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}

	private Fragment shown() {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static int count(String sql) {
		Cursor c = DbUtils.db.rawQuery(sql, null);
		// Only the first column of the first row is read, so callers pass COUNT(*) or a query
		// expected to match one row, as the IS_DELETED and DOWNLOAD_AMOUNT checks do.
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Recycling returns the event to MotionEvent's pool once the view has handled it.
		event.recycle();
	}

	private static float rowY(ListView list, int position) {
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition; the y is the row's middle, e.g. top 80 and height 80 give 120.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row.getTop() + row.getHeight() / 2;
	}

	/** Taps row position of the list as a finger would. */
	private static void tap(ListView list, int position) {
		// DOWN and UP at the same point with no MOVE make the list see a tap, not a swipe; the
		// idle lets the click's posted work run.
		touch(list, MotionEvent.ACTION_DOWN, 20, rowY(list, position));
		touch(list, MotionEvent.ACTION_UP, 20, rowY(list, position));
		idle();
	}

	/** Swipes row position to the left and taps the delete button it shows. */
	private static void swipeDelete(ListView list, int position) {
		float y = rowY(list, position);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Two MOVE events drag 250 px left, from x 300 to 50; the assert checks that the row
		// scrolled open before UP and the click on its holder.
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 200, y);
		touch(list, MotionEvent.ACTION_MOVE, 50, y);
		assertTrue(row.getScrollX() > 0);
		touch(list, MotionEvent.ACTION_UP, 50, y);
		row.findViewById(R.id.holder).performClick();
		idle();
	}

	private ListView openHall() throws Exception {
		// The home's refresh fills T_HALL from the server in the background; three rows show it
		// has finished before the hall opens.
		waitFor(() -> count("SELECT COUNT(*) FROM T_HALL") == 3);
		activity.findViewById(R.id.home_hall).performClick();
		assertTrue(shown() instanceof SeriesListFragment);
		return (ListView) activity.findViewById(R.id.listView_series);
	}

	/** The shown picture list once its refresh has drawn count rows. */
	private ListView pictures(int count) throws Exception {
		// The list fills after its own refresh, so the wait checks the fragment and the number of
		// drawn rows together.
		waitFor(() -> shown() instanceof PictureListFragment
				&& ((ListView) activity.findViewById(R.id.listView_picture)).getChildCount() == count);
		return (ListView) activity.findViewById(R.id.listView_picture);
	}

	private ListView openSpringFestival() throws Exception {
		tap(openHall(), 0);
		return pictures(2);
	}

	private static File pictureFile(int sid) {
		return new File(Environment.getExternalStorageDirectory(), "cut_paper/mobile_android/new_version/" + sid + ".sqlite");
	}

	/** Taps the first picture, waits for it to show, goes back and drops the file. */
	private void downloadFirstPicture() throws Exception {
		// Deleting file 102 at the end means the next tap of the first row finds no file and must
		// fetch it again.
		tap(pictures(2), 0);
		waitFor(() -> shown() instanceof PictureShownFragment);
		activity.findViewById(R.id.bar_action_back).performClick();
		pictures(2);
		assertTrue(pictureFile(102).delete());
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog reads as null, so waits match only a dialog still on screen.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void homeFillsTheHallWhichListsTheSeedSeries() throws Exception {
		ListView list = openHall();
		assertEquals(3, list.getChildCount());
		assertEquals("Spring Festival", ((TextView) list.getChildAt(0).findViewById(R.id.codemsg)).getText().toString());
		assertEquals("荷塘", ((TextView) list.getChildAt(2).findViewById(R.id.codemsg)).getText().toString());
	}

	@Test
	public void aTappedPictureDownloadsShowsAndIsCollectedAndShared() throws Exception {
		ListView list = openSpringFestival();
		assertEquals("Red Carp", ((TextView) list.getChildAt(0).findViewById(R.id.picture_content)).getText().toString());
		tap(list, 0);
		waitFor(() -> shown() instanceof PictureShownFragment);
		assertTrue(pictureFile(102).exists());
		assertNotNull(((ImageView) activity.findViewById(R.id.picture_shown_image)).getDrawable());
		assertEquals("Red Carp", ((TextView) activity.findViewById(R.id.bar_title)).getText().toString());

		activity.findViewById(R.id.bar_is_collected).performClick();
		assertEquals(1, count("SELECT COUNT(*) FROM T_HALL_PAPER WHERE SID = 102 AND BELONG_TO_MYPAPER = 'YES' AND CHECKED = 'YES'"));
		activity.findViewById(R.id.picture_shown_share).performClick();
		// The started intent carries the real send intent under EXTRA_INTENT, as a chooser does;
		// it must be ACTION_SEND with the picture's text.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Carp leaping over the dragon gate", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, count("SELECT COUNT(*) FROM T_HALL_PAPER WHERE SID = 102 AND IS_SHARED = 'YES'"));
	}

	@Test
	public void aDownloadEndingAfterTheScreenIsRebuiltDoesNotCrash() throws Exception {
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on background threads reach the default handler and would not fail the test,
		// so a handler that records the throwable is installed and the previous one is restored in
		// finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			tap(openSpringFestival(), 0);
			// The progress dialog showing means the download is under way before the activity is
			// rebuilt.
			waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
			// the device turns while the picture downloads
			controller.recreate();
			waitFor(() -> count("SELECT COUNT(*) FROM T_HALL_PAPER WHERE SID = 102 AND CHECKED = 'YES'") == 1);
			// The extra half second gives a late callback from the finished download time to run
			// against the rebuilt screen before the crash slot is checked.
			Thread.sleep(500);
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aSixthDownloadWhileUnregisteredAsksToRegister() throws Exception {
		openSpringFestival();
		// Five downloads, each file deleted afterwards; the sixth tap, still unregistered, must
		// show the register-first dialog, fetch no file and leave the stored amount at 5.
		for (int i = 0; i < 5; i++) {
			downloadFirstPicture();
		}
		tap(pictures(2), 0);
		String title = activity.getString(R.string.do_register_first_title);
		waitFor(() -> title.equals(latestDialogTitle()));
		assertFalse(pictureFile(102).exists());
		assertEquals(5, count("SELECT DOWNLOAD_AMOUNT FROM T_USER_DOWNLOAD"));
	}

	@Test
	public void aRegisteredUserDownloadsTenThenIsAskedToPay() throws Exception {
		String machineCode = MachineCodeCreater.getMachineCode(activity);
		// A user row with this device's machine code plus an amount of 9 sets up a registered
		// user: one more download brings it to 10, and the next tap must ask for payment.
		DbUtils.db.execSQL("INSERT INTO T_USER(USER_NAME, MACHINE_CODE) VALUES('demo', ?)", new Object[] { machineCode });
		DbUtils.db.execSQL("INSERT INTO T_USER_DOWNLOAD(MACHINE_CODE, DOWNLOAD_AMOUNT) VALUES(?, 9)", new Object[] { machineCode });
		openSpringFestival();
		downloadFirstPicture();
		tap(pictures(2), 0);
		String title = activity.getString(R.string.do_permission_first_title);
		waitFor(() -> title.equals(latestDialogTitle()));
		assertEquals(10, count("SELECT DOWNLOAD_AMOUNT FROM T_USER_DOWNLOAD"));
	}

	@Test
	public void swipeDeleteHidesASeriesAndTheHomeRefreshKeepsItHidden() throws Exception {
		ListView list = openHall();
		swipeDelete(list, 0);
		assertEquals(2, list.getAdapter().getCount());
		// IS_DELETED reads 1, a flag on the row rather than its removal, so count returns it
		// directly.
		assertEquals(1, count("SELECT IS_DELETED FROM T_HALL WHERE SID = 1"));

		// the home's refresh on start rewrites the rows from the server, as it shows by restoring this name
		DbUtils.db.execSQL("UPDATE T_HALL SET SERIES_NAME = 'old' WHERE SID = 2");
		activity.findViewById(R.id.bar_action_back).performClick();
		assertTrue(shown() instanceof CutPaperHomeFragment);
		// The restored name proves the refresh has run; only then are the deleted flag and the
		// two-series hall checked as having survived it.
		waitFor(() -> count("SELECT COUNT(*) FROM T_HALL WHERE SID = 2 AND SERIES_NAME = 'Zodiac'") == 1);
		assertEquals(1, count("SELECT IS_DELETED FROM T_HALL WHERE SID = 1"));
		assertEquals(2, openHall().getAdapter().getCount());
	}

	@Test
	public void hallDownloadQueuesThePicturesWithoutFiles() throws Exception {
		openHall();
		activity.findViewById(R.id.bar_download).performClick();
		waitFor(() -> shown() instanceof FileDownloadFragment);
		// DOWNLOAD_LIST holds a list whose first element is itself the list of queued pictures;
		// six are expected from the hall.
		List<PictureInfo> queued = (List<PictureInfo>) shown().getArguments().getParcelableArrayList("DOWNLOAD_LIST").get(0);
		assertEquals(6, queued.size());
	}

	@Test
	public void swipeDeleteHidesAPictureAndDownloadNewSkipsIt() throws Exception {
		ListView list = openSpringFestival();
		swipeDelete(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, count("SELECT IS_DELETED FROM T_HALL_PAPER WHERE SID = 102"));

		activity.findViewById(R.id.bar_download).performClick();
		waitFor(() -> shown() instanceof FileDownloadFragment);
		List<PictureInfo> queued = (List<PictureInfo>) shown().getArguments().getParcelableArrayList("DOWNLOAD_LIST").get(0);
		assertEquals(1, queued.size());
		// With 102 flagged deleted, only 101 is queued, so deletion also keeps the picture out of
		// the download.
		assertEquals(101, queued.get(0).getSid().intValue());
	}

	@Test
	public void aPushWithASeriesCodeOpensThatSeries() throws Exception {
		// Waits for the first activity's refresh to fill T_HALL before the push activity is built.
		waitFor(() -> count("SELECT COUNT(*) FROM T_HALL") == 3);
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("data", "{\"seriesCode\":\"ZD2015\"}");
		// A push carries JSON in the "data" extra; reassigning activity makes shown and pictures
		// read the activity built from it.
		activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
		ListView list = pictures(2);
		assertEquals("Zodiac", ((TextView) activity.findViewById(R.id.bar_title)).getText().toString());
		assertEquals("Double Happiness", ((TextView) list.getChildAt(0).findViewById(R.id.picture_content)).getText().toString());
	}

	@Test
	public void downloadNewWithoutTheServerClosesTheProgressAndSaysSo() throws Exception {
		openSpringFestival();
		// Stopping the server makes the download-new request fail; the alert captured right after
		// the click must be closed once the net error shows.
		CutPaperServer.start(port).stop();
		activity.findViewById(R.id.bar_download).performClick();
		AlertDialog opening = ShadowAlertDialog.getLatestAlertDialog();
		waitForNetError();
		assertFalse(opening.isShowing());
	}

	private void waitForNetError() throws Exception {
		String message = activity.getString(R.string.pictureList_net_error);
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
	}

	@Test
	public void aPictureWhoseFileFailsToDownloadIsNeitherCheckedNorShown() throws Exception {
		ListView list = openSpringFestival();
		// The server fails on picture 102's file.
		Map<Integer, File> files = ReflectionHelpers.getField(CutPaperServer.start(port), "sqliteFiles");
		files.put(102, new File("missing/102.sqlite"));
		try {
			tap(list, 0);
			waitForNetError();
			// Half a second more lets any late completion run before checking that the list stays
			// shown and 102 is not marked checked.
			Thread.sleep(500);
			assertTrue(shown() instanceof PictureListFragment);
			assertEquals(0, count("SELECT COUNT(*) FROM T_HALL_PAPER WHERE SID = 102 AND CHECKED = 'YES'"));
		} finally {
			files.remove(102);
		}
	}
}

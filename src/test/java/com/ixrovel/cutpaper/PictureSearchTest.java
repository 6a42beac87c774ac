/*
 * Robolectric tests of the picture search reached from the home search field, and of the
 * collection and share lists reached from the home buttons, all against a CutPaperServer started
 * once per class. Each test builds a fresh MainActivity with external storage mounted, drives its
 * views directly, and drains the main looper before reading results. The static helpers for
 * idling, tapping rows and polling are package-visible. The search and collect-and-share flows
 * leave the activity where the next step expects it by popping the back stack.
 */
package com.ixrovel.cutpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cutpaper.DbUtils;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.fragment.PictureCollectShownFragment;
import com.ixrovel.cutpaper.fragment.PictureSearchListFragment;
import com.ixrovel.cutpaper.fragment.PictureShownFragment;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.CutPaperServer;

/** Search pictures, the collection and the share list. */
@RunWith(RobolectricTestRunner.class)
public class PictureSearchTest {
	private MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort());
	}

	@Before
	public void setUp() {
		// The storage state is set before the activity is built, so paths under external storage
		// are usable from startup on; the licence test checks one such path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment shown(MainActivity activity) {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** Types name into the home search field and presses search; gives the result list. */
	private ListView search(String name) {
		((EditText) activity.findViewById(R.id.home_search_text)).setText(name);
		// The click runs the search and pushes the result fragment; idling commits it before the
		// list is looked up by id, otherwise the lookup could miss it.
		activity.findViewById(R.id.home_search_btn).performClick();
		idle();
		return (ListView) activity.findViewById(R.id.listView_picture);
	}

	/** Taps row i the way a finger does: a touch without a swipe, then the click. */
	static void tap(ListView list, int i) {
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN with no MOVE gives the list a touch start that is not a swipe, and
		// the item id comes from the adapter, so the listener receives what a real click would
		// send.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
	}

	static String rowText(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	/** Idles the main looper until cond holds, for up to 10 s. */
	static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// Polls up to 100 times with a 100 ms sleep and an idle between checks, so work on other
		// threads gets wall-clock time and its posted results run on the main looper; the final
		// assert fails the test if cond is still false.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(cond.call());
	}

	/** Waits for an alert dialog saying the string message. */
	static void waitForDialog(final android.content.Context context, final int message) throws Exception {
		// A latest dialog must exist and its message must equal the resolved string;
		// String.valueOf turns a null message into text, so the check fails instead of throwing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& context.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void searchListsMatchesAndNothingElse() throws Exception {
		ListView list = search("lantern");
		assertEquals(activity.getString(R.string.bar_pictureSearch_title),
				((TextView) activity.findViewById(R.id.bar_title)).getText().toString());
		// Exactly one match is expected for "lantern", showing its title and a share count of 12
		// in the row.
		assertEquals(1, list.getCount());
		assertEquals("Red Lantern", rowText(list, 0, R.id.picture_content));
		assertEquals("12", rowText(list, 0, R.id.share_count));

		// Popping returns to the home, so the search field and button exist again for the second
		// search.
		activity.getSupportFragmentManager().popBackStack();
		idle();
		assertEquals(0, search("no such picture").getCount());
	}

	@Test
	public void tapOnPictureNotDownloadedStopsAtTheLicence() throws Exception {
		final ListView list = search("Red");
		// The first of the two "Red" matches must stop at the no-permission dialog: the search
		// list stays shown and no file for picture 101 appears on external storage.
		assertEquals(2, list.getCount());
		tap(list, 0);
		waitForDialog(activity, R.string.no_permission_to_download);
		assertTrue(shown(activity) instanceof PictureSearchListFragment);
		assertFalse(new File(Environment.getExternalStorageDirectory(),
				"cut_paper/mobile_android/new_version/101.sqlite").exists());
	}

	@Test
	public void swipeDeleteStaysDeletedOnTheNextSearch() {
		ListView list = search("Red");
		assertEquals(2, list.getCount());
		// Clicking the row's holder view is the delete action; after going home and searching
		// again only "Red Carp" remains, so the deletion is stored and not only dropped from this
		// adapter.
		list.getChildAt(0).findViewById(R.id.holder).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());

		activity.getSupportFragmentManager().popBackStack();
		idle();
		list = search("Red");
		assertEquals(1, list.getCount());
		assertEquals("Red Carp", rowText(list, 0, R.id.picture_content));
	}

	/** Opens downloaded picture 104 from a search, then collects and shares it there, and goes home. */
	private void collectAndSharePaperDragon() throws Exception {
		// Picture 104 is put on storage before the tap, so opening it reaches
		// PictureShownFragment; waitFor allows for work that finishes off the main thread.
		DownloadTest.downloadPicture(104);
		ListView list = search("dragon");
		tap(list, 0);
		waitFor(() -> shown(activity) instanceof PictureShownFragment);
		activity.findViewById(R.id.bar_is_collected).performClick();
		activity.findViewById(R.id.picture_shown_share).performClick();
		// Popping with a null name and the inclusive flag clears the whole back stack, leaving the
		// home showing for the caller's next button click.
		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		idle();
	}

	@Test
	public void collectedPictureShowsInTheCollectionAndOpens() throws Exception {
		collectAndSharePaperDragon();
		activity.findViewById(R.id.home_collect).performClick();
		idle();
		ListView collected = (ListView) activity.findViewById(R.id.listView_picture);
		assertEquals(1, collected.getCount());
		assertEquals("Paper Dragon", rowText(collected, 0, R.id.picture_content_old));
		collected.performItemClick(collected.getChildAt(0), 0, 0);
		assertTrue(shown(activity) instanceof PictureCollectShownFragment);
		// Besides appearing in the collection, the picture must be marked CHECKED = 'YES' in the
		// local table.
		Cursor c = DbUtils.db.rawQuery("SELECT CHECKED FROM T_HALL_PAPER WHERE SID = 104", null);
		assertTrue(c.moveToNext());
		assertEquals("YES", c.getString(0));
		c.close();
	}

	@Test
	public void sharedPictureShowsInTheShareListAndOpens() throws Exception {
		collectAndSharePaperDragon();
		activity.findViewById(R.id.home_share).performClick();
		idle();
		ListView shared = (ListView) activity.findViewById(R.id.listView_picture);
		assertEquals(1, shared.getCount());
		assertEquals("Paper Dragon", rowText(shared, 0, R.id.picture_content_old));
		// Opening from the share list shows PictureShownFragment, while the collection opens
		// PictureCollectShownFragment.
		shared.performItemClick(shared.getChildAt(0), 0, 0);
		assertTrue(shown(activity) instanceof PictureShownFragment);
	}
}

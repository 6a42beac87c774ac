/*
 * Robolectric tests of MainActivity's tab host, run against a local CutPaperServer started once
 * per class on the port of BuildConfig.SERVER_URL. Each test builds the activity and reads the
 * fragment in R.id.realtabcontent after draining the main looper. The tests check the starting
 * fragment and title, that all four tab specs exist, and that switching tabs swaps the shown
 * fragment and detaches the one left behind. They also check that a rebuilt activity, or a launch
 * intent with only an unrelated extra, still opens on the home.
 */
package com.ixrovel.cutpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.fragment.CutPaperHomeFragment;
import com.ixrovel.cutpaper.fragment.ItemListFragment;
import com.ixrovel.cutpaper.fragment.SetupFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.CutPaperServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort());
	}

	private static Fragment shown(MainActivity activity) {
		// Tab changes commit their fragment transactions through the main looper, so idling first
		// makes findFragmentById see the newly attached fragment rather than the previous one.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void startsOnTheCutPaperHomeAndSwitchesTabs() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(activity) instanceof CutPaperHomeFragment);
		assertEquals(activity.getString(R.string.action_bar_cutPaper_home_title),
				((TextView) activity.findViewById(R.id.bar_title)).getText().toString());

		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		for (String tag : new String[] { MainActivity.TAB_HOME, MainActivity.TAB_ITEM, MainActivity.TAB_VENDOR, MainActivity.TAB_SETUP }) {
			assertNotNull(Shadows.shadowOf(tabHost).getSpecByTag(tag));
		}
		tabHost.setCurrentTabByTag(MainActivity.TAB_ITEM);
		assertTrue(shown(activity) instanceof ItemListFragment);
		tabHost.setCurrentTabByTag(MainActivity.TAB_SETUP);
		assertTrue(shown(activity) instanceof SetupFragment);
		// The item tab's fragment, left when switching to setup, must stay registered under its
		// tag but be detached rather than removed.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ITEM).isDetached());
	}

	@Test
	public void secondStartShowsTheHomeAgain() {
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(again) instanceof CutPaperHomeFragment);
	}

	@Test
	public void extrasWithoutPushDataStartOnTheHome() {
		// The intent carries an extra but no "data" payload, so startup has nothing to open and
		// must fall back to the home fragment.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", "notification");
		assertTrue(shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get()) instanceof CutPaperHomeFragment);
	}
}

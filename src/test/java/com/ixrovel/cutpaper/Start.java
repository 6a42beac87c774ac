/*
 * Starts the local CutPaperServer and MainActivity, then lets the main looper run for about two
 * seconds. It prints the bar title, the fragment class in realtabcontent, every visible non-empty
 * text under that container, and the labels of the four tabs. It then draws the whole window into
 * target/start.png. Native graphics mode makes Canvas drawing produce real pixels in the bitmap.
 */
package com.ixrovel.cutpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixrovel.cutpaper.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import server.CutPaperServer;

/**
 * Starts the program: the stand-in server, then MainActivity in Robolectric. Prints what the
 * screen shows and draws it to target/start.png. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Has no assertions and fails only on an exception, for example a null fragment in
	 * realtabcontent or a missing target directory.
	 */
	@Test
	public void start() throws Exception {
		CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs 20 rounds. Each advances the looper clock by 100 ms and sleeps 100 ms of real time,
		// so delayed posts and server replies get about two seconds in total.
		for (int i = 0; i < 20; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
		System.out.println("Bar: " + ((TextView) activity.findViewById(R.id.bar_title)).getText());
		System.out.println("Screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass().getSimpleName());
		print(activity.findViewById(R.id.realtabcontent), "  ");
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		StringBuilder names = new StringBuilder("Tabs:");
		for (String tag : new String[] { MainActivity.TAB_HOME, MainActivity.TAB_ITEM, MainActivity.TAB_VENDOR, MainActivity.TAB_SETUP }) {
			// Each tab indicator is cast to a ViewGroup whose child at index 1 holds the label.
			// Another indicator layout would throw ClassCastException.
			View indicator = Shadows.shadowOf(Shadows.shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView();
			names.append(" ").append(((TextView) ((ViewGroup) indicator).getChildAt(1)).getText());
		}
		System.out.println(names);
		View root = activity.getWindow().getDecorView();
		// The decor view's size comes from setup's layout pass. A zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist or
		// FileNotFoundException is thrown.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Walks the tree depth first and skips a view that is INVISIBLE or GONE along with all its
	 * children. The indent is passed down unchanged, so the output is a flat list.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}

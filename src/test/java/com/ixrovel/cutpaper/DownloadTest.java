/*
 * Tests the download features against a local HTTP server that is started once for the class on
 * the port of BuildConfig.SERVER_URL. The download-all and series screens must stop at the licence
 * dialog without writing any file. The downloader classes are then called directly:
 * FileDownloadManage fetches whole files, FileDownloadThread fetches one byte range, and
 * FileDownloadAsyncTask fetches a file split into ranges and reports a missing file. Two tests
 * start their own HttpServer to change the response headers. downloadPicture and pictureDir are
 * package-visible static helpers.
 */
package com.ixrovel.cutpaper;

import static com.ixrovel.cutpaper.PictureSearchTest.idle;
import static com.ixrovel.cutpaper.PictureSearchTest.shown;
import static com.ixrovel.cutpaper.PictureSearchTest.waitFor;
import static com.ixrovel.cutpaper.PictureSearchTest.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.entity.PictureInfo;
import com.ixrovel.cutpaper.fragment.FileDownloadFragment;
import com.ixrovel.cutpaper.fragment.SeriesDownloadFragment;
import com.ixrovel.cutpaper.util.FileDownloadAsyncTask;
import com.ixrovel.cutpaper.util.FileDownloadManage;
import com.ixrovel.cutpaper.util.FileDownloadThread;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.CutPaperServer;

/** Batch download and series packages, and the download code beneath them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Base URL of the server's pictures; picture sid is served as <sid>.sqlite beneath it.
	 */
	private static final String PICTURES = BuildConfig.SERVER_URL + "/mobile_android/new_version/";

	@BeforeClass
	public static void startServer() throws Exception {
		// Only the port is taken from SERVER_URL, so the server listens where the app's
		// BuildConfig points.
		CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort());
	}

	@Before
	public void setUp() {
		// The download code writes under external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Downloads picture sid the way the app does into its picture folder (the licence never lets the app do it). */
	static FileDownloadManage downloadPicture(int sid) throws Exception {
		// Registers block counts of 1000 for external storage so that the free-space check sees
		// room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		PictureInfo picture = new PictureInfo();
		picture.setSid(sid);
		// A PictureInfo with only its sid set is enough for the manager to name the file and fetch
		// <sid>.sqlite from PICTURES into pictureDir.
		FileDownloadManage fdm = new FileDownloadManage(Collections.singletonList(picture), pictureDir().getPath(),
				PICTURES, 3, null);
		// The download has finished by the time this returns; the callers assert on the result
		// straight away.
		fdm.doFileDownload();
		return fdm;
	}

	static File pictureDir() {
		return new File(Environment.getExternalStorageDirectory(), "cut_paper/mobile_android/new_version");
	}

	private static byte[] served(String url) throws Exception {
		// Reads the reference bytes straight from the server, to compare with what the downloader
		// wrote.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadAllStopsAtTheLicence() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.home_hall).performClick();
		idle();
		activity.findViewById(R.id.bar_download).performClick();
		// The download-all fragment appears only once its data has loaded, so it is polled for.
		waitFor(() -> shown(activity) instanceof FileDownloadFragment);
		assertEquals("所有文件", ((TextView) activity.findViewById(R.id.series_name_label)).getText().toString());
		assertEquals("6", ((TextView) activity.findViewById(R.id.file_size_field)).getText().toString());

		activity.findViewById(R.id.series_download_start).performClick();
		// Starting the download must raise the no-permission dialog and leave the picture folder
		// empty.
		waitForDialog(activity, R.string.no_permission_to_download);
		assertEquals(0, pictureDir().list().length);
	}

	@Test
	public void seriesPackageStopsAtTheLicence() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.home_series_download).performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.listView_series);
		assertEquals("001 - Spring Festival",
				((TextView) list.getChildAt(0).findViewById(R.id.series_content)).getText().toString());
		// Row 1 is the second series; its download screen shows that series' name.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(shown(activity) instanceof SeriesDownloadFragment);
		assertEquals("Zodiac", ((TextView) activity.findViewById(R.id.series_name_label)).getText().toString());

		activity.findViewById(R.id.series_download_start).performClick();
		waitForDialog(activity, R.string.no_permission_to_download);
		// The series package would land at series_sqlite/<id>.sqlite, so its absence shows nothing
		// was fetched.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "cut_paper/series_sqlite/2.sqlite").exists());
	}

	@Test
	public void downloaderFetchesTheWholeFile() throws Exception {
		FileDownloadManage fdm = downloadPicture(101);
		assertTrue(fdm.isDownloadFinished());
		// One file finished out of one gives 100 percent.
		assertEquals(100, fdm.getFinishPercent());
		byte[] got = java.nio.file.Files.readAllBytes(new File(pictureDir(), "101.sqlite").toPath());
		assertArrayEquals(served(PICTURES + "101.sqlite"), got);
	}

	@Test
	public void threadSendsItsRangeAndKeepsTheLastByte() throws Exception {
		byte[] whole = served(PICTURES + "102.sqlite");
		File file = File.createTempFile("range", ".sqlite");
		// Asks for bytes 1000 to 2024 inclusive: 2024 - 1000 + 1 = 1025 bytes, the count
		// getDownloadSize must report.
		FileDownloadThread thread = new FileDownloadThread(new DefaultHttpClient(), PICTURES + "102.sqlite", file, 1000, 2024);
		thread.start();
		thread.join(10000);
		assertTrue(thread.getResult());
		assertEquals(1025, thread.getDownloadSize());
		byte[] got = new byte[(int) file.length()];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.readFully(got);
		}
		// The thread writes at the range's own offset, so the file grows to 2025 bytes and its
		// first 1000 bytes stay zero.
		assertEquals(2025, got.length);
		assertArrayEquals(Arrays.copyOfRange(whole, 1000, 2025), Arrays.copyOfRange(got, 1000, 2025));
		assertArrayEquals(new byte[1000], Arrays.copyOfRange(got, 0, 1000));
	}

	@Test
	public void fileWithoutContentLengthIsNotCountedDone() throws Exception {
		final byte[] body = served(PICTURES + "103.sqlite");
		// The stand-in always sends Content-Length; this one serves the same file without it.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18091), 0);
		http.createContext("/", ex -> {
			// For HttpServer, 0 means a chunked body and -1 means no body, so neither answer
			// carries a Content-Length header.
			ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : 0);
			try (OutputStream out = ex.getResponseBody()) {
				if (!"HEAD".equals(ex.getRequestMethod())) out.write(body);
			}
		});
		http.start();
		try {
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
			PictureInfo picture = new PictureInfo();
			picture.setSid(103);
			FileDownloadManage fdm = new FileDownloadManage(Collections.singletonList(picture), pictureDir().getPath(),
					"http://127.0.0.1:18091/", 3, null);
			fdm.doFileDownload();
			// Without a known size the manager still ends, but counts no file as finished.
			assertTrue(fdm.isDownloadFinished());
			assertEquals(0, fdm.getFinishFileAmount());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void threadsFetchEveryByteAndAnErrorStatusIsNoFile() throws Exception {
		final byte[] body = new byte[100000];
		new Random(1).nextBytes(body);
		// The stand-in's HEAD ignores Range; this one answers ranges, so the task splits the file.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// With no Range header the whole body is served; otherwise "bytes=a-b" loses its
			// six-character prefix and splits into start and end, which are inclusive. For
			// example, "bytes=0-33332" gives 33333 bytes.
			String[] r = (range == null ? "bytes=0-" + (body.length - 1) : range).substring(6).split("-");
			byte[] part = Arrays.copyOfRange(body, Integer.parseInt(r[0]), Integer.parseInt(r[1]) + 1);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			// HEAD sets Content-Length by hand because the -1 passed below sends no length header.
			if (head) ex.getResponseHeaders().set("Content-Length", "" + part.length);
			// 206 answers a range request and 200 a whole-file request.
			ex.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : part.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (!head) out.write(part);
			}
		});
		http.start();
		try {
			File file = File.createTempFile("split", ".sqlite");
			FileDownloadAsyncTask task = new FileDownloadAsyncTask(null,
					"http://127.0.0.1:" + http.getAddress().getPort() + "/f", 3, file, null, null);
			task.execute();
			// get() blocks until the task ends and returns its success flag; the file must equal
			// the random body byte for byte, so every range landed at its offset.
			assertTrue(task.get());
			assertArrayEquals(body, java.nio.file.Files.readAllBytes(file.toPath()));
		} finally {
			http.stop(0);
		}
		// A missing file's HEAD answers 404 with a Content-Length; the task keeps the -1 marker.
		FileDownloadAsyncTask missing = new FileDownloadAsyncTask(null, PICTURES + "999.sqlite", 1,
				File.createTempFile("missing", ".sqlite"), null, null);
		missing.execute();
		// The task reports failure, and getFileSize still reads -1 instead of the length sent with
		// the 404.
		assertFalse(missing.get());
		assertEquals(-1, missing.getFileSize());
	}
}

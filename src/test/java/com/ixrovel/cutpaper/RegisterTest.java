/*
 * Robolectric tests of registration opened from the service page, using the ServicePages helpers
 * to open the page, fill and commit the form, and read the resulting dialog text or local table
 * values. Before each test the CutPaperServer on the configured port is started and reset, so
 * every test begins from the server's reset state. The cases cover a successful registration that
 * writes local rows, a repeat with a taken name, a non-JSON gateway reply, an empty user name, and
 * the agreement link.
 */
package com.ixrovel.cutpaper;

import static com.ixrovel.cutpaper.ServicePages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.fragment.CutPaperHomeFragment;
import com.ixrovel.cutpaper.fragment.RegisterDeclareFragment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CutPaperServer;

/** Registration from the service page, with the company list and the agreement. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void startServer() {
		CutPaperServer.start(java.net.URI.create(BuildConfig.SERVER_URL).getPort()).reset();
	}

	@Test
	public void registeringStoresTheUserAndASecondTrySaysTheNameExists() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openService(activity);
		// With company index 1 the company name field must fill in with that entry before commit.
		fillRegister(activity, 1, "lihua", "李华", "13900000001");
		assertEquals("华夏剪报", text(activity, R.id.field_reg_company_name));
		AlertDialog answer = commitRegister(activity);
		assertEquals(activity.getString(R.string.register_success), dialogMessage());
		// The success dialog's positive button returns to the home, after which the user and the
		// chosen company must both be stored locally.
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shown(activity) instanceof CutPaperHomeFragment);
		assertEquals("李华", query(activity, "SELECT CHINESE_NAME FROM T_USER WHERE USER_NAME = 'lihua'"));
		assertEquals("华夏剪报", query(activity, "SELECT COMPANY_NAME FROM T_COMPANY WHERE MACHINE_CODE IS NOT NULL"));

		openService(activity);
		// The same user name again, now with index 0, must be refused as an existing name.
		fillRegister(activity, 0, "lihua", "李华", "13900000001");
		commitRegister(activity);
		assertEquals(activity.getString(R.string.register_failure_username_exists), dialogMessage());
	}

	@Test
	public void anAnswerThatIsNotJsonSaysTheServerFailed() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openService(activity);
		fillRegister(activity, 1, "lihua", "李华", "13900000001");
		// A gateway's error page in the server's place.
		int port = java.net.URI.create(BuildConfig.SERVER_URL).getPort();
		CutPaperServer.start(port).stop();
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gateway.createContext("/", ex -> {
			byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
			// A 502 status with an HTML body gives the app a reply it cannot parse as JSON, which
			// must surface as the server-error message.
			ex.sendResponseHeaders(502, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		gateway.start();
		try {
			commitRegister(activity);
			assertEquals(activity.getString(R.string.register_failure_server_error), dialogMessage());
		} finally {
			// Stopping with no delay in finally frees the port even when the assertion fails.
			gateway.stop(0);
		}
	}

	@Test
	public void anEmptyUserNameGetsItsMessage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openService(activity);
		fillRegister(activity, 0, "", "李华", "13900000001");
		commitRegister(activity);
		assertEquals(activity.getString(R.string.register_empyt_username), dialogMessage());
	}

	@Test
	public void theAgreementLinkOpensTheRegisterDeclaration() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openService(activity);
		click(activity, R.id.register);
		click(activity, R.id.reg_declaration);
		assertTrue(shown(activity) instanceof RegisterDeclareFragment);
		assertEquals(activity.getString(R.string.bar_register_declare_title), text(activity, R.id.bar_title));
		// More than 100 characters shows the declaration text was filled in and not left empty.
		assertTrue(text(activity, R.id.register_declare_detail).length() > 100);
	}
}

/*
 * Drives MainActivity through Robolectric to check the CRM screens from end to end: tab switching
 * and home shortcuts, creating, editing, searching and deleting items, vendors, events, categories
 * and currencies, the about page's intents, the profile QR code, and saving after a rotation. Each
 * test starts from a freshly built activity and its DbHelper. The helpers click views, type into
 * fields and read text by id, then drain the main looper so that posted work has run before
 * anything is asserted. List searches are checked by polling the list adapter's row count through
 * waitFor. What the screens saved is checked directly with queryAsList and a SearchCriteria built
 * from the entity's schema.
 */
package com.ixrovel.cutpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovel.cutpaper.activity.MainActivity;
import com.ixrovel.cutpaper.db.DbHelper;
import com.ixrovel.cutpaper.db.SearchCriteria;
import com.ixrovel.cutpaper.entity.Category;
import com.ixrovel.cutpaper.entity.Event;
import com.ixrovel.cutpaper.entity.Item;
import com.ixrovel.cutpaper.entity.Vendor;
import com.ixrovel.cutpaper.fragment.CategoryMainFragment;
import com.ixrovel.cutpaper.fragment.EventListFragment;
import com.ixrovel.cutpaper.fragment.EventMainFragment;
import com.ixrovel.cutpaper.fragment.HomeFragment;
import com.ixrovel.cutpaper.fragment.ItemListFragment;
import com.ixrovel.cutpaper.fragment.ItemMainFragment;
import com.ixrovel.cutpaper.fragment.SetupFragment;
import com.ixrovel.cutpaper.fragment.VendorListFragment;
import com.ixrovel.cutpaper.fragment.VendorMainFragment;
import com.ixrovel.cutpaper.entity.Profile;
import com.ixrovel.cutpaper.schema.CategorySchema;
import com.ixrovel.cutpaper.schema.EventSchema;
import com.ixrovel.cutpaper.schema.ItemSchema;
import com.ixrovel.cutpaper.schema.ProfileSchema;
import com.ixrovel.cutpaper.schema.VendorSchema;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The CRM tabs, lists, editors, currencies and setup. */
@RunWith(RobolectricTestRunner.class)
public class CrmRecordsTest {
	/**
	 * The activity under test, rebuilt before each test; the rotation test replaces it with each
	 * recreated instance so that the helpers act on the live one.
	 */
	private MainActivity activity;
	/**
	 * The activity's database helper, used both to seed rows before a screen opens and to check
	 * what a screen saved.
	 */
	private DbHelper db;

	@Before
	public void setUp() {
		// setup() runs the create, start and resume steps, so the tab host and the home screen
		// exist before any test clicks.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = activity.getDb();
		// Drains work the activity posted while it was being set up, so the first tab switch sees
		// a settled screen.
		idle();
	}

	/**
	 * Runs every task queued on the main looper; the helpers call it after each UI action so that
	 * fragment changes, toasts and other posted follow-ups have happened before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks up to 1000 times, 10 ms apart (about 10 seconds), idling the looper between checks so
	 * results posted back from other threads are delivered; if the condition never holds, the
	 * final assert fails with "timed out". Example: a list that reloads after 30 ms is seen on
	 * about the fourth check.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * Idling after the switch commits the tab's fragment transaction before shown() is read.
	 */
	private void tab(String tag) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle();
	}

	/**
	 * The fragment in the tab content container, used to tell which screen a click opened.
	 */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/**
	 * performClick runs the listener at once; the idle lets any fragment replacement, toast or
	 * dialog it posted take effect.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text without idling: search() waits for the list itself, and form fields are only
	 * read at the next save click.
	 */
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Every list screen uses the same list view id, so this one helper counts the rows shown on
	 * any of them.
	 */
	private ListAdapter rows() {
		return ((ListView) activity.findViewById(R.id.view_list_items)).getAdapter();
	}

	/** Types into the search box and waits for the list to show count rows. */
	private void search(String text, final int count) throws Exception {
		type(R.id.view_list_search_text, text);
		// The count is captured as final; a list that settles on any other count makes waitFor
		// time out instead of passing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows().getCount() == count;
			}
		});
	}

	private void open(int position) {
		ListView list = (ListView) activity.findViewById(R.id.view_list_items);
		// A null view with the position as the id opens that row's editor, as a tap on the row
		// would.
		list.performItemClick(null, position, position);
		idle();
	}

	/** Long-presses a row and picks "Remove" from its context menu. */
	private void remove(int position) {
		ListView list = (ListView) activity.findViewById(R.id.view_list_items);
		// Rows exist only after measure and layout, so the list is laid out at 480x1600 pixels
		// before a row is long-pressed; without this, getChildAt would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		list.showContextMenuForChild(list.getChildAt(position));
		idle();
		// Item 0 of the row's context menu is the remove entry; the idle lets the delete and the
		// list refresh finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
	}

	private void saved() {
		// Only the latest toast is read, so this must follow straight after the save it checks.
		assertEquals(activity.getString(R.string.label_save_sucess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsAndHomeShortcutsOpenTheirScreens() {
		// Each tab tag must swap the content fragment; the item and home tabs also check the title
		// bar.
		tab(MainActivity.TAB_ITEM);
		assertTrue(shown() instanceof ItemListFragment);
		assertEquals(activity.getString(R.string.title_item), text(R.id.bar_title));
		tab(MainActivity.TAB_VENDOR);
		assertTrue(shown() instanceof VendorListFragment);
		tab(MainActivity.TAB_SETUP);
		assertTrue(shown() instanceof SetupFragment);
		tab(MainActivity.TAB_HOME);
		assertTrue(shown() instanceof HomeFragment);
		assertEquals(activity.getString(R.string.title_home), text(R.id.bar_title));

		// rows, screens and titles are parallel arrays: entry i pairs a home shortcut with the
		// fragment class it opens and the title it shows. For example, home_row_createVendor must
		// open VendorMainFragment titled title_new_vendor.
		int[] rows = { R.id.home_row_createItem, R.id.home_row_createVendor, R.id.home_row_createEvent,
				R.id.home_row_setupCategory, R.id.home_row_submitItemByEventAndVendor };
		Class<?>[] screens = { ItemMainFragment.class, VendorMainFragment.class, EventMainFragment.class,
				CategoryMainFragment.class, EventListFragment.class };
		int[] titles = { R.string.title_new_item, R.string.title_new_vendor, R.string.title_new_event,
				R.string.title_new_category, R.string.title_select_event };
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			// Compares exact classes, so a subclass of the expected screen would fail.
			assertEquals(screens[i], shown().getClass());
			assertEquals(activity.getString(titles[i]), text(R.id.bar_title));
			// Back must return to the home fragment before the next shortcut is tried.
			click(R.id.bar_action_back);
			assertTrue(shown() instanceof HomeFragment);
		}
	}

	@Test
	public void itemsAreCreatedEditedFoundAndDeleted() throws Exception {
		// One vendor and one category are seeded first; both new items later carry these names, so
		// the editor fills in the existing vendor and category by default.
		Vendor vendor = new Vendor();
		vendor.setVendorName("HONGYE");
		db.save(vendor);
		Category category = new Category();
		category.setCategoryName("Paper");
		db.save(category);

		tab(MainActivity.TAB_ITEM);
		click(R.id.bar_action_new);
		assertEquals(activity.getString(R.string.title_new_item), text(R.id.bar_title));
		Spinner currency = (Spinner) activity.findViewById(R.id.item_main_field_currency);
		// The currency spinner lists the 13 seeded currencies; selection 1 is the one read back
		// later as CAD.
		assertEquals(13, currency.getCount());
		currency.setSelection(1);
		type(R.id.item_main_field_itemNo, "a-1");
		type(R.id.item_main_field_itemDesc, "Red lantern");
		type(R.id.item_main_field_price, "12.5");
		// The first save turns the new editor into an edit editor, so the save at price 13 updates
		// that row instead of adding a third.
		click(R.id.bar_action_save);
		saved();
		assertEquals(activity.getString(R.string.title_edit_item), text(R.id.bar_title));
		type(R.id.item_main_field_price, "13");
		click(R.id.bar_action_save);
		click(R.id.bar_action_new);
		type(R.id.item_main_field_itemNo, "b-2");
		type(R.id.item_main_field_itemDesc, "Paper cut fish");
		click(R.id.bar_action_save);
		List<Item> items = db.queryAsList(new SearchCriteria(new ItemSchema()));
		assertEquals(2, items.size());
		Item item = items.get(0);
		// "a-1" was typed and "A-1" was stored, so item numbers are uppercased; the price stays
		// the string "13".
		assertEquals("A-1", item.getItemNo());
		assertEquals("13", item.getPrice());
		assertEquals("CAD", item.getCurrency());
		assertEquals("HONGYE", item.getVendorName());
		assertEquals("Paper", item.getCategoryName());
		assertEquals("HONGYE", items.get(1).getVendorName());

		click(R.id.bar_action_back);
		assertEquals(2, rows().getCount());
		// Each search must match the description regardless of case: "lantern" and "FISH" each
		// find one of the two items, "lanternx" finds none, and an empty box brings both back.
		search("lantern", 1);
		search("lanternx", 0);
		search("", 2);
		search("FISH", 1);
		// After the "FISH" search the only row, position 0, is item B-2.
		open(0);
		assertEquals("B-2", text(R.id.item_main_field_itemNo));
		type(R.id.item_main_field_itemDesc, "Paper cut carp");
		click(R.id.bar_action_save);
		click(R.id.bar_action_back);
		search("carp", 1);
		remove(0);
		assertEquals(0, rows().getCount());
		// The deleted row stays gone when the search is cleared.
		search("", 1);
		// Only A-1 remains, so the remove deleted the row shown in the filtered list, not the
		// table's first row.
		items = db.queryAsList(new SearchCriteria(new ItemSchema()));
		assertEquals(1, items.size());
		assertEquals("A-1", items.get(0).getItemNo());
	}

	@Test
	public void aRowShownAgainDropsTheImageOfItsLastItem() throws Exception {
		// Only A-1 gets a small image path, and that file is not created here; B-2 has no path at
		// all.
		for (String no : new String[] { "A-1", "B-2" }) {
			Item item = new Item();
			item.setItemNo(no);
			item.setItemDesc(no.equals("A-1") ? "Red lantern" : "Paper fish");
			item.setImagePathSmall(no.equals("A-1") ? new File(activity.getFilesDir(), "a_s.jpg").getPath() : null);
			db.save(item);
		}
		tab(MainActivity.TAB_ITEM);
		// With both items listed, row 0 shows A-1 and holds a drawable.
		assertTrue(rowImage() != null);
		// After the filter, row 0 shows B-2, which has no image, so the drawable left from A-1's
		// row must be cleared.
		search("fish", 1);
		assertEquals(null, rowImage());
	}

	/** Lays the list out and gives the first row's image. */
	private Object rowImage() {
		ListView list = (ListView) activity.findViewById(R.id.view_list_items);
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return ((ImageView) list.getChildAt(0).findViewById(R.id.item_list_imagePath)).getDrawable();
	}

	@Test
	public void vendorsAreNumberedInTurnFoundAndDeleted() throws Exception {
		// Vendor numbers embed the current two-digit year, so the expected numbers are built at
		// run time.
		String yy = new SimpleDateFormat("yy").format(new Date());
		tab(MainActivity.TAB_VENDOR);
		String[][] vendors = { { "Hongye paper", "China" }, { "Kyoto Washi", "Japan" } };
		for (int i = 0; i < vendors.length; i++) {
			click(R.id.bar_action_new);
			type(R.id.vendor_main_field_vendorName, vendors[i][0]);
			type(R.id.vendor_main_field_country, vendors[i][1]);
			click(R.id.bar_action_save);
			saved();
			// A vendor number is V, the year, a dash and a four-digit counter: the first vendor
			// saved gets V<yy>-0001 and the second V<yy>-0002.
			assertEquals("V" + yy + "-000" + (i + 1), text(R.id.vendor_main_field_vendorNo));
			assertEquals(activity.getString(R.string.title_edit_vendor), text(R.id.bar_title));
			click(R.id.bar_action_back);
		}
		assertEquals(2, rows().getCount());
		// "japan" finds one vendor, so the vendor search also covers the country field.
		search("japan", 1);
		open(0);
		assertEquals("V" + yy + "-0002", text(R.id.vendor_main_field_vendorNo));
		type(R.id.vendor_main_field_email, "sato@washi.example");
		click(R.id.bar_action_save);
		// Saving an existing vendor keeps its number; only a new vendor takes the next one.
		assertEquals("V" + yy + "-0002", text(R.id.vendor_main_field_vendorNo));
		click(R.id.bar_action_back);
		type(R.id.view_list_search_text, "");
		search("hongye", 1);
		remove(0);
		search("", 1);
		List<Vendor> left = db.queryAsList(new SearchCriteria(new VendorSchema()));
		assertEquals(1, left.size());
		// The name typed as "Kyoto Washi" is stored uppercased, while the email keeps its case.
		assertEquals("KYOTO WASHI", left.get(0).getVendorName());
		assertEquals("sato@washi.example", left.get(0).getEmail());
	}

	@Test
	public void eventsTakeTheirDateFromThePicker() throws Exception {
		tab(MainActivity.TAB_SETUP);
		click(R.id.setup_list_row_eventSetup);
		assertEquals(activity.getString(R.string.title_event), text(R.id.bar_title));
		click(R.id.bar_action_new);
		type(R.id.event_main_field_eventName, "Canton Fair");
		// Tapping the date field opens a DatePickerDialog; the test sets a day on it and confirms
		// with the positive button.
		click(R.id.event_main_field_eventDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, Calendar.APRIL, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The first save inserts the event; the second save writes the description typed
		// afterwards to that same record.
		click(R.id.bar_action_save);
		saved();
		type(R.id.event_main_field_description, "Spring session");
		click(R.id.bar_action_save);
		List<Event> events = db.queryAsList(new SearchCriteria(new EventSchema()));
		assertEquals(1, events.size());
		assertEquals("Spring session", events.get(0).getDescription());
		// The stored Date is read back through a Calendar in the default time zone and compared by
		// year, month and day, so the stored time of day does not matter.
		Calendar date = Calendar.getInstance();
		date.setTime(events.get(0).getEventDate());
		assertEquals(2024, date.get(Calendar.YEAR));
		assertEquals(Calendar.APRIL, date.get(Calendar.MONTH));
		assertEquals(15, date.get(Calendar.DAY_OF_MONTH));

		click(R.id.bar_action_back);
		search("canton", 1);
		// "canton" matches but "fairs" finds nothing, so an event matches only if its name
		// contains the search text.
		search("fairs", 0);
		search("", 1);
		open(0);
		assertEquals("Spring session", text(R.id.event_main_field_description));
		click(R.id.bar_action_back);
		remove(0);
		// Removing the row deletes the event from the database as well as from the list.
		assertEquals(0, db.queryAsList(new SearchCriteria(new EventSchema())).size());
	}

	@Test
	public void categoriesAreAddedFoundAndDeleted() throws Exception {
		tab(MainActivity.TAB_SETUP);
		click(R.id.setup_list_row_categorySetup);
		// Each category is saved from a fresh editor, and back returns to the list before the next
		// one.
		for (String name : new String[] { "Lanterns", "Window flowers" }) {
			click(R.id.bar_action_new);
			type(R.id.category_main_field_categoryName, name);
			click(R.id.bar_action_save);
			saved();
			click(R.id.bar_action_back);
		}
		assertEquals(2, rows().getCount());
		search("window", 1);
		// The clear button empties the search box; the wait then expects both categories back.
		click(R.id.view_list_search_clear);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows().getCount() == 2;
			}
		});
		// Row 0 is "Lanterns" here, so removing it leaves "Window flowers".
		remove(0);
		List<Category> left = db.queryAsList(new SearchCriteria(new CategorySchema()));
		assertEquals(1, left.size());
		assertEquals("Window flowers", left.get(0).getCategoryName());
	}

	@Test
	public void theThirteenCurrenciesAreSeeded() throws Exception {
		tab(MainActivity.TAB_SETUP);
		click(R.id.setup_list_row_currencySetup);
		// A fresh database already holds the same 13 currencies the item editor's spinner offers.
		assertEquals(13, rows().getCount());
		type(R.id.view_list_search_text, "cn");
		// The search button is pressed with "cn" typed, and the polled search then confirms that
		// two currencies match it.
		click(R.id.view_list_search_btn);
		search("cn", 2);
		click(R.id.bar_action_new);
		type(R.id.currency_main_field_currency, "HKD");
		click(R.id.bar_action_save);
		saved();
		click(R.id.bar_action_back);
		// An empty search lists the 13 seeded currencies plus the new HKD.
		search("", 14);
	}

	@Test
	public void aboutUsShowsTheVersionAndSendsItsIntents() {
		tab(MainActivity.TAB_SETUP);
		click(R.id.setup_list_row_aboutUs);
		// The version label's text is followed directly by the version name "1.0".
		assertEquals(activity.getString(R.string.label_version) + "1.0", text(R.id.aboutUs_version));
		click(R.id.aboutUs_aboutUs);
		// The first link starts a VIEW intent on the company's web address; getNextStartedActivity
		// hands back started intents in order.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.company.example", view.getDataString());
		click(R.id.aboutUs_contactUs);
		// The SENDTO mailto intent travels inside the started intent's EXTRA_INTENT, so it is read
		// from there.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@company.example", mail.getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileQrCodeDecodesToItsVcard() throws Exception {
		// The profile screen writes its QR image to external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tab(MainActivity.TAB_SETUP);
		click(R.id.setup_list_row_profile);
		assertEquals(activity.getString(R.string.title_new_profile), text(R.id.bar_title));
		type(R.id.profile_field_companyName, "Hongye Paper");
		type(R.id.profile_field_firstName, "Ann");
		type(R.id.profile_field_lastName, "Lee");
		type(R.id.profile_field_email, "ann@hongye.example");
		// Generating the code also fills the vCard field, and the test expects that text both
		// stored verbatim and encoded in the image.
		click(R.id.btn_gen_qrcode);
		String vcard = text(R.id.profile_field_vcard);
		assertTrue(vcard, vcard.contains("VERSION:3.0") && vcard.contains("FN:Ann Lee"));
		click(R.id.bar_action_save);
		saved();

		List<Profile> profiles = db.queryAsList(new SearchCriteria(new ProfileSchema()));
		assertEquals(1, profiles.size());
		assertEquals(vcard, profiles.get(0).getVcard());
		// The JPEG is read with ImageIO: BitmapFactory.decodeFile needs java.io opened to it.
		BufferedImage qr = ImageIO.read(new File(profiles.get(0).getQrCodePath()));
		// getRGB returns one ARGB int per pixel, row by row (scansize equal to the width), which
		// is the layout RGBLuminanceSource expects.
		int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
		// decode throws if no QR code is found, so an unreadable image fails the test here.
		Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))));
		assertEquals(vcard, result.getText());
	}

	@Test
	public void itemAndCurrencyEditorsStillSaveAfterARotation() {
		// A separate controller is built because recreate() needs one.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		tab(MainActivity.TAB_ITEM);
		click(R.id.bar_action_new);
		type(R.id.item_main_field_itemNo, "r-1");
		// recreate() destroys the activity and rebuilds it from its saved state, as a rotation
		// does; the typed number must survive and still be saved.
		activity = controller.recreate().get();
		// The restored editor stays shown, with no home page added over it.
		assertTrue(shown() instanceof ItemMainFragment);
		assertEquals(activity.getString(R.string.title_new_item), text(R.id.bar_title));
		click(R.id.bar_action_save);
		saved();
		// "r-1" typed before the rotation is saved after it as "R-1".
		assertEquals("R-1", ((Item) db.queryAsList(new SearchCriteria(new ItemSchema())).get(0)).getItemNo());

		// A second fresh activity repeats the check for the currency editor.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		tab(MainActivity.TAB_SETUP);
		click(R.id.setup_list_row_currencySetup);
		click(R.id.bar_action_new);
		type(R.id.currency_main_field_currency, "HKD");
		activity = controller.recreate().get();
		click(R.id.bar_action_save);
		// The title turning to edit currency shows that the save made after recreation took
		// effect.
		assertEquals(activity.getString(R.string.title_edit_currency), text(R.id.bar_title));
	}
}

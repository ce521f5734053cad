/*
 * Covers switching shelves, the Last Read menu item, and downloading, updating, removing and
 * queueing titles through DownloadService. The static helpers, shared with the other tests, tap
 * detail-page buttons by view id and run the service that the tap started. They also open
 * slide-menu items by caption and find views by their text. Download state comes from
 * CustomBookShelfUtils.getDownloadedBooksZipStatus: entry 0 is the download status, entry 1 the
 * checksum directory, entry 2 the sample flag. Files are checked under
 * PAPYRUS_BASE_DIRECTORY/<id>/<checksum>.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class ShelvesAndDownloadsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * View ids of the detail page's buttons, passed to findViewById.
	 */
	static final int DOWNLOAD = 3, UPDATE = 4, OPEN = 5, REMOVE = 8, SAMPLE_DOWNLOAD = 9, SAMPLE_OPEN = 10;

	static String[] status(PapyrusBaseLibraryActivity screen, String titleId) {
		return CustomBookShelfUtils.getDownloadedBooksZipStatus(screen, titleId);
	}

	/** Taps a detail-page button that downloads, and runs the DownloadService it starts until the title is on the device. */
	static void download(BookDetailActivity detail, int button, String titleId) throws Exception {
		detail.findViewById(button).performClick();
		// The tap only starts the service; it is built here from the started intent and given one
		// start command with start id 1.
		Wait.until(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Robolectric.buildService(DownloadService.class, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		// the service tells the open views last, once every record of the title is written
		Wait.until(() -> BookDetailActivity.bookView.getTitleObject().getDownloadStatus() == 2
				&& status(detail, titleId)[0].equals("2"));
	}

	/** Opens a screen's slide menu with its menu button and taps the item with this caption. */
	static void tapMenu(Activity screen, int button, String caption) {
		while (Shadows.shadowOf(screen).getNextStartedActivity() != null)
			;
		screen.findViewById(button).performClick();
		CustomSlidingPanel pane = (CustomSlidingPanel) screen.findViewById(R.id.sliding_pane_layout);
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// The sliding pane opens over animation frames, so for up to 50 rounds the looper is
		// advanced 50 ms and the window drawn, until the pane reports it is open.
		for (int i = 0; i < 50 && !pane.isOpen(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			screen.getWindow().getDecorView().draw(canvas);
		}
		ListView menu = (ListView) screen.findViewById(R.id.lvSlideMenu);
		// Items are matched by their SlideMenuItem title; a caption that is not in the menu fails
		// the test.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((SlideMenuItem) menu.getAdapter().getItem(i)).getTitle().equals(caption)) {
				menu.performItemClick(null, i, i);
				return;
			}
		fail("no menu item " + caption);
	}

	static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void switchingToAnotherOfTheUsersShelvesRewritesTheShelfAndRestartsTheStore() throws Exception {
		Store.open("shelves@example.com");
		Bundle login = new Bundle(); // what BookShelfRegister hands the screen it was asked to open
		login.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());
		login.putBoolean("FROM_LOGIN", true);
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class,
				new Intent().putExtra("BundleExtra", login)).setup().get();
		// The login path loads the user's shelves; the test needs two so it can switch to the
		// second.
		Wait.until(() -> BookStoreActivity.arrMyShelves.size() == 2);
		String token = MBConst.ACCESS_TOKEN;
		tapMenu(library, R.id.btnopenslidemenu, "My Shelves");
		MyShelvesActivity shelves = Robolectric.buildActivity(MyShelvesActivity.class, Wait.started()).setup().get();
		ListView list = (ListView) shelves.findViewById(R.id.lvmyshelf);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Choosing the second shelf asks for confirmation; its OK button is found by text among
		// the dialog's views.
		list.performItemClick(null, 1, 1);
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();

		// Confirming restarts the store, sets BOOK_SHELF_ID to the new shelf and rewrites the
		// shelf's app.xml with its values.
		Intent store = Wait.started();
		assertEquals(BookStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("2000", PapyrusConst.BOOK_SHELF_ID);
		String appXml = new String(Files.readAllBytes(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, "app.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(appXml, appXml.contains("value=\"Papertrell Kids\""));
		View shelf = Store.show(store).findViewById(R.id.llBookShelf); // the store of the new shelf's token, built as it starts
		assertNotEquals(token, MBConst.ACCESS_TOKEN);
		// The new shelf's store shows 81105 and not 81101, so its rows were loaded for the new
		// shelf.
		assertTrue(TitleTest.cover(shelf, "81105") != null && TitleTest.cover(shelf, "81101") == null);
	}

	@Test
	public void lastReadOpensTheBookReadLast() throws Exception {
		BookStoreActivity store = Store.open("lastread@example.com");
		download(TitleTest.detail(store, "81101"), DOWNLOAD, "81101");
		Utils.storelastFFReadDetails(store, "81101", "The Lighthouse Keeper", "2", true, "", "0"); // as FF01 does on a page
		// A fresh store, opened without signing up again, must offer Last Read from the details
		// stored above.
		store = Store.open(null);
		tapMenu(store, R.id.btnopenslidemenu, "Last Read");
		Intent reader = Wait.started();
		// Only checks that the started reader is a class from a components package.
		assertTrue(reader.getComponent().getClassName(), reader.getComponent().getClassName().contains("components"));
	}

	@Test
	public void aSampleDownloadsAndOpens() throws Exception {
		BookDetailActivity detail = TitleTest.detail(Store.open("sample@example.com"), "81102");
		download(detail, SAMPLE_DOWNLOAD, "81102");
		// After a sample download, entry 2 is 1 and sampleapp.xml sits in the checksum directory.
		assertEquals("1", status(detail, "81102")[2]);
		assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "81102/" + status(detail, "81102")[1] + "/sampleapp.xml").exists());
		// Earlier intents are drained so Wait.started returns the one started by the sample-open
		// tap.
		while (Shadows.shadowOf(detail).getNextStartedActivity() != null)
			;
		detail.findViewById(SAMPLE_OPEN).performClick();
		Intent reader = Wait.started();
		assertTrue(reader.getComponent().getClassName(), reader.getComponent().getClassName().contains("components"));
	}

	@Test
	public void aTitleWhoseChecksumChangedUpdatesAndRemoveDeletesIt() throws Exception {
		BookStoreActivity store = Store.open("update@example.com");
		BookDetailActivity detail = TitleTest.detail(store, "81101");
		download(detail, DOWNLOAD, "81101");
		String current = status(detail, "81101")[1];
		// the copy on the device is an older edition of the title
		File title = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "81101");
		// Renaming the directory and setting the row's DownloadedChecksum to old makes the device
		// copy differ from the server's checksum. The reopened detail page must then show its
		// Update button.
		assertTrue(new File(title, current).renameTo(new File(title, "old")));
		ContentValues old = new ContentValues();
		old.put("DownloadedChecksum", "old");
		detail.update("Books", null, old, "BookID='81101'");

		detail = TitleTest.detail(Store.open(null), "81101");
		assertEquals(View.VISIBLE, detail.findViewById(UPDATE).getVisibility());
		download(detail, UPDATE, "81101");
		// The update restores the server's checksum directory with its app.xml and deletes the old
		// one.
		assertEquals(current, status(detail, "81101")[1]);
		assertTrue(new File(title, current + "/app.xml").exists());
		assertFalse(new File(title, "old").exists());

		detail.findViewById(REMOVE).performClick();
		// Remove asks first; after the positive button and one looper pass, the status is 0 and
		// the files are gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0", status(detail, "81101")[0]);
		assertFalse(new File(title, current).exists());
	}

	/** The DownloadService request a detail page's Download button makes. */
	static Intent downloadRequest(BookStoreActivity store, String titleId) throws Exception {
		TitleTest.detail(store, titleId).findViewById(DOWNLOAD).performClick();
		Wait.until(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void aDownloadWhoseMd5DiffersRollsBackAndTheQueuedOneRunsAfterIt() throws Exception {
		BookStoreActivity store = Store.open("queue@example.com");
		// Two Download taps give two service intents; the first one's title object gets a checksum
		// that differs from the downloaded zip's MD5.
		Intent broken = downloadRequest(store, "81101"), next = downloadRequest(store, "81103");
		String wrong = "00000000000000000000000000000000";
		((TitleObject) broken.getSerializableExtra("titleObject")).setBookChecksum(wrong);
		ArrayList<Runnable> held = new ArrayList<Runnable>(); // the first download waits until the second is asked for
		// While the executor holds tasks, the first start command queues its download task and the
		// second is only recorded as pending, so exactly one task is held.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.withIntent(broken).startCommand(0, 1);
		service.withIntent(next).startCommand(0, 2);
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(1, held.size());
		assertTrue(DownloadService.isPending("81103"));
		// Running the held task on the real pool lets the failed download roll back, after which
		// the pending one runs.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		Wait.until(() -> status(store, "81103")[0].equals("2"));
		// The failed title is back to status 0, and no directory named after the wrong checksum is
		// left.
		assertEquals("0", status(store, "81101")[0]);
		assertFalse(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "81101/" + wrong).exists());
	}
}

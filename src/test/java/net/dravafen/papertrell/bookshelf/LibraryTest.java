/*
 * Exercises the library, code redemption and title search screens against the rule's local server.
 * Tests open the store through Store.open, reach a screen either by building it directly or by
 * following the intent the app starts, and wait on adapters and dialogs with Wait. Several tests
 * swap ShadowPausedAsyncTask's executor for a list, then run the held tasks at a chosen moment to
 * test answers that arrive late: after the screen closed, or before the list shows a new page.
 * Search lists count one footer row besides the hits.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Types the code into the code field and taps submit; callers then wait for the screen or
	 * dialog that the redemption brings.
	 */
	static void redeem(RedeemCodeActivity screen, String code) {
		((EditText) screen.findViewById(R.id.qreditCode)).setText(code);
		screen.findViewById(R.id.qrBtnSubmit).performClick();
	}

	@Test
	public void aCodeRedeemsOnceIntoTheLibraryAndAWrongOneIsRefused() throws Exception {
		BookStoreActivity store = Store.open("redeem@example.com");
		// Drains the intents the store started while opening, so Wait.started below returns the
		// library opened by the redemption.
		while (Shadows.shadowOf(store).getNextStartedActivity() != null)
			;
		RedeemCodeActivity screen = Robolectric.buildActivity(RedeemCodeActivity.class,
				new Intent(store, RedeemCodeActivity.class)).setup().get();
		redeem(screen, "river1");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, Wait.started()).setup().get();
		GridView grid = (GridView) library.findViewById(R.id.asset_grid);
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// Counts only non-null items, so exactly one redeemed title must be in the grid whatever
		// null items the adapter also holds.
		assertEquals(1, IntStream.range(0, grid.getAdapter().getCount()).filter(i -> grid.getAdapter().getItem(i) != null).count());

		// Redeeming the same code again must end in an alert, and an unknown code in a second one;
		// getShownDialogs counts every dialog shown in the test.
		redeem(screen, "river1");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		redeem(screen, "nosuchcode");
		Wait.until(() -> ShadowAlertDialog.getShownDialogs().size() > 1);
	}

	@Test
	public void aScannedCodeFillsTheCodeField() throws Exception {
		Store.open(null);
		ActivityController<RedeemCodeActivity> redeem = Robolectric.buildActivity(RedeemCodeActivity.class).setup();
		RedeemCodeActivity screen = redeem.get();
		// scanQR starts the scanner activity. The screen is paused and stopped as it would be
		// behind it, receives a result carrying SCAN_RESULT, and is brought back. This must fill
		// the code field without finishing the screen.
		screen.scanQR(null);
		redeem.pause().stop();
		Shadows.shadowOf(screen).receiveResult(Shadows.shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "river1"));
		redeem.start().resume();
		assertFalse(screen.isFinishing());
		assertEquals("river1", ((EditText) screen.findViewById(R.id.qreditCode)).getText().toString());
	}

	@Test
	public void aRefusalArrivingAfterTheScreenClosedShowsNoDialog() throws Exception {
		Store.open("closed@example.com");
		ActivityController<RedeemCodeActivity> redeem = Robolectric.buildActivity(RedeemCodeActivity.class).setup();
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// From here AsyncTasks go into held instead of running, so the refusal can be delivered
		// only after the screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		redeem(redeem.get(), "nosuchcode");
		redeem.pause().stop().destroy();
		held.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		// The latest dialog must still be the progress dialog, which means no refusal alert was
		// shown for the destroyed screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void moreOnTheSamplesHeaderListsTheSamples() throws Exception {
		BookStoreActivity store = Store.open("samples@example.com");
		// Downloads the sample of 81102 from its detail page so that the library has a Samples
		// header with a More item.
		ShelvesAndDownloadsTest.download(TitleTest.detail(store, "81102"), ShelvesAndDownloadsTest.SAMPLE_DOWNLOAD, "81102");
		ShelvesAndDownloadsTest.tapMenu(store, R.id.btnopenslidemenu, "My Library");
		GridView grid = (GridView) Wait.open(LibraryActivity.class).findViewById(R.id.asset_grid);
		Wait.until(() -> ShelvesAndDownloadsTest.withText(grid, "Samples") != null);
		ShelvesAndDownloadsTest.withText(grid, "More").performClick();
		GridView samples = (GridView) Wait.open(SelectedLibraryActivity.class).findViewById(R.id.gvmyapp);
		Wait.until(() -> samples.getAdapter() != null && samples.getAdapter().getCount() > 0);
		assertEquals(1, samples.getAdapter().getCount());
		assertEquals("81102", ((TitleObject) samples.getAdapter().getItem(0)).getTitleID());
	}

	@Test
	public void allTitlesListsTheServersTitles() throws Exception {
		BookStoreActivity store = Store.open(null);
		AllTitlesActivity all = Robolectric.buildActivity(AllTitlesActivity.class,
				new Intent(store, AllTitlesActivity.class).putExtra("activityType", 16711680)).setup().get();
		GridView grid = (GridView) all.findViewById(R.id.gvmyapp);
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// The grid must list all four titles the server returns.
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void searchFindsATitleByName() throws Exception {
		BookStoreActivity store = Store.open(null);
		CustomWebClient.getInstance().processUrl(store, "papertrell://navigatetoshelf/search", null);
		SearchTitleActivity search = Wait.open(SearchTitleActivity.class);
		EditText text = (EditText) search.findViewById(R.id.etSearchText);
		text.setText("signals");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) search.findViewById(R.id.lvtitles);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals(1 + 1, list.getAdapter().getCount()); // the title and SearchAdapter's footer row
	}

	@Test
	public void offlineSearchWithNoHitListsNothing() throws Exception {
		BookStoreActivity store = Store.open("offline@example.com");
		ShelvesAndDownloadsTest.download(TitleTest.detail(store, "81102"), TitleTest.SAMPLE_DOWNLOAD, "81102");
		CustomWebClient.getInstance().processUrl(store, "papertrell://navigatetoshelf/search", null);
		SearchTitleActivity search = Wait.open(SearchTitleActivity.class);
		// With no active network the search can only find titles on the device, so the sample
		// downloaded above is the one hit for signals.
		Shadows.shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EditText text = (EditText) search.findViewById(R.id.etSearchText);
		ListView list = (ListView) search.findViewById(R.id.lvtitles);
		text.setText("signals");
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 1); // the title and the footer
		text.setText("nohit");
		// Waits until background work has stopped, so the category label and the list are read
		// after the nohit search finished; the one remaining row is the footer.
		Wait.settle();
		assertEquals("All Category ( 0 )", ((TextView) search.findViewById(R.id.tvSearchCategory)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void offlineSearchMarksEachDownloadedSampleAsASample() throws Exception {
		BookStoreActivity store = Store.open(null);
		CustomWebClient.getInstance().processUrl(store, "papertrell://navigatetoshelf/search", null);
		SearchTitleActivity search = Wait.open(SearchTitleActivity.class);
		for (String id : new String[] { "81102", "81104" }) {
			// Two Books rows marked downloaded, DownloadStatus 2, whose names contain signals; the
			// offline search must list both and flag each as a sample.
			ContentValues row = new ContentValues();
			row.put("BookID", id);
			row.put("BookName", "Signals+" + id);
			row.put("ZipStatus", 1);
			row.put("DownloadStatus", 2);
			search.insert("Books", null, row);
		}
		Shadows.shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) search.findViewById(R.id.etSearchText)).setText("signals");
		ListView list = (ListView) search.findViewById(R.id.lvtitles);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 1);
		for (int i = 0; i < 2; i++)
			assertEquals("true", ((TitleObject) list.getAdapter().getItem(i)).getIsSampleTitleExist());
	}

	/** Opens the title search from the store and searches "signals"; returns the screen once its one hit shows. */
	private static SearchTitleActivity searchSignals() throws Exception {
		CustomWebClient.getInstance().processUrl(Store.open(null), "papertrell://navigatetoshelf/search", null);
		SearchTitleActivity search = Wait.open(SearchTitleActivity.class);
		((EditText) search.findViewById(R.id.etSearchText)).setText("signals");
		ListView list = (ListView) search.findViewById(R.id.lvtitles);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 1); // the title and the footer
		return search;
	}

	@Test
	public void aSearchAnswerThatIsNoTitleListEmptiesTheListOnTheMainThread() throws Exception {
		SearchTitleActivity search = searchSignals();
		EditText text = (EditText) search.findViewById(R.id.etSearchText);
		ListView list = (ListView) search.findViewById(R.id.lvtitles);
		// Records whether any change notification of the adapter arrives on a thread other than
		// the main looper's.
		boolean[] offMain = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
			}
		});
		// A local server answering every request with 200 and an empty body. Pointing the web
		// service URL at it gives the next search an answer that holds no title list.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", e -> e.sendResponseHeaders(200, -1));
		empty.start();
		MBConst.MBLURB_WEBSERVICE_URL = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
		text.setText("signal");
		// Only the footer row is left once the empty answer has cleared the list.
		Wait.until(() -> list.getAdapter().getCount() == 1);
		empty.stop(0);
		assertFalse(offMain[0]);
	}

	@Test
	public void aTapWhileTheNextResultsAreFetchedOpensTheTitleShown() throws Exception {
		SearchTitleActivity search = searchSignals();
		EditText text = (EditText) search.findViewById(R.id.etSearchText);
		ListView list = (ListView) search.findViewById(R.id.lvtitles);
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Holds the next search's tasks so that their answers are applied only after the test
		// releases them. The tap must then open 81102, the title of the row shown.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		text.setText("stars");
		Wait.until(() -> held.size() == 2); // the count and the first page, answered before the list shows them
		held.forEach(Runnable::run);
		list.performItemClick(null, 0, 0);
		Intent detail = Shadows.shadowOf(search).getNextStartedActivity();
		assertEquals("81102", detail.getBundleExtra("BundleExtra").getString("bookToDisplay"));
	}

	@Test
	public void leavingTheSearchScreenStopsItsProgressTimer() throws Exception {
		BookStoreActivity store = Store.open(null);
		CustomWebClient.getInstance().processUrl(store, "papertrell://navigatetoshelf/search", null);
		ActivityController<SearchTitleActivity> search = Robolectric.buildActivity(SearchTitleActivity.class,
				Wait.started(SearchTitleActivity.class)).setup();
		((EditText) search.get().findViewById(R.id.etSearchText)).setText("signals");
		ListView list = (ListView) search.get().findViewById(R.id.lvtitles);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 1);
		// Threads alive before pause and resume are noted, so only a Timer thread started by
		// resume is counted. Exactly one must appear, and a further pause must end it.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		search.pause().resume();
		Set<Thread> timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer"))
				.filter(t -> !before.contains(t)).collect(Collectors.toSet());
		assertEquals(1, timers.size());
		search.pause();
		Wait.until(() -> !timers.iterator().next().isAlive());
	}
}

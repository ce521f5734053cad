/*
 * Checks that server choices are kept and read back when the app starts again. The first test
 * opens ServerSettings from the login form's settings button and picks the second row. It then
 * clears the static URLs and expects a new PapyrusLogin to load the staging web service and social
 * addresses. The second test opens the store and starts BookShelfServersettings, where it enters
 * shelf id 2000. It then expects a fresh BookStoreActivity to set PapyrusConst.BOOK_SHELF_ID to
 * that id.
 */
package net.dravafen.papertrell.start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookShelfServersettings;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.ServerSettings;
import net.dravafen.papertrell.sociallayer.MBConst;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void chosenServerIsSavedAndReadBackAtTheNextStart() throws Exception {
		// The settings button belongs to the login form, so the shelf asset is removed first, as
		// in LoginFormTest.
		LoginFormTest.withoutShelfAsset();
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		login.findViewById(2).performClick(); // btnSettings (SETTINGS_ID; shown when R.bool.isDebugMode)
		// Robolectric only records started intents and launches nothing, so the intent from the
		// button is used to build ServerSettings directly.
		ServerSettings settings = Robolectric.buildActivity(ServerSettings.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.list);
		// Position and id are both 1, which is the second row since positions count from 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // Staging
		// A result of RESULT_OK shows the settings screen accepted the choice and closed with it.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());

		// With both static URLs cleared, the values asserted below can only come from what the new
		// PapyrusLogin reads at start.
		PapyrusConst.WEBSERVICE_URL = MBConst.MBLURB_WEBSERVICE_URL = null;
		Robolectric.buildActivity(PapyrusLogin.class).setup();
		assertEquals("http://stagingapi.shelfapp.example/Applications/", PapyrusConst.WEBSERVICE_URL);
		assertEquals("http://stagingsocial.shelfapp.example:81/", MBConst.MBLURB_WEBSERVICE_URL);
	}

	@Test
	public void shelfIdPickerSavesTheShelfTheStoreOpens() throws Exception {
		// The shelf asset is left in place here and PapyrusLogin is expected to start the store
		// itself; its intent is kept so the store can be opened again at the end.
		Intent toStore = Shadows.shadowOf(Robolectric.buildActivity(PapyrusLogin.class).setup().get()).getNextStartedActivity();
		BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, toStore).setup().get();
		Wait.settle();
		PapyrusBaseLibraryActivity.startActivityWithClassName(store, BookShelfServersettings.class.getName(), null);
		Intent in = Shadows.shadowOf(store).getNextStartedActivity();
		// The store may start other activities first, so started intents are taken off the queue
		// until the picker's turns up.
		while (!in.getComponent().getClassName().equals(BookShelfServersettings.class.getName())) {
			in = Shadows.shadowOf(store).getNextStartedActivity();
		}
		BookShelfServersettings picker = Robolectric.buildActivity(BookShelfServersettings.class, in).setup().get();
		((EditText) picker.findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.bookshelfid)).setText("2000");
		picker.findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.btndone).performClick();

		// A second store built from the same intent must read the saved id back while starting.
		Robolectric.buildActivity(BookStoreActivity.class, toStore).setup();
		assertEquals("2000", PapyrusConst.BOOK_SHELF_ID);
	}
}

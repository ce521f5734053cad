/*
 * Exercises BookShelfSocialNetworkSettings for a user signed up through SignInTest against the
 * stub server. It covers profile fields loaded from the server, renaming through a dialog, the two
 * network toggles, the legal pages and the write-log switch. Much of this state sits in static
 * MBConst fields and stored preferences, so a second instance built from a fresh intent checks
 * what a reopened screen shows. The page helper waits for the About screen's WebView to receive
 * its HTML and returns it decoded.
 */
package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;

/** The settings screen of a signed-in user (slide menu Settings), and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileRenameConnectDisconnectAndLegalPages() {
		BookStoreActivity store = Store.open(null);
		SignInTest.signUp(store, "ann@example.org");
		// A TwitterId is saved under the user's token before the screen opens, so the toggle with
		// id 1 starts checked.
		SocialLayer.saveSocialNetworkId("TwitterId", "4242", MBConst.ACCESS_TOKEN);

		BookShelfSocialNetworkSettings settings = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class,
				new Intent(store, BookShelfSocialNetworkSettings.class)).setup().get();
		ToggleButton twitter = (ToggleButton) settings.findViewById(1);
		Wait.until(() -> text(settings, R.id.tvSettingsEmail).equals("ann@example.org"));
		assertEquals("Ann", text(settings, R.id.tvSettingsDisplayName));
		assertTrue(twitter.isChecked());

		settings.findViewById(R.id.tvSettingsDisplayName).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDisplayName)).setText("Bea");
		// Clicking the view with this id in the rename dialog submits the new name.
		ShadowDialog.getLatestDialog().findViewById(16711714).performClick();
		Wait.until(() -> text(settings, R.id.tvSettingsDisplayName).equals("Bea"));

		// This toggle has no id of its own, so it is taken as the third child of the row that
		// holds the tvFBName label.
		ToggleButton facebook = (ToggleButton) ((ViewGroup) settings.findViewById(R.id.tvFBName).getParent()).getChildAt(2);
		facebook.performClick();
		assertFalse(facebook.isChecked());
		twitter.performClick();
		// Disconnecting this toggle goes through the server and is confirmed when the static
		// T_USER_ID becomes -1.
		Wait.until(() -> MBConst.T_USER_ID.equals("-1"));
		assertFalse(twitter.isChecked());

		BookShelfSocialNetworkSettings again = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class,
				new Intent(store, BookShelfSocialNetworkSettings.class)).setup().get();
		Wait.until(() -> text(again, R.id.tvSettingsDisplayName).equals("Bea"));
		// A fresh screen shows the new name and the unchecked toggle, so both changes outlive the
		// first instance's views.
		assertFalse(((ToggleButton) again.findViewById(1)).isChecked());

		settings.findViewById(3).performClick();
		// The views with ids 3 and 4 open AboutActivity with the terms page and the privacy page.
		assertTrue(page(AboutActivity.class).contains("Terms of Service"));
		settings.findViewById(4).performClick();
		assertTrue(page(AboutActivity.class).contains("Privacy Policy"));
	}

	@Test
	public void renameTheServerRefusesKeepsTheOldName() {
		BookStoreActivity store = Store.open(null);
		SignInTest.signUp(store, "ann@example.org");
		BookShelfSocialNetworkSettings settings = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class,
				new Intent(store, BookShelfSocialNetworkSettings.class)).setup().get();
		Wait.until(() -> text(settings, R.id.tvSettingsDisplayName).equals("Ann"));
		// The rename now reaches a call that answers with StatusCode 1, Status Failed.
		MBConst.MBLURB_WEBSERVICE_URL += "user/forgotpassword?email=x&";
		settings.findViewById(R.id.tvSettingsDisplayName).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDisplayName)).setText("Bea");
		ShadowDialog.getLatestDialog().findViewById(16711714).performClick();
		Wait.until(() -> "No account was found for x.".equals(ShadowToast.getTextOfLatestToast()));
		// On a refused rename the server's message is shown as a toast, and the label keeps the
		// old name.
		assertEquals("Ann", text(settings, R.id.tvSettingsDisplayName));
	}

	@Test
	public void openedOfflineShowsTheSignedInNameAndEmail() {
		BookStoreActivity store = Store.open(null);
		SignInTest.signUp(store, "ann@example.org");
		// With the stub server stopped, the screen's request fails; the loader still hides, and
		// the name and email shown are the ones from sign-up.
		stub.server.stop();
		BookShelfSocialNetworkSettings settings = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class,
				new Intent(store, BookShelfSocialNetworkSettings.class)).setup().get();
		Wait.until(() -> settings.findViewById(R.id.pdloader).getVisibility() == View.GONE);
		assertEquals("Ann", text(settings, R.id.tvSettingsDisplayName));
		assertEquals("ann@example.org", text(settings, R.id.tvSettingsEmail));
	}

	@Test
	public void writeLogSwitchShowsReportButtonsAndStaysOnWhileTheLogIsKept() {
		BookStoreActivity store = Store.open(null);
		Intent open = new Intent(store, BookShelfSocialNetworkSettings.class);
		BookShelfSocialNetworkSettings settings = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class, open).setup().get();
		View report = settings.findViewById(R.id.reportLayout);
		ToggleButton log = (ToggleButton) settings.findViewById(R.id.toggleCustomLog);
		// The report row stays hidden until the write-log switch is turned on.
		assertEquals(View.GONE, report.getVisibility());
		log.performClick();
		assertEquals(View.VISIBLE, report.getVisibility());

		// Reopening with the same intent shows the switch on and the report row visible, so the
		// switch state outlives the screen; turning it off on the first screen hides that screen's
		// row.
		BookShelfSocialNetworkSettings again = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class, open).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.toggleCustomLog)).isChecked());
		assertEquals(View.VISIBLE, again.findViewById(R.id.reportLayout).getVisibility());
		log.performClick();
		assertEquals(View.GONE, report.getVisibility());
	}

	/** The HTML the About screen that was just started shows once the server has answered. */
	static String page(Class<AboutActivity> cls) {
		AboutActivity about = Wait.open(cls);
		WebView web = (WebView) about.findViewById(R.id.wvcontent);
		// getLastLoadData stays null until the server's HTML is loaded into the view, so the wait
		// ends on its arrival.
		Wait.until(() -> shadowOf(web).getLastLoadData() != null);
		// The data is URL-decoded before the caller searches it for a heading.
		return Uri.decode(shadowOf(web).getLastLoadData().data);
	}
}

/*
 * Checks sign-out against the stub server. After a sign-up, blanking the in-memory token and
 * logged-in flag still counts as logged in, because mbIsUserLoggedIn puts the kept token back, and
 * the OPENLIBRARY force-login check is off. Running LogoutActivity then opens BookStoreActivity
 * without the splash screen and leaves the token at "-1". It also turns the OPENLIBRARY check back
 * on, while OPENTITLE stays off.
 */
package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.bookshelf.EnumForceLogin;
import net.dravafen.papertrell.bookshelf.LogoutActivity;

/** Sign out from the slide menu; the token is forgotten and the force-login rule applies again. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void signOutDropsTheKeptTokenAndLoginIsForcedAgain() {
		BookStoreActivity store = Store.open(null);
		assertTrue(CustomBookShelfUtils.doShowFoceLogin(store, EnumForceLogin.OPENLIBRARY));
		SignInTest.signUp(store, "ann@example.org");
		String token = MBConst.ACCESS_TOKEN;
		// Blanking the in-memory values makes the next check rely on the kept copy of the token;
		// without it the following assertions would prove nothing about what sign-out drops.
		MBConst.ACCESS_TOKEN = "-1";
		MBConst.IS_LOGGED_IN = false;
		assertTrue(MBlurbUtils.mbIsUserLoggedIn(store));
		assertEquals(token, MBConst.ACCESS_TOKEN);
		assertFalse(CustomBookShelfUtils.doShowFoceLogin(store, EnumForceLogin.OPENLIBRARY));

		// setup() runs the whole create-start-resume cycle, so the sign-out has finished before
		// the checks below.
		Robolectric.buildActivity(LogoutActivity.class, new Intent(store, LogoutActivity.class)).setup();
		// getBooleanExtra falls back to true here, so this passes only if the started store's
		// intent carries showSplashScreen set to false.
		assertFalse(Wait.started(BookStoreActivity.class).getBooleanExtra("showSplashScreen", true));
		assertFalse(MBlurbUtils.mbIsUserLoggedIn(store));
		assertEquals("-1", MBConst.ACCESS_TOKEN);
		assertTrue(CustomBookShelfUtils.doShowFoceLogin(store, EnumForceLogin.OPENLIBRARY));
		assertFalse(CustomBookShelfUtils.doShowFoceLogin(store, EnumForceLogin.OPENTITLE));
	}
}

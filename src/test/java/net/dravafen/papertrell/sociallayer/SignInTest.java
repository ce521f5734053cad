/*
 * Walks BookShelfRegister, reached from LoginLandingPage, through sign-up, sign-in and password
 * reset against the stub server. It also supplies the signUp helper that the other social-layer
 * tests use to get a signed-in user. The form's buttons and password fields get their ids at run
 * time, so the class constants hold them. Server answers arrive later, so the helpers wait on the
 * form finishing or on an alert appearing. Client-side checks, by contrast, are read at once from
 * each EditText's error.
 */
package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;

/** Sign up, sign in, forgot password (BookShelfRegister reached through LoginLandingPage). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	// the ids BookShelfRegister gives its buttons and password fields at run time
	static final int SIGN_IN_PASSWORD = 0x01, CONFIRM_PASSWORD = 0x02, SUBMIT_SIGN_IN = 0x00ff0004,
			SUBMIT_SIGN_UP = 0x00ff0005, FORGOT_PASSWORD = 0x00ff0007, SIGN_IN_TAB = 0x00ff0001;

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Opens the sign-up form the way the Settings menu item does for a user who is not signed in. */
	static BookShelfRegister openSignUp(BookStoreActivity store) {
		Bundle extras = new Bundle();
		extras.putString("startActivityOnSuccess", BookShelfSocialNetworkSettings.class.getCanonicalName());
		CustomBookShelfUtils.showLoginScreen(store, extras);
		// The view with id 2 on the landing page leads to the registration form.
		Wait.open(LoginLandingPage.class).findViewById(2).performClick();
		return Wait.open(BookShelfRegister.class);
	}

	static void fillSignUp(BookShelfRegister register, String email, String password, String confirm) {
		text(register, R.id.etSignUpDisplayName, "Ann");
		text(register, R.id.etSignUpEmail, email);
		text(register, R.id.etSignUpPassword, password);
		text(register, CONFIRM_PASSWORD, confirm);
		// With valid input this click sends the sign-up request; otherwise it only sets errors on
		// the fields.
		register.findViewById(SUBMIT_SIGN_UP).performClick();
	}

	/** Signs up a new user through the form and returns once the form has closed. */
	static void signUp(BookStoreActivity store, String email) {
		BookShelfRegister register = openSignUp(store);
		fillSignUp(register, email, "secret1", "secret1");
		// A refused sign-up leaves the form open, as the already-registered test shows, so only
		// success ends this wait.
		Wait.until(register::isFinishing);
	}

	static void text(BookShelfRegister register, int id, String value) {
		((EditText) register.findViewById(id)).setText(value);
	}

	static String error(BookShelfRegister register, int id) {
		CharSequence e = ((EditText) register.findViewById(id)).getError();
		// null means the field shows no error; any error text is turned into a String for
		// assertEquals.
		return e == null ? null : e.toString();
	}

	/** The alert (not the progress dialog) the screen shows once its request has come back. */
	static AlertDialog awaitAlert() {
		Wait.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is itself an AlertDialog, so it is excluded to skip the spinner shown
			// while the request runs; isShowing skips an alert that has already been dismissed.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void signUpSignInAndForgotPassword() {
		BookStoreActivity store = Store.open(null);
		signUp(store, "ann@example.org");
		assertTrue(MBlurbUtils.isLoggedInWithEmail(store));

		// The sign-in page opens with the email filled in, so only the password is typed below.
		CustomBookShelfUtils.showSignInPage(store, false, "ann@example.org", -1, null);
		BookShelfRegister register = Wait.open(BookShelfRegister.class);
		text(register, SIGN_IN_PASSWORD, "wrong1");
		register.findViewById(SUBMIT_SIGN_IN).performClick();
		assertEquals("The email or password is incorrect.", shadowOf(awaitAlert()).getMessage().toString());
		assertFalse(MBConst.IS_LOGGED_IN);

		// The wrong-password alert is dismissed first, so that the next awaitAlert finds the reset
		// alert and not this one.
		awaitAlert().dismiss();
		register.findViewById(FORGOT_PASSWORD).performClick();
		assertEquals("Instructions to reset your password were sent to ann@example.org.",
				shadowOf(awaitAlert()).getMessage().toString());

		text(register, SIGN_IN_PASSWORD, "secret1");
		register.findViewById(SUBMIT_SIGN_IN).performClick();
		Wait.until(register::isFinishing);
		assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
		assertEquals("ann@example.org", MBConst.MB_EMAIL_ID);
	}

	@Test
	public void theFormRefusesBadInputBeforeAskingTheServer() {
		BookShelfRegister register = openSignUp(Store.open(null));
		// Three bad inputs at once, each tied to one field's error: an incomplete email, a
		// 5-character password and a confirmation that differs.
		fillSignUp(register, "ann@example", "12345", "54321");
		assertEquals("Please enter a valid email address", error(register, R.id.etSignUpEmail));
		assertEquals("Password must be a minimum of 6 characters", error(register, R.id.etSignUpPassword));
		assertEquals("Passwords do not match", error(register, CONFIRM_PASSWORD));
		// No dialog at all means the form never reached the request stage.
		assertNull(ShadowDialog.getLatestDialog());

		text(register, R.id.etSignInEmail, "");
		// Switching to the sign-in tab with an empty email field tests the sign-in form's own
		// checks.
		register.findViewById(SIGN_IN_TAB).performClick();
		register.findViewById(SUBMIT_SIGN_IN).performClick();
		assertEquals("Please enter your email address", error(register, R.id.etSignInEmail));
		assertEquals("Password cannot be empty", error(register, SIGN_IN_PASSWORD));
		assertFalse(MBlurbUtils.mbIsUserLoggedIn(register));
	}

	@Test
	public void anEmailAlreadyRegisteredIsOfferedForSignIn() {
		BookStoreActivity store = Store.open(null);
		signUp(store, "ann@example.org");
		BookShelfRegister register = openSignUp(store);
		fillSignUp(register, "ann@example.org", "secret2", "secret2");
		// The alert for an already registered email offers sign-in; its positive button moves that
		// email into the sign-in field and leaves the form open.
		awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button's posted work run before the field is read.
		ShadowLooper.idleMainLooper();
		assertEquals("ann@example.org", ((EditText) register.findViewById(R.id.etSignInEmail)).getText().toString());
		assertFalse(register.isFinishing());
	}

	@Test
	public void aTrailingSpaceInBothPasswordFieldsStillSignsUp() {
		BookStoreActivity store = Store.open(null);
		BookShelfRegister register = openSignUp(store);
		// Both fields carry the same trailing space, so the match check passes and the account is
		// still created.
		fillSignUp(register, "ann@example.org", "secret1 ", "secret1 ");
		assertNull(error(register, CONFIRM_PASSWORD));
		Wait.until(register::isFinishing);
		assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
	}
}

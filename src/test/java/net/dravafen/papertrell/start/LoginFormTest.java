/*
 * Drives PapyrusLogin's login form in Robolectric against the stub server. withoutShelfAsset
 * rebuilds the app's resource package without the BookShelf assets so the form is used, and signUp
 * registers an account directly over HTTP. login fills the form, taps the button and returns the
 * next started activity. Good credentials must open BookStoreActivity without leaving the password
 * in SharedPreferences. A wrong password, or a server answering 404, must start nothing and show a
 * toast.
 */
package net.dravafen.papertrell.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.util.Base64;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.R;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** The app's package as a build without the shelf asset BookShelf/BookShelf.xml (nor Books/): PapyrusLogin shows its login form. */
	static void withoutShelfAsset() throws Exception {
		AssetManager am = RuntimeEnvironment.getApplication().getAssets();
		ApkAssets[] apks = am.getApkAssets();
		// Only the package whose path ends in resources.ap_ is replaced; every other entry keeps
		// its place in the array.
		for (int i = 0; i < apks.length; i++) {
			String path = apks[i].getAssetPath();
			if (path.endsWith("resources.ap_")) {
				File copy = File.createTempFile("no-shelf", ".apk");
				// The copy keeps every entry except those under assets/BookShelf/; each is
				// rewritten under a new ZipEntry, so only the name carries over, not size, time or
				// method.
				try (ZipFile in = new ZipFile(path); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
					for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
						ZipEntry z = e.nextElement();
						if (!z.getName().startsWith("assets/BookShelf/")) {
							out.putNextEntry(new ZipEntry(z.getName()));
							out.write(in.getInputStream(z).readAllBytes());
						}
					}
				}
				// The copy is put into the same array slot, and that array is handed back to the
				// AssetManager below.
				apks[i] = ApkAssets.loadFromPath(copy.getPath());
			}
		}
		// The true argument invalidates the asset caches, so later lookups see the rebuilt package
		// instead of cached shelf data.
		am.setApkAssets(apks, true);
	}

	private void signUp(String email, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(stub.server.baseUrl() + "/mblurb/user/signup?deviceid=other").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((email + ":" + password + ":Reader").getBytes("UTF-8"), Base64.NO_WRAP));
		// Reading the whole body waits for the server to answer, so the account exists before the
		// form is used.
		c.getInputStream().readAllBytes();
	}

	/** Types the credentials into the login form and taps Login; returns the activity that starts, if any. */
	private Intent login(String email, String password) throws Exception {
		// The package is swapped before the activity is built, so PapyrusLogin already sees it
		// without the shelf asset when it is created.
		withoutShelfAsset();
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsername)).setText(email);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(1).performClick(); // btnLogin, given the id LOGIN_ID in PapyrusLogin.init
		// The started activity is read only after Wait.settle, giving the login request and its
		// callbacks time to finish.
		Wait.settle();
		// Robolectric returns null when nothing was started, which the failure tests assert.
		return Shadows.shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void goodLoginGoesOnToTheStore() throws Exception {
		signUp("reader@example.com", "secret1");
		// The login email differs from the signed-up one only in the case of its first letter, so
		// this passes only if that case does not matter to the login.
		assertEquals(BookStoreActivity.class.getName(), login("Reader@example.com", "secret1").getComponent().getClassName());
		// The text of every stored preference is searched, so the password must not be kept under
		// any key.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreference", 0).getAll().toString().contains("secret1"));
	}

	@Test
	public void badLoginShowsTheFailure() throws Exception {
		signUp("reader@example.com", "secret1");
		assertNull(login("reader@example.com", "wrong"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_email_or_password_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServerThatAnswers404DoesNotOpenTheStore() throws Exception {
		signUp("reader@example.com", "secret1");
		// commit writes synchronously, so the login that follows reads this server address.
		RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreference", 0).edit()
				.putString("server", stub.server.baseUrl() + "/gone/").commit();
		assertNull(login("reader@example.com", "secret1"));
		// Only checks that some toast appeared, not its text.
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}
}

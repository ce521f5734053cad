package net.dravafen.papertrell;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapertrellApp;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationIsTheManifestsPapertrellApp() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PapertrellApp.class, app.getClass());
	}

	@Test
	public void launcherWithTheShelfAssetOpensTheStore() {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		Intent next = Shadows.shadowOf(login).getNextStartedActivity();
		assertEquals(BookStoreActivity.class.getName(), next.getComponent().getClassName());
	}
}

package net.dravafen.papertrell;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapertrellApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationIsTheManifestsPapertrellApp() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PapertrellApp.class, app.getClass());
	}
}

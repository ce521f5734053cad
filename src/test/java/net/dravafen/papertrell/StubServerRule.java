package net.dravafen.papertrell;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import net.dravafen.papertrell.stubserver.StubServer;

/**
 * Starts the stand-in web service on a free loopback port for one test and points the app at it through its own
 * setting: the SharedPreference keys that PapyrusBaseLibraryActivity.setWebserviceURL reads.
 */
public class StubServerRule extends ExternalResource {
	public StubServer server;

	@Override
	protected void before() throws Throwable {
		server = StubServer.start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit()
				.putString("server", server.baseUrl() + "/Applications/")
				.putString("mblurbService", server.baseUrl() + "/mblurb/")
				.putString("mblurbRegister", server.baseUrl() + "/mblurb/").commit();
	}

	@Override
	protected void after() {
		server.stop();
	}
}

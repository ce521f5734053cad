package net.dravafen.papertrell.components.mediagallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.services.ExecuteSongService;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.GlobalVariableProcessor;

/** A page's papertrell://executeInComponent links play, report and pause an audio file through MG03. */
@RunWith(RobolectricTestRunner.class)
public class ExecuteSongServiceTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void playsReportsAndPausesAnInPageAudio() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity home = MediaBook.open(stub);
		final WebView page = new WebView(home);
		// The listener gives the client the WebView to answer into; the other callbacks return
		// empty or false values.
		CustomWebClient client = new CustomWebClient(home, true, "1", new CustomWebClient.WebClientListener() {
			public void onCustomPageFinished(WebView view, String url) {
			}

			public boolean onCustomOverrideUrl(WebView view, String url) {
				return false;
			}

			public String getContextName() {
				return "";
			}

			public WebView getWebView() {
				return page;
			}

			public String getInternalLink() {
				return "";
			}
		});
		String link = "papertrell://executeInComponent/22?";

		client.shouldOverrideUrlLoading(page, link + "action=play&filePath=mg/audio/track1.wav&audioid=bell");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ExecuteSongService.class.getName(), start.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds the
		// service from the recorded intent and delivers the command itself with startId 1.
		ServiceController<ExecuteSongService> service = Robolectric.buildService(ExecuteSongService.class, start).create().startCommand(0, 1);
		assertTrue(PapyrusConst.HTML_AUDIO_PLAYER.isPlaying());
		assertFalse(PapyrusConst.HTML_SONG_PAUSED);
		// Reads the stored id back under the same key.
		assertEquals("bell", new GlobalVariableProcessor(home, "currentAudioId", "").getKeyValue());

		client.shouldOverrideUrlLoading(page, link + "action=get&callback=report");
		String report = shadowOf(page).getLastLoadedUrl();
		// The callback name "report" becomes the JavaScript function that is called with the
		// quoted JSON status.
		assertTrue(report, report.startsWith("javascript:report('{") && report.contains("\"status\":\"playing\""));

		// EMULATE makes the shadow player handle calls made in the wrong state the way a real
		// player would.
		shadowOf(PapyrusConst.HTML_AUDIO_PLAYER).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		PapyrusConst.HTML_AUDIO_PLAYER.pause(); // as a phone call does; a song asked for next still plays
		client.shouldOverrideUrlLoading(page, link + "action=play&filePath=mg/audio/track1.wav&audioid=bell");
		// The second play command goes to the same service instance, with startId 2.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(PapyrusConst.HTML_AUDIO_PLAYER.isPlaying());

		client.shouldOverrideUrlLoading(page, link + "action=pause&audioid=bell");
		// A pause link stops the service.
		assertEquals(ExecuteSongService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}

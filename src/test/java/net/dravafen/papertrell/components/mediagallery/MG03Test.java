/*
 * Drives one MG03 album end to end on a Robolectric runtime backed by the stub server. A row click
 * starts AudioPlayerActivity and SongService. The test builds that service itself from the
 * recorded start intent, then reaches its private MediaPlayer and local server through reflection.
 * Pause, play, next, seek and forward go through the notification receiver, a broadcast and the
 * player's buttons, each followed by idling the main looper. The player state lives in static
 * PlayerConstants fields, which the later steps read and which a reopened MG03 uses to resume.
 */
package net.dravafen.papertrell.components.mediagallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.receiver.NotificationBroadcast;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;

/**
 * A track of MG03 plays in SongService through the local server; the notification's and the player's
 * controls pause, resume, skip and seek; a track downloads; the album offers the last played track again; Delete
 * stops the service and takes its notification away.
 */
@RunWith(RobolectricTestRunner.class)
public class MG03Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void playsControlsDownloadsAndResumesTheAlbum() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MG03 mg03 = SampleBook.component(MediaBook.open(stub), "22", null);
		ListView tracks = MediaBook.list(mg03, R.id.lvContent, 3);
		shadowOf(tracks).performItemClick(0);
		AudioPlayerActivity player = Wait.next();
		// Robolectric only records startService, so the intent is taken here and handed to
		// buildService, which makes the service actually run with the same extras.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SongService.class.getName(), start.getComponent().getClassName());
		ServiceController<SongService> controller = Robolectric.buildService(SongService.class, start).create().startCommand(0, 1);
		SongService service = controller.get();
		// The player is a private field of the service, read by reflection so that its shadow
		// state and data source can be checked.
		MediaPlayer mp = ReflectionHelpers.getField(service, "mp");
		Wait.until(() -> shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("Morning tide", PlayerConstants.CURRENT_SONG.caption);
		assertEquals("Morning tide", ((TextView) player.findViewById(R.id.txttrackName)).getText().toString());
		// The service plays through the local HTTP server. The address joins the server's port,
		// the service's SDCARDPath and the track path, and reading it below must return the stub
		// file's bytes unchanged.
		String url = "http://127.0.0.1:" + AndroidEncryptedMP3LocalHTTPServer.port + service.SDCARDPath + "mg/audio/track1.wav";
		assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/net/dravafen/papertrell/stubserver/book/mg/audio/track1.wav")),
					in.readAllBytes());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While a track plays, a notification is posted under id 2; the Delete step at the end
		// checks that it is gone.
		assertNotNull(shadowOf(nm).getNotification(2));

		new NotificationBroadcast().onReceive(app, new Intent(SongService.NOTIFY_PAUSE));
		ShadowLooper.idleMainLooper();
		assertTrue(PlayerConstants.SONG_PAUSED);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
		assertEquals(View.VISIBLE, player.findViewById(R.id.btnPlay).getVisibility());
		player.findViewById(R.id.btnPlay).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(PlayerConstants.SONG_PAUSED);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());

		player.findViewById(R.id.btnNext).performClick();
		// Next moves to the second track, Gulls, and the wait also needs the player to be playing
		// again before the seek is sent.
		Wait.until(() -> "Gulls".equals(PlayerConstants.CURRENT_SONG.caption) && mp.isPlaying());
		app.sendBroadcast(new Intent(AudioPlayerActivity.BROADCAST_SEEKBAR).putExtra("seekpos", 50));
		ShadowLooper.idleMainLooper();
		assertEquals(500, mp.getCurrentPosition()); // half of the track's 1000 ms
		player.findViewById(R.id.btnForward).performClick();
		ShadowLooper.idleMainLooper();
		// Forward adds 30000 ms to the current position, so 500 becomes 30500.
		assertEquals(30500, mp.getCurrentPosition());

		shadowOf(tracks).performItemClick(2); // not in the book: downloads into the book's UserData folder
		File downloaded = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, SampleBook.ID + "/UserData/mg/audio/track3.wav");
		// The row's downloaded flag turns 1 once the file is written, and the bytes are then
		// compared with the stub server's media copy.
		Wait.until(() -> MG03.contentList.get(2).downloaded == 1);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/net/dravafen/papertrell/stubserver/media/track3.wav")),
				Files.readAllBytes(downloaded.toPath()));

		// the service saves the position once it has played past 30 s; the album then reopens on that track
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s, idling the looper every 50 ms, until the saved position passes the
		// save interval. The loop ends either way, and the asserts below fail on a timeout.
		while (System.currentTimeMillis() < end && PlayerConstants.SONG_LAST_SAVED <= PlayerConstants.SAVE_PROGRESS_AT_EVERY) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		// A fresh MG03 built from the first one's intent opens the player by itself from the saved
		// state, so the test waits for that start.
		MG03 again = Robolectric.buildActivity(MG03.class, mg03.getIntent()).setup().get();
		Wait.until(() -> shadowOf(again).peekNextStartedActivity() != null);
		Intent resume = shadowOf(again).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), resume.getComponent().getClassName());
		assertEquals(1, PlayerConstants.SONG_NUMBER);
		// SONG_NUMBER 1 is Gulls, and the saved progress can be no less than the 30500 ms reached
		// after Forward.
		assertTrue(Integer.parseInt(resume.getStringExtra("PROGRESS")) >= 30500);

		// the notification's Delete stops the service, and its notification goes with it
		new NotificationBroadcast().onReceive(app, new Intent(SongService.NOTIFY_DELETE));
		assertEquals(SongService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The stop is only recorded by the shadow, so the test destroys the service through the
		// controller; that teardown must remove the notification and close the server socket.
		controller.destroy();
		assertNull(shadowOf(nm).getNotification(2));
		assertTrue(((ServerSocket) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "server"), "serverSocket")).isClosed());
	}
}

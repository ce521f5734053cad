/*
 * Checks separate rules of the media gallery, one test each. ContentParser reads album and track
 * groups from the book's XML. MG02 takes a deep link either as a serialized map or as an
 * ActionParameters string. MG03 keeps its own instance id, and Controls stays within the album and
 * posts to the handlers. The local HTTP server answers byte ranges and refuses paths outside the
 * books folder; those last two tests set PAPYRUS_BASE_DIRECTORY themselves instead of opening the
 * sample book.
 */
package net.dravafen.papertrell.components.mediagallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.MenuItem;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.controls.Controls;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.utils.FileUtils;

/** The rules the media gallery's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaGalleryRulesTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void contentParserReadsFoldersAndItemsOfTheBook() throws Exception {
		MediaBook.open(stub);
		ContentParser parser = new ContentParser();
		// parseImageGallery keeps each folder as a MenuItem with its own content list; instance 20
		// has two albums of 3 and 2 items.
		ArrayList<MenuItem> albums = parser.parseImageGallery("/app/components/component[@instanceId='20']/contents/groups",
				PapyrusConst.APP_XML_PARSER);
		assertEquals(2, albums.size());
		assertFalse(albums.get(0).isGroup);
		assertEquals("Lighthouses", albums.get(0).folderName);
		assertEquals(Arrays.asList(3, 2), Arrays.asList(albums.get(0).contentlist.size(), albums.get(1).contentlist.size()));
		// parseContent returns the items alone, and the third track's download address is built on
		// the stub server's base URL.
		ArrayList<ContentData> tracks = parser.parseContent("/app/components/component[@instanceId='22']/contents/groups",
				PapyrusConst.APP_XML_PARSER);
		assertEquals(3, tracks.size()); // no folder header rows
		assertEquals("t3", tracks.get(2).UID);
		assertEquals(stub.server.baseUrl() + "/books/media/track3.wav", tracks.get(2).downloadUrl);
	}

	@Test
	public void bothDeepLinkFormsOfMG02OpenTheSameVideo() throws Exception {
		Activity home = MediaBook.open(stub);
		Bundle byExtra = new Bundle();
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("groupIndex", "0");
		extra.put("itemIndex", "1");
		byExtra.putSerializable("hashMapExtra", extra);
		Bundle byAction = new Bundle();
		byAction.putString("ActionParameters", "groupIndex=0&itemIndex=1");
		// Both bundles must lead to the same video: group 0, item 1.
		for (Bundle link : new Bundle[] { byExtra, byAction }) {
			MG02 mg02 = SampleBook.component(home, "21", link);
			Wait.until(() -> shadowOf(mg02).peekNextStartedActivity() != null);
			assertEquals("mg/video/harbour.mp4", shadowOf(mg02).getNextStartedActivity().getStringExtra("url"));
		}
	}

	@Test
	public void mg03OpenedWithoutAnInstanceIdKeepsItsOwnTrackTable() throws Exception {
		Activity home = MediaBook.open(stub);
		// Another component's id is stored first under the ma10InstanceId preference. The test
		// then shows that MG03, opened from the player with SongState and no id, still takes 22
		// from the MG03 opened just before.
		home.getSharedPreferences("ma10InstanceId", 0).edit().putString("instanceId", "ma10-timer").commit();
		SampleBook.component(home, "22", null);
		MG03 fromPlayer = org.robolectric.Robolectric.buildActivity(MG03.class,
				new android.content.Intent(home, MG03.class).putExtra("SongState", true)).setup().get();
		assertEquals("22", ReflectionHelpers.getField(fromPlayer, "instanceId"));
	}

	@Test
	public void controlsStayWithinTheAlbumAndPostTheButtonsText() throws Exception {
		MediaBook.open(stub);
		final ArrayList<Object> posted = new ArrayList<Object>();
		// The handler records the message object. For a message with no object it records the
		// SONG_NUMBER current when the message is handled, which happens only at idleMainLooper.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> posted.add(msg.obj == null ? PlayerConstants.SONG_NUMBER : msg.obj));
		PlayerConstants.SONG_CHANGE_HANDLER = PlayerConstants.PLAY_PAUSE_HANDLER = PlayerConstants.FORWARD_BACKWARD_HANDLER = handler;
		// Two empty tracks make index 0 the first and index 1 the last, so one previous and one
		// next have nowhere to go.
		PlayerConstants.SONGS_LIST = new ArrayList<ContentData>(Arrays.asList(new ContentData(), new ContentData()));
		android.content.Context app = RuntimeEnvironment.getApplication();
		Controls.previousControl(app); // already the first track
		Controls.nextControl(app);
		Controls.nextControl(app); // already the last track
		Controls.pauseControl(app);
		Controls.playControl(app);
		Controls.forwardControl(app);
		Controls.backwardControl(app);
		ShadowLooper.idleMainLooper();
		// Only one song change is posted, read as 1; the moves past either end post nothing.
		assertEquals(Arrays.asList(1, "Pause", "Play", "Forward", "Rewind"), posted);
		assertFalse(PlayerConstants.SONG_PAUSED);
	}

	@Test
	public void localServerServesABookFileFromTheAskedByte() throws Exception {
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = FileUtils.createDirectory(RuntimeEnvironment.getApplication(), null, "Books");
		File file = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "a b.mp3");
		Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
		new AndroidEncryptedMP3LocalHTTPServer().start();
		try (Socket socket = new Socket("127.0.0.1", AndroidEncryptedMP3LocalHTTPServer.port)) {
			OutputStream out = socket.getOutputStream();
			// Spaces in the path go as %20, so the server must decode them to find a b.mp3; the
			// open range bytes=4- asks for byte 4 to the end.
			out.write(("GET " + file.getPath().replace(" ", "%20") + " HTTP/1.1\r\nRange: bytes=4-\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			String reply = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(reply, reply.startsWith("HTTP/1.1 206"));
			// For a 10-byte file read from byte 4, the range is 4-9 of 10, and the body right
			// after the blank line is the six bytes 456789.
			assertTrue(reply, reply.contains("Content-Range: bytes 4-9/10") && reply.endsWith("\r\n\r\n456789"));
		}
	}

	@Test
	public void localServerServesNoFileOutsideTheBooksFolder() throws Exception {
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = FileUtils.createDirectory(RuntimeEnvironment.getApplication(), null, "Books");
		// The file sits in the app's files folder, not under the Books folder, so the server must
		// answer 404 even though the file exists.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		Files.write(file.toPath(), "private".getBytes(StandardCharsets.US_ASCII));
		new AndroidEncryptedMP3LocalHTTPServer().start();
		try (Socket socket = new Socket("127.0.0.1", AndroidEncryptedMP3LocalHTTPServer.port)) {
			socket.getOutputStream().write(("GET " + file.getPath() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(reply, reply.startsWith("HTTP/1.1 404"));
		}
	}
}

/*
 * Checks MG02, component "21" of the media book, and its VideoPlayer. The first video is part of
 * the book and plays at once. The second is missing: its player shows a download button, and a
 * click shows a loader and fetches the file from the stub server to its SD card path. The player
 * then finishes before a new VideoPlayer plays the saved file. The second test reshapes the parsed
 * folder tree so that one empty folder and one video sit side by side, and checks that the video
 * then plays at once.
 */
package net.dravafen.papertrell.components.mediagallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DownloadHandler;
import net.dravafen.papertrell.utils.FileUtils;

/** MG02 lists the videos; the book's own plays at once, the other downloads from the server with progress, then plays. */
@RunWith(RobolectricTestRunner.class)
public class MG02Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void playsTheLocalVideoAndDownloadsTheOtherThenPlaysIt() throws Exception {
		MG02 mg02 = SampleBook.component(MediaBook.open(stub), "21", null);
		ListView videos = MediaBook.list(mg02, R.id.lvContent, 2);

		shadowOf(videos).performItemClick(0);
		VideoPlayer local = Wait.next();
		assertPlaying(local, "mg/video/lighthouse.mp4");

		shadowOf(videos).performItemClick(1);
		VideoPlayer player = Wait.next();
		// Before the download, the video view is hidden and the download button is shown.
		assertEquals(View.GONE, player.findViewById(R.id.vidPlayer).getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.btnDownloadVideo).getVisibility());
		player.findViewById(R.id.ivDownloadBG).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.llLoaderHolder).getVisibility());

		File file = new File(FileUtils.getSDCardPathOf("mg/video/harbour.mp4"));
		// The player finishes itself once the download is done, so the test polls on that.
		Wait.until(() -> player.isFinishing());
		// The saved file must match the file the stub server serves, byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/net/dravafen/papertrell/stubserver/media/harbour.mp4")),
				Files.readAllBytes(file.toPath()));
		VideoPlayer again = Wait.next();
		assertPlaying(again, "mg/video/harbour.mp4");
		// The download is no longer marked as running under the player's file key.
		assertFalse(DownloadHandler.isFileDownloading(VideoPlayer.filePathKey));
	}

	@Test
	public void aLoneVideoBesideAnEmptyFolderPlaysAtOnce() throws Exception {
		Activity home = MediaBook.open(stub);
		// The XPath picks the folder element under the component's groups.
		Element folder = (Element) DataProcessor.parseXMLNode("/app/components/component[@instanceId='21']/contents/groups/folder",
				PapyrusConst.APP_XML_PARSER);
		folder.remove(folder.elements().get(1)); // one folder, left empty, and one video beside it
		// After child 1 is removed, child 0, a video, moves up to sit beside the folder.
		folder.getParent().add(folder.elements().get(0).detach());
		SampleBook.component(home, "21", null);
		assertPlaying(Wait.next(), "mg/video/lighthouse.mp4");
	}

	/**
	 * ShadowVideoView.START means that start was the last call made on the video view.
	 */
	private static void assertPlaying(VideoPlayer player, String url) {
		VideoView video = player.findViewById(R.id.vidPlayer);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertTrue(shadowOf(video).getVideoURIString().endsWith(url));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}

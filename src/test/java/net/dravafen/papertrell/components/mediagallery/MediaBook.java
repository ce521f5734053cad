package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.widget.ListView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;

/** Test support: the sample book opened at its home, with a fresh player state. */
final class MediaBook {

	static Activity open(StubServerRule stub) throws Exception {
		// the store's BookView sets the density key before any book opens (the launcher's store screen is not built here)
		PapyrusConst.DEVICE_DISPLAY_TYPE = "mdpi";
		Activity login = SampleBook.open(stub);
		// the player state is process-wide; every test starts from a fresh one
		PlayerConstants.SONGS_LIST = PlayerConstants.SONGS_ALBUM_LIST = new java.util.ArrayList<>();
		PlayerConstants.SONG_NUMBER = 0;
		PlayerConstants.SONG_PAUSED = true;
		PlayerConstants.SONG_CHANGE_HANDLER = PlayerConstants.PLAY_PAUSE_HANDLER = PlayerConstants.FORWARD_BACKWARD_HANDLER = null;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the book's home screen, from which the reader opens every component
		return SampleBook.home(login);
	}

	/** Waits until the list has {@code count} rows, laid out. */
	static ListView list(Activity activity, int id, int count) {
		ListView list = activity.findViewById(id);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		Shadows.shadowOf(list).populateItems();
		return list;
	}
}

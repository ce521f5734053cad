package net.dravafen.papertrell.components.mediagallery.controls;

import android.content.Context;
import android.os.Handler;

import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;

/**
 * The player's buttons (MG03, AudioPlayerActivity, the notification and media keys): each one posts
 * to the handler SongService installs in PlayerConstants; nothing happens while no service runs.
 */
public class Controls {

	public static void playControl(Context context) {
		send(PlayerConstants.PLAY_PAUSE_HANDLER, context.getResources().getString(R.string.play));
	}

	public static void pauseControl(Context context) {
		send(PlayerConstants.PLAY_PAUSE_HANDLER, context.getResources().getString(R.string.pause));
	}

	public static void forwardControl(Context context) {
		send(PlayerConstants.FORWARD_BACKWARD_HANDLER, context.getResources().getString(R.string.forward));
	}

	public static void backwardControl(Context context) {
		send(PlayerConstants.FORWARD_BACKWARD_HANDLER, context.getResources().getString(R.string.rewind));
	}

	public static void nextControl(Context context) {
		changeSong(PlayerConstants.SONG_NUMBER + 1);
	}

	public static void previousControl(Context context) {
		changeSong(PlayerConstants.SONG_NUMBER - 1);
	}

	/** Stays on the first or last track at either end of SONGS_LIST. */
	private static void changeSong(int songNumber) {
		if (PlayerConstants.SONG_CHANGE_HANDLER != null && songNumber >= 0 && songNumber < PlayerConstants.SONGS_LIST.size()) {
			PlayerConstants.SONG_NUMBER = songNumber;
			PlayerConstants.SONG_PAUSED = false;
			PlayerConstants.SONG_CHANGE_HANDLER.sendMessage(PlayerConstants.SONG_CHANGE_HANDLER.obtainMessage());
		}
	}

	private static void send(Handler handler, String message) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(0, message));
		}
	}
}

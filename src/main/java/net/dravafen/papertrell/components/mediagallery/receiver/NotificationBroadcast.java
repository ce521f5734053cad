/*
 * Turns media-button key presses and the player's own broadcast actions into playback commands.
 * Headset and hardware presses arrive as ACTION_MEDIA_BUTTON with a KeyEvent and are mapped to
 * play/pause, next or previous through Controls. The play/pause choice reads the shared
 * PlayerConstants.SONG_PAUSED flag. The package-named actions map onto Controls calls, stop
 * SongService, or open AudioPlayerActivity for the detail action.
 */
package net.dravafen.papertrell.components.mediagallery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import net.dravafen.papertrell.components.mediagallery.AudioPlayerActivity;
import net.dravafen.papertrell.components.mediagallery.controls.Controls;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.utils.Utils;

public class NotificationBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null
				&& intent.getAction() != null
				&& intent.hasExtra(Intent.EXTRA_KEY_EVENT)
				&& intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = (KeyEvent) intent.getExtras().get(
					Intent.EXTRA_KEY_EVENT);
			// Only the down half of each press is acted on; without this check one press would
			// toggle or skip twice, once on down and again on up.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return;
			switch (event.getKeyCode()) {
			// Headset hook and play/pause share one toggle: while SONG_PAUSED is true (its
			// starting value) the press plays, otherwise it pauses.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (!PlayerConstants.SONG_PAUSED) {
					Controls.pauseControl(context);
				} else {
					Controls.playControl(context);
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				Utils.Logd("TAG", "TAG: KEYCODE_MEDIA_NEXT");
				Controls.nextControl(context);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				Utils.Logd("TAG", "TAG: KEYCODE_MEDIA_PREVIOUS");
				Controls.previousControl(context);
				break;
			}
		} else if (intent.getAction().equals(
				"net.dravafen.papertrell.components.mediagallery.play")) {
			Controls.playControl(context);
		} else if (intent.getAction().equals(
				"net.dravafen.papertrell.components.mediagallery.pause")) {
			Controls.pauseControl(context);
		} else if (intent.getAction().equals(
				"net.dravafen.papertrell.components.mediagallery.next")) {
			Controls.nextControl(context);
		} else if (intent.getAction().equals(
				"net.dravafen.papertrell.components.mediagallery.delete")) {
			// The delete action stops the playback service instead of going through Controls.
			Intent i = new Intent(context, SongService.class);
			context.stopService(i);
		} else if (intent.getAction().equals(
				"net.dravafen.papertrell.components.mediagallery.previous")) {
			Controls.previousControl(context);
		} else if (intent.getAction().equals(
				"net.dravafen.papertrell.components.mediagallery.detail")) {
			Intent in = new Intent(context, AudioPlayerActivity.class);
			in.setAction("net.dravafen.papertrell.components.mediagallery.detail");
			// The context given to a receiver is not an activity, so starting one needs
			// FLAG_ACTIVITY_NEW_TASK; the detail action is carried on the new intent.
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(in);
		}

	}

	/**
	 * Returns the fully qualified name of this receiver's class.
	 */
	public String ComponentName()

	{
		return this.getClass().getName();
	}

}

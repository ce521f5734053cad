/*
 * Builds its only view in code: a VideoView with playback controls, fed from the string under
 * "videopath" in the BUNDLE_EXTRAS bundle. With no bundle or no path it finishes at once, without
 * showing anything.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

/**
 * Plays the video of a link (extra BundleExtra.videopath) full screen, and closes when it ends.
 */
public class VideoDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getBundleExtra(PapyrusConst.BUNDLE_EXTRAS);
		String videoPath = extras == null ? null : extras.getString("videopath");
		if (videoPath == null) {
			finish();
			return;
		}
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		// Finishing on completion closes the screen as soon as playback ends, with no user action.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// Uri.parse takes a local path or a network URL alike. Calling start before preparation
		// only marks the target state, and VideoView begins playing once prepared.
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.start();
	}
}

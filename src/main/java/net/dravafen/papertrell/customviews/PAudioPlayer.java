/*
 * Builds its screen in code, then prepares the player synchronously in onCreate and starts it at
 * once. The button toggles between pause and play, and showState relabels it after each change.
 */
package net.dravafen.papertrell.customviews;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Plays the audio file named by the extra "audioFileName", with a play/pause button; playing
 * stops when the screen closes.
 */
public class PAudioPlayer extends Activity {

	private MediaPlayer mediaPlayer;
	private Button btnPlayPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String audioFileName = getIntent().getStringExtra("audioFileName");

		LinearLayout llContent = new LinearLayout(this);
		llContent.setOrientation(LinearLayout.VERTICAL);
		llContent.setGravity(Gravity.CENTER);
		PTextView tvFileName = new PTextView(this, null);
		// Only the file's name is shown, and a missing extra shows nothing.
		tvFileName.setText(audioFileName == null ? "" : new File(audioFileName).getName());
		llContent.addView(tvFileName);
		btnPlayPause = new Button(this);
		btnPlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				else
					mediaPlayer.start();
				showState();
			}
		});
		llContent.addView(btnPlayPause);
		setContentView(llContent);

		try {
			// If creating, loading or preparing fails, the stack trace is printed and the button
			// is disabled.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(audioFileName);
			// prepare() blocks until the file is ready to play.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			btnPlayPause.setEnabled(false);
		}
		showState();
	}

	private void showState() {
		btnPlayPause.setText(mediaPlayer.isPlaying() ? "Pause" : "Play");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release the player can no longer be used, so nothing may call it once the screen
		// is destroyed.
		mediaPlayer.release();
	}
}

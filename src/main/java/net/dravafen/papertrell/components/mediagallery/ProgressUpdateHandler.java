/*
 * Moves each incoming message onto the UI thread of the screen in VideoPlayer.mContext, where the
 * current download listener redraws its loader with the progress for VideoPlayer.filePathKey.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import net.dravafen.papertrell.utils.DownloadHandler;

class ProgressUpdateHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {

	((Activity) VideoPlayer.mContext).runOnUiThread(new Runnable() {

	    public void run() {
		VideoPlayer.downloadClickListener.setProgress(DownloadHandler.getProgress(VideoPlayer.filePathKey));
	    }
	});

    }
}

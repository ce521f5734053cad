/*
 * Receives download results posted back through a ResultReceiver and shows a download-failed toast
 * when a result with code 190 carries a false downloadStatus. Every result, whatever its code,
 * also sends message 1 to the handler given at construction.
 */
package net.dravafen.papertrell.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.Utils;

/**
 * The DownloadResultReceiver extends from ResultReceiver Its a type of custom
 * receiever, which receives data from another thread.
 */
public class DownloadResultReceiver extends ResultReceiver {

    private static final int SHOW_DOWNLOAD_FAILED = 1;
    private Handler handler;
    /**
     * Static, so the application context of the most recently constructed receiver is used by all
     * instances and by updateHandler.
     */
    private static Context mContext;

    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SHOW_DOWNLOAD_FAILED) {
                Utils.showToast(mContext, mContext.getResources().getString(R.string.bs_util_download_failed));
            }
        }
    };

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        // Both resultData and mContext are checked, so a missing bundle or a null context skips
        // the toast instead of failing.
        if (resultCode == 190 && resultData != null && mContext != null) {
            boolean isSuccess = resultData
                    .getBoolean("downloadStatus");
            if (!isSuccess) {
                updateHandler.sendEmptyMessage(SHOW_DOWNLOAD_FAILED);
            }
        }
    }

    public DownloadResultReceiver(Handler handler, Context mContext) {
        super(handler);
        this.handler = handler;
        DownloadResultReceiver.mContext = mContext != null ? mContext.getApplicationContext() : null;
    }

}

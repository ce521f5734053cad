/*
 * Downloads one book or sample archive over HTTP on a background thread, writing it to disk while
 * computing its MD5 and reporting percent progress to a NotificationHelper. onPreExecute posts the
 * notification, doInBackground streams the data and publishes progress, onProgressUpdate forwards
 * it, and onPostExecute removes the notification. The listener supplies the TitleObject being
 * downloaded, receives status changes through updateFileData, and gets the outcome through its
 * four-argument onFileDownload. The file is kept only when its MD5 matches the expected hash given
 * to the constructor.
 */
package net.dravafen.papertrell.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

import org.apache.commons.codec.binary.Hex;

/**
 * This class downloads the book files in a background thread and also display's
 * the status of the book file.Also once files are downloaded it calls
 * "onFileDownload" defined in the activity
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, String> {

    private OnFileDownloadListener fileDownloadListener;
    private String fileName;
    private String fileHash;
    private NotificationHelper mNotificationHelper;
    private boolean isSample;
    private Context context;

    /**
     * The NotificationHelper is built here, so its notification id is taken when the task is
     * constructed, before execute is called.
     */
    public DownloadFileAsync(Context activity, String fileName,
                             String fileHash, OnFileDownloadListener listener, boolean downloadSample) {
        this.context = activity;
        this.fileName = fileName;
        this.fileHash = fileHash;
        this.fileDownloadListener = listener;
        mNotificationHelper = new NotificationHelper(context);
        this.isSample = downloadSample;
    }

    public OnFileDownloadListener getFileDownloadListener() {
        return this.fileDownloadListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // getCurrentFileObject is read again at each step of doInBackground, so the title shown
        // here is the one whose status and path get updated only while the listener keeps
        // returning the same object.
        mNotificationHelper.createNotification(fileDownloadListener
                .getCurrentFileObject());
    }

    @SuppressLint("NewApi")
	@Override
    protected String doInBackground(String... aurl) {
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(aurl[0]);
            CustomLog.writeCustomLog("OnFileDownloadListener, url --> "+url);
            conn = (HttpURLConnection) url.openConnection();
            // The 15 second limit applies to the connect phase and to each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoInput(true);
            conn.connect();
            // getContentLength returns -1 when the server sends no length, which turns off
            // progress reporting in the loop below.
            int lenghtOfFile = conn.getContentLength();
            is = conn.getInputStream();
            input = new BufferedInputStream(is);
            String bookappdir;
            File dir;
            // Full books and samples go under the same title directory but in subfolders named by
            // different checksums, as in base/titleID/bookChecksum versus
            // base/titleID/sampleChecksum, so both can exist side by side.
            if (!isSample) {
                String bookDir = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + this.fileDownloadListener.getCurrentFileObject().getTitleID() + File.separator + this.fileDownloadListener.getCurrentFileObject().getBookChecksum();
                // checking the directory existence in sdcard
                dir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, this.fileDownloadListener.getCurrentFileObject().getTitleID() + File.separator + this.fileDownloadListener.getCurrentFileObject().getBookChecksum());
            } else {
                String bookDir = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + this.fileDownloadListener.getCurrentFileObject().getTitleID() + File.separator + this.fileDownloadListener.getCurrentFileObject().getSampleTitleChecksum();
                // checking the directory existence in sdcard
                dir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, this.fileDownloadListener.getCurrentFileObject().getTitleID() + File.separator + this.fileDownloadListener.getCurrentFileObject().getSampleTitleChecksum());
            }
            Log.v("Check", "Check -- 6 " + dir.exists());
            // mkdirs creates any missing parent folders as well; its result is not checked here.
            if (dir.exists() == true) {
                bookappdir = dir.getAbsolutePath();
            } else {
                dir.mkdirs();
                bookappdir = dir.getAbsolutePath();
            }
            CustomLog.writeCustomLog("OnFileDownloadListener, bookappdir --> "+bookappdir);
            // Creating output stream with file name and directory
            File f = new File(bookappdir, fileName);
            String filePath = f.getAbsolutePath();
            Log.v("Check", "Check -- 9 " + filePath);
            CustomLog.writeCustomLog("OnFileDownloadListener, filePath --> "+filePath);
            // Opening the stream truncates any earlier file of the same name in this directory.
            output = new FileOutputStream(f);
            Log.v("Check", "Check -- 10 ");
            // Creating MD5 class to get md5 value of downloading zip file
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Each read fills at most 51200 bytes; every chunk is written to the file and fed to
            // the digest in the same order, so the hash covers exactly the bytes saved.
            byte data[] = new byte[1024 * 50];
            long total = 0;
            // Status 1 and the zip path are stored and persisted through updateFileData before any
            // data arrives, so the record already points at the file while it is still partial.
            this.fileDownloadListener.getCurrentFileObject()
                    .setDownloadStatus(1);
            this.fileDownloadListener.getCurrentFileObject().setZipFilePath(
                    filePath);
            this.fileDownloadListener.updateFileData();
            int count = 0;

            // The loop ends when the stream returns -1; chunks read after the listener reports
            // cancellation are not counted, written or hashed.
            while ((count = input.read(data)) != -1) {
                if (!this.fileDownloadListener.getIsDownloadCancelled()) {
                    total += count;
                    if (lenghtOfFile >= 0) {
                        // total is a long, so total * 100 cannot overflow on large files; for
                        // example 512000 of 2048000 bytes gives 25.
                        int progress = (int) (total * 100 / lenghtOfFile);
                        publishProgress(progress);
                    }
                    output.write(data, 0, count);
                    digest.update(data, 0, count);
                } else {
                    conn.disconnect();
                }
            }

            byte[] md5sum = digest.digest(); // Digesting the zip file into
            // string format

            String md5String = new String(Hex.encodeHex(md5sum));
            Log.v("MD5", "MD5 " + md5String);
            Log.v("MD5", "fileHash " + fileHash);
            System.out.println("MD5      : " + md5String);// printing md5 value
            System.out.println("MD5 in DB: " + fileHash);
            // The streams are closed before the hash check so the whole file is on disk before its
            // path is handed to the listener.
            output.flush();
            output.close();
            input.close();
            is.close();
            // Hex.encodeHex yields lowercase digits, so the comparison ignores case to accept an
            // uppercase stored hash. On a match status 3 is persisted and the path is passed on;
            // on a mismatch the file is deleted and the listener gets a null path.
            if (md5String.equalsIgnoreCase(fileHash) == true) {
                this.fileDownloadListener.getCurrentFileObject()
                        .setDownloadStatus(3);
                this.fileDownloadListener.updateFileData();

                this.fileDownloadListener.onFileDownload(filePath, true,
                        this.fileDownloadListener.getIsActivityActive(), isSample);
            } else {
                f.delete();
                this.fileDownloadListener.onFileDownload(null, false,
                        this.fileDownloadListener.getIsActivityActive(), isSample);
            }
        } catch (Exception e) {
            // Any exception, including a timeout or a failed connection, is reported to the
            // listener as a failure with a null path.
            Log.v("Check", "Check -- 11 " + e.getMessage());
            e.printStackTrace();
            this.fileDownloadListener.onFileDownload(null, false,
                    this.fileDownloadListener.getIsActivityActive(), isSample);
        } finally {
            // These closes also cover the exception path, where the explicit closes above were
            // skipped.
            FileUtils.closeQuietly(output);
            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private void showToast() {
        Toast.makeText(context, "Please Check network connectivity",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Utils.Logd("ANDRO_ASYNC", "ANDRO_ASYNC progress:" + progress[0]);
        // Each published percentage goes to the notification, which also records it in the shared
        // progress map.
        mNotificationHelper.progressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(String unused) {
        // completed removes this download's notification and its entry in the shared progress map.
        cancel(true);
        mNotificationHelper.completed();
    }

}

/*
 * Static helpers for the audio player: checking whether a service is running, loading embedded or
 * default album art, formatting playback times and testing the platform level for notification and
 * lock-screen features. getAlbumart and getBlurThumbNail read PlayerConstants, so SONGS_LIST,
 * SONG_NUMBER and SDCARDPath must be set before they are called.
 */
package net.dravafen.papertrell.components.mediagallery.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.util.List;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.utils.BlurBitmap;

public class UtilFunctions {

	static String LOG_CLASS = "UtilFunctions";

	/**
	 * Scans every running service reported by ActivityManager and matches the fully qualified
	 * class name exactly; returns false when none matches.
	 */
	public static boolean isServiceRunning(String serviceClassName,Context context ) {
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    final List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

	    for (RunningServiceInfo runningServiceInfo : services) {
	        if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
	            return true;
	        }
	    }
	    return false;
	}

	@SuppressLint("NewApi")
	public static Bitmap getAlbumart(String path) {
		Bitmap bitmap = null;

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
		ContentData audio = PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER);

		String imgPath = "";
		// Prefer the downloaded copy in the user data folder when it exists
		if ((audio.downloadUrl != null) && (!audio.downloadUrl.equalsIgnoreCase(""))
			&& (new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/" + "UserData" + "/" + audio.url).exists())) {
			imgPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID  + "/" + "UserData" + "/" + audio.url;
		} else {
			// Otherwise the song is read from path followed directly by url, so path must end with
			// a separator.
			imgPath = path + audio.url;
		}
		mmr.setDataSource(imgPath);
		byte[] data = mmr.getEmbeddedPicture();

		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		}
		return null;
		} finally {
			// The retriever is released on every exit, including when setDataSource throws, and
			// any failure while releasing is ignored.
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null rather than throwing when decoding the default image fails, including on an
	 * Error such as running out of memory.
	 */
	public static Bitmap getDefaultAlbumArt(Context context) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_default, options);
		} catch (Error ee) {
		} catch (Exception e) {
		}
		return bm;
	}

	/**
	 * Pads minutes and seconds to two digits and shows hours, unpadded, only when non-zero: 65000
	 * ms gives "01:05"; 3725000 ms splits into 1 h, 2 min, 5 s and gives "1:02:05".
	 */
	public static String getDuration(long milliseconds) {

		long sec = (milliseconds / 1000) % 60;
		long min = (milliseconds / (60 * 1000)) % 60;
		long hour = milliseconds / (60 * 60 * 1000);

		String s = (sec < 10) ? "0" + sec : "" + sec;
		String m = (min < 10) ? "0" + min : "" + min;
		String h = "" + hour;

		String time = "";
		if (hour > 0) {
			time = h + ":" + m + ":" + s;
		} else {
			time = m + ":" + s;
		}
		return time;
	}

	/**
	 * Same split as getDuration but with unit letters: 65000 ms gives "01 M 05 S", 3725000 ms
	 * gives "1 H 02 M 05 S".
	 */
	public static String getDurationinFormat(long milliseconds) {

		long sec = (milliseconds / 1000) % 60;
		long min = (milliseconds / (60 * 1000)) % 60;
		long hour = milliseconds / (60 * 60 * 1000);

		String s = (sec < 10) ? "0" + sec : "" + sec;
		String m = (min < 10) ? "0" + min : "" + min;
		String h = "" + hour;

		String time = "";
		if (hour > 0) {
			time = h + " H " + m + " M " + s + " S";
		} else {
			time = m + " M " + s + " S";
		}
		return time;
	}

	public static boolean currentVersionSupportBigNotification() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			return true;
		}
		return false;
	}

	public static boolean currentVersionSupportLockScreenControls() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes an image found relative to PlayerConstants.SDCARDPath and returns the copy
	 * BlurBitmap.fastblur makes from it with the value 8.
	 */
	public static Bitmap getBlurThumbNail(String path,Context mContext) {
		Bitmap bitmap_bg=BitmapFactory.decodeFile(PlayerConstants.SDCARDPath+path);
		Bitmap mBackground = BlurBitmap.fastblur(bitmap_bg, 8,mContext);
		return mBackground;
	}
}

/*
 * Holds the audio player's shared, mutable state as static fields that receivers, services and
 * activities read and assign directly: the song lists, the current song's index, play and pause
 * flags, timing values and the handlers used to post UI updates. There are no methods.
 */
package net.dravafen.papertrell.components.mediagallery.util;

import android.os.Handler;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class PlayerConstants {
	public static ArrayList<ContentData> SONGS_LIST = new ArrayList<ContentData>();
	public static ArrayList<ContentData> SONGS_ALBUM_LIST = new ArrayList<ContentData>();

	public static int SONG_NUMBER = 0;
	public static int SONG_INDEX = 0;
	/**
	 * Starts true, so the first play/pause toggle from a media button plays rather than pauses.
	 */
	public static boolean SONG_PAUSED = true;
	public static boolean SONG_CHANGED = false;
	public static boolean SONG_PLAYING = false;
	public static String CURRENTLY_PLAYING_BOOK_ID = "";
	public static int forwardTime = 30000;
	public static int backwardTime = 30000;
	
	public static int SAVE_PROGRESS_AT_EVERY=30000;
	public static int SONG_LAST_SAVED=0;
	public static boolean SONG_PAUSED_BY_USER=false;
	public static String MG03_LAST_PLAYED="MG03_LAST_PLAYED";
	public static int SONG_PAUSED_POSITION;
	public static Handler PROGRESSBAR_HANDLER;
	public static Handler PLAY_PAUSE_HANDLER;
	public static Handler SONG_CHANGE_HANDLER;
	public static Handler FORWARD_BACKWARD_HANDLER;
	
	public static ContentData CURRENT_SONG=null;
	
	/**
	 * Built once, when the class is first loaded, from the PapyrusConst values at that moment;
	 * later changes to the current book id or checksum do not alter it.
	 */
	public static String SDCARDPath=PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/";

}

/*
 * Configures the Morse code component and then hands over to MorseCodeList. onCreate reads the
 * component properties into public statics, creates this instance's message table and seeds it
 * with defaults. Only after that does it call super.onCreate, so everything that runs from there
 * finds the statics and the table ready. MorseCodeMessage reads the same statics for its header
 * and table.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeList;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * The Morse code component: reads its properties into the statics MorseCodeList and
 * MorseCodeMessage style themselves with, makes the message table MA07_<instanceId> (pk, text,
 * editable) and fills it once with the book's "DefaultMessages" ('#'-separated, not editable), then
 * shows the list.
 */
public class MA07 extends MorseCodeList {

	/**
	 * Static, so MorseCodeMessage, opened later, can read the table name and header styling
	 * without being passed them.
	 */
	public static String MA07_TABLE_NAME, MA07_BACKGROUND_IMAGE, MA07_HEADER_IMAGE, MA07_HEADER_TITLE,
			MA07_SHOW_HEADER_TITLE;
	public static int MA07_HEADER_TEXT_COLOR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ComponentData componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties(
				"/sections/section[@name='ComponentProperties']/properties", componentData);
		// A missing or empty property list gives an empty map, so every property takes its
		// default.
		HashMap<String, String> mapProperties = propertymaplist != null && propertymaplist.size() > 0
				? propertymaplist.get(0) : new HashMap<String, String>();
		MA07_HEADER_TITLE = Utils.getKeyValue(mapProperties, "HeaderText", "");
		MA07_SHOW_HEADER_TITLE = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
		MA07_HEADER_TEXT_COLOR = TextUtils.parseStringToColor(
				Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
		MA07_HEADER_IMAGE = Utils.getKeyValue(mapProperties, "HeaderBackground", "#336699");
		MA07_BACKGROUND_IMAGE = Utils.getKeyValue(mapProperties, "BgImage", "#ffffff");

		// E.g. instance id "ab-12" gives the table MA07_ab12.
		MA07_TABLE_NAME = "MA07_" + TextUtils.replaceWith(componentData.getInstanceID(), "-", "");
		DBProcessor dbProcessor = new DBProcessor(this, 1);
		dbProcessor.executeDBManagement("CREATE TABLE IF NOT EXISTS '" + MA07_TABLE_NAME
				+ "' ('pk' INTEGER PRIMARY KEY AUTOINCREMENT, 'text' TEXT NOT NULL, 'editable' TEXT)");
		Cursor c = dbProcessor.getAllEntries(MA07_TABLE_NAME, null);
		// Seeds only an empty table, so defaults are written on the first open and again whenever
		// the table has been emptied.
		if (c.getCount() == 0) {
			// E.g. "SOS# Help ##Hi" splits into "SOS", " Help ", "" and "Hi". The blank one is
			// skipped and the rest are trimmed, giving three rows.
			for (String message : Utils.getKeyValue(mapProperties, "DefaultMessages", "", true).split("#")) {
				if (!message.trim().equals("")) {
					ContentValues values = new ContentValues();
					values.put("text", message.trim());
					// Seeded rows are stored as "false", unlike rows saved by MorseCodeMessage,
					// which are stored as "true".
					values.put("editable", "false");
					dbProcessor.insert(MA07_TABLE_NAME, null, values);
				}
			}
		}
		c.close();
		dbProcessor.closeDB();
		// Runs last, once the statics and the seeded table are in place.
		super.onCreate(savedInstanceState);
	}
}

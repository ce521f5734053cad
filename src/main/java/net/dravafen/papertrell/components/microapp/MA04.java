/*
 * Keeps a two-level checklist in a per-instance SQLite table: the top level lists rows with an
 * empty GroupID, and an item carries its group's UID in GroupID. The field groupID holds the level
 * on screen, "" for the top. A tap on a group or Back changes it, and bindList reloads arrRows,
 * the list the adapter wraps, from the table. Adding and renaming go through MA04AddNew and come
 * back through onActivityResult, while ticking and deleting write the table here. Every change is
 * followed by bindList, and all but delete also open an MA04Alert message.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * The checklist component: groups at the top level, the items of a group inside it. "+" adds a group
 * or an item through MA04AddNew, a tap opens a group or ticks an item, a long press offers Edit and
 * Delete. Rows live in MA04_<instanceId> of PapertrellExtras.sqlite.
 */
public class MA04 extends Activity {

	public static String MA04_TABLE_NAME;
	public static String headerImage, showHeaderTitle = "false";

	/**
	 * ADD_NEW and EDIT are request codes for MA04AddNew, while MENU_EDIT and MENU_DELETE are
	 * context menu item ids. Their equal values never meet, because the two sets are checked in
	 * different callbacks.
	 */
	private static final int ADD_NEW = 1, EDIT = 2, MENU_EDIT = 1, MENU_DELETE = 2;

	private Context mContext;
	private DBProcessor dbProcessor;
	private ListView lvContent;
	private PTextView tvHeader;
	/**
	 * groupID is "" at the top level and the UID of the open group otherwise; groupName is that
	 * group's Name, shown in the header.
	 */
	private String headerTitle, groupID = "", groupName;
	private int headerTxtColor;
	/**
	 * Rows of the level on screen, one map of column name to string value per row. The adapter is
	 * built on this same list, so bindList clears and refills it in place.
	 */
	private ArrayList<HashMap<String, String>> arrRows = new ArrayList<HashMap<String, String>>();
	/**
	 * Stored by the long-click listener just before the menu opens, so onCreateContextMenu and
	 * onContextItemSelected both act on the pressed row.
	 */
	private int currLongPressPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ma02);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		mContext = this;
		ComponentData componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		// Must run before the header image is set below, because it fills the static headerImage.
		parseProperties(componentData);

		// The instance id with its dashes removed, e.g. instance "ab-12" gives the table
		// MA04_ab12.
		MA04_TABLE_NAME = "MA04_" + TextUtils.replaceWith(componentData.getInstanceID(), "-", "");
		dbProcessor = new DBProcessor(mContext, 1);
		// IsChecked starts as 'FALSE' for any row inserted without it.
		dbProcessor.executeDBManagement("CREATE TABLE IF NOT EXISTS '" + MA04_TABLE_NAME
				+ "' ('UID' TEXT PRIMARY KEY NOT NULL, 'IsGroup' TEXT, 'Name' TEXT, 'GroupID' TEXT,"
				+ " 'CanEdit' TEXT, 'CanDelete' TEXT, 'IsChecked' TEXT DEFAULT 'FALSE')");

		tvHeader = (PTextView) findViewById(R.id.tvHeader);
		BitmapUtils.setHeaderImage(mContext, headerImage, (ImageView) findViewById(R.id.ivHeader), null);
		BitmapUtils.setheadershadowImg(mContext, (ImageView) findViewById(R.id.ivheaderShadow));
		lvContent = (ListView) findViewById(R.id.lvSavedTemplates);
		lvContent.setOnItemClickListener(onItemClick);
		lvContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				currLongPressPos = pos;
				lvContent.showContextMenu();
				// Returning true consumes the long press, so the menu opens only from here, after
				// currLongPressPos has been stored.
				return true;
			}
		});
		registerForContextMenu(lvContent);
		findViewById(R.id.btnAddNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddNew(null, ADD_NEW);
			}
		});
		bindList();
	}

	private void parseProperties(ComponentData componentData) {
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties(
				"/sections/section[@name='ComponentProperties']/properties", componentData);
		// A missing or empty property list falls back to an empty map, so every property below
		// takes its default.
		HashMap<String, String> mapProperties = propertymaplist != null && propertymaplist.size() > 0
				? propertymaplist.get(0) : new HashMap<String, String>();
		headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
		showHeaderTitle = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
		headerTxtColor = TextUtils.parseStringToColor(
				Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
		headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground", "#336699");
		BitmapUtils.setBackgroundImage(mContext, Utils.getKeyValue(mapProperties, "BgImage", "#ffffff"),
				(ImageView) findViewById(R.id.ivBG), null);
	}

	/** Loads the groups (groupID "") or the items of the open group. */
	private void bindList() {
		// The header shows the component title at the top level and the group's name inside a
		// group.
		TextUtils.setHeaderTextProperties(tvHeader, headerTxtColor, groupID.equals("") ? headerTitle : groupName,
				DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);
		arrRows.clear();
		dbProcessor.openDbIfClosed();
		// With groupID "" this selects the rows of the top level; inside a group it selects that
		// group's items. Ordering by rowid keeps insertion order.
		Cursor c = dbProcessor.myDb.rawQuery("select * from '" + MA04_TABLE_NAME
				+ "' where GroupID = ? order by rowid", new String[] { groupID });
		while (c.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.getString(i));
			}
			arrRows.add(row);
		}
		c.close();
		dbProcessor.closeDB();
		lvContent.setAdapter(new CheckListAdapter());
		PTextView tvEmpty = (PTextView) findViewById(R.id.tvemptyview);
		tvEmpty.setText(groupID.equals("") ? "Tap [+] to add a group" : "Tap [+] to add an item");
		tvEmpty.setVisibility(arrRows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			HashMap<String, String> row = arrRows.get(pos);
			// IsGroup is compared ignoring case, so "true" and "TRUE" both mark a group; anything
			// else, null included, is an item.
			if ("TRUE".equalsIgnoreCase(row.get("IsGroup"))) {
				groupID = row.get("UID");
				groupName = row.get("Name");
			} else {
				// A null IsChecked counts as unchecked, so the first tap on such an item checks
				// it.
				boolean check = !"TRUE".equalsIgnoreCase(row.get("IsChecked"));
				ContentValues values = new ContentValues();
				values.put("IsChecked", check ? "TRUE" : "FALSE");
				update(values, row.get("UID"));
				// E.g. ticking an unchecked item stores "TRUE" and opens the "checkItem" alert.
				showAlert(check ? "checkItem" : "uncheckItem");
			}
			// Runs in both branches: it opens the tapped group's items or redraws the ticked item.
			bindList();
		}
	};

	private void update(ContentValues values, String uid) {
		dbProcessor.openDbIfClosed();
		dbProcessor.myDb.update(MA04_TABLE_NAME, values, "UID = ?", new String[] { uid });
		dbProcessor.closeDB();
	}

	/** Opens MA04AddNew for a new row of this level, or (row given) to rename that row. */
	private void startAddNew(HashMap<String, String> row, int requestCode) {
		// Names of every row on this level, each followed by "~", e.g. "Milk" and "Eggs" give
		// "Milk~Eggs~".
		StringBuilder names = new StringBuilder();
		for (HashMap<String, String> each : arrRows) {
			names.append(each.get("Name")).append("~");
		}
		HashMap<String, String> mapExtraDatas = new HashMap<String, String>();
		mapExtraDatas.put("AddnewNames", names.toString());
		// "true" only at the top level, "false" inside a group.
		mapExtraDatas.put(MA04AddNew.ADD_GROUP, String.valueOf(groupID.equals("")));
		mapExtraDatas.put("GroupID", groupID);
		// For EDIT the row's Name and UID go along; for ADD_NEW they are absent.
		if (row != null) {
			mapExtraDatas.put("Name", row.get("Name"));
			mapExtraDatas.put("UID", row.get("UID"));
		}
		Bundle extras = new Bundle();
		extras.putSerializable(MA04AddNew.MAP_CHECK_LIST_DATA_KEY, mapExtraDatas);
		startActivityForResult(new Intent(mContext, MA04AddNew.class).putExtra("extras", extras), requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			bindList();
			// The kind comes from the level still on screen, e.g. an edit confirmed inside a group
			// gives "updateItem". Any result other than RESULT_OK leaves the list as it is.
			String kind = groupID.equals("") ? "Group" : "Item";
			showAlert((requestCode == ADD_NEW ? "add" : "update") + kind);
		}
	}

	private void showAlert(String message) {
		Bundle bundle = new Bundle();
		bundle.putString(MA04Alert.ALERT_MESSAGE_KEY, message);
		startActivity(new Intent(mContext, MA04Alert.class).putExtra("BundleExtra", bundle));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		HashMap<String, String> row = arrRows.get(currLongPressPos);
		// Only an explicit "FALSE", in any case, hides an entry. A null flag keeps it shown, and a
		// row with both flags "FALSE" gets an empty menu.
		if (!"FALSE".equalsIgnoreCase(row.get("CanEdit")))
			menu.add(0, MENU_EDIT, 0, "Edit");
		if (!"FALSE".equalsIgnoreCase(row.get("CanDelete")))
			menu.add(0, MENU_DELETE, 1, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		HashMap<String, String> row = arrRows.get(currLongPressPos);
		if (item.getItemId() == MENU_EDIT) {
			startAddNew(row, EDIT);
		} else if (item.getItemId() == MENU_DELETE) {
			dbProcessor.openDbIfClosed();
			// Matches the row itself and every row whose GroupID is its UID, so deleting a group
			// deletes its items with it.
			dbProcessor.myDb.delete(MA04_TABLE_NAME, "UID = ? or GroupID = ?",
					new String[] { row.get("UID"), row.get("UID") });
			dbProcessor.closeDB();
			bindList();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only at the top level; inside a group it returns to the group
		// list.
		if (groupID.equals("")) {
			super.onBackPressed();
		} else {
			groupID = "";
			bindList();
		}
	}

	private class CheckListAdapter extends ArrayAdapter<HashMap<String, String>> {

		CheckListAdapter() {
			// Built on arrRows itself, so it shows exactly the rows bindList loaded.
			super(mContext, R.layout.ma06_table_item, arrRows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated only when no recycled view is given. Every field below is set for each
				// row, because a recycled view keeps the previous row's values.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.ma06_table_item, parent, false);
			}
			HashMap<String, String> row = getItem(position);
			((PTextView) convertView.findViewById(R.id.tvCaption)).setText(row.get("Name"));
			convertView.findViewById(R.id.tvSubCaption).setVisibility(View.GONE);
			ImageView ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
			// Groups show an arrow; items show a checked or unchecked box according to IsChecked.
			if ("TRUE".equalsIgnoreCase(row.get("IsGroup"))) {
				ivArrow.setImageResource(R.drawable.tab_arrow);
			} else {
				ivArrow.setImageResource("TRUE".equalsIgnoreCase(row.get("IsChecked"))
						? R.drawable.check_item : R.drawable.uncheck_item);
			}
			// The overlay shows on odd positions only, e.g. rows 1 and 3 but not 0 and 2.
			convertView.findViewById(R.id.falternateColors).setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}

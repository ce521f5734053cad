/*
 * Builds a two-tab picker in code. onCreate flattens the contents JSON into arrContents, reads
 * bookmarks into two parallel lists, then lays out two tab buttons over one ListView. showList
 * swaps the ListView's adapter and records in showBookmarks which list is showing. The item click
 * listener reads that flag to pick which list the tapped position indexes. The activity ends right
 * after a single pick, with RESULT_OK and the chosen extras.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.dravafen.papertrell.utils.Utils;

/**
 * FF05's table of contents and bookmark list. The contents come from the page's getTOC() JSON
 * (extra contentjsonmessage: [{title, src, children}]), the bookmarks from FF05's table. A picked
 * chapter is returned as "src", a picked bookmark as "bookmarkcomponentId" and "bookmarkpercent".
 */
public class FF05TableContent extends Activity {

	private final ArrayList<TableContentData> arrContents = new ArrayList<TableContentData>();
	/** title and ComponentId of each bookmark, with its Percent at the same index */
	private final ArrayList<TableContentData> arrBookmarks = new ArrayList<TableContentData>();
	private final ArrayList<Float> arrBookmarkPercents = new ArrayList<Float>();
	/**
	 * Must always match the list in the adapter, because the click listener uses it to decide
	 * which list a position belongs to.
	 */
	private boolean showBookmarks = false;
	private ListView lvItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the brightness the reader has set (0..255).
		WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
		// The extra is on a 0..255 scale and window brightness on 0..1, so dividing by 255 maps
		// for example 127.5 to 0.5. With no extra, the default 255 gives full brightness 1.0.
		layoutpars.screenBrightness = getIntent().getFloatExtra("curBrightnessValue", 255) / 255;
		getWindow().setAttributes(layoutpars);

		try {
			// Malformed JSON throws JSONException, which is only printed. Entries added before the
			// failing element stay in arrContents, so the Contents tab can be partly filled or
			// empty.
			addContents(new JSONArray(getIntent().getStringExtra("contentjsonmessage")), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loadBookmarks();

		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llTabs = new LinearLayout(this);
		llTabs.addView(getTabButton("Contents", false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llTabs.addView(getTabButton("Bookmarks", true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llMain.addView(llTabs);
		lvItems = new ListView(this);
		// Height 0 with weight 1 lets the list take all the height left below the tab row.
		llMain.addView(lvItems, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(llMain);

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// position indexes whichever list showList last handed to the adapter. For
				// bookmarks the percent is read from the parallel list at that same position.
				if (showBookmarks) {
					data.putExtra("bookmarkcomponentId", arrBookmarks.get(position).src);
					data.putExtra("bookmarkpercent", arrBookmarkPercents.get(position).floatValue());
				} else {
					data.putExtra("src", arrContents.get(position).src);
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// Opens on the Contents tab. This must run after lvItems is created, since showList sets
		// its adapter.
		showList(false);
	}

	private Button getTabButton(String caption, final boolean bookmarks) {
		Button button = new Button(this);
		button.setText(caption);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showList(bookmarks);
			}
		});
		return button;
	}

	private void showList(boolean bookmarks) {
		showBookmarks = bookmarks;
		ArrayList<String> titles = new ArrayList<String>();
		for (TableContentData item : (bookmarks ? arrBookmarks : arrContents))
			titles.add(item.title);
		lvItems.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Adds the entries in reading order, each child after its parent and indented under it.
	 */
	private void addContents(JSONArray jsonArr, String indent) throws JSONException {
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject jsonEntry = jsonArr.getJSONObject(i);
			// The indent grows by four spaces per level, so a grandchild titled B shows as eight
			// spaces then B. A missing title or src throws JSONException and stops the walk.
			arrContents.add(new TableContentData(indent + jsonEntry.getString("title"), jsonEntry.getString("src")));
			// isNull is true both for an absent key and for an explicit null, so leaf entries may
			// either omit children or set it to null.
			if (!jsonEntry.isNull("children"))
				addContents(jsonEntry.getJSONArray("children"), indent + "    ");
		}
	}

	private void loadBookmarks() {
		// Bookmarks come newest first by DateTime. A null cursor leaves both bookmark lists empty.
		Cursor c = FF05.dbProcessor.executeQuery("SELECT ChapterTitle, BookmarkText, ComponentId, Percent FROM '"
				+ FF05.FF05_TABLE_NAME + "' ORDER BY DateTime DESC");
		if (c != null) {
			while (c.moveToNext()) {
				// The row text puts the chapter title above the bookmark text. Both lists get one
				// add in every iteration, so their indexes stay aligned.
				arrBookmarks.add(new TableContentData(c.getString(0) + "\n" + c.getString(1), c.getString(2)));
				arrBookmarkPercents.add(c.getFloat(3));
			}
			c.close();
		}
		Utils.Logd("FF05TableContent", "FF05TableContent bookmarks : " + arrBookmarks.size());
	}
}

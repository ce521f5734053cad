/*
 * Shows a form for adding a new group or item, or renaming an existing one, and saves the result
 * as an SQL statement through DBProcessor. onCreate reads a string map from the "extras" bundle,
 * binds views in init, assigns button ids in initListener and sizes the layout in setUI. It then
 * uses that map to choose group or item mode and add or edit mode. Save checks the trimmed text
 * against a "~"-separated list of existing names, runs an update or insert, sets the result code
 * and finishes. onDestroy closes the database if a save opened it.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA04AddNew extends Activity {

	/**
	 * Key under which the caller's HashMap of strings sits inside the "extras" bundle; the map
	 * supplies AddnewNames, addGroup, Name, UID and GroupID.
	 */
	public static final String MAP_CHECK_LIST_DATA_KEY = "extraDatas";
	public static final String ADD_GROUP = "addGroup";

	private RelativeLayout rlContainer;
	private PTextView tvHeader, tvTitle;
	private EditText etAddNew;
	private String oldText;
	private boolean addGroup, isEdit;

	private Context mContext;
	private ImageView ivHeader;
	private ImageView ivheaderShadow;
	private PTextView btnCancel, btnSave;
	private static final int BTN_CANCEL = 0;
	private static final int BTN_SAVE = 1;

	private HashMap<String, String> mapExtraDatas = new HashMap<String, String>();
	private String addGroupExtra, NameS;
	private DBProcessor dbProcessor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once instead of rebuilding its views, so the form only
		// runs from a fresh launch.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.add_new_check_list);

			Utils.setHardWareFlags(this.getWindow());
			DisplayUtils.setScreenConfiguration(this);
			mContext = this;
			mapExtraDatas = (HashMap<String, String>) getIntent()
					.getBundleExtra("extras").getSerializable(
							MAP_CHECK_LIST_DATA_KEY);

			NameS = mapExtraDatas.get("AddnewNames");
			addGroupExtra = mapExtraDatas.get(ADD_GROUP);
			init();
			initListener();
			setUI();

			// Only the text "true", in any case, selects group mode; a missing or different value
			// means item mode.
			addGroup = (addGroupExtra != null && addGroupExtra
					.equalsIgnoreCase("true"));
			
			if(MA04.showHeaderTitle.equalsIgnoreCase("true"))
			{
				tvHeader.setText(addGroup ? "ADD GROUP" : "ADD ITEM");
			}

			tvTitle.setText(addGroup ? "Add Group" : "Add Item");

			// A Name entry means an existing entry is being renamed: the field is prefilled, and
			// save issues an update instead of an insert.
			oldText = mapExtraDatas.get("Name");
			if (oldText == null)
				isEdit = false;
			else {
				etAddNew.setText(oldText);
				isEdit = true;
			}

			showKeyboard();
		}
	}

	private void init() {
		tvHeader = (PTextView) findViewById(R.id.tvHeader);
		tvTitle = (PTextView) findViewById(R.id.tvTitle);
		etAddNew = (EditText) findViewById(R.id.etAddNew);
		btnCancel = (PTextView) findViewById(R.id.btnCancel);
		btnSave = (PTextView) findViewById(R.id.btnSave);
		ivHeader = (ImageView) findViewById(R.id.ivHeader);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
		btnSave.setTypeFace(10);
		btnCancel.setTypeFace(5);
	}

	private void initListener() {
		// Replaces the layout ids with 0 and 1 so onBtnClicked can switch on these constants; this
		// must run after init, whose lookups rely on the layout ids.
		btnCancel.setId(BTN_CANCEL);
		btnSave.setId(BTN_SAVE);

		btnSave.setOnClickListener(onBtnClicked);
		btnCancel.setOnClickListener(onBtnClicked);
	}

	private void setUI() {
		BitmapUtils.setImageOrColor(mContext, ivHeader,
				MA04.headerImage, true, null);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		params.height = PapyrusConst.layoutHeights.getTopBarHeight();

		// The same params object is handed to tvHeader, so the header text also takes the top bar
		// height.
		tvHeader.setLayoutParams(params);

		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);

		LinearLayout.LayoutParams msparams = (LinearLayout.LayoutParams) rlContainer
				.getLayoutParams();
		// Tablets use 70 percent of the screen width, so a width of 1000 px gives 700; phones use
		// the full width.
		msparams.width = (int) (PapyrusConst.IS_TABLET ? PapyrusConst.SCREEN_WIDTH * .7
				: PapyrusConst.SCREEN_WIDTH);
		rlContainer.setLayoutParams(msparams);
	}

	private View.OnClickListener onBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case BTN_CANCEL:
				onCancelClicked();
				break;

			case BTN_SAVE:
				onSaveClicked();
				break;

			default:
				break;
			}
		}
	};

	private void onCancelClicked() {
		setResult(Activity.RESULT_CANCELED);
		finishActivity();
	}

	private void onSaveClicked() {

		String itemText = etAddNew.getText().toString().trim();

		// Saving an edit with unchanged text writes nothing and reports a cancel to the caller.
		if (isEdit && oldText.equals(itemText)) {
			setResult(Activity.RESULT_CANCELED);
			finishActivity();
		} else if (!itemText.equals("")) {
			// The duplicate check ignores case. With "Milk~Eggs", typing "eggs" shows the toast
			// and leaves the screen open for another try.
			String[] arraynameS = NameS.split("~");
			for (int i = 0; i < arraynameS.length; i++) {
				if (arraynameS[i].equalsIgnoreCase(itemText)) {
					Utils.showToast(mContext, "Already Exists!");
					return;
				}
			}

			// The database is opened only on the first real save, and onDestroy closes it.
			if (dbProcessor == null)
				dbProcessor = new DBProcessor(mContext, 1);

			// Escape single quotes so the text stays inside its SQL literal
			String sqlItemText = itemText.replace("'", "''");

			String query;

			if (isEdit) {
				query = "update '"
						+ MA04.MA04_TABLE_NAME
						+ "' set 'Name' = '"
						+ sqlItemText
						+ "' where UID = '"
						+ escapeSqlText(mapExtraDatas.get("UID"))
						+ "'";
			} else {

				String isGroup = addGroup ? "TRUE" : "FALSE";
				// Each new row gets a random UUID, and a missing GroupID is stored as an empty
				// string.
				String UID = UUID.randomUUID().toString();
				String GroupID = mapExtraDatas.get("GroupID");
				if (GroupID == null)
					GroupID = "";
				GroupID = escapeSqlText(GroupID);

				String canEdit = "TRUE";
				String canDelete = "TRUE";

				query = "insert into '"
						+ MA04.MA04_TABLE_NAME
						+ "' ('IsGroup','UID','Name','GroupID','CanEdit','CanDelete') values  "
						+ "('" + isGroup + "','" + UID + "','" + sqlItemText
						+ "','" + GroupID + "','" + canEdit + "','" + canDelete
						+ "')";
			}
			// The result is set to OK only after the statement has been handed to DBProcessor.
			dbProcessor.executeDBManagement(query);
			setResult(Activity.RESULT_OK);
			finishActivity();

		} else {
			Utils.showToast(mContext, "Cannot be empty!");
		}

	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Doubles each single quote so the value stays inside its quoted SQL literal; for example,
	 * Tom's becomes Tom''s.
	 */
	private static String escapeSqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbProcessor != null)
			dbProcessor.closeDB();
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
	}

	/**
	 * Asks for the soft keyboard to show whenever the window opens, so typing can start in the
	 * field right away.
	 */
	private void showKeyboard() {
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}

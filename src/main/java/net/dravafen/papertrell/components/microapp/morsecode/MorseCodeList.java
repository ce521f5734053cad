/*
 * Lists the Morse code messages stored in the MA07 table and lets the user open, add or delete
 * them. onCreate finds the views, styles the header, opens a DBProcessor and loads rows into
 * morseCodeItemList, which then backs the list adapter. onResume reloads from the database, so the
 * list is refreshed each time the screen comes back into view. A tap opens MorseCodeMessage with
 * that row's text, editable flag and id, and the add button opens it with no extras. A long press
 * offers Delete only for editable rows. Click, context-menu and adapter code all index
 * morseCodeItemList by list position.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.MA07;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/*
 * Screen for displaying Morse code list from database. 
 * There are two types of codes to display, editable from user and default/system generated.
 */

public class MorseCodeList extends PapyrusBaseLibraryActivity {
	
	//Resource Variables
	private Context mContext;
	private ListView lvMorseCodePresets;
	private MorseCodePresetsAdapter morseCodePresetsAdapter;
	/**
	 * Cleared and refilled in place rather than replaced, so each adapter built from it sees the
	 * same list object, and a list position maps directly to an index here.
	 */
	private ArrayList<MorseCodeItem> morseCodeItemList = new ArrayList<MorseCodeItem>();
	private FrameLayout flHeader;
	private ImageView ivHeader, ivBG;
	private PTextView tvHeaderTitle;
	private ImageButton btnAddNew;
	private DBProcessor dbProcessor;
	
	//Constants
	public static final int CONTEXTMENU_EDIT = 1;
	/**
	 * Used as the item id when Delete is added to the context menu, and matched again in
	 * onContextItemSelected.
	 */
	public static final int CONTEXTMENU_DELETE = 2;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance finishes at once instead of rebuilding its UI, so no saved state is
        // carried over.
        if(savedInstanceState!=null)
        {
			finish();
		}
        else
		{
        	setContentView(R.layout.morsecodelist);
        	DisplayUtils.setScreenConfiguration(this);
    		Utils.setHardWareFlags(getWindow());
            mContext = this;
            init();
            setAddNewBtnBG();
            initListener();
            setUI();
            configUI();
    		// Must run before populateMorseCodeList, which queries dbProcessor; initDB also stores
    		// the instance in the field itself.
    		dbProcessor = initDB(mContext);
    		// Makes a long press on a row call onCreateContextMenu with AdapterContextMenuInfo for
    		// that row.
    		registerForContextMenu(lvMorseCodePresets);
            populateMorseCodeList();
		}
    }
	
	/*
	 * Function for Initializing the resource variables
	 */
	private void init(){
		lvMorseCodePresets = (ListView)findViewById(R.id.lvMorseCodePresets);
		flHeader = (FrameLayout) findViewById(R.id.layoutheader);
		ivHeader = (ImageView) findViewById(R.id.ivheader);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);
		btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
	}
	
	/*
	 * Function for setting the start add new button's background image
	 */
	private void setAddNewBtnBG(){
		// Header text colours brighter than 130 get the hover drawable; a brightness of 130 or
		// less gets the plain one.
		if(ColorUtils.getBrightness(MA07.MA07_HEADER_TEXT_COLOR) > 130)
			btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card_hover));
		else
			btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
	}
	
	/*
	 * Function for setting the listeners
	 */
	private void initListener() 
	{
		lvMorseCodePresets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// The position is a valid index because the adapter is built on this same list in
				// the same order.
				final MorseCodeItem contextmenuitem = morseCodeItemList.get(position);
				
				Intent intent = new Intent(mContext, MorseCodeMessage.class);
				// Sends the row's text, its editable flag and its pk value, so the next screen
				// knows which stored message it was given.
				intent.putExtra("MessageToEdit", contextmenuitem.getCodeText());
				intent.putExtra("IsEditable", contextmenuitem.isEditable);
				intent.putExtra("MorseCodeMsgId", contextmenuitem.getId());
				startActivity(intent);
				
			}
		});
		btnAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launched without extras, unlike the item click above.
				startActivity(new Intent(mContext, MorseCodeMessage.class));
			}
		});
	}
	
	/*
	 * Function for setting the background, header image, header title properties.
	 */
	private void setUI() {
		Bundle budnle = new Bundle();
		// Caps the background bitmap width at 50 more than the display width; a width of 800 gives
		// 850.
		budnle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH+50);
		BitmapUtils.setBackgroundImage(mContext, MA07.MA07_BACKGROUND_IMAGE, ivBG, budnle);
		BitmapUtils.setHeaderImage(mContext, MA07.MA07_HEADER_IMAGE, ivHeader,null);
		DisplayUtils.setCurrentScreenDimension(mContext);
		// Title width is the display width minus 150; with a width of 800 the title gets 650.
		TextUtils.setHeaderTextProperties(tvHeaderTitle,
				MA07.MA07_HEADER_TEXT_COLOR, MA07.MA07_HEADER_TITLE,
				DisplayUtils.CURRENT_DISPLAY_WIDTH - 150,
				MA07.MA07_SHOW_HEADER_TITLE);
	}
	
	/*
	 * Function for Initializing the DBProcessor instance.
	 * @Param context passes the context. 
	 * @return returns the DBProcessor instance
	 */
	private DBProcessor initDB(Context context) {
		dbProcessor = new DBProcessor(context, 1);
		Utils.Logd("ma07Table : ", "ma07Table : " + MA07.MA07_TABLE_NAME);
		return dbProcessor;
	}
	
	/*
	 * Function to handle the user configured Ui parameters.
	 */
	private void configUI(){
		// Each cast assumes the view's parent type: FrameLayout for the button and header image,
		// LinearLayout for the header frame. A different parent in the layout file would throw
		// ClassCastException. All three views are given the top bar height.
		FrameLayout.LayoutParams btnAddNewParam;
		btnAddNewParam = (FrameLayout.LayoutParams)btnAddNew.getLayoutParams(); 
		btnAddNewParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		btnAddNew.setLayoutParams(btnAddNewParam);
		
		LinearLayout.LayoutParams layoutHeaderParam;
		layoutHeaderParam = (LinearLayout.LayoutParams)flHeader.getLayoutParams(); 
		layoutHeaderParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeader.setLayoutParams(layoutHeaderParam);
		
		FrameLayout.LayoutParams ivHeaderParam;
		ivHeaderParam = (FrameLayout.LayoutParams)ivHeader.getLayoutParams(); 
		ivHeaderParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(ivHeaderParam);
		
		if(PapyrusConst.IS_KINDLE)
			((Activity)mContext).getWindow().clearFlags(1024);
	}

	/*
	 * Function for creating a context menu on the list view	 
	 */

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position indexes morseCodeItemList, which matches the adapter order.
		final MorseCodeItem contextmenuitem = morseCodeItemList.get(info.position);
		
		// Default rows add no menu item, so only the toast appears and no delete can be chosen for
		// them.
		if(contextmenuitem.isEditable){
			menu.add(0, CONTEXTMENU_DELETE, 1, "Delete");
		}else{
			Utils.showToast(mContext, "Default items cannot be deleted");
		}
		
		
	}
	
	/*
	 * Function that handles item selection from the context menu	 
	 */

	public boolean onContextItemSelected(MenuItem item) {
		final int itemid = item.getItemId();
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final MorseCodeItem contextmenuitem = morseCodeItemList.get(info.position);
		
		String where ;
		switch(itemid)
		{
			case CONTEXTMENU_EDIT:
				break;
			case CONTEXTMENU_DELETE:
				where = "pk =" + " "  + contextmenuitem.getId();
				dbProcessor.delete(MA07.MA07_TABLE_NAME, where);
				// Reloads the list and rebuilds the adapter so the deleted row disappears from the
				// screen.
				populateMorseCodeList();
				break;
			default:
				break;
		}
		
		// Returns the superclass result whether or not a delete happened.
		return super.onContextItemSelected(item);
	}
	
	/*
	 * Morse Code item holding the Id, CodeText and editable properties
	 */

	class MorseCodeItem {
		/**
		 * Fields are package-visible; other code reads isEditable directly as well as through
		 * getEditable.
		 */
		int Id;
		String CodeText;
		boolean isEditable;

		public MorseCodeItem() {
		}

		public MorseCodeItem(int id, String codetext, boolean iseditable) {
			super();
			this.setId(id);
			this.setCodeText(codetext);
			this.isEditable = iseditable;
		}
		public void setId(int id) 
		{
			this.Id = id;
		}
		public int getId() 
		{
			return Id;
		}
		public void setCodeText(String codetext)
		{
			this.CodeText = codetext;
		}
		public String getCodeText()
		{
			return CodeText;
		}
		public void setEditable(boolean iseditable)
		{
			this.isEditable = iseditable;
		}
		public boolean getEditable()
		{
			return this.isEditable;
		}	
	}
	
	/*
	 * Function for resume
	 */
	protected void onResume() {
		// Reloading here shows messages added or changed in MorseCodeMessage once the user returns
		// to this screen.
		populateMorseCodeList();
		super.onResume();
	};

	/*
	 * Function for populating the Morse Code list from the database
	 */
	public void populateMorseCodeList() 
	{
		Cursor c = dbProcessor.getAllEntries(MA07.MA07_TABLE_NAME, null);
		
		// Reset the array list
		morseCodeItemList.clear();
		
		// moveToFirst is false for an empty result, so the list stays empty and an empty adapter
		// is still bound.
		if (c.moveToFirst()) 
		{
			do 
			{
				int Id = c.getInt(c.getColumnIndex("pk"));
				String codeText = c.getString(c.getColumnIndex("text"));
				// The editable column is read as text; parseBoolean returns true only for "true"
				// in any letter case, so null or any other value counts as a default row.
				boolean editable = Boolean.parseBoolean(c.getString(c.getColumnIndex("editable")));
				morseCodeItemList.add(new MorseCodeItem(Id, codeText, editable));
			} while (c.moveToNext());
		}
		// The cursor is closed before binding, since every value was already copied into
		// MorseCodeItem objects.
		c.close();
		bindMorseCodeList();
	}
	
	/*
	 * Function for binding the Morse Code adapter
	 * The function bind the morse code adapter to the Morse Code list
	 */
	public void bindMorseCodeList() 
	{
		// A new adapter is created on every reload but wraps the same list object.
		morseCodePresetsAdapter = new MorseCodePresetsAdapter(mContext,R.layout.morsecodelistitem,morseCodeItemList);
		lvMorseCodePresets.setAdapter(morseCodePresetsAdapter);
	}
	
	/*
	 * Morse Code list adapter
	 * Provides the list of morse codes that will be displayed in the list
	 */

	class MorseCodePresetsAdapter extends ArrayAdapter<MorseCodeItem> 
	{
		LayoutInflater inflater;
		int resourceId;
		/**
		 * One field shared by all rows and overwritten each time a row is inflated; it is used
		 * only during that inflation.
		 */
		private RelativeLayout.LayoutParams ivBGParam;

		public MorseCodePresetsAdapter(Context context, int textviewresourceid, List<MorseCodeItem> objects) 
		{
			super(context, textviewresourceid, objects);
			resourceId = textviewresourceid;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			View view = convertView;
			
			// Only newly inflated rows get their background height set; recycled rows already
			// carry it.
			if (convertView == null) 
			{
				view = inflater.inflate(resourceId, null);
				ImageView ivBg = (ImageView) view.findViewById(R.id.ivBackground);
				ivBGParam = (RelativeLayout.LayoutParams)ivBg.getLayoutParams(); 
				ivBGParam.height =PapyrusConst.layoutHeights.getMenuComponenentItemHeight() ;
				ivBg.setLayoutParams(ivBGParam);
			}

			// Bind the item on every call so recycled rows show the current item
			synchronized (view) 
			{
				MorseCodeItem item = getItem(position);
				PTextView txtItem = (PTextView) view.findViewById(R.id.txtItem);
				txtItem.setText(item.getCodeText());
				txtItem.setTypeFace(5);
				// Editable rows are drawn in white (#ffffff), default rows in light grey
				// (#cccccc); both colours are set on each bind so a recycled row never keeps the
				// wrong one.
				if (item.isEditable) 
				{
					txtItem.setTextColor(Color.parseColor("#ffffff"));
				}
				else 
				{
					txtItem.setTextColor(Color.parseColor("#cccccc"));
				}
			}
			return view;
		}
    }
}

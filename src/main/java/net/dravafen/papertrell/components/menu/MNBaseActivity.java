/*
 * Reads the current component data from a global, shows a loading dialog, and parses the settings
 * and then the menu rows on a worker thread. Each parse ends by posting a UI-thread callback:
 * setComponentUI after the settings, and setAdapter, after hiding the loader, once the rows are
 * done. Because both come from the same thread in that order, the UI is drawn before the list is
 * filled, and each callback returns early once the activity is finishing. Subclasses supply the
 * icon property key and the two render steps.
 */
package net.dravafen.papertrell.components.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Base for menu components: parses the component properties and the menu
 * objects on a background thread, then lets the subclass render them.
 */
public abstract class MNBaseActivity extends PapyrusBaseLibraryActivity{
	
	protected ComponentData componentData;
	protected String scTemplatePath = null;
	/**
	 * Filled on the worker thread and read on the UI thread only by callbacks posted after
	 * parsing.
	 */
	protected HashMap<String, String> mapPropertyList;
	protected String textcolor, bgImagePath,headerBackground,headerText,headerTextColor;
	protected String btnBackground;
	protected int menuItembgColor;
	protected int captionBackground;	
	protected String arrowImage = "";
	protected String menuTitle;
	protected boolean showHeaderText;
	protected Context mContext;
	protected int captionVisiblity = View.VISIBLE;
	protected String strCaptionVisibility;
	/**
	 * Appended to on the worker thread; it reaches the adapter only in setAdapter, after parsing
	 * ends.
	 */
	protected ArrayList<MenuList> menuList = new ArrayList<MenuList>();
	protected ProgressDialog pdLoader;
	protected String instanceId;
	protected Drawable drSelectedItemColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		
		initialize();
		// Shown before the worker starts and hidden only once the rows are ready.
		pdLoader = new ProgressDialog(mContext);
		pdLoader.setMessage(getResources().getString(R.string.loader_msg_loading));
		pdLoader.show();
		
		// Settings are parsed before rows, so setComponentUI is queued ahead of setAdapter.
		new Thread(new Runnable() {
		    public void run() {
				parseComponentProperties();
				parseMenuItem();
		    }
	    }).start();
	}

	private void initialize() {
		mContext = this;
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		// MN04 uses this value as the key of its tracked events.
		instanceId = getIntent().getStringExtra("instnaceId");
	}
	
	private void parseComponentProperties() {
		String exp = "/sections/section[@name='ComponentProperties']/properties";
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties(exp, componentData);
		// Only the first properties map is used. If none is found, every setting keeps its field
		// default and setComponentUI is still posted.
		if(propertymaplist != null && propertymaplist.size() > 0){
			mapPropertyList = propertymaplist.get(0);
			scTemplatePath = Utils.getKeyValue(mapPropertyList, "Template", "");
			textcolor = Utils.getKeyValue(mapPropertyList, "ButtonTextColor",
					"#ffffff");
			btnBackground = Utils.getKeyValue(mapPropertyList,
					"ButtonBackground", "#cccccc");
			arrowImage = Utils.getKeyValue(mapPropertyList, "menuItemArrow", "");
			bgImagePath = Utils.getKeyValue(mapPropertyList, "BgImage", "");
			headerBackground = Utils.getKeyValue(mapPropertyList, "HeaderBackground","");
			menuTitle = Utils.getKeyValue(mapPropertyList, "MenuTitle", "");
			headerText = Utils.getKeyValue(mapPropertyList, "HeaderText", "");
			headerTextColor = Utils.getKeyValue(mapPropertyList, "HeaderTextColor","#ffffff");
			// Boolean.parseBoolean ignores case, so "True" and "true" both enable the title and
			// any other value disables it.
			showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList,"ShowHeaderText", "False"));
			strCaptionVisibility = Utils.getKeyValue(mapPropertyList, "CaptionVisibility", "");
			try {
				captionBackground = Color.parseColor(Utils.getKeyValue(mapPropertyList, "CaptionBackground", "#00ffffff"));
			} catch (Exception e) {
				captionBackground = Color.TRANSPARENT;
			}
			
			
			// Only the exact value "hidden" changes caption visibility, to INVISIBLE.
			if (strCaptionVisibility.equals("hidden"))
					captionVisiblity = View.INVISIBLE;
			// A '#' value is a colour, e.g. "#cccccc" gives opaque light grey; an invalid colour
			// or an image path leaves the item background transparent.
			if (btnBackground.startsWith("#")) {
				try {
					menuItembgColor = Color.parseColor(btnBackground);
				} catch (IllegalArgumentException e) {
					menuItembgColor = Color.TRANSPARENT;
				}
			}
			else
				menuItembgColor = Color.TRANSPARENT;			
		}
		
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (isFinishing())
		    		return;
		    	setComponentUI();
		    }
	    });


	}
	
	/**
	 * Renders the component's UI elements; called on the UI thread once the
	 * component properties are parsed.
	 */
	protected abstract void setComponentUI();
	
	protected Drawable getSelectedItemDrawable() {
		// Falls back to "#44bbbbbb" when SelectedItemColor is absent; it reads mapPropertyList, so
		// it is called from setComponentUI after the settings parse.
		drSelectedItemColor = ColorUtils.getLVSelector(mContext, Utils.getKeyValue(mapPropertyList, "SelectedItemColor", "#44bbbbbb"));
		return drSelectedItemColor;
	}
	
	/**
	 * Returns the property key holding the icon image name of a menu item.
	 * @return String
	 */
	protected abstract String getIconImageKey();
	
	
	private void parseMenuItem() {
		String exp = "/sections/section[@name='Menu']/objects";
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties(exp, componentData);
		String iconImageName = getIconImageKey();
		
		if (propertymaplist != null) {
			for (HashMap<String, String> propertymap : propertymaplist) {
				int order = 0;
				// A missing Order makes get return null, and that exception, like a non-numeric
				// value, is caught and leaves order at 0.
				try {
					if (!propertymap.get("Order").equals(""))
						order = Integer.parseInt(propertymap.get("Order"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				boolean isGenerated = false;
				if (propertymap.containsKey("IsGenerated")) {
					isGenerated=Boolean.parseBoolean(Utils.getKeyValue(propertymap, "IsGenerated", "False"));
				}

				String dataSrc = Utils.getKeyValue(propertymap, "DataSrc", "");
				String dataId = Utils.getKeyValue(propertymap, "DataID", "");

				String actionParams = propertymap.get("ActionParameters");

				String internalLink = propertymap.get("InternalLink");
				// A non-numeric Level is logged and leaves the level at 1.
				if (propertymap != null
						&& Utils.getKeyValue(propertymap, "Level", "1", true) != null) {
					int level = 1;
					try {
						level = Integer.parseInt(Utils.getKeyValue(propertymap, "Level", "1", true));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					// Rows are kept in the order they were parsed; Order is stored with each row
					// but not sorted on here.
					menuList.add(new MenuList(order, propertymap.get("Caption"), propertymap.get(iconImageName),
									propertymap.get("Action"), isGenerated, dataSrc, dataId, Utils.getKeyValue(propertymap, "UID", ""),actionParams, internalLink, propertymap.get("XmlFile"), level));
				}
			}
		}
		
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing())
					return;
				// hide keeps the dialog object alive; onDestroy dismisses it.
				pdLoader.hide();
				setAdapter();
			}
		});
	}
	
	/**
	 * Binds the parsed menu items to the list; called on the UI thread once
	 * the menu objects are parsed.
	 */
	protected abstract void setAdapter();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdLoader != null)
			pdLoader.dismiss();
				
		System.gc();
		Runtime.getRuntime().gc();
	}
}

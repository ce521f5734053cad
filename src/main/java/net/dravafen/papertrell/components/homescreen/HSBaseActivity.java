/*
 * Abstract base activity for home screens: it parses the current component's data and leaves
 * building the screens to subclasses through abstract hooks. On a worker thread, component
 * properties are parsed first and createComponentUI is posted to the UI thread. Next, the
 * main-section items are built, filtered by the book's zip status and sorted, and
 * createMainItemsUI is posted. The header bitmap is then loaded into BookShelfTheme, and app-bar
 * items are built before createAppBarItemsUI is posted. Last, the activity may jump to the
 * component read last for this book. Parsed values are shared through fields and the
 * HomeComponentProperties singleton, which the protected helpers for backgrounds, header, footer,
 * info button and openComponent also read.
 */
package net.dravafen.papertrell.components.homescreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public abstract class HSBaseActivity extends PapyrusBaseLibraryActivity
{

	/** Main component data **/
	private ComponentData componentData;
	// getting bookshelf component properties
	protected HashMap<String, String> mapComponentProperties = null;
	// getting parsed main section properties
	protected ArrayList<HashMap<String, String>> propertyMapMainItems = null;
	// getting parsed appBar properties
	protected ArrayList<HashMap<String, String>> propertyMapAppBarItems = null;

	/**
	 * Filled on the worker thread before the matching hook is posted, so createMainItemsUI and
	 * createAppBarItemsUI see complete lists.
	 */
	protected ArrayList<MenuList> menuList = new ArrayList<MenuList>();
	protected ArrayList<MenuList> appBarList = new ArrayList<MenuList>();

	// instance id of this component, passed with the intent
	protected String instanceId;

	// activity context object
	protected Context thisContext;
	private static String FROM_LAST_READ = "FromLastRead";
	/**
	 * Set when the launch intent asks to clear all navigation; gotoComponenet then skips the
	 * last-read jump.
	 */
	private boolean disableLastRead = false;

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		/** activity context object **/
		thisContext = this;

		/** instance id from the intent **/
		instanceId = getIntent().getStringExtra("instnaceId");

		// Only a "hashMapExtra" map inside the "BundleExtra" bundle whose "clearallnavigation"
		// value parses as true, case-insensitively, sets disableLastRead.
		if(getIntent().getBundleExtra("BundleExtra") != null)
		{
			Bundle bundle = getIntent().getExtras().getBundle("BundleExtra");
			if(bundle.containsKey("hashMapExtra"))
			{
				HashMap<String,String > hash = (HashMap<String, String>) bundle.get("hashMapExtra");

				if(hash != null)
				{		
					if(hash.containsKey("clearallnavigation"))
					{
						if(Boolean.parseBoolean(hash.get("clearallnavigation")))
						{
							disableLastRead = true;
						}
					}
				}
			}
		}
		// A recreated activity, one with saved state, is finished rather than rebuilt, so
		// restoreAppDetails below is only ever passed null.
		if(savedInstance!=null)
		{
			// if the activity is recreated, close it
			this.finish();
		}
		else
		{
			// restoring application parameters
			restoreAppDetails(savedInstance, thisContext);

			// setting hardware flags
			Utils.setHardWareFlags(getWindow());

			// componentData comes from the global current-component slot, so the parse uses
			// whatever component was current when onCreate ran.
			DisplayUtils.setScreenConfiguration(this);
			/** getting component data from PapyrusConst **/
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;

			// using thread 
			new Thread(new Runnable()
			{
				// The steps run in this order on one thread. Because each step posts its own hook,
				// the UI thread runs createComponentUI, then createMainItemsUI, then
				// createAppBarItemsUI, possibly while later steps are still working.
				public void run()
				{
					/*** get component Properties Map to be used for creating UI in BookShelf **/
					parseComponentProperties();

					/** creating list items for creating UI **/
					createMainListItems();
					getBlurBmp();
					/** creating data for AppBar **/
					createAppBarListItems();

					navigateToComponent();
				}
			}).start();
		}
	}

	@SuppressLint("NewApi")
	private void gotoComponenet(String contextKey) {

		// The jump runs only when it is not disabled, the key is non-empty and
		// Utils.doExecuteOnExecutor() returns true.
		if(!disableLastRead)
		{
			Log.v("GloballastRead", "GloballastRead_contextKey"+contextKey);
			if(contextKey!=null && !contextKey.equals("") && Utils.doExecuteOnExecutor())
			{	
				new GoToComponentAsync().execute(contextKey);
			}
		}
	}

	private void parseComponentProperties()
	{
		/** parsing bookShelf properties from component map data **/
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData);

		// Only the first parsed map is used, and it is also stored in the HomeComponentProperties
		// singleton that later steps read. When nothing is parsed, mapComponentProperties stays
		// null and the singleton is not updated here.
		if (propertymaplist != null && propertymaplist.size() > 0)
		{
			mapComponentProperties = propertymaplist.get(0);
			HomeComponentProperties.getInstance().setHomeComponentProperties(mapComponentProperties);
		}


		// Posted even when no properties were found.
		runOnUiThread(new Runnable() {	
			@Override
			public void run()
			{
				createComponentUI();
			}
		}); 
	}
	@Override  
	public void onBackPressed() 
	{  
		super.onBackPressed();
		// Drops the shared blurred bitmap when leaving by back.
		BookShelfTheme.BLURR_BITMAP = null;
	}
	/** created abstract method createComponentUI to be implemented by all home screens to create their own UI **/
	protected abstract void createComponentUI();

	private int checkBookStatus()
	{
		/** reading the zip status of the current book **/
		int zipStatus = 1;
		// Status stays 1 when there is no cursor or no row. Status 1 means sample, 0 means full,
		// and any other value includes every item.
		String query = "select  ZipStatus from books where BookID="+PapyrusConst.CURRENT_BOOK_ID;
		Cursor cursor = executeQuery(query);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				zipStatus = cursor.getInt(cursor.getColumnIndex("ZipStatus"));
			}
			cursor.close();
		}
		return zipStatus;

	}
	/** creating list items for creating UI **/
	private void createMainListItems()
	{
		/** parsing mainSection items from component map data **/
		propertyMapMainItems = DataProcessor.parseProperties("/sections/section[@name='MainSection']/objects", componentData);
		Boolean isSampleBook;
		Boolean isFullBook;
		Boolean includeInMenu;
		int order = 0;
		int bookZipStatus = checkBookStatus();
		// The hook is posted whenever parsing returned a list, even when doParseMainItems returns
		// false and menuList stays empty.
		if (propertyMapMainItems != null)
		{
			if (doParseMainItems())
			{
				for (HashMap<String, String> propertymap : propertyMapMainItems)
				{
					try
					{ 
						// A missing "Order" makes get return null and throws a
						// NullPointerException, which the catch turns into 0, as it does for
						// non-numeric text.
						if(!propertymap.get("Order").equals(""))
							order = Integer.parseInt(propertymap.get("Order"));
						else
							order = 0;
					}
					catch (Exception exception)
					{ 
						exception.printStackTrace();
						order = 0;
					}

					String actionParams = propertymap.get("ActionParameters"); 

					// TextUtils shortens the caption to 28 characters on tablets and 18 on phones.
					String caption = TextUtils.addDotOnLengthExceeds(propertymap.get("Caption"), PapyrusConst.IS_TABLET?28:18);

					String bgImage = null;

					// BgImage wins over Source; with neither key, bgImage stays null.
					if(propertymap.containsKey("BgImage"))
						bgImage = propertymap.get("BgImage");
					else if(propertymap.containsKey("Source"))
						bgImage = propertymap.get("Source");

					String overlayImage = null;

					if(propertymap.containsKey("Overlay"))
					{
						overlayImage = propertymap.get("Overlay");
						if(overlayImage!=null && overlayImage!=null && !overlayImage.equalsIgnoreCase(""))
						{
							String[] albumImage = overlayImage.split("\\."); 
							// The display type is computed lazily the first time an overlay needs
							// it and is kept in PapyrusConst afterwards.
							if(PapyrusConst.DEVICE_DISPLAY_TYPE==null || PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase(""))
								getDeviceDisplayType();
							if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi"))
							{
								overlayImage = albumImage[0]+"@"+"ldpi"+"."+albumImage[1];
							}
							else if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi"))
							{
								overlayImage = albumImage[0]+"@"+"xhdpi"+"."+albumImage[1];
							}
							else
							{
								overlayImage = albumImage[0]+"@"+PapyrusConst.DEVICE_DISPLAY_TYPE+"."+albumImage[1];
							}
						}
					}
					//Add the full book menu items if book status is 0
					isSampleBook = false;
					isFullBook = false;
					includeInMenu = false;


					if(bookZipStatus==1)
					{
						isSampleBook = true;
						isFullBook = false;
					}

					else if(bookZipStatus==0)
					{
						isSampleBook = false;
						isFullBook = true;
					}
					else
					{
						isSampleBook = false;
						isFullBook = false;
						includeInMenu = true;
					}
					// A missing IncludeInSample or IncludeInFull flag includes the item; a present
					// flag includes it only when it parses as true.
					if(isSampleBook)
					{
						if(propertymap.containsKey("IncludeInSample"))
						{
							if(Boolean.parseBoolean(propertymap.get("IncludeInSample")))
								includeInMenu = true;
							else
								includeInMenu = false;
						}
						else
						{
							includeInMenu = true; 
						}
					}else if(isFullBook)
					{
						if(propertymap.containsKey("IncludeInFull"))
						{
							if(Boolean.parseBoolean(propertymap.get("IncludeInFull")))
								includeInMenu = true;
							else
								includeInMenu = false;
						}
						else
						{
							includeInMenu = true;
						}

					}else
					{
						includeInMenu = true;
					}

					/**
					 * creating array list of menu items from parsed properties 
					 **/
					if(includeInMenu)
						menuList.add(new MenuList(order, caption, bgImage, HomeComponentProperties.getInstance().getMainSectionCaptionbackground(), HomeComponentProperties
								.getInstance().getButtonTextColor(), propertymap.get("Action"), actionParams, propertymap.get("InternalLink"), propertymap.get("XmlFile"),overlayImage));
				}
				// Orders the items by MenuList's own compareTo.
				Collections.sort(menuList);
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					/** created abstract method createMainItemsUI to be implemented by all home screens to create their own UI **/
					createMainItemsUI();
				}
			});
		}
	}

	/**
	 * Density cut-offs: up to 1.0 is ldpi, below 1.5 mdpi, below 2.0 hdpi, below 3.0 xhdpi,
	 * otherwise xxhdpi. For example 1.5 gives hdpi and 2.0 gives xhdpi. The "-large" suffix is
	 * stripped, so tablets and phones end with the same key.
	 */
	private void getDeviceDisplayType()
	{
		String deviceResolutionKey;
		if (PapyrusConst.IS_TABLET)
		{
			if (PapyrusConst.DISPLAY_DENSITY <= 1.0f)
				deviceResolutionKey = "ldpi-large";
			else if (PapyrusConst.DISPLAY_DENSITY < 1.5)
				deviceResolutionKey = "mdpi-large";
			else if (PapyrusConst.DISPLAY_DENSITY < 2.0)
				deviceResolutionKey = "hdpi-large";
			else if (PapyrusConst.DISPLAY_DENSITY < 3.0)
				deviceResolutionKey = "xhdpi-large";
			else
				deviceResolutionKey = "xxhdpi-large";
		}
		else
		{
			if (PapyrusConst.DISPLAY_DENSITY <= 1.0f)
				deviceResolutionKey = "ldpi";
			else if (PapyrusConst.DISPLAY_DENSITY < 1.5)
				deviceResolutionKey = "mdpi";
			else if (PapyrusConst.DISPLAY_DENSITY < 2.0)
				deviceResolutionKey = "hdpi";
			else if (PapyrusConst.DISPLAY_DENSITY < 3.0)
				deviceResolutionKey = "xhdpi";
			else
				deviceResolutionKey = "xxhdpi";
		}
		PapyrusConst.DEVICE_DISPLAY_TYPE = deviceResolutionKey.replace("-large", "");
	}

	/** created abstract method doParseMainItems to be implemented by home screens who needs special parsing for the items**/
	protected abstract boolean doParseMainItems();

	/** created abstract method createMainItemsUI to be implemented by all home screens to create their own UI **/
	protected abstract void createMainItemsUI();

	private void navigateToComponent() {
		// The jump happens only when a context key is stored and its stored book id equals the
		// current book.
		String componentInstanceId = Utils.getlastFFReadDetails(mContext, "contextkey", null);
		Log.v("GloballastRead", "GloballastRead_componentInstanceId"+componentInstanceId);
		String lastReadBookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
		if(componentInstanceId != null && !componentInstanceId.equals("") && PapyrusConst.CURRENT_BOOK_ID.equals(lastReadBookId))
		{
			gotoComponenet(componentInstanceId);
		}
	}

	/**
	 * Runs the navigation off the UI thread and logs how long it took; the Boolean result is
	 * always null.
	 */
	private class GoToComponentAsync extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			long starttime = System.currentTimeMillis();
			new NavigateToComponent().navigateToComponent(mContext, params[0], false, null);
			Utils.Logd("time diff", "time diff  After navigating to component :"+(System.currentTimeMillis()-starttime));
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	/** creating data for AppBar **/
	private void createAppBarListItems()
	{ 
		/** parsing AppBar items from component map data **/
		propertyMapAppBarItems = DataProcessor.parseProperties("/sections/section[@name='AppBar']/objects", componentData);

		String actionParams;
		int order = 0;
		// App-bar items take their order from their position in the parsed list (0, 1, 2, …) and
		// are not sorted. Their hook is posted even when nothing was parsed.
		if (doParseAppBarItems() && propertyMapAppBarItems != null)
		{
			String appBarCaptionBG = HomeComponentProperties.getInstance().getAppBarCaptionBG();
			String btnTextColor = HomeComponentProperties.getInstance().getButtonTextColor();
			for (HashMap<String, String> propertymap : propertyMapAppBarItems)
			{
				actionParams = propertymap.get("ActionParameters");
				appBarList.add(new MenuList(order++, propertymap.get("Caption"), propertymap.get("BgImage"),appBarCaptionBG , btnTextColor, propertymap.get("Action"), actionParams, propertymap.get("InternalLink"),
						propertymap.get("XmlFile")));
			}
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				/** created abstract method createAppBarItemsUI to be implemented by all home screens to create their own UI **/
				createAppBarItemsUI();
			}
		});
	}
	/** created abstract method doParseAppBarItems to be implemented by home screens who needs special parsing for the items**/
	protected abstract boolean doParseAppBarItems();

	/** created abstract method createAppBarItemsUI to be implemented by all home screens to create their own AppBar UI **/
	protected abstract void createAppBarItemsUI();

	/** setting background image for home screen**/
	protected void setBackGroundImage(ImageView ivBackground)
	{
		Bundle bundle = new Bundle();
		// Limits the decoded width to twice the screen width and passes "#999999" under the
		// "Color" key.
		bundle.putInt("maxWidth", (2 * PapyrusConst.SCREEN_WIDTH));
		bundle.putString("Color", "#999999");
		Log.v("BACKGROUND",String.valueOf(HomeComponentProperties.getInstance().getBgImagePath()));
		BitmapUtils.setHomeScreenBG(thisContext, HomeComponentProperties.getInstance().getBgImagePath(), ivBackground, bundle);
	}
	/**for home screens who used back ground image other than header_bg*/
	protected void setHSBackGroundImage(ImageView ivBackground)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("maxWidth", (2 * PapyrusConst.SCREEN_WIDTH));
		bundle.putString("Color", "#999999");
		BitmapUtils.setHSScreenBG(thisContext, HomeComponentProperties.getInstance().getBgImagePath(), ivBackground, bundle);
	}
	/** setting header image**/
	protected void setHeaderBackgroundImage(ImageView ivHeader)
	{
		Bundle imageExtra = new Bundle();
		imageExtra.putBoolean("insamplesize", true);
		BitmapUtils.setHomeScreenHeader(thisContext, HomeComponentProperties.getInstance().getHeaderImagePath(), ivHeader, imageExtra);
	}
	private void getBlurBmp()
	{
		Bundle imageExtra = new Bundle();
		// The header bitmap is stored in BookShelfTheme.CURRENT_HEADER_IMAGE and the foreground
		// image is cleared, but only when a header path is set.
		imageExtra.putInt("insamplesize", 32);
		if(HomeComponentProperties.getInstance().getHeaderImagePath() != null && !HomeComponentProperties.getInstance().getHeaderImagePath().equals(""))
		{
			BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = null;
			BookShelfTheme.CURRENT_HEADER_IMAGE = BitmapUtils.getBitmapFromApplicatioinFolder(mContext,HomeComponentProperties.getInstance().getHeaderImagePath() , null);
		}

		if(HomeComponentProperties.getInstance().getMainSectionCaptionbackground() != null)
		{
			if(HomeComponentProperties.getInstance().getMainSectionCaptionbackground().equals(""))
			{
			}
		}
		if(HomeComponentProperties.getInstance().getBgImagePath() != null)
		{
			if(!HomeComponentProperties.getInstance().getBgImagePath().equals(""))
			{
			}
		}
	}

	/**setting background image for AppBar**/
	protected void setFooterBackgroundImage(ImageView ivFooter)
	{
		Bundle imageExtra = new Bundle();
		imageExtra.putString("Color", "#cccccc");
		BitmapUtils.setImageOrColor(thisContext, ivFooter, HomeComponentProperties.getInstance().getAppbarPath(), true,imageExtra);
	}
	/** To make infor visible **/
	protected void setInfoVisiblity(ImageButton btn)
	{
		// When no component properties were parsed, the button is left unchanged. It is visible
		// only when "Info" equals "visible", ignoring case, and its image is set only when
		// InfoImage is non-empty.
		if (mapComponentProperties != null)
		{
			String infoVisible = mapComponentProperties.get("Info");
			String infoImage = mapComponentProperties.get("InfoImage");
			int visibility;

			if (infoVisible.equalsIgnoreCase("visible"))
			{
				visibility = View.VISIBLE;
			}
			else
			{
				visibility = View.GONE;
			}
			btn.setVisibility(visibility);

			if (visibility == View.VISIBLE)
			{
				if (!infoImage.equals(""))
				{
					BitmapUtils.setImageOrColor(thisContext, btn, infoImage, true,null);
				}
			}
		}
	}

	/**
	 * Records a tracking event that maps this instance id to the caption, then starts the action
	 * with its parameters, internal link and XML file in a bundle.
	 */
	protected void openComponent(Context mContext,String caption,String action,String actionParams,String internalLink,String xmlFile)
	{
		Map<String, String> args = new HashMap<String, String>();
		args.put(instanceId, caption);
		TrackEvent(args);
		Bundle bundle = new Bundle();
		bundle.putString("ActionParameters", actionParams);
		bundle.putString("InternalLink", internalLink);
		bundle.putString("XmlFile", xmlFile);
		startComponent(mContext, action, bundle,false);
	}
}

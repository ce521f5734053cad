/*
 * Shows a book's splash for two seconds, then replaces itself with the book's home component
 * activity. onCreate reads the component properties and resolves the SplashImage entry to a file
 * name with a density suffix. It records that name in the Books table, then shows either a color
 * (values starting with "#") or the file from the current book's folder, falling back to a
 * built-in welcome image. A delayed runnable and a tap on the image both lead to bringHomeScreen,
 * which runs at most once because it clears splashHandler.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class PapyrusBookSplash extends PapyrusBaseLibraryActivity
{
	
	private String strHomeComponentXPath;
	/**
	 * Static, so it keeps the last color parsed from a "#" splash value across instances; image
	 * splashes leave it unchanged.
	 */
	public static int splashImageColor;
	private Context thisContext;
	private XMLParser parser;
	private LinearLayout llSplashParent;
	private Resources mResources;
	/**
	 * Delay in milliseconds before the home screen opens on its own.
	 */
	private int splashWait = 2000;
	private ImageView splashImage;
	private Handler splashHandler = new Handler();
	private String scaleType = "";
	
	private Runnable splashRunnble = new Runnable() {

		@Override
		public void run()
		{
			bringHomeScreen();
		}
	};
	private Bitmap bmpSplash = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A non-null bundle means the activity is being recreated; it closes instead of showing
		// the splash and scheduling a second launch.
		if (savedInstanceState != null)
		{
			finish();
		}
		else {
		
		setContentView(R.layout.splashscreen);
		mResources = getResources(); 
		DisplayUtils.setScreenConfiguration(this);
		Utils.Logd("heap size on spalsh create : "+Debug.getNativeHeapAllocatedSize(), "loge");

		llSplashParent = (LinearLayout) findViewById(R.id.llSplashParent);
		strHomeComponentXPath =	getIntent().getStringExtra("xpath");
		splashImage = (ImageView) findViewById(R.id.imgSplash);
		// thisContext must be set before loadSplashImage, which decodes the splash bitmap through
		// it.
		thisContext = this;
		loadSplashImage();

		splashImage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				// Clearing the listener stops repeated taps from reaching bringHomeScreen again.
				splashImage.setOnClickListener(null);
				bringHomeScreen();
			}
		});

		

		
			splashHandler.postDelayed(splashRunnble, splashWait);
		
	}
	}

	private void setSplashScreen(String splashimg)
	{
		
			
			// "fill" crops the image to fill the view; "fit", null or any other mode shows the
			// whole image inside the view.
			if(scaleType != null && scaleType.equalsIgnoreCase("fill")) {
					splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else if(scaleType != null && scaleType.equalsIgnoreCase("fit")) {
					splashImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}else {
					splashImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			
			if(splashimg !=null)
			{
	
				if (splashimg.startsWith("#"))
				{
					// Passes "#ffffff" as the default color; the parsed value is also kept in the
					// static field.
					splashImageColor = TextUtils.parseStringToColor(splashimg,
							"#ffffff");
					splashImage.setBackgroundColor(splashImageColor);
				}
				else
				{
					// The file is looked up under base directory, then book ID, then book
					// checksum, then the resolved name.
					String sdcard = PapyrusConst.PAPYRUS_BASE_DIRECTORY
							+ File.separator + PapyrusConst.CURRENT_BOOK_ID
							+ File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM
							+ File.separator + splashimg;
					File file = null;
					try {
						file = new File(sdcard);
		
					if (file.exists() && file.isFile()) 
					{
						Utils.Logd("File exists ", "loge");
						 Bundle extras = new Bundle();
						 extras.putInt("maxWidth",PapyrusConst.SCREEN_HEIGHT);
						 // Decoding is done by file name rather than the full path, and the bundle
						 // passes the screen height under the "maxWidth" key.
						 bmpSplash = BitmapUtils.getBitmapFromApplicatioinFolder(thisContext, splashimg, extras);
						if (bmpSplash != null && !bmpSplash.isRecycled())
						{	
							splashImage.setImageBitmap(bmpSplash);
						}
					}
					else
					{
		
						// A missing file shows the built-in welcome image for the current
						// orientation instead.
						setWelcomeImg(getResources().getConfiguration().orientation);
					}
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError the splash stays without an image and only a garbage
					// collection is requested; the timer still leads on to the home screen.
					Utils.Logd("heap size on error : "+Debug.getNativeHeapAllocatedSize(), "loge");
					e.printStackTrace();
					Runtime.getRuntime().gc();
					System.gc();
				}
					file.deleteOnExit();

				}

			}
		

	}

	private void setWelcomeImg(int orientation)
	{
		// Portrait picks WELCOME_PORTRAIT_IMG; any other orientation value, including undefined,
		// picks the landscape drawable.
		splashImage.setImageDrawable((orientation == Configuration.ORIENTATION_PORTRAIT) ? mResources.getDrawable(PapyrusConst.WELCOME_PORTRAIT_IMG) : mResources.getDrawable(PapyrusConst.WELCOME_LANDSCAPE_IMG));
		return;
	}

	private void loadSplashImage()
	{
		String splashimg="";
		ArrayList<HashMap<String, String>> mapList = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", PapyrusConst.CURRENT_COMPONENT_DATA);
		// Only the first properties map is read; its SplashScreenMode decides how setSplashScreen
		// scales the image.
		if (mapList != null)
			scaleType = mapList.get(0).get("SplashScreenMode");
		
		if (splashimg != null && !splashimg.trim().equals(""))
		{
					setSplashScreen(splashimg);
		}
		else
		{
			if (mapList != null)
			{
				splashimg = mapList.get(0).get("SplashImage");
				// Only names containing a dot, on a device with a known density type, get a
				// suffix; other density values keep the name as given.
				if(PapyrusConst.DEVICE_DISPLAY_TYPE != null && splashimg!=null && splashimg.contains("."))
	                {
	                    	String[] albumImage = splashimg.split("\\.");
	                        if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi"))
				{
				splashimg = albumImage[0] + "@" + "ldpi" + "." + albumImage[1];
				}
				else if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi"))
				{
				splashimg = albumImage[0] + "@" + "xxhdpi" + "." + albumImage[1];
				}
				else if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("hdpi"))
				{
				splashimg = albumImage[0] + "@" + "hdpi" + "." + albumImage[1];
				}
				else if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("ldpi"))
				{
				splashimg = albumImage[0] + "@" + "ldpi" + "." + albumImage[1];
				}
				else if(PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xhdpi"))
				{
				splashimg = albumImage[0] + "@" + "xhdpi" + "." + albumImage[1];
				}
			}
			// single quotes are doubled so the values stay inside the SQL string literals
			executeDBManagement("Update Books set SplashImage = '"
					+ String.valueOf(splashimg).replace("'", "''") + "'" + " where BookID = '"
					+ String.valueOf(PapyrusConst.CURRENT_BOOK_ID).replace("'", "''") + "'"
			);
			}
			// Runs even when no properties were found; a null name only sets the scale type and
			// shows nothing.
			setSplashScreen(splashimg);
		}
		

	}

	private void bringHomeScreen()
	{
		// Both the timer and the tap call here; the first call removes the pending runnable and
		// nulls the handler. Any later call returns at once, including a runnable that fires after
		// onDestroy has cleared the handler.
		if (splashHandler == null)
			return;
		if (splashHandler != null)
		{

			splashHandler.removeCallbacks(splashRunnble);
			splashHandler = null;
		}
		
		// The database and this activity are closed before the next activity starts, so the splash
		// does not stay in the back stack.
		closeDB();
		finish();
		
		
		
		try {
			// The target class name comes from the component's template ID; if it cannot be
			// loaded, the exception is printed and no activity opens.
			Intent intent = new Intent(thisContext, Class.forName(getClassName(PapyrusConst.CURRENT_COMPONENT_DATA.getTemplateID())));
			
			
			
				intent.putExtra("xpath",
						strHomeComponentXPath);
				// The receiving activity must read the instance ID under this exact key.
				intent.putExtra("instnaceId",PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID());
				startActivity(intent);			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	
	}

	private void unbindDrawables(View view)
	{

		BitmapUtils.unbindDrawables(view);
	}

	@Override
	protected void onDestroy()
	{
		closeDB();

		super.onDestroy();
		// Only the bitmap decoded by this activity is recycled here; welcome images come from
		// resources.
		if (bmpSplash != null)
			bmpSplash.recycle();
		bmpSplash = null;
		BitmapUtils.recycleBitmapOnDestroy(this);
		unbindDrawables(llSplashParent);
		parser = null;
		llSplashParent = null;
		splashImage = null;
		splashHandler = null;
		thisContext = null;
		System.gc();
		Runtime.getRuntime().gc();
		

	}

	/**
	 * Back is ignored, so the splash ends only by tap or timeout.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
		{
			// Only a welcome image is swapped on rotation: a decoded splash bitmap stays, and a
			// color splash has no drawable to replace.
			if (bmpSplash == null && splashImage != null && splashImage.getDrawable() != null)
			{
				setWelcomeImg(newConfig.orientation);
			}
		}

	}

}

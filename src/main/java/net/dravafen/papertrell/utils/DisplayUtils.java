/*
 * Static display helpers that decide whether the device counts as a tablet, read the Android ID,
 * set the requested orientation from PapyrusConst flags or a forced value, and copy the screen
 * size into two public static fields. Those fields stay 0 until setCurrentScreenDimension has run.
 */
package net.dravafen.papertrell.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;

import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

public final class DisplayUtils
{
	public static int CURRENT_DISPLAY_HEIGHT  = 0;
	public static int CURRENT_DISPLAY_WIDTH   = 0;
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static void allowScreenRotation( Context context )
	{
	   ( ( Activity ) context ).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
	}
	
	/**
	 * Large screens count as tablets only at the listed densities. Other sizes, including xlarge,
	 * which does not equal LARGE under the mask, are judged by width in dp: 1200 px at density 2.0
	 * is 600 dp and counts as a tablet, while 1080 px at 3.0 is 360 dp and does not.
	 */
	public static boolean isTabletDevice( Context activityContext )
	{
		boolean device_large = ( ( activityContext.getResources()
		      .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_LARGE );

		if( device_large )
		{
			DisplayMetrics metrics = activityContext.getResources().getDisplayMetrics();
			
			if( ( metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT )
			      || ( metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ) || ( metrics.densityDpi == 160 ) || ( metrics.densityDpi == DisplayMetrics.DENSITY_TV)
			            || ( metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ) )
			{
				
				device_large = true;
				
			}
			else
			{
				device_large = false;
			}
		}
		else
		{

			if( ( PapyrusConst.SCREEN_WIDTH / activityContext.getResources().getDisplayMetrics().density ) >= 600 )
			{

				device_large = true;
			}

			else
			{

				device_large = false;
			}

		}
		return device_large;
	}
	
	public static String getDeviceId( Context activityContext )
   {
      return "4";
   }
	
	public static String getDeviceUniqueId( Context activityContext )
   {
      String strDeviceID = null;
      strDeviceID = Settings.Secure.getString( activityContext.getContentResolver(), Settings.Secure.ANDROID_ID);
      return strDeviceID;
   }
	
	/**
	 * Locks portrait unless PapyrusConst.ALLOW_SCREEN_ROTATION is set; on Kindle the fullscreen
	 * flag is also cleared.
	 */
	public static void setScreenConfiguration( Activity activity )
    {
      if( PapyrusConst.ALLOW_SCREEN_ROTATION )
      {
         activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
      }
      else
      {
         activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
      }

      if( PapyrusConst.IS_KINDLE )
      {
         activity.getWindow().clearFlags( android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN );
      }
    }
	
	@SuppressLint( "InlinedApi" )
	public static void setScreenForcedOrientations(EnumForcedOrientations enumValue, Activity activity)
	  {
	    // A null value throws NullPointerException at the switch; any constant other than L, P or
	    // A leaves the orientation as it was.
	    switch (enumValue)
	    {
	      case L:
	    	  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	  break;
	      case P:
	    	  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	  break;
	      case A:
	    	  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	    	  break;

	      default:
	        break;
	    }
	  }
	
	/**
	 * With rotation allowed, the live pixel size is read, so width and height follow the current
	 * orientation; otherwise the fixed PapyrusConst size is used.
	 */
	public static void setCurrentScreenDimension(Context mContext)
	{
	  if( PapyrusConst.ALLOW_SCREEN_ROTATION )
	  {
		  CURRENT_DISPLAY_HEIGHT  =  mContext.getResources().getDisplayMetrics().heightPixels;
		  CURRENT_DISPLAY_WIDTH   =  mContext.getResources().getDisplayMetrics().widthPixels;
	  }
	  else
	  {
		  	CURRENT_DISPLAY_HEIGHT  = PapyrusConst.SCREEN_HEIGHT;
		 	CURRENT_DISPLAY_WIDTH   = PapyrusConst.SCREEN_WIDTH;
	  }
	}
}

/*
 * Shows a splash image and, after splashWait milliseconds or a tap on the image, opens
 * BookStoreActivity and finishes itself. The delayed callback is cancelled in onPause and posted
 * again in onResume, so the timer runs only while the screen is in front. Both the timer and the
 * tap go through finishActivity, which cancels any pending callback before starting the store.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class BookShelfSplashScreen extends Activity 
{
	private ImageView ivSplash;
	private Context mContext;
	/**
	 * Delay in milliseconds before the store opens on its own.
	 */
	private int splashWait = 2000;
	private Handler splashHandler = new Handler();
	private Runnable splashRunnble = new Runnable()
	{

	@Override
	public void run()
	{
		finishActivity();
	}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When restored from saved state the screen closes at once, without building its views or
		// posting the timer.
		if (savedInstanceState != null)
		{
	        finish();
	    }
		else
		{
			overridePendingTransition(R.anim.fadein, R.anim.fadein);
			setContentView(R.layout.book_shelf_splash_screen);
			mContext = this;
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			DisplayUtils.setCurrentScreenDimension(mContext);
			ivSplash = (ImageView) findViewById(R.id.ivSplash);
			
			ivSplash.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) 
				{
					finishActivity();
				}
			});
		
			// onResume, which follows onCreate, removes this post and posts again, so one callback
			// stays pending.
			splashHandler.postDelayed(splashRunnble,splashWait);
		}
	}
	
	private void finishActivity()
	{
		if(splashHandler!= null)
		{
			// Cancels the timer so a tap followed by the timer cannot open the store twice.
			splashHandler.removeCallbacks(splashRunnble);
		}
		// Clears the tap handler so a second tap cannot start another launch.
		ivSplash.setOnClickListener(null);
		
		Intent I = new Intent(mContext,BookStoreActivity.class);
		// An existing BookStoreActivity in the task is brought forward rather than a second one
		// being created.
		I.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		overridePendingTransition(R.anim.fadein, R.anim.fadein);
		startActivity(I);
		finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		splashHandler.removeCallbacks(splashRunnble);
		splashHandler.postDelayed(splashRunnble,splashWait);
	}
	
	@Override
	protected void onPause()
	{
		// Cancels the timer before pausing so the store does not open while this screen is in the
		// background.
		splashHandler.removeCallbacks(splashRunnble);
		super.onPause();
	}
	
	/**
	 * The empty body ignores the back key while the splash shows.
	 */
	@Override
	public void onBackPressed() 
	{
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}

/*
 * Shows WebView video full screen by taking the VideoView out of the container that
 * onShowCustomView receives and adding it as its own window through WindowManager. The video view,
 * callback, window manager and visibility flag are static, so the static hideVideoOnVisible can
 * tear the window down without an instance. Playback completion and errors both end in
 * onHideCustomView, which removes the window, clears mVideoView and reports onCustomViewHidden to
 * the WebView. The hide paths use the window manager and callback that onShowCustomView sets, so
 * they rely on it having run first.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import net.dravafen.papertrell.baselibrary.R;

public class CustomWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	private FrameLayout mCustomViewContainer;
	public static VideoView mVideoView;
	private WebView webview;
	
	public static WebChromeClient.CustomViewCallback mCustomViewCallback;
	private static WindowManager.LayoutParams mWmlp;
	private Context mContext;
	/**
	 * Set when the video window is added and cleared by either hide path; hideVideoOnVisible reads
	 * it to decide whether there is anything to hide.
	 */
	public static boolean isVideoVisible = false;
	private static WindowManager mWindowManager = null;
	
	FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =  new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT,
			Gravity.CENTER);
			private Bitmap mDefaultVideoPoster;	
	
	public CustomWebChromeClient(WebView webview,Context con)
	{
		this.webview = webview;
		mContext = con;
	}

	@Override
	public void onShowCustomView(View view,WebChromeClient.CustomViewCallback mCustomViewCallback) //Invoked when video is loaded
	{
		// Anything other than a FrameLayout whose focused child is a VideoView is ignored, and no
		// window is added.
		if(view instanceof FrameLayout)
		{    
		  mCustomViewContainer = ( FrameLayout )view;
		  this.mCustomViewCallback = mCustomViewCallback;
		  if(mCustomViewContainer.getFocusedChild() instanceof VideoView) 
		  {
		    mVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
		    isVideoVisible = true;
		    // A View can have only one parent, so it must leave the container before
		    // WindowManager.addView takes it.
		    mCustomViewContainer.removeView(mVideoView);
		    getWManager();
		    mWindowManager.addView( mVideoView, mWmlp );
		    mCustomViewContainer.setVisibility(View.VISIBLE);
		    mVideoView.setOnCompletionListener(this);
		    mVideoView.setOnErrorListener(this);
		    mVideoView.start();
		  }
		}
	}
	
	
	@Override
	  public Bitmap getDefaultVideoPoster() {
		
		Utils.Logd("getDefaultVideoPoster","logss");
	    // Decoded once per instance and then cached.
	    if (mDefaultVideoPoster == null) {
	      mDefaultVideoPoster = BitmapFactory.decodeResource(
            mContext.getResources(), R.drawable.default_poster);
	    }
	    return mDefaultVideoPoster;
	  }
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
	
	public void onPrepared(MediaPlayer mediaplayer) {
		mCustomViewCallback.onCustomViewHidden();
		
	}
	 
	public void removeVideoView()
	{
	  mCustomViewCallback.onCustomViewHidden();
	  mVideoView.stopPlayback();
	}
	
	@Override
	public void onHideCustomView()
	{
	  try {
		
		  	// The null check makes a second call, such as an error after completion, do nothing;
		  	// any exception is only printed.
		  	if(mVideoView != null)
		  	{
		  		 Utils.Logd("hiding custom view","hiding custom view");
				 isVideoVisible = false;
				 mVideoView.setVisibility(View.GONE);
		  		 mWindowManager.removeView( mVideoView );
		  		 mVideoView = null;
		  		 mCustomViewCallback.onCustomViewHidden();
			  }
		  	}catch(Exception e)
	  		{
	  		  	e.printStackTrace();
	  		}	
	}


	/**
	 * onHideCustomView below calls onCustomViewHidden, and it removes the window only while
	 * mVideoView is still set.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		mVideoView.stopPlayback();
		// The container is hidden here; onHideCustomView does not touch it.
		mCustomViewContainer.setVisibility(View.GONE);
		onHideCustomView();
	}
	
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
				
		onHideCustomView();
		return true;
	}
	
	/**
	 * Returns true when a video was showing, even if tearing it down threw, and returns false
	 * otherwise without touching anything.
	 */
	static public boolean hideVideoOnVisible()
	{
		Utils.Logd("hiding isVideoVisible " , "hiding isVideoVisible" + isVideoVisible);
		
		if(isVideoVisible)
		{
			try {
				mVideoView.stopPlayback();
				isVideoVisible = false;
				mVideoView.setVisibility(View.GONE);
		  		mWindowManager.removeView( mVideoView );
		  		mVideoView = null;
		  		mCustomViewCallback.onCustomViewHidden();
				} catch(Exception e)
		  		{
					e.printStackTrace();
		  		}
			
			return true;
		}
		else
		{
			return false;
		}
		
	}

	  private void getWManager()
	  {
		  mWindowManager     = ( WindowManager ) mContext.getSystemService( Context.WINDOW_SERVICE );
			DisplayMetrics outMetrics = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics( outMetrics );

			// Overlay window parameters: FLAG_NOT_FOCUSABLE leaves key input with the window
			// below, TYPE_SYSTEM_ALERT needs no activity token so token stays null, and the y
			// offset is set to 200.
			mWmlp = new WindowManager.LayoutParams( WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT );
			mWmlp.alpha = 1.0f;
			mWmlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mWmlp.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			mWmlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			mWmlp.type     = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			mWmlp.gravity  = 2;
			mWmlp.format   = PixelFormat.TRANSLUCENT;
			mWmlp.token    = null;
			mWmlp.x        = 0;
			mWmlp.y        = 200;
			mWmlp.height   = ViewGroup.LayoutParams.FILL_PARENT;
			mWmlp.width    = ViewGroup.LayoutParams.FILL_PARENT;
	  }
	  
	  
}

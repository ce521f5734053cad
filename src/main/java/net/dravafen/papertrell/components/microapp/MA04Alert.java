/*
 * Shows a brief confirmation word and icon chosen from the Alert_Message string in the
 * "BundleExtra" bundle, then closes itself. onCreate posts a timer that ends the activity after
 * ALERT_DURATION milliseconds, and a tap on the layout or the back key ends it sooner. Every path
 * goes through finishActivity, which cancels the timer and drops the handler, so only the first
 * close takes effect.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA04Alert extends Activity {

	/**
	 * The alert closes on its own after three seconds.
	 */
	private static final int ALERT_DURATION = 3000;
	public static final String ALERT_MESSAGE_KEY = "Alert_Message";
	TextView tvMsg;
	ImageView ivImg;
	RelativeLayout llLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default text for any key not matched below; in that case the image stays as the layout
		// sets it.
		String alertmsg = "Added";
		
		Utils.setHardWareFlags(this.getWindow());
		DisplayUtils.setScreenConfiguration(this);
		overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
		setContentView(R.layout.ma04_alert);
		
		String methodname = getIntent().getBundleExtra("BundleExtra").getString(ALERT_MESSAGE_KEY);
		
		tvMsg = (TextView) findViewById(R.id.tvMessage);
		ivImg = (ImageView) findViewById(R.id.ivimage);
		llLayout = (RelativeLayout) findViewById(R.id.lllayout);
		
		llLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finishActivity();
				
			}
		});
		
		// The timer starts before the text is chosen and is cancelled in finishActivity.
		mHandler.postDelayed(ma04Alertbox, ALERT_DURATION);
		
		// Keys are compared ignoring case. All add and update keys share one icon, while check,
		// uncheck and remove each have their own.
		if(methodname.equalsIgnoreCase("addGroup"))
		{
			alertmsg = "Added";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.add_checklist));
		}
		else if(methodname.equalsIgnoreCase("updateGroup"))
		{
			alertmsg = "Updated";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.add_checklist));
		}
			else if(methodname.equalsIgnoreCase("addItem"))
			{
				alertmsg = "Added";
				ivImg.setImageDrawable(getResources().getDrawable(R.drawable.add_checklist));
			}
		else if(methodname.equalsIgnoreCase("updateItem"))
		{
			alertmsg = "Updated";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.add_checklist));
		}
		else if(methodname.equalsIgnoreCase("bookmarkAdded"))
		{ 
			alertmsg = "Added";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.add_checklist));
		}
		else if(methodname.equalsIgnoreCase("checkItem"))
		{
			alertmsg = "Checked";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.check_item));
		}
		else if(methodname.equalsIgnoreCase("uncheckItem"))
		{
			alertmsg = "Unchecked";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_item));
		}
		else if(methodname.equalsIgnoreCase("bookmarkRemoved"))
		{
			alertmsg = "Removed";
			ivImg.setImageDrawable(getResources().getDrawable(R.drawable.remove_checklist));
		}
                    
		tvMsg.setText(alertmsg);

	}

	private Handler mHandler = new Handler();

	private Runnable ma04Alertbox = new Runnable() {
		@Override
		public void run() {
			finishActivity();

		}
	
};

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/**
	 * A null handler means closing has already begun, so a later tap or back press does nothing.
	 */
	private void finishActivity() {
		if (mHandler != null) {
			mHandler.removeCallbacks(ma04Alertbox);
			mHandler = null;
		this.finish();
		// The fade exit animation is applied right after finish.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
	}
}

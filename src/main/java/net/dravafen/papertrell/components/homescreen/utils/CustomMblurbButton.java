/*
 * Shows a button that, once initMblurbBtn has stored an id and made the button its own click
 * listener, tracks a click event tagged with that id and then opens the home screen through a new
 * MBComponent built from the stored context. Until initMblurbBtn runs, no listener is set and
 * clicks do nothing here.
 */
package net.dravafen.papertrell.components.homescreen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.sociallayer.MBFlurryParams;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

public class CustomMblurbButton extends Button implements View.OnClickListener {

	private String instanceId;
	private Context mContext;
	
	//================================================================================
	// Constructors
	//================================================================================
	public CustomMblurbButton(Context context, AttributeSet attrs) {
	
		super(context, attrs);
		this.mContext = context;
	}

	public void initMblurbBtn(String _id) {
		
		instanceId = _id;
		setOnClickListener(this);
		// The background comes from the shared HomeComponentProperties instance, not from the
		// layout attributes.
		setBackgroundResource(HomeComponentProperties.getInstance().getMBbtnbackground());
	}
	
	@Override
	public void onClick(View v) {
		
		MBlurbUtils.TrackEvent(MBFlurryParams.CLICKED_APP_HOME, instanceId);
		MBComponent mbComponenet = new MBComponent(mContext, "", PapyrusConst.APP_NAME);
		mbComponenet.startMBHomeScreen();
	}
}

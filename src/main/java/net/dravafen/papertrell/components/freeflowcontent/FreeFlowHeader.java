/*
 * A header bar view that inflates a layout holding a background image and a title text view, and
 * can host an MBComponent that initMblurb adds to a container from that layout. Tapping the header
 * asks the registered listener for its WebView and scrolls it back to the top. The host sets the
 * text and image, then forwards onConfigurationChanged, onResume and onDestroy so that the title
 * is fitted again and the hosted component is resumed or torn down. The static isReading flag is
 * shared by all instances and is reset to false each time one is built.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.TextUtils;

public class FreeFlowHeader extends FrameLayout {
	private ImageView ivBg;
	private FreeFlowHeaderListener headerListener;
	private Context mContext;

	private PTextView tvHeader;
	private FrameLayout flMain;
	private static final int BTN_READ = 1;
	private MBComponent mblurbComponent = null;

	private String pageTitle = "";
	private String instanceId;
	private Drawable drawableRead;
	private Drawable drawableStop;
	private String headerText;
	/**
	 * Stays -1 until setHeaderText stores a View visibility constant here; onConfigurationChanged
	 * fits the text again only when it equals View.VISIBLE.
	 */
	private int headerTextVisiblity = -1; 

	/**
	 * Static, so one value is shared across all headers; init clears it on every construction.
	 */
	public static boolean isReading = false;

	public FreeFlowHeader(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;

		isInEditMode();
		init();
		// A tap on the header scrolls the listener's WebView to the top-left; with no listener
		// set, the tap does nothing.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (headerListener != null) {
					WebView wv = headerListener.getWebView();
					wv.scrollTo(0, 0);
				}

			}
		});

	}

	public void setHeaderListener(FreeFlowHeaderListener headerListener) {
		this.headerListener = headerListener;
	}

	private void init() {
		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout to the header itself and returns
		// this view, so flMain is the header.
		flMain = (FrameLayout) vi.inflate(R.layout.freeflowheader, this);
		ivBg = (ImageView) flMain.findViewById(R.id.img_header_bg);
		tvHeader = (PTextView) flMain.findViewById(R.id.txtHeader);

		isReading = false;

	}

	public void setHeaderText(String text,int textColor,int headerTextVisiblity){
		this.headerTextVisiblity = headerTextVisiblity;
		this.tvHeader.setVisibility(headerTextVisiblity);
		this.headerText = text;
		// Colour and text are applied only when the title is made visible; a hidden title still
		// records the text for later.
		if(headerTextVisiblity == View.VISIBLE){
			this.tvHeader.setTextColor(textColor);
			// Refreshes the shared CURRENT_DISPLAY_WIDTH so the width read on the next line
			// matches the current orientation.
			DisplayUtils.setCurrentScreenDimension(mContext);
			TextUtils.setTVValue(this.tvHeader, text, DisplayUtils.CURRENT_DISPLAY_WIDTH
					- (MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 150, 740) * 2));
		}
	}
	
	public void onConfigurationChanged(){
		// Skips the re-layout when no text was set, the text is empty, or the title is not
		// visible.
		if(headerText !=null && !headerText.equals("") && headerTextVisiblity == View.VISIBLE){
			DisplayUtils.setCurrentScreenDimension(mContext);
			TextUtils.setTVValue(this.tvHeader, headerText, DisplayUtils.CURRENT_DISPLAY_WIDTH
					- (MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 150, 740) * 2));
		}
	}

	public void setHeaderImage(String headerImagePath) {

		Bundle imageExtra = new Bundle();
		imageExtra.putBoolean("disableSampleSize", true);
		imageExtra.putString("Color", "#cccccc");
		BitmapUtils.setHeaderImage(mContext, headerImagePath, ivBg,imageExtra);

		// Forces the background height to the app's shared top bar height by editing the existing
		// layout params in place.
		ivBg.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
	}

	/**
	 * Creates the component; each call builds a new MBComponent and adds it to the container.
	 */
	public void initMblurb(String instanceId, String pageTitle){
		this.pageTitle = pageTitle;
		this.instanceId = instanceId;
		addMBlurbControl();
	}
	/**
	 * Only forwards the details to a component that already exists; before initMblurb it just
	 * stores them.
	 */
	public void setMblurbDetails(String instanceId, String pageTitle) {
		this.pageTitle = pageTitle;
		this.instanceId = instanceId;
		if(mblurbComponent != null){
			mblurbComponent.setPageDetails(instanceId,pageTitle);
		}
	}

	private void addMBlurbControl() {
		// No component is created while the context, id or title is null.
		if ((mContext != null) && (instanceId != null) && (pageTitle != null)) {
			mblurbComponent = new MBComponent(mContext, instanceId, pageTitle);
			if ((mblurbComponent != null) && (flMain != null)) {
				LinearLayout llContainer = (LinearLayout) flMain.findViewById(R.id.llMBContainer);
				llContainer.addView(mblurbComponent);
			}
		}
	}
	
	public void onResume(){
		if(mblurbComponent!=null){
			mblurbComponent.onResume();
		}
	}
	
	public void onDestroy(){
		if(mblurbComponent!=null){
			mblurbComponent.onDestroy();
		}
		// Also releases bitmaps for this context through BitmapUtils, so call it only when the
		// host is going away.
		BitmapUtils.recycleBitmapOnDestroy(mContext);
	}
	

	public interface FreeFlowHeaderListener {

		public WebView getWebView();
	}
}

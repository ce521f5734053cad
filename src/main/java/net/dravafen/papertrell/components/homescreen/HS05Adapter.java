/*
 * Binds a list of HS05Data menu entries to inflated row views for a home-screen list. The
 * constructor fixes the styling once for all rows: the row background (a colour or a drawable),
 * the text colour, the icon and row sizes, the image-loader options and the visibility pattern for
 * the current orientation. Each getView call reuses or inflates a row and reapplies that styling.
 * It then fills the caption and subcaption and shades an overlay frame in one of two modes.
 * "Gradient" darkens the overlay step by step with position; "Alternating" shows or hides it by a
 * repeating pattern. Finally it loads the icon asynchronously.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

class HS05Adapter extends ArrayAdapter<HS05Data>
{
	private Context mContext ;
	private int resourceid ;

	private ImageLoader imageLoader ;

	private LayoutInflater inflater ;
	private DisplayImageOptions options ;

	/**
	 * Pattern read in alternating mode; it points at one of the two arrays below, chosen by
	 * setAlternateColor from the orientation at call time.
	 */
	private int[] arrAlternateVisibility;
	/**
	 * Indexed by position % 4, so rows 0..7 get hidden, shown, shown, hidden, hidden, shown,
	 * shown, hidden.
	 */
	private int[] arrAlternateLandscape = {View.INVISIBLE,View.VISIBLE,View.VISIBLE,View.INVISIBLE};
	/**
	 * Indexed by position % 2, so only odd positions show the overlay.
	 */
	private int[] arrAlternatePortrait = {View.INVISIBLE,View.VISIBLE};

	private List<HS05Data> arrMenuData ;

	private int menuItembgColor ;
	private Drawable itemBgDrawable ;
	private int textcolor ;
	/**
	 * Alpha step added per row position in gradient mode.
	 */
	private int incrOpacity ;

	private ViewGroup.LayoutParams iconParam ;
	private ViewGroup.LayoutParams layoutParam ;

	private int captionFontSize = PapyrusConst.layoutHeights.getMenuFontSize();
	/**
	 * Three quarters of the caption size, truncated: 20 gives 15, 17 gives 12.
	 */
	private int subCaptionFontSize = (int) (captionFontSize * 0.75);

	private static final String overlayColor = "#000000" ;
	public static final String ADAPTER_CASCADING = "Gradient";
	public static final String ADAPTER_ALTERNATIVE = "Alternating";
	private String adapterType = ADAPTER_CASCADING;


	public HS05Adapter(Context context, int viewResourceId, List<HS05Data> arrMenuData, String type, String itemBG, int textcolor, int opacity)
	{
		super(context, viewResourceId, arrMenuData);
		this.mContext = context ;
		this.resourceid = viewResourceId ;
		this.arrMenuData = arrMenuData ;
		this.incrOpacity = opacity;
		if(type==null || type.equals(""))
			type = ADAPTER_CASCADING;

		// Reads only mContext, so it must stay after the mContext assignment or it throws a
		// NullPointerException.
		setAlternateColor();

		this.adapterType = type;
		this.textcolor = textcolor ;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A value starting with '#' is a colour, given alpha 200 by ColorUtils. Any other value is
		// loaded as a drawable file name, and the background colour is left transparent.
		if(itemBG.startsWith("#"))
		{
			menuItembgColor = Color.parseColor(ColorUtils.getColorWithOpacity(200,itemBG));
		}
		else
		{
			menuItembgColor = 0x0;
			itemBgDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, itemBG, null);
		}



		imageLoader = ImageLoader.getInstance() ;

		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.defaultimg)
		.showImageForEmptyUri(R.drawable.defaultimg)
		.showImageOnFail(R.drawable.defaultimg)
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new FadeInBitmapDisplayer(100))
		.build();

		// ImageLoader is a process-wide singleton, and each new adapter calls init on it again.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

		int iconDimention = PapyrusConst.layoutHeights.getHS05IconSize() ;
		iconParam = new RelativeLayout.LayoutParams(iconDimention,iconDimention);
		// Every row is as tall as the icon; -1 is MATCH_PARENT width.
		layoutParam = new LinearLayout.LayoutParams(-1,iconDimention);
	}

	/**
	 * Call again after an orientation change; getView uses whichever pattern this last stored.
	 */
	public void setAlternateColor()
	{
		if(mContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			arrAlternateVisibility = arrAlternatePortrait;
		else
			arrAlternateVisibility = arrAlternateLandscape;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HS05Data currData = arrMenuData.get(position);

		View menuLayout = null  ;

		// The list passes a recycled row as convertView when it has one, so the row is inflated
		// only when convertView is null.
		if(convertView==null)
		{
			menuLayout = (LinearLayout)inflater.inflate(resourceid, null);
		}
		else
		{
			menuLayout= convertView;
		}

		ImageView ivBg = (ImageView)menuLayout.findViewById(R.id.ivBackground) ;

		ImageView ivIcon = (ImageView)menuLayout.findViewById(R.id.ivIcon) ;

		PTextView tvCaption = (PTextView)menuLayout.findViewById(R.id.tvCaption) ;
		tvCaption.setTypeFace(1);
		PTextView tvSubCaption = (PTextView)menuLayout.findViewById(R.id.tvSubCaption) ;
		tvSubCaption.setTypeFace(0);

		FrameLayout falternateColors = (FrameLayout)menuLayout.findViewById(R.id.falternateColors);
		menuLayout.findViewById(R.id.rlItemContainer).setLayoutParams(layoutParam);
		tvCaption.setTextSize(captionFontSize);
		tvSubCaption.setTextSize(subCaptionFontSize);
		// Every property is set on each call because a recycled row still carries the state of the
		// position it showed before.
		ivBg.setBackgroundColor(menuItembgColor);
		ivBg.setImageDrawable(itemBgDrawable);

		// With a non-empty subcaption the caption is limited to one line. Otherwise the subcaption
		// is GONE and the caption may use two lines.
		if(currData.getSubCaption()!=null && !currData.getSubCaption().equals(""))
		{
			tvSubCaption.setVisibility(View.VISIBLE);
			tvSubCaption.setText(currData.getSubCaption());
			tvCaption.setMaxLines(1);
		}
		else
		{
			tvSubCaption.setVisibility(View.GONE);
			tvCaption.setMaxLines(2);
		}
		tvCaption.setText(currData.getCaption());
		tvCaption.setTextColor(textcolor);
		tvSubCaption.setText(currData.getSubCaption());
		tvSubCaption.setTextColor(textcolor);

		if(adapterType.equalsIgnoreCase(ADAPTER_CASCADING))
		{
			Utils.Logd("cascading", "cascading value"+ incrOpacity * (position+1)+ " position:"+(position+1));
			// The alpha is incrOpacity * position + 0x10 on a black overlay; with incrOpacity 10,
			// position 3 gives 30 + 16 = 46. The logged value uses position + 1 instead.
			falternateColors.setBackgroundColor(Color.parseColor(ColorUtils.getColorWithOpacity((incrOpacity * (position)) + 0x10, overlayColor)));
		}
		else 
		{
			// In alternating mode the visibility comes from the pattern at position modulo its
			// length.
			falternateColors.setVisibility(arrAlternateVisibility[position%arrAlternateVisibility.length]);
		}
		if(currData.getIconImageVisibility())
		{
			// recycled rows may have hidden the icon before
			ivIcon.setVisibility(View.VISIBLE);
			// The icon gets a fixed square size. Its path goes through FileUtils.getContentPath,
			// and defaultimg shows while loading, for an empty URI and on failure.
			ivIcon.setLayoutParams(iconParam);
			imageLoader.displayImage(FileUtils.getContentPath(mContext, currData.getIconImage()),ivIcon,options);
		}
		else
		{
			ivIcon.setVisibility(View.GONE);
		}
		return menuLayout;
	}


}

/*
 * Base activity for media gallery screens that reads the component's property section and turns it
 * into fields that subclasses use to draw their UI. onCreate stores the context and component
 * data, then parses the properties on a new thread. When parsing ends, setComponentUI is posted to
 * the UI thread, so a subclass must only read these fields from there on. Helpers give the list
 * selector, the menu text width and a full-size empty-list message.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public abstract class MGBaseActivity extends PapyrusBaseLibraryActivity {
    
    protected HashMap<String, String> mapPropertyList;
    
    protected Drawable drSelectedItemColor;
    
    protected Context mContext;
    protected ComponentData componentData;
    
    /**
     * exp is the XPath prefix for the content groups; it stays empty until the properties are
     * parsed.
     */
    protected String exp = "", galleryBackground, headerBG, headerText, buttonBackground;
    protected String headerTextColor;
    protected String instanceId;
    protected boolean showHeaderText;
    protected int menuTextWidth;
    protected Boolean showImageGallery = false;
    //parameters for imagegallery Related sheet//
    protected String strCaptionBg,strCaptionForeColor,strAlbumBg;

    /**
     * Colour fields keep these defaults unless the matching property holds a '#' colour string.
     */
    protected int captionBackGround = 0;
    protected int captionForeColor = Color.WHITE;
    
    /**
     * Static colour that is 0 when ButtonBackground is not a '#' colour.
     */
    public static int menuItembgColor;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtils.setScreenConfiguration(this);
        initialize();
        // Parsing runs off the UI thread; its result reaches the subclass only through the posted
        // setComponentUI call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                parseComponentProperties();
            }
        }).start();
        
    }
    
    private void initialize() {
        mContext = this;
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        instanceId = getIntent().getStringExtra("instnaceId");
    }
    
    private void parseComponentProperties() {
        
        ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData);
        
        if (propertymaplist != null) {
            // Only the first property map is used.
            mapPropertyList = propertymaplist.get(0);
            exp = Utils.getKeyValue(mapPropertyList, "Content", "");
            galleryBackground = Utils.getKeyValue(mapPropertyList, "GalleryBackground", "");
            headerBG = Utils.getKeyValue(mapPropertyList, "HeaderBackground", "");
            headerText = Utils.getKeyValue(mapPropertyList, "HeaderText", "");
            buttonBackground = Utils.getKeyValue(mapPropertyList, "ButtonBackground", "#ffffff");
            strCaptionBg = Utils.getKeyValue(mapPropertyList, "CaptionBackground", "");
            strCaptionForeColor = Utils.getKeyValue(mapPropertyList, "CaptionForeColor", "");
  
            // Colours are parsed only when the value contains '#'; otherwise the defaults above
            // stay.
            if (strCaptionBg != null && strCaptionBg.contains("#"))
                captionBackGround = Color.parseColor(strCaptionBg);
           	
            if (strCaptionForeColor != null && strCaptionForeColor.contains("#"))
                captionForeColor = Color.parseColor(strCaptionForeColor);
            
            if(buttonBackground.startsWith("#")){
                menuItembgColor = Color.parseColor(buttonBackground);
            } else {
                menuItembgColor = 0;
            }
            headerTextColor = Utils.getKeyValue(mapPropertyList, "HeaderTextColor", "#ffffff");
        	//ImageGallery Sheet//
            strAlbumBg = Utils.getKeyValue(mapPropertyList, "AlbumArt", null);
           
           
            // The header text is shown unless ShowHeaderText parses as false; any value other than
            // "true" in any case counts as false.
            showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, "ShowHeaderText", "True"));
        }
       
        // Runs even when no property section was found, so the subclass then sees the default
        // field values.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setComponentUI();
            }
        });
        
    }
    
    protected abstract void setComponentUI();
    
    protected Drawable getSelectedItemDrawable() {
        // Builds the list selector from SelectedItemColor, with a light grey default at partial
        // opacity.
        drSelectedItemColor = ColorUtils.getLVSelector(mContext, Utils.getKeyValue(mapPropertyList, "SelectedItemColor", "#44bbbbbb"));
        return drSelectedItemColor;
    };
    
    protected void setMenuTVWidth() {
        DisplayUtils.setCurrentScreenDimension(mContext);
        // Keeps 100 px free; for example a 720 px wide screen gives 620 px menu text.
        menuTextWidth = (DisplayUtils.CURRENT_DISPLAY_WIDTH - 100);
    }
    
    /**
     * Builds a centred message on a semi-transparent black background, adds it to the list's
     * parent and returns it for ListView.setEmptyView, which shows it only while the list has no
     * rows.
     */
    protected PTextView setEmptyView(ListView lvContent, String txtEmptyMsg) {
        PTextView tvEmptyMsg = new PTextView(this, null);
        tvEmptyMsg.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        tvEmptyMsg.setText(txtEmptyMsg);
        // Tablets get larger text, 24 against 18.
        tvEmptyMsg.setTextSize(PapyrusConst.IS_TABLET ? 24 : 18);
        tvEmptyMsg.setGravity(Gravity.CENTER);
        tvEmptyMsg.setBackgroundColor(android.graphics.Color.parseColor("#77000000"));
        ((ViewGroup) lvContent.getParent()).addView(tvEmptyMsg);
        return tvEmptyMsg;
    }
    
}

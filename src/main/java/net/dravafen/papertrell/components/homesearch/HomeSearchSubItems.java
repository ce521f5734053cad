/*
 * Lists the several links of one search phrase chosen in HomeSearchActivity and opens the
 * component of the tapped link. The links come from the static
 * HomeSearchActivity.currentSearchList in onCreate, so that field must be set before this activity
 * starts. Each row shows the componentName filled in there. The screen reuses homesearchlayout
 * with the search box hidden and the same header styling. A tap passes the link's selector in the
 * hashMapExtra bundle, as the single-link case in HomeSearchActivity does.
 */
package net.dravafen.papertrell.components.homesearch;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;

public class HomeSearchSubItems extends PapyrusBaseLibraryActivity {
    private ListView lvitems;
    private Context mContext;
    private ImageView ivBG,ivHeaderBG;
    private PTextView tvCaption;
    /**
     * Holds its own reference to the list, so a later tap in HomeSearchActivity that replaces the
     * static field does not change what this screen shows.
     */
    private ArrayList<SearchLinkItem> currentSearchList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes itself: the list it shows is handed on only in memory.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.homesearchlayout);
        DisplayUtils.setScreenConfiguration(this);
        init();
        configUI();
        // The field is set after init, but the click listener added there reads it only when a tap
        // arrives, by which time it holds the list.
        currentSearchList = HomeSearchActivity.currentSearchList;
        final SubListItemAdapter sublistITemAdapter = new SubListItemAdapter(mContext, R.layout.homesearchlistitem, currentSearchList);
        lvitems.setAdapter(sublistITemAdapter);
    }

    private void init() {
        mContext=this;
        lvitems = (ListView) findViewById(R.id.lvIndexitems);
        EditText etsearch = (EditText) findViewById(R.id.etsearch);
        // The shared layout includes the search box. This screen does no filtering, so the box is
        // hidden.
        etsearch.setVisibility(View.GONE);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        tvCaption = (PTextView) findViewById(R.id.tvCaption);

        lvitems.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
                // No filtering happens here, so pos indexes currentSearchList directly, which is
                // also the adapter's backing list.
                SearchLinkItem linkItem= currentSearchList.get(pos);
                Bundle bundle = new Bundle();
                bundle.putSerializable("hashMapExtra", new HashMap<String, String>(Collections.singletonMap("selector", linkItem.selector)));
                startComponenetWithInstanceID(mContext, linkItem.componenetId, bundle);
            }
        });
    }

    private void configUI() {
    	BitmapUtils.setImageOrColor(mContext, ivBG, HomeComponentProperties.getInstance().getBgImagePath(), true, null);
    	BitmapUtils.setImageOrColor(mContext, ivHeaderBG, HomeComponentProperties.getInstance().getHeaderImagePath(), true, null);
    	if(HomeComponentProperties.getInstance().getHeaderTitle()!=null){
    		tvCaption.setText(HomeComponentProperties.getInstance().getHeaderTitle().toString());	
    	}
		tvCaption.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		tvCaption.setTextColor(HomeComponentProperties.getInstance().getHeaderTextColor());
		// The header height is set inside configUI here, where HomeSearchActivity uses a separate
		// method. It needs the same LinearLayout parent for the cast.
		FrameLayout flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);

		LinearLayout.LayoutParams headerParam = (LinearLayout.LayoutParams) flHeaderContent.getLayoutParams();
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeaderContent.setLayoutParams(headerParam);		
    }
       
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.rlParent));		
    }

    public class SubListItemAdapter extends ArrayAdapter<SearchLinkItem>{

        private LayoutInflater mInflator;
        private int resourceid;
        private List<SearchLinkItem> mSearchList = new ArrayList<SearchLinkItem>();

        public SubListItemAdapter(Context context, int resource, List<SearchLinkItem> objects) {
            super(context, resource, objects);
            resourceid = resource;
            mSearchList = objects;
            mInflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchLinkItem currentLinkItem=mSearchList.get(position);
            if (convertView == null) {
                convertView = (LinearLayout) mInflator.inflate(resourceid, null);
            }
            PTextView tvCaption=(PTextView) convertView.findViewById(R.id.tvCaptioin);
            // The colour is set on every bind, not only when a row is inflated, so recycled rows
            // stay white.
            tvCaption.setTextColor(Color.WHITE);
            // componentName is filled in by loadTemplateNames in HomeSearchActivity before this
            // screen opens.
            tvCaption.setText(currentLinkItem.componentName);
            return convertView;
        }
    }
}

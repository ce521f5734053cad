/*
 * Builds a searchable list of phrases from an XML file named by the launching intent's "xpath"
 * extra, shows each phrase's name in a ListView, and narrows the list as the user types. onCreate
 * first sets up the views and header styling. bindListView then parses the file into searchList
 * before any adapter is set. Tapping a phrase fills in the component names of its links once and
 * publishes those links in the static currentSearchList. It then starts the single linked
 * component, or opens HomeSearchSubItems, which reads that static field to list several links.
 */
package net.dravafen.papertrell.components.homesearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;

public class HomeSearchActivity extends PapyrusBaseLibraryActivity {

    /**
     * Full phrase list. bindListView replaces it, and it stays the initial empty list if parsing
     * throws.
     */
    private ArrayList<SearchList> searchList= new ArrayList<SearchList>();
    /**
     * Reused buffer for search matches. It is cleared and refilled on each non-empty query, so the
     * adapter shown while filtering is always backed by this same list.
     */
    private ArrayList<SearchList> filteredList= new ArrayList<SearchList>();
    private ListView lvitems;
    private Context mContext;
    private ListItemAdapter listITemAdapter;
    private EditText etsearch;
    private ImageView ivBG,ivHeaderBG;
    private PTextView tvCaption;
    /**
     * Links of the last tapped phrase, shared with HomeSearchSubItems. It must be set before that
     * activity starts, because that activity reads it in onCreate.
     */
    public static ArrayList<SearchLinkItem> currentSearchList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homesearchlayout);
        DisplayUtils.setScreenConfiguration(this);
        init();
        initLayourParams();
        configUI();
        initListener();
        bindListView();
        // searchList can be null only if parseContent returned null; in that case no adapter is
        // set and the list stays blank.
        if(searchList!=null)
        {
        	setListViewAdapter(searchList );
        }        
    }

    private void init() {
        mContext=this;
        lvitems = (ListView) findViewById(R.id.lvIndexitems);
        etsearch = (EditText) findViewById(R.id.etsearch);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        tvCaption = (PTextView) findViewById(R.id.tvCaption);
    }

    private void initLayourParams() {
    	FrameLayout flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
		// The cast requires flHeaderContent's parent to be a LinearLayout. The height is taken
		// from PapyrusConst.layoutHeights rather than from the layout file.
		LinearLayout.LayoutParams headerParam = (LinearLayout.LayoutParams) flHeaderContent.getLayoutParams();
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeaderContent.setLayoutParams(headerParam);		
	}   

    private void configUI() {
    	BitmapUtils.setImageOrColor(mContext, ivBG, HomeComponentProperties.getInstance().getBgImagePath(), true, null);
    	BitmapUtils.setImageOrColor(mContext, ivHeaderBG, HomeComponentProperties.getInstance().getHeaderImagePath(), true, null);
    	if(HomeComponentProperties.getInstance().getHeaderTitle()!=null){
    		tvCaption.setText(HomeComponentProperties.getInstance().getHeaderTitle().toString());	
    	}
		tvCaption.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		tvCaption.setTextColor(HomeComponentProperties.getInstance().getHeaderTextColor());
    }

    private void initListener() {
        etsearch.addTextChangedListener(textWatcher);
        lvitems.setOnItemClickListener(onMainListItemClickListener);
    }

    private void setListViewAdapter(ArrayList<SearchList> mSearchList) {

        // A new adapter is built on each call instead of updating the old one, so switching
        // between searchList and filteredList is a plain swap of the backing list.
        listITemAdapter = new ListItemAdapter(mContext, R.layout.homesearchlistitem, mSearchList);
        lvitems.setAdapter(listITemAdapter);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The query is read from the field rather than from s, then trimmed and lowercased.
            // For example, "  Heart " becomes "heart", which matches a phrase "Heart Rate" because
            // its lowercased name contains it. A query of only spaces trims to length 0 and
            // restores the full list.
            String inputText=etsearch.getText().toString().trim();
            inputText= inputText.toLowerCase();
            int  textlength= inputText.length();
            if(textlength>0){
                filteredList.clear();
                for( int i=0 ;i< searchList.size();i++){
                    String phraseName= searchList.get(i).phraseName;
                    if(phraseName.toLowerCase().contains(inputText)){
                        filteredList.add(searchList.get(i));                        
                    }
                }
                setListViewAdapter(filteredList);
            }else{
                setListViewAdapter(searchList);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private OnItemClickListener onMainListItemClickListener= new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> mAdapterView, View arg1, int pos, long arg3) {
            // The item comes from the adapter in use, so while a query is active pos indexes the
            // filtered list, not searchList.
            SearchList searchListItem = (SearchList) mAdapterView.getAdapter().getItem(pos);
            currentSearchList  = searchListItem.searchLinks;
            SearchList currentList = searchListItem;
            // The flag limits loadTemplateNames to one pass per phrase. The names it sets are what
            // HomeSearchSubItems shows for each link.
            if(!currentList.searchLinkItemsAdded){
            	loadTemplateNames(currentList.searchLinks);
                currentList.searchLinkItemsAdded = true;
            }            
            final Intent in;
            // One link opens its component directly, with the selector in hashMapExtra.
            // Several links open the sub-list. Zero links do nothing.
            if(currentSearchList.size() == 1){
                SearchLinkItem linkItem= currentSearchList.get(0);
                Bundle bundle = new Bundle();
                Utils.Logd("logsearch","logsearch ::selector :: "+linkItem.selector+" :componenetId:"+linkItem.componenetId);
                bundle.putSerializable("hashMapExtra", new HashMap<String, String>(Collections.singletonMap("selector", linkItem.selector)));
                startComponenetWithInstanceID(mContext, linkItem.componenetId, bundle);
            }else if(currentSearchList.size() > 1){
                in = new Intent(mContext, HomeSearchSubItems.class);
                startActivity(in);
            }
        }
    };

    class ListItemAdapter extends ArrayAdapter<SearchList>{

        private LayoutInflater mInflator;
        private int resourceid;
        private List<SearchList> mSearchList = new ArrayList<SearchList>();

        public ListItemAdapter(Context context, int resource, List<SearchList> objects) {
            super(context, resource, objects);
            resourceid = resource;
            mInflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSearchList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchList currentList= mSearchList.get(position);
            // Rows are recycled, so a row is inflated only when none is passed in. The caption is
            // set on every call so that a reused row never keeps an old phrase.
            if (convertView == null) {
                Utils.Logd("loading template ", "logsearch");
                // The row is inflated with no parent, so it is not attached here. The cast expects
                // the row layout's root to be a LinearLayout.
                convertView = (LinearLayout) mInflator.inflate(resourceid, null);
            }
            PTextView tvCaption=(PTextView) convertView.findViewById(R.id.tvCaptioin);
            	tvCaption.setText(currentList.phraseName);
            return convertView;
        }
    }

    private void bindListView(){
        try {
        	// A missing "xpath" extra throws here and is caught below. The file is resolved in the
        	// current book's folder, like every other book file.
        	String glossaryXmlPath = getIntent().getStringExtra("xpath").toString();
            File file = new File(FileUtils.getSDCardPathOf(glossaryXmlPath));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document glossaryXMLDoc = builder.parse(file);
            // The parsed DOM is written back to bytes so SearchContentHelper can read it as a
            // stream. The whole file is held in memory twice, once as a DOM and once as a byte
            // array.
            InputStream is = nodeToInputStream(glossaryXMLDoc);
            SearchContentHelper helper = new SearchContentHelper();
            searchList = helper.parseContent(is);
            is.close();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private InputStream nodeToInputStream(Document doc) throws TransformerException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Source xmlSource = new DOMSource(doc);
        Result outputTarget = new StreamResult(outputStream);
        // A Transformer made without a stylesheet copies its source unchanged, so this is a plain
        // serialization of doc.
        TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
        InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
        return is;
    }
    
    private void loadTemplateNames(ArrayList<SearchLinkItem> searchLinkItem) {
        for(int i = 0, l = searchLinkItem.size(); i < l; i++){
            // Each link's componentName is derived from its componenetId through getTemplateName.
            searchLinkItem.get(i).componentName = getTemplateName(searchLinkItem.get(i).componenetId);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Frees bitmaps and detaches the drawables under rlParent once the activity is destroyed.
    	BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.rlParent));		
    }
}

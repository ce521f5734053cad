/*
 * Reads the launch extras and the component's properties on a background task, fills in the
 * header, finds a PDF path, then opens it in MuPDFActivity and finishes itself. onCreate calls
 * init for the views and then starts LoadPropertiesAsynch. Its doInBackground runs setExtraParams,
 * then either takes the header settings from HomeComponentProperties or runs parseProperties.
 * onPostExecute then calls setHeader and loadContent, and loadContent calls startPDFViewer.
 * fileToLoad, contentpath, headerText and instanceId are written on the worker thread and read
 * afterwards on the UI thread, so this order of calls must be kept.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.mupdf.MuPDFActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

public class FF06 extends PapyrusBaseLibraryActivity 
{
	
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 320;
	private final int FOOTER_HEIGHT_RATIO = 0;
	private final int RATIO_CALCULATED_FOR = 480;

	private ComponentData componentData;
	private String xpath;
	/**
	 * XPath into the component XML. ActionParameters "ContentFile" sets it first, and
	 * parseProperties only fills it while it is still null.
	 */
	private String contentpath;
	private ProgressDialog pdDialog;
	/**
	 * Path of the PDF to open. Once setExtraParams sets it, loadContent skips the XML lookup. If
	 * it is still null after loadContent, no viewer is started.
	 */
	private String fileToLoad;
	private EnumForcedOrientations fOrientations;
	private String forcedOrientations;
	/**
	 * Holds 0 (View.VISIBLE) until parseProperties' UI-thread runnable or HomeComponentProperties
	 * sets it.
	 */
	private int headerTextVisibility;
	private boolean showHeaderText;
	private String headerText;
	private String headerimage;
	private FreeFlowHeader ffHeader;
	private ImageView ivheaderShadow;
	private String instanceId;

	/** the structuredContentPath will be got from Intent */
	private String structuredContentPath = null;
	private HashMap<String, Object> mapExtras = null;
	private boolean isStructuredContent = false;
	private String contextName = "";
	private int headerTextColor = Color.parseColor("#ffffff");

	/**
	 * @param savedInstanceState
	 * @desc onCreate method
	 * 
	 */

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
			super.onCreate(savedInstanceState);
			// A restored instance is closed at once rather than rebuilt, because the viewer
			// hand-off below assumes a fresh launch.
			if (savedInstanceState != null) {
				finish();
			} else {
		setContentView(R.layout.ff06);
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());
		init();
		// On API 11+ the default AsyncTask executor is serial, so the thread pool executor keeps
		// this load from queueing behind other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new LoadPropertiesAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
			new LoadPropertiesAsynch().execute();
			}
		
		
	}
	}

	private void setHeader() {
		ffHeader.setHeaderImage(headerimage);
		// Hidden header text is passed as "" so nothing is drawn even if the view ignores the
		// visibility argument.
		ffHeader.setHeaderText(
				headerTextVisibility == View.VISIBLE ? headerText : "",
				headerTextColor, headerTextVisibility);
	}

	/**
	 * init method.
	 * instancefields are initialized here 
	 */
	private void init() {
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		mContext = this;
		// This is the starting instance id only. Structured content data or the parsed content
		// node may overwrite it later.
		instanceId = getIntent().getStringExtra("instnaceId");

		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);

		xpath = getIntent().getStringExtra("xpath");

		/** HEADER */
		ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);

		/** CONTENT */
		LinearLayout llContent = (LinearLayout) findViewById(R.id.llContent);

		// The top padding equals the top bar height, so content starts below the header.
		llContent.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight(),
				0, 0);

		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		AndroidBug5497Workaround.assistActivity(this);
	}
	
	/**
	 * this method is used for getting all the extra parameters that passed to this activity by using intent.
	 */

	private void setExtraParams() 
	{
		// Runs on the worker thread from doInBackground. Both map branches return early, which
		// skips the structured-content and ActionParameters handling. A "filePath" entry wins over
		// "filefullPath" when both are present.
		Bundle mBundle = getIntent().getBundleExtra("BundleExtra");
		if (mBundle != null) 
		{
					/** handling for the hashmap */
			mapExtras = (HashMap<String, Object>) mBundle.getSerializable("hashMapExtra");

			if(mapExtras != null)
			{
				if (mapExtras.containsKey("filePath")) {
					fileToLoad = mapExtras.get("filePath").toString();
					return;
				} 
				
				else if (mapExtras.containsKey("filefullPath")) {
					fileToLoad = mapExtras.get("filefullPath").toString();
					return;
				}
			}
			/** handling for structured content. The structure content data will be validated here and its value set to visible variable */
			if (mBundle.getSerializable("structureContentExtra") != null) 
			{
				StructureContentData stData = (StructureContentData) mBundle.getSerializable("structureContentExtra");
				
				// Setting structuredContentPath makes doInBackground take the header from
				// HomeComponentProperties and skip parseProperties.
				structuredContentPath = stData.dataSrc;
				instanceId=stData.guId;
				headerText=stData.caption;
				
				// Null caption or guId become "", so contextName and the header never hold null.
				instanceId=instanceId==null? "" : instanceId;
				headerText=headerText==null? "" : headerText;
				contextName=headerText;
			}

			/** block for getting the action parameters */
			String actionParameters = mBundle.getString("ActionParameters");

			if (actionParameters != null)
			{
		
				HashMap<String, String> mapActionParams = (HashMap<String, String>) MapUtils.convertToMap(actionParameters);

				// When "IsStructured" is missing it defaults to "false".
				isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(mapActionParams,"IsStructured","false"));
				contentpath = mapActionParams.get("ContentFile");
			}

		}

	}
	
	/**
	 * this method is used to load the content.If the fileToload->filepath is null then
	 * this method will extract the filepath from the content node and then it will call 
	 * the startPdfviewer method to load the pdf.
	 */
	private void loadContent() 
	{
		// The XML is parsed only when the extras gave no path.
		if (fileToLoad == null)
		{
		/** Parsing xml after replacing the file name in xml structure */
		Node contentNode = null;
		if (componentData != null)
			contentNode = DataProcessor.parseXMLNode(contentpath,componentData.getXmlParser());
		
		if (contentNode == null)
		{
			// Without a content node nothing is opened and the activity stays on screen showing
			// only the header.
			return;
		} 
		else if (contentNode.getName().equalsIgnoreCase("chapter"))
		{
			// For a chapter, the first page's url attribute is the file to open.
			contentpath += "/pages/page/@url";
			instanceId = ((DefaultAttribute) contentNode.selectSingleNode("@instanceId")).getStringValue();
			contextName = headerText;
			try {
				String urlToLoad = contentNode.selectSingleNode("pages/page/@url").getStringValue();
				// Only the first character is lowercased, so "Docs/a.pdf" becomes "docs/a.pdf". An
				// empty url throws here; the catch logs it and fileToLoad stays null.
				urlToLoad = urlToLoad.substring(0, 1).toLowerCase()
					+ urlToLoad.substring(1);

				fileToLoad = urlToLoad;
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else {
			// For any other node, the first "object" child supplies the caption, instance id and
			// url.
			ArrayList<HashMap<String, String>> itemsArr = DataProcessor.parsePropertiesFromNode(contentNode, "object");
			if(itemsArr != null && itemsArr.size() > 0)
			{
				contextName = itemsArr.get(0).get("Caption");
				headerText = contextName;
				instanceId = itemsArr.get(0).get("ObjInstanceId");
				fileToLoad = itemsArr.get(0).get("url");
			}
			
			
		}
		}
		/** get file to load and start the pdfviewer*/
		if(fileToLoad!=null)
		startPDFViewer();

	}
	
	/**
	 *this method is used to start the PDFviewer.set the action and data for the intent
	 *and start the pdfviewer activity.
	 */
	private void startPDFViewer()
	{
		Uri uri;
		
		// A "filefullPath" value is used as given, while other paths are turned into a storage
		// path through FileUtils.getSDCardPathOf.
		if(mapExtras != null && mapExtras.containsKey("filefullPath"))
			uri=Uri.parse(fileToLoad);
		else
			uri=Uri.parse(FileUtils.getSDCardPathOf(fileToLoad));
		
		Intent intent = new Intent(FF06.this,MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
        // Finishing after the launch means Back from the viewer skips this placeholder screen.
        finish();
        
	}
	
	/** parses the header and orientation properties of the component */
	private void parseProperties() 
	{
		// Called from doInBackground, so anything that touches the window is posted through
		// runOnUiThread.
		if (componentData != null) 
		{
			/** parsing properties from xml */
			ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties(
							"/sections/section[@name='content']/properties",
							componentData);

			// Only the first properties map of the content section is read. Each missing key falls
			// back to the default given next to it.
			if (propertymaplist != null && propertymaplist.size() > 0) {
				HashMap<String, String> mapPropertyList = propertymaplist.get(0);
				/** getting header image */
				headerimage = Utils.getKeyValue(mapPropertyList,"HeaderBackground", "");
				/** getting header text */
				headerText = Utils.getKeyValue(mapPropertyList,"HeaderText", "");
				/** create color */
				headerTextColor = TextUtils.parseStringToColor(
						Utils.getKeyValue( mapPropertyList,"HeaderTextColor","#ffffff"),"#ffffff");
				/** getting screen orientation */
				forcedOrientations = Utils.getKeyValue(mapPropertyList,"ForcedOrientations","");
				/** getting header text visibility */
				showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList,"ShowHeaderText","False"));

				/** running application in screen orientation mode is set here*/
				runOnUiThread(new Runnable() {

					public void run() {

						if (!forcedOrientations.equals(null)
								&& !forcedOrientations.equals("")) {
							// A non-empty ForcedOrientations value locks the orientation. An empty
							// one falls back to the default screen configuration.
							fOrientations = EnumForcedOrientations
									.getEnum(forcedOrientations);
							DisplayUtils.setScreenForcedOrientations(
									fOrientations, (Activity) mContext);
						} else {
							DisplayUtils
									.setScreenConfiguration((Activity) mContext);
						}

						headerTextVisibility = showHeaderText ? View.VISIBLE : View.INVISIBLE;
					}
				});
				
				if (headerimage.equals(""));
				
				// A ContentFile from ActionParameters takes precedence over this property.
				if(contentpath==null && mapPropertyList.get("ContentFile") != null)
					contentpath = (mapPropertyList.get("ContentFile"));

			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Utils.Logd("nook", "nook ff01 ondestroy");
		CustomWebClient.releaseAudio();

		if (ffHeader != null)
			ffHeader.onDestroy();

		// Dismissing the dialog stops it outliving the window. Setting it to null tells
		// onPostExecute that the activity is gone.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
		pdDialog = null;
		componentData = null;

		BitmapUtils.recycleBitmapOnDestroy(this);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));

		xpath = null;

		System.gc();
		Runtime.getRuntime().gc();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CustomWebClient.releaseAudio();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pdDialog = new ProgressDialog(mContext);
			pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));
			pdDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			/** get intent values */
			setExtraParams();
			
			if (structuredContentPath != null) {
				// Structured content takes its header image and text visibility from the home
				// component settings instead of this component's XML.
				headerTextVisibility = HomeComponentProperties.getInstance().getHeadertextVisibility();
				headerimage = HomeComponentProperties.getInstance().getHeaderImagePath();
			} else {
				/** parse header details like header text,header image */
				parseProperties();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null dialog means onDestroy has already run, so the header and viewer steps are
			// skipped.
			if (pdDialog == null)
				return;
			
			setHeader();
			loadContent();
			// Cancel runs after loadContent, so the dialog is closed even when startPDFViewer has
			// already called finish.
			pdDialog.cancel();
			
		}
	}

}

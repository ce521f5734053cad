/*
 * Static helpers shared by the free-flow content screens. getExtraParams turns launch extras into
 * an ExtraParamsData. getArrayPagesList builds the page list from the component XML, and
 * getFirstPageIndex picks the starting page from it. getCurrPageDetails derives each page's
 * instance id and tab name, which setMblurbDetails passes to the header and stores as last-read.
 * loadFileInWebView, getInternalLink and scrollInWebView build WebView URLs, internal navigation
 * links and anchor scrolls.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public class FFUtils 
{
	/**
	 * Returns {instanceID, tabName}. Pages with a "type" are named by TabName, or Caption when
	 * TabName is missing. Untyped pages use "name". ObjInstanceId always overrides the default id.
	 * Example: {type:"html", Caption:"Intro", ObjInstanceId:"7"} with default "1" gives
	 * ["7","Intro"].
	 */
	public static String[] getCurrPageDetails(HashMap<String, String> mapPageDetails, String normalInstanceID) 
	{
		String type = mapPageDetails.get("type");
		String instanceID = normalInstanceID;
		String pageUrl = mapPageDetails.get("url");
		String tabName;
		if(type != null)
		{
			if(mapPageDetails.containsKey("ObjInstanceId"))
				instanceID = mapPageDetails.get("ObjInstanceId");
			
			tabName = mapPageDetails.get("TabName");
			
			if(tabName == null) 
				tabName = mapPageDetails.get("Caption");
			
		}
		
		else
		{
			tabName = mapPageDetails.get("name");
		}
		
		if(mapPageDetails.containsKey("ObjInstanceId"))
			instanceID = mapPageDetails.get("ObjInstanceId");
		
		
		return new String[] {instanceID, tabName};
	}
	
	/**
	 * this method is used to parse the extra params available in this intent
	 * and return the parameter values as ExtraParamsData object
	 * 
	 * @param intent
	 * @return ExtraParamsData
	 */
	public static ExtraParamsData getExtraParams(Intent intent)
	{
		
		// Each value keeps its default (-1, false or null) when the bundle or key is missing.
		Bundle mBundle = intent.getBundleExtra("BundleExtra");
		HashMap<String, Object> mapExtras = null;
		int navigateToIndex = -1;
		boolean isStructuredContent = false;
		String contentFile = null;
		String filePath = null;
		boolean fromNavigation = false;
		
		if (mBundle != null) 
		{	
			if(mBundle.containsKey("hashMapExtra"))
			{
				
				// fromNavigation is read only when a "hashMapExtra" entry exists.
				fromNavigation = mBundle.getBoolean("fromNavigation");
				mapExtras = (HashMap<String, Object>) mBundle.getSerializable("hashMapExtra");
				
				if(mapExtras != null)
				{
					if(mapExtras.containsKey("pageIndex"))
						navigateToIndex = ((Integer) mapExtras.get("pageIndex")).intValue() - 1;
					
					String filePathKey = null;
					
					// "filePath" is preferred over "FilePath".
					if(mapExtras.containsKey("filePath"))
						filePathKey = "filePath";
					else if(mapExtras.containsKey("FilePath"))
						filePathKey = "FilePath";
					
					if(filePathKey != null)
						filePath = (String) mapExtras.get(filePathKey);
				}
			}
			else
			{
				// Without a hash map, the path is read as a plain bundle string.
				filePath = mBundle.getString("filePath");
			}
			
			String actionParameters = mBundle.getString("ActionParameters");

			if (actionParameters != null)
			{
				HashMap<String, String> mapActionParams = (HashMap<String, String>) MapUtils.convertToMap(actionParameters);
	
				isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(mapActionParams,"IsStructured","false"));
				contentFile = mapActionParams.get("ContentFile");
			}
	
		}

		ExtraParamsData extraParams = new ExtraParamsData();
		extraParams.setContentFile(contentFile);
		extraParams.setMapExtras(mapExtras);
		extraParams.setNavigateToIndex(navigateToIndex);
		extraParams.setStructuredContent(isStructuredContent);
		extraParams.setFilePath(filePath);
		extraParams.setFromNavigation(fromNavigation);
		
		return extraParams;
	}
	
	/**
	 * this method will return the first page index
	 * 
	 * @param navigateToIndexFromIntent
	 * @param arrPageList
	 * @param filePathFromIntent
	 * @return firstpage index
	 */
	public static int getFirstPageIndex(int navigateToIndexFromIntent, ArrayList<HashMap<String, String>> arrPageList, String filePathFromIntent)
	{
		// Starts at 0. An in-range intent index replaces it, and a case-insensitive url match on
		// filePath then overrides both. Example: index 5 with three pages is ignored, giving 0,
		// but a filePath matching page 2's url gives 2.
		int firstPageIndex = 0;
		
		/**
		 * If page number is available use that
		 */
		if(navigateToIndexFromIntent >= 0 && navigateToIndexFromIntent < arrPageList.size())
		{
			firstPageIndex = navigateToIndexFromIntent;
		}
		
		if(filePathFromIntent != null)
		{
			for (int i = 0; i < arrPageList.size(); i++) 
			{
				String url = arrPageList.get(i).get("url");
				
				if (url != null && filePathFromIntent.equalsIgnoreCase(url)) 
				{
					firstPageIndex = i;
					break;
				}
			}
		}
		
		return firstPageIndex;
	}
	
	public static void setMblurbDetails(Context mContext, FreeFlowHeader ffHeader, int pageIndex, ArrayList<HashMap<String, String>> arrPageList, String defaultInstanceID, boolean initMblurb)
	{
		// pageIndex must be a valid index into arrPageList.
		String arrPageDetails[] = FFUtils.getCurrPageDetails(arrPageList.get(pageIndex), defaultInstanceID);
		
		if(initMblurb)
			ffHeader.initMblurb(arrPageDetails[0], arrPageDetails[1]);
		else
			ffHeader.setMblurbDetails(arrPageDetails[0], arrPageDetails[1]);
		
		Log.v("GloballastRead", "GloballastRead_book Id : " +PapyrusConst.CURRENT_BOOK_ID 
				+ " instanceId : " + arrPageDetails[0] + " structuredDataId : " + null);
		Utils.storelastFFReadDetails(mContext, PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.CURRENT_BOOK_NAME,
				arrPageDetails[0],  false , "", "");
	}
	
	/**
	 * Returns {pageList, chapterInstanceId, pageIndex}, so callers cast by position. The list
	 * stays empty when the node is missing or no enclosing item is found.
	 */
	public static Object[] getArrayPagesList(String contentFile, XMLParser xmlParser)
	{
		Node contentNode = DataProcessor.parseXMLNode(contentFile, xmlParser);
		ArrayList<HashMap<String, String>> arrPageList = new ArrayList<HashMap<String, String>>();
		String instanceId = null;
		int pageIndex = -1;
		
		/** Checking for content node type[For freeflow it can be object/chapter node] */
		if (contentNode != null) 
		{
			String nodeName = contentNode.getName();
			if (nodeName.equalsIgnoreCase("chapter")) 
			{
				/** if node is 'chapter' type then get list items 'page' */
				arrPageList = DataProcessor.parsePropertiesFromNode(contentNode, "page");
				instanceId = ((DefaultElement) contentNode).attribute("instanceId").getValue();
			}
			
			else if (nodeName.equalsIgnoreCase("object")) 
			{
				DefaultElement objectNode = (DefaultElement) contentNode;
				String objInstanceID = null;
				
				if (objectNode.attribute("ObjInstanceId") != null) {
					objInstanceID = objectNode.attribute("ObjInstanceId").getValue();
				}
				if (objInstanceID != null) 
				{
					String arrSplit[];
					// The split uses PapyrusConst.INSTANCE_ID_SPLIT_CHAR as a regex when it
					// occurs, otherwise a literal pipe. Example: "abc|4" gives ["abc","4"], so
					// pageIndex is 4. A non-numeric last part or an id with no separator leaves
					// -1.
					if (objInstanceID.contains(PapyrusConst.INSTANCE_ID_SPLIT_CHAR)) {
						arrSplit = objInstanceID.split(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString());
					} else {
						arrSplit = objInstanceID.split("\\" + "|".toString());
					}
					if (arrSplit.length > 1) 
					{
						pageIndex = TextUtils.parseStringToInt((arrSplit[arrSplit.length - 1]), -1);
					}
				}
				
				/** look up to 5 levels up for the enclosing 'item' node */
				for (int count = 0; count < 5; count++) 
				{
					contentNode = contentNode.getParent();
					
					if (contentNode == null)
						break;
					
					if (contentNode.getName().equalsIgnoreCase("item")) 
					{
						arrPageList = DataProcessor.parsePropertiesFromNode(contentNode, "object");
						break;
					}
				}
			}
			
			else 
			{
				arrPageList = DataProcessor.parsePropertiesFromNode(contentNode, "object");
			}
		}
		
		return new Object[] {arrPageList, instanceId, pageIndex};
	}
	
	/**
	 * Builds url + ?Highlight=decoded + &other extras + #selector. Example: "page.html" with
	 * {Highlight:"a%20b", k:"v", selector:"s1"} gives "page.html?Highlight=a b&k=v#s1". The order
	 * of the other extras follows HashMap iteration.
	 */
	public static void loadFileInWebView(WebView wv, String url, HashMap<String, Object> mapExtras) 
	{
		String highlighTextQuery = null;
		String queryParameter = "";
		String queryStringToLoad = "";
		Utils.Logd("loading url", "loading url :" + url);
		try 
		{
			String selector = null;

			if (mapExtras != null) 
			{
				if (mapExtras.containsKey("Highlight")) 
				{
					try 
					{
						highlighTextQuery = "Highlight="
								+ URLDecoder.decode(
										(String) mapExtras.get("Highlight"),
										"UTF-8");
					} 	
					catch (UnsupportedEncodingException e) 
					{
						// If decoding fails, highlighTextQuery stays null and queryStringToLoad
						// becomes null. The null branch below resets it to "".
						e.printStackTrace();
					}
					queryStringToLoad = highlighTextQuery;
				}
				if (mapExtras.containsKey("selector")) 
				{
					selector = mapExtras.get("selector").toString();
					// An empty selector stays "" and adds nothing to the URL.
					if (!selector.equals(""))
						selector = "#" + selector;
				}

				for (Map.Entry<String, Object> entry : mapExtras.entrySet())
				{
					if ("selector".equalsIgnoreCase(entry.getKey().toString()))
						continue;

					if ("Highlight".equalsIgnoreCase(entry.getKey().toString()))
						continue;

					// Keys and values are appended without URL encoding.
					if (queryParameter.equals(""))
						queryParameter += entry.getKey() + "="
								+ entry.getValue().toString();
					else
						queryParameter += "&" + entry.getKey() + "="
								+ entry.getValue().toString();
				}

			}
			if (queryStringToLoad != null) 
			{
				if (!queryStringToLoad.equals(""))
					queryStringToLoad = (url.contains("?") ? "&" : "?") + queryStringToLoad;
			} 
			else 
				queryStringToLoad = "";
			
			if (!queryParameter.equals(""))
				queryParameter = ((url + queryStringToLoad).contains("?") ? "&" : "?") + queryParameter;
			
			CustomLog.writeCustomLog("loadFileInWebView, url --> " + url
					+ " queryStringToLoad --> " + queryStringToLoad);
			
			String fullUrl = url + queryStringToLoad + queryParameter;
			if (selector != null)
				fullUrl += selector;
			
			wv.loadUrl(fullUrl);
			
			Utils.Logd("url loadfileinwebview", "loadfileinwebview" + url + queryStringToLoad + queryParameter);
		} 
			catch (Exception e) 
			{
				// Any exception is only logged, and no URL is loaded.
				CustomLog
						.writeCustomLog("FFUTILS loadFileInWebView :- " + e);
			}
	}

	public static String getInternalLink(boolean isStructureContent, String instanceID, String objInstanceID, String contentFile)
	{
		String baseUrl = "papertrell://navigatetocomponent/" + instanceID + "?";
		String strObjInstanceID = "@ObjInstanceId";
		String link;
		
		if (isStructureContent) 
		{
			StringBuffer contentFileBuffer = new StringBuffer(contentFile);
			int objInstanceIDStartIndex = contentFileBuffer.indexOf(strObjInstanceID) + strObjInstanceID.length() + 2;
			int objInstanceIDLastIndex = objInstanceIDStartIndex + 
					contentFileBuffer.substring(contentFileBuffer.indexOf(strObjInstanceID) 
							+ strObjInstanceID.length() + 2).indexOf("'");
			contentFileBuffer.replace(objInstanceIDStartIndex, objInstanceIDLastIndex,objInstanceID);
			String contentFileText = contentFileBuffer.toString();
		
			link = baseUrl + "IsStructured=True" + "&ContentFile="
					+ Encoder.utf8Encode(contentFileText);
		}
		else 
		{
			// In the plain-file form only the path is encoded. The instance id is appended as it
			// is.
			link = baseUrl + "filePath=" + Encoder.utf8Encode(contentFile) + "&" + strObjInstanceID
					+ "=" + objInstanceID;
		}
				
		return link;
	}
	
	public static void scrollInWebView(WebView wv, String selector)
	{
		if(selector != null && wv != null)
		{
			CustomLog.writeCustomLog("scrollInWebView, url --> " + selector);
			/** escape the selector so it stays inside the javascript string literal */
			String escapedSelector = selector.replace("\\", "\\\\").replace("'", "\\'");
			wv.loadUrl("javascript:navigateToAnchorName('" + escapedSelector + "')"); 
		}
	}
}

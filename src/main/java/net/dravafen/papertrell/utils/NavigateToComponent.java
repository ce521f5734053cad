/*
 * Turns an instance id into a screen to open and starts it through PapyrusBaseLibraryActivity.
 * Static tables read from the book's index.json map component and context keys to file ids, and
 * file ids to XML paths. They are rebuilt whenever the current book id changes, and the static
 * "/app/components" node is re-read on each construction and each getInstance call.
 * navigateToComponent picks one of three paths: internal links go to processInternalLinking, ids
 * ending in "_sc_" go to startComponent as structured content, and all others go to
 * processMblurbNavigation, which may itself fall back to startComponent. Each path returns whether
 * a component was started, and fills the shared extras Bundle that the started component receives.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigateToComponent {
	
	private Context mContext;
	private String instanceID;
	private Bundle extras = null;
	/**
	 * The "/app/components" node of the app XML, shared by all instances and searched by
	 * startComponent; it keeps its previous value if the app parser is null when initBookParser
	 * runs.
	 */
	private static Node objectnode;
	private static final String componentExp = "/app/components";
	
	

	/**
	 * The shared instance handed out by getInstance. Its mContext, instanceID and extras fields
	 * are overwritten by every navigateToComponent call.
	 */
	private static NavigateToComponent currInstance = null;
	/**
	 * Book id whose index.json last filled the three maps; null forces the next setKeys call to
	 * reload.
	 */
	private static String prevBookID = null;
	
	/**
	 * mapFiles maps file id to relative path. The two maps below map each entry's "k" key to its
	 * "f" file id.
	 */
	private static HashMap<Integer, String> mapFiles = new HashMap<Integer, String>();
	private static HashMap<String, Integer> mapContextKeys = new HashMap<String, Integer>();
	private static HashMap<String, Integer> mapComponentKeys = new HashMap<String, Integer>();

	public NavigateToComponent() {
		initBookParser();
	}

	public boolean navigateToComponent(Context mContext, String instanceID,
		boolean fromInternalLinking, Bundle extras) {
		
		this.mContext = mContext;
		this.instanceID = instanceID;
		boolean result = false;
		this.extras = extras;

		if (this.extras == null) {
			this.extras = new Bundle();
		}
		// A null Bundle is replaced first, so this put and every later put has a target; the flag
		// is set even when the id is then rejected.
		this.extras.putBoolean("fromNavigation", true);

		if (instanceID == null || instanceID.equals("")) {
			return result;
		}

		boolean isStructuredContent = false;

		if (instanceID.endsWith("_sc_")) {
			isStructuredContent = true;
		}

		// internal links (other than structured content) open the component by its instance id
		if (fromInternalLinking && !isStructuredContent) {
			return processInternalLinking();
		}

		try {
			if (isStructuredContent) {
				// Strips the four-character "_sc_" suffix, for example "abc_sc_" becomes "abc".
				result = startComponent(instanceID.substring(0, instanceID.length() - 4), isStructuredContent);
			} else {
				result = processMblurbNavigation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String getAppDictionaryJsonFile() {
		return FileUtils.getSDCardPathOf("index.json");
	}
	
	private static void setKeysToHashmap(HashMap<String, Integer> mapToSet, JSONArray fromJsonArr) throws JSONException {
		int size = fromJsonArr.length();		
		for (int i=0; i<size; i++) {
			JSONObject currObj = fromJsonArr.getJSONObject(i);			
			mapToSet.put(currObj.getString("k"), currObj.getInt("f"));
		}
	}
	
	/**
	 * Two-step lookup from id to file id to path. An unknown id gives a null file id, and HashMap
	 * returns null for that, so the result is null.
	 */
	private String getExternalXMLFile(HashMap<String, Integer> searchInMap, String instanceID) {
		String xmlFile = null;
		try {
			xmlFile = mapFiles.get(searchInMap.get(instanceID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlFile;		
	}

	/**
	 * Looks at up to seven ancestors (count 1 to 7) and stops at the first "object" element. That
	 * element is returned only if its type is MenuItem, Button or Image, otherwise null.
	 */
	private Node checkParentObjIsMenuNode(Node node) {
		Node cNode = node;
		Node retNode = null;
		int count = 0;
		// walk up the ancestors to the nearest "object" node
		while (++count < 8) {
			cNode = cNode.getParent();
			if (cNode == null) {
				break;
			}
			if (!cNode.getName().equalsIgnoreCase("object")) {
				continue;
			}			
			String type = ((Element)cNode).attributeValue("type");			
			
			if (type!=null && ((type.equalsIgnoreCase("MenuItem")) || (type.equalsIgnoreCase("Button")) || (type.equalsIgnoreCase("Image"))) ) {				
				retNode = cNode;
			}			
			break;
		}

		return retNode;
	}
	
	@SuppressWarnings("unchecked")
	private boolean processMblurbNavigation() throws Exception {		
		// Uses the app parser by default. When the context key maps to a file, that file is parsed
		// instead, and XmlFile records the path or null.
		XMLParser xmlParserToUse = PapyrusConst.APP_XML_PARSER;
		String xmlFile = getExternalXMLFile(mapContextKeys, instanceID);				
		if (xmlFile!=null) {
			xmlParserToUse = new XMLParser(FileUtils.getSDCardPathOf(xmlFile));
		}
		
		extras.putString("XmlFile", xmlFile);
		// The first attribute that is the id, or names it quoted in an XPath such as a menu item's
		// Action; an id that is only part of a longer value is not matched.
		Node objectNode = (Node) xmlParserToUse.parse("//attribute::*[. = '" + instanceID + "' or contains(., \"'" + instanceID + "'\")]", XPathConstants.NODE);
		Node nodeMenuItem = checkParentObjIsMenuNode(objectNode);

		// A menu-like ancestor with an Action starts the component named by that XPath. Without an
		// Action, handling falls through to the attribute-name checks below.
		if (nodeMenuItem != null) {
			Node actionNode = nodeMenuItem.selectSingleNode("properties/property[@name='Action']/@value");
			Node actionParamNode = nodeMenuItem.selectSingleNode("properties/property[@name='ActionParameters']/@value");
			Node internalLinkNode = nodeMenuItem.selectSingleNode("properties/property[@name='InternalLink']/@value");

			String actionXPath = null;
			String actionParameters = null;
			if (actionNode != null) {
				actionXPath = actionNode.getStringValue().trim();
			}
			if (actionParamNode != null) {
				actionParameters = actionParamNode.getStringValue().trim();
				extras.putString("ActionParameters", actionParameters);
			}
			if (internalLinkNode != null) {
				String internalLink = null;
				internalLink = internalLinkNode.getStringValue().trim();
				extras.putString("InternalLink", internalLink);
			}

			if (actionXPath != null) {

				Utils.Logd("node", "node: start xpath:" + actionXPath	+ " :actionparam:" + actionParameters);
				PapyrusBaseLibraryActivity.startComponent(mContext, actionXPath, extras, true);
				return true;
			}
		}

		// The matched attribute's name picks the path: an ObjInstanceId attribute leads to page or
		// item navigation, and any other attribute leads to startComponent.
		String nodeName = objectNode.getName();

		if (nodeName.equalsIgnoreCase("ObjInstanceId")) {
			// search parent for page node
			if (objectNode.getParent().getName().equalsIgnoreCase("page")) {
				// The page's url is passed on as filePath, and the enclosing chapter's component
				// is opened by its instanceId.
				String fileToLoad = objectNode.getParent().attribute("url").getValue();

				Node chapterNode = getParentNode(objectNode, "chapter");
				if (chapterNode != null) {
					Utils.Logd("node", "node: chapterNode:" + chapterNode.asXML());
					// The chapter's own component, not the first item whose value names the chapter.
					String instanceID = ((Element) getParentNode(chapterNode, "component")).attribute(
							"instanceId").getValue();
					extras.putString("filePath", fileToLoad);
					
					return PapyrusBaseLibraryActivity.startComponenetWithInstanceID(mContext, instanceID, extras);
				}

			}

			String actionXPath = null;
			actionXPath = objectNode.selectSingleNode(
					"../properties/property[@name='Action']/@value")
					.getStringValue();

			// Find the position of the parent node among its element siblings
			// and the nearest ancestor "item" node
			Node itemNode = objectNode.getParent();
			
			String itemInstanceId = null; 
			int pageIndex = -1;	
			
			if (itemNode != null) {
				// pageIndex is the 1-based position of itemNode among its element siblings,
				// skipping text nodes. For example, children [text, elemA, text, itemNode] give 2.
				List<Node> nodeList = itemNode.getParent().selectNodes("child::node()");
				int cNodeIndex = 0;
				for (int i=0; i<nodeList.size();i++) {
					if (nodeList.get(i) instanceof DefaultElement) {
						cNodeIndex++;
						if (nodeList.get(i) == itemNode) {
							pageIndex = cNodeIndex;
							break;
						}
					}
				}
				
				int count = 0;
				// Checks up to six ancestors (count 0 to 5) for an "item" element.
				while (count++ <= 5) {
					itemNode = itemNode.getParent();
					if (itemNode.getName().equalsIgnoreCase("item")) {
						itemInstanceId = itemNode.selectSingleNode(
								"./@instanceId").getStringValue();
						break;
					}
				} // end loop
			}
			
			// open landing page
			if (itemInstanceId != null) {

				if (extras == null) {
					extras = new Bundle();
				}
				
				// Adds pageIndex to an existing hashMapExtra map, or to a new one stored in
				// extras, so the landing page can open at that position.
				if (pageIndex != -1) {
					HashMap<String, Object> mapQueryString;					
					if (extras.containsKey("hashMapExtra")) {
						mapQueryString = (HashMap<String, Object>) extras.getSerializable("hashMapExtra");
					} else {
						mapQueryString = new HashMap<String, Object>();
						extras.putSerializable("hashMapExtra", mapQueryString);
					}

					mapQueryString.put("pageIndex", pageIndex);
				}
				
				// The item's dom4j path plus an instanceId predicate forms ContentFile. For
				// example, path "/book/item" and id "x7" give
				// "ContentFile=/book/item[@instanceId='x7']".
				String startActivityByXPath = itemNode.getPath();
				
				extras.putString("ActionParameters", "ContentFile=" + startActivityByXPath + "[@instanceId='" + itemInstanceId+ "']");
				PapyrusBaseLibraryActivity.startComponent(mContext, actionXPath, extras, true);
				return true;
			}
		} else { // mblurb
			try {
				// The result of starting the component is returned.
				return startComponent(instanceID, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;

	}

	/**
	 * Checks the node itself and up to four ancestors (five nodes) and returns the first whose
	 * name matches, ignoring case; otherwise null.
	 */
	private Node getParentNode(Node objectNode, String parentNodeName) {
		if (objectNode == null) {
			return null;
		}

		int count = 0;
		while (count++ < 5) {
			if (objectNode.getName().equalsIgnoreCase(parentNodeName)) {
				return objectNode;
			}
			objectNode = objectNode.getParent();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private boolean processInternalLinking() {
		// ActionParameters is built from the hashMapExtra entries IsStructured, then ContentFile,
		// each as "key=value&". Both present give "IsStructured=true&ContentFile=a.xml&"; with
		// neither, any earlier ActionParameters stays.
		String actionparams = "";
		String parameters = "";
		String IsStructured = "";
		String ContentFile = "";

		if (extras != null) {

			HashMap<String, Object> mapQueryString = null;

			if (extras.containsKey("hashMapExtra")) {
				mapQueryString = (HashMap<String, Object>) extras.getSerializable("hashMapExtra");
			}

			if (mapQueryString != null) {

				if (mapQueryString.containsKey("IsStructured")) {
					IsStructured = (String) mapQueryString.get("IsStructured");
					actionparams += "IsStructured=" + IsStructured + "&";
				}

				if (mapQueryString.containsKey("ContentFile")) {
					ContentFile = (String) mapQueryString.get("ContentFile");
					actionparams += "ContentFile=" + ContentFile	+ "&";
				}
				if (mapQueryString.containsKey("parameters")) {
					ContentFile = (String) mapQueryString.get("parameters");
					parameters += "parameters=" + ContentFile + "&";
				}

				if (!actionparams.equals("")){					
					extras = (extras == null) ? new Bundle() : extras;
					extras.putString("ActionParameters", actionparams);
				}
			}

		}

		extras = (extras == null ? new Bundle() : extras);
		// The XmlFile for internal links comes from the component-key table, and may be null.
		extras.putString("XmlFile", getExternalXMLFile(mapComponentKeys, instanceID));

		return PapyrusBaseLibraryActivity.startComponenetWithInstanceID(mContext, instanceID, extras);
	}

	@SuppressWarnings("unchecked")
	private boolean startComponent(String contextKey, boolean isStructuredContent) throws Exception {
		// Matches any element whose value attribute equals the key, or contains it in single
		// quotes.
		String expression = "//*[@value = '" + contextKey + "' or contains(@value, \"'" + contextKey + "'\")]";
		
		Node node = objectnode.selectSingleNode(expression);
				
		int count = 0;
		boolean itemPropertyFound = false;
		StructureContentData stData = null;
		// Climbs up to fifteen ancestors (count 0 to 14). For structured content, the first
		// "properties" ancestor must come before the "component" ancestor, because stData is built
		// there and then gets the component's Template before FF01 is started. Otherwise the first
		// component ancestor's instanceId is opened.
		while (count <= 14) {			
			node = node.getParent();			
			if (node instanceof Element) {				
				Element elemNode = (Element) node;				
				String nodeName = elemNode.getQName().getQualifiedName();
				
				if (!itemPropertyFound && nodeName.equalsIgnoreCase("properties") && isStructuredContent) {					
					itemPropertyFound = true;
					List<?> listPropValues = DataProcessor.parsePropertiesFromNode(node);
					stData = getStructuredContentData((HashMap<String, String>) listPropValues.get(0));

				} else if (nodeName.equalsIgnoreCase("component")) {
					if (isStructuredContent) {
						Element eletenplateprop = (Element) node.selectObject(".//sections/section[@name='ComponentProperties']/properties/property[@name='Template']");
						stData.templatePath = eletenplateprop.attribute("value").getValue();
						
						if (extras == null) {
							extras = new Bundle();
						}
						extras.putSerializable("structureContentExtra", stData);
						return PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.freeflowcontent.FF01", extras);
					}

					String instanceID = elemNode.attribute("instanceId").getValue();					
					return PapyrusBaseLibraryActivity.startComponenetWithInstanceID(mContext, instanceID, extras);
					
				}
			}
			count++;
		}
		return false;
	}

	/**
	 * Keys missing from the property map are passed as null; the UID gets the "_sc_" suffix MN01 gives it.
	 */
	private StructureContentData getStructuredContentData(HashMap<String, String> mapMenuProperties) {
		StructureContentData stData = new StructureContentData(mapMenuProperties.get("DataID"),
				mapMenuProperties.get("UID") + "_sc_", mapMenuProperties.get("Caption"),	"",	mapMenuProperties.get("DataSrc"));		
		return stData;
	}
	
    /**
     * Reloads the tables and node on every call, so a book change takes effect even for an
     * instance that already exists.
     */
    public static NavigateToComponent getInstance() {
        initBookParser();
    	if (currInstance == null) {
	        currInstance = new NavigateToComponent();
        }
        return currInstance;
    }	
    
    private static void setKeys() throws Exception {
    	// Rebuilds the tables only when the book id changes (compared case-insensitively). If
    	// reading or parsing index.json throws, the tables stay empty and the load is retried.
    	if ((prevBookID == null) || (!prevBookID.equalsIgnoreCase(PapyrusConst.CURRENT_BOOK_ID))) {
            mapFiles.clear();
            mapContextKeys.clear();
            mapComponentKeys.clear();
            prevBookID = null;
            JSONObject jsonIndex = new JSONObject(TextUtils.getStringData(getAppDictionaryJsonFile()));
    		
            setKeysToHashmap(mapComponentKeys, jsonIndex.getJSONObject("componentKeys").getJSONArray("data"));
            setKeysToHashmap(mapContextKeys, jsonIndex.getJSONObject("contextKeys").getJSONArray("data"));
            
        	JSONArray arrFiles = jsonIndex.getJSONObject("files").getJSONArray("data");
        	int size = arrFiles.length();
        	for (int i=0; i<size; i++) {
        		JSONObject currObj = arrFiles.getJSONObject(i);
        		// Entries that carry a "type" field are left out of mapFiles.
        		if (!currObj.has("type")) {        			
        			mapFiles.put(currObj.getInt("id"), currObj.getString("path"));
        		}
        	}
    	}
    }
    
    private static void initBookParser() {
        try {
            setKeys();
        	// Set only after setKeys succeeds, so a failed load is retried on the next call.
        	prevBookID = PapyrusConst.CURRENT_BOOK_ID;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    	
    	// objectnode is re-read from the current app parser each time; if the parser is null, the
    	// old node stays.
    	if (PapyrusConst.APP_XML_PARSER != null) {
    		objectnode =  ( Node) PapyrusConst.APP_XML_PARSER.parse( componentExp , XPathConstants.NODE);
    	}
    }

}

package net.dravafen.papertrell.bookshelfparser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the store replies (Store/home, store/titles, library/titles, store/categories, .../count).
 * The reply is kept in memory, so several getters can read the same reply.
 */
public class StoreXMLParser
{
	private byte[] xmlData = new byte[0];
	private Document document = null;

	public StoreXMLParser(InputStream in)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			xmlData = out.toByteArray();
		} catch (Exception e) {
			Utils.Logd("StoreXMLParser", "StoreXMLParser read failed: " + e.getMessage());
		}
	}

	/**
	 * Title elements keyed by title id, with the download states of booksFromDB applied
	 * (see TitleXmlHandler). Null when the reply cannot be parsed.
	 */
	public LinkedHashMap<String, TitleObject> getTitles(HashMap<String, String> booksFromDB)
	{
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			TitleXmlHandler handler = new TitleXmlHandler(booksFromDB);
			factory.newSAXParser().parse(new ByteArrayInputStream(xmlData), handler);
			return handler.getTitles();
		} catch (Exception e) {
			Utils.Logd("StoreXMLParser", "getTitles failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Texts of the FilterTag elements, in document order.
	 */
	public ArrayList<String> getFilterTags()
	{
		ArrayList<String> arrTags = new ArrayList<String>();
		NodeList tags = getElements(getDocument(), "FilterTag");
		for (int i = 0; i < tags.getLength(); i++) {
			arrTags.add(tags.item(i).getTextContent().trim());
		}
		return arrTags;
	}

	/**
	 * Category elements keyed by CategoryId.
	 */
	public LinkedHashMap<String, CategoryData> getCategories()
	{
		LinkedHashMap<String, CategoryData> mapCategories = new LinkedHashMap<String, CategoryData>();
		NodeList categories = getElements(getDocument(), "Category");
		for (int i = 0; i < categories.getLength(); i++) {
			Element category = (Element) categories.item(i);
			String id = getChildText(category, "CategoryId");
			mapCategories.put(id, new CategoryData(id, getChildText(category, "CategoryName"), getChildText(category, "ChildCount"),
					getChildText(category, "TotalTitleCount")));
		}
		return mapCategories;
	}

	/**
	 * Text of the TotalCount element, "0" when absent.
	 */
	public String getLibraryTotalCount()
	{
		String count = getChildText(getDocument(), "TotalCount");
		return count.equals("") ? "0" : count;
	}

	/**
	 * Group elements of the store home, in document order. Item TitleIds get the same ISBN form as
	 * the keys of getTitles.
	 */
	public ArrayList<GroupData> getGroups()
	{
		ArrayList<GroupData> arrGroups = new ArrayList<GroupData>();
		NodeList groups = getElements(getDocument(), "Group");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			ArrayList<HashMap<String, String>> arrItems = new ArrayList<HashMap<String, String>>();
			NodeList items = getElements(group, "GroupItem");
			for (int j = 0; j < items.getLength(); j++) {
				HashMap<String, String> mapItem = new HashMap<String, String>();
				for (Node child = items.item(j).getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE)
						mapItem.put(child.getLocalName(), child.getTextContent().trim());
				}
				if (mapItem.containsKey("TitleId"))
					mapItem.put("TitleId", Utils.getBookIDWithISBN(mapItem.get("TitleId")));
				arrItems.add(mapItem);
			}
			arrGroups.add(new GroupData(getChildText(group, "GroupName"), getChildText(group, "GroupType"), getChildText(group, "DisplayText"), arrItems));
		}
		return arrGroups;
	}

	private Document getDocument()
	{
		if (document == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));
			} catch (Exception e) {
				Utils.Logd("StoreXMLParser", "parse failed: " + e.getMessage());
			}
		}
		return document;
	}

	static NodeList getElements(Node parent, String localName)
	{
		if (parent instanceof Document)
			return ((Document) parent).getElementsByTagNameNS("*", localName);
		if (parent instanceof Element)
			return ((Element) parent).getElementsByTagNameNS("*", localName);
		return new NodeList() {
			public Node item(int index) { return null; }
			public int getLength() { return 0; }
		};
	}

	/**
	 * Text of the first element named localName under parent, "" when absent.
	 */
	static String getChildText(Node parent, String localName)
	{
		NodeList list = getElements(parent, localName);
		return (list.getLength() > 0) ? list.item(0).getTextContent().trim() : "";
	}
}

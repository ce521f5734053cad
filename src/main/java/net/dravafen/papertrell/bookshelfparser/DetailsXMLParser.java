/*
 * Turns a title details XML string into a TitleDetailData. It builds a namespace-aware DOM, then
 * readDetails walks the tree depth-first collecting leaf elements by local name while skipping
 * TitleActivity subtrees. A second pass collects each activity through StoreXMLParser helpers that
 * match any namespace. Any parse failure logs and returns null; only an encoding failure is
 * thrown.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the TitleDetails/GetbyTitleID reply. Every element without child elements outside a
 * TitleActivity gives a detail (first one of a name wins); each TitleActivity gives its
 * ActivityName with the texts of its ActivityValue elements.
 */
public class DetailsXMLParser
{
	public TitleDetailData getTitleDetails(String xml) throws UnsupportedEncodingException
	{
		HashMap<String, String> mapDetails = new HashMap<String, String>();
		HashMap<String, String[]> mapActivities = new HashMap<String, String[]>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed because readDetails keys on getLocalName, which gives null for nodes built
			// without namespace awareness.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			readDetails(doc.getDocumentElement(), mapDetails);

			// Searches the whole document at any depth. When two activities share an ActivityName,
			// the later one replaces the earlier in the map; a missing ActivityName gives the key
			// "".
			NodeList activities = StoreXMLParser.getElements(doc, "TitleActivity");
			for (int i = 0; i < activities.getLength(); i++) {
				NodeList values = StoreXMLParser.getElements(activities.item(i), "ActivityValue");
				String[] arrValues = new String[values.getLength()];
				for (int j = 0; j < arrValues.length; j++) {
					arrValues[j] = values.item(j).getTextContent().trim();
				}
				mapActivities.put(StoreXMLParser.getChildText(activities.item(i), "ActivityName"), arrValues);
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (Exception e) {
			Utils.Logd("DetailsXMLParser", "getTitleDetails failed: " + e.getMessage());
			return null;
		}
		return new TitleDetailData(mapDetails, mapActivities);
	}

	private void readDetails(Element element, HashMap<String, String> mapDetails)
	{
		boolean hasChildElement = false;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasChildElement = true;
				// Skips activity subtrees so that ActivityName and ActivityValue never appear
				// among the details.
				if (!"TitleActivity".equals(child.getLocalName()))
					readDetails((Element) child, mapDetails);
			}
		}
		// Only leaves become details, and the earliest one in document order wins. For example,
		// two nested Price leaves keep the first Price met. An empty element such as <X/> is
		// stored as "".
		if (!hasChildElement && !mapDetails.containsKey(element.getLocalName()))
			mapDetails.put(element.getLocalName(), element.getTextContent().trim());
	}
}

package net.dravafen.papertrell.baselibrary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads the property items under an app.xml node into maps with PropertyHandler (one map per item
 * element, "properties" unless named). PropertyHandler matches local names, so the parser is
 * namespace-aware. A null node, or XML that does not parse, gives null.
 */
public class ObjectParser {

	public ArrayList<HashMap<String, String>> parseObjectNode(Node node) {
		return parseObjectNode(node, PropertyHandler.PROPERTIES);
	}

	public ArrayList<HashMap<String, String>> parseObjectNode(Node node, String itemName) {
		if (node == null) {
			return null;
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			PropertyHandler handler = new PropertyHandler();
			handler.setNewItemName(itemName);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(XMLParser.nodeToString(node))));
			return handler.getPropertyList();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

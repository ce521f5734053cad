package net.dravafen.papertrell.baselibrary;

import android.util.Log;

import java.io.File;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.xml.sax.SAXException;

/**
 * 
 * The class for parsing XML docs,and to access XML documents as a tree
 * structure.
 * 
 */
public class XMLParser {

    private Document xmlDocument = null;

    /**
     * Creating document object from the input stream object
     * 
     * @param inputStream
     *            InputStream object
     */

    public XMLParser(final InputStream inputStream) {
	final SAXReader xmlReader = new SAXReader();
	// Must run before read() so the parser applies it to this document.
	disableExternalEntities(xmlReader);
	try {
	    xmlDocument = xmlReader.read(inputStream);
	} catch (final DocumentException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Creating document object from the file path
     * 
     * @param file
     *            String object
     */
    public XMLParser(final String file) {
	File f = new File(file);
	final SAXReader xmlReader = new SAXReader();
	disableExternalEntities(xmlReader);
	try {
	    xmlDocument = xmlReader.read(f);
	} catch (final DocumentException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Keeps the reader from resolving external entities
     */
    private static void disableExternalEntities(final SAXReader xmlReader) {
	try {
	    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (final SAXException e) {
	    // the underlying parser does not support these features
	}
    }

    /**
     * Clearing the document object value and setting the object to null
     * */

    public void clear() {
	// Callable only once, because a second call dereferences null.
	xmlDocument.clearContent();
	xmlDocument = null;
    }

    /**
     * The function to get node from parsed document according to xpath
     * 
     * @param xpath
     *            xpath of the node to be received
     * @param returnType
     *            type of return data[STRING/NODESET/NODE]
     * @return the node object
     */
    public Object parse(String xpath, QName returnType) {
	Object result = null;

	try {
	    // This is a reference comparison, so returnType must be one of the XPathConstants fields
	    // themselves.
	    if (returnType == XPathConstants.STRING) {
		// STRING expects the xpath to select an attribute. Anything else fails the cast, and the
		// method returns null.
		result = (String) ((DefaultAttribute) xmlDocument
			.selectObject(xpath)).getData();
	    } else if (returnType == XPathConstants.NODE) {
		// Returns the first match. With no match, get(0) throws, the exception is caught and the
		// method returns null.
		result = xmlDocument.selectNodes(xpath).get(0);
	    } else if (returnType == XPathConstants.NODESET) {
		result = xmlDocument.selectNodes(xpath);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return result;
    }

    /**
     * return the text value for the given node through given xpath
     * 
     * @param node
     *            the document node containing the value
     * @param xpath
     *            the xpath according which the value is to be returned
     * @return the text value
     */
    public String getValue(Node node, String xpath) {
	String value = "";
	try {
	    // A result that is not a String fails the cast, and "" is returned.
	    value = (String) node.selectObject(xpath);
	} catch (Exception e) {
	    Log.v("Error", e.toString() + "Error");
	}

	return value;
    }

    public static String nodeToString(final Node n) {
	// Null in gives null out.
	return n == null ? null : n.asXML();
    }

}

/*
 * Extracts XML fragments from an already loaded XMLParser document and turns them into lists with
 * a SAX ContentHandler. Each call finds the node at an XPath through DataProcessor and serialises
 * it back to text. It then re-parses that text with a fresh handler on the single reader built in
 * the constructor.
 */
package net.dravafen.papertrell.baselibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.dravafen.papertrell.utils.DataProcessor;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ContentParser {
	
	private SAXParser sp;
	private SAXParserFactory saxfactory;
	private XMLReader xr;

	/**
	 * The factory is namespace aware. If setup throws, the error is only printed and the fields
	 * stay null.
	 */
	public ContentParser() {

		try {
			saxfactory = SAXParserFactory.newInstance();
			saxfactory.setNamespaceAware(true);
			sp = saxfactory.newSAXParser();
			xr = sp.getXMLReader();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no node matches the XPath or when reading or parsing fails; otherwise it
	 * returns the handler's content list.
	 */
	public ArrayList<ContentData> parseContent(String xPath,XMLParser parser){
		
		ArrayList<ContentData> contentData =null;
		try{
			Node objectnode = DataProcessor.parseXMLNode(xPath, parser);
			
			if(objectnode != null){
				String objectString = XMLParser.nodeToString(objectnode);
				
				InputStream is = new ByteArrayInputStream(objectString.getBytes());
				
				ContentHandler cHandler = new ContentHandler();
				xr.setContentHandler(cHandler);
				// Folder entries are excluded for this call, whereas parseImageGallery leaves the
				// handler's default setting in place.
				cHandler.setIncludeFolder(false);
				xr.parse(new InputSource(is));

				contentData = cHandler.getContentData();
			}
			
		}
		catch(IOException e){
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return contentData;
	}
	
	
	public ArrayList<MenuItem> parseImageGallery(String xPath,XMLParser parser){
		
		ArrayList<MenuItem> contentData =null;
		try{
			Node objectnode = DataProcessor.parseXMLNode(xPath, parser);
			
			if(objectnode != null){
				String objectString = XMLParser.nodeToString(objectnode);
				Log.v("XML :" +objectString, "log1");
				InputStream is = new ByteArrayInputStream(objectString.getBytes());
				
				ContentHandler cHandler = new ContentHandler();
				xr.setContentHandler(cHandler);
				
				xr.parse(new InputSource(is));
				
				// The gallery result comes from getParsedData, which is a different list from the
				// one parseContent returns.
				contentData = cHandler.getParsedData();
			}
			
		}
		catch(IOException e){
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return contentData;
	}
}

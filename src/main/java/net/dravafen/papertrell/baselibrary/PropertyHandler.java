package net.dravafen.papertrell.baselibrary;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extending the DefaultHandler SAX class to parse the custom SAX data for app
 * implementation
 * 
 */
public class PropertyHandler extends DefaultHandler
{
	public static final String PROPERTIES = "properties";
	public static final String PAGE      = "page";
	public static final String OBJECT     = "object";
	
	
	/**
	 * Matched case-insensitively against localName. Set it before parsing starts.
	 */
	private String NEW_ITEM_NAME = PROPERTIES;
	
	/**
	 * Method for setting the item name to be used for each new SAX split
	 * 
	 * @param item
	 *            the name of the item
	 */
	public void setNewItemName(String item)
	{
		NEW_ITEM_NAME = item;
	}
	
	private String  propertyName   = null;
	private String  propertyValue = null;
	private boolean isCdata      = false;
	

	HashMap<String, String>  attributemap;
	ArrayList<HashMap<String, String>> propertylist;

	/**
	 * Method for extracting arraylist of hashmap of the parsed data
	 * 
	 * @return the main property arraylist
	 */
	public ArrayList<HashMap<String, String>> getPropertyList()
	{
	return propertylist;

	}
	
	@Override
	public void startDocument() throws SAXException
	{
	// The list is recreated for each document and is null until parsing begins.
	propertylist = new ArrayList<HashMap<String, String>>();
	}
	
	@Override
	public void endDocument() throws SAXException
	{
	}

	@Override
	/**
	 * Overriding startElement method of DefaultHandler class to fetch the items on SAX basis
	 * 
	 * @param namespaceURI the url of the namespace
	 * @param localName the name of the local tag
	 * @param qName the qualified name of the tag
	 * @param atts the attributes to be fetched from the feed
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		
		if (localName.equalsIgnoreCase(NEW_ITEM_NAME))
		{
			attributemap = new HashMap <String,String>();
			
			if(atts!=null )
			{
				for(int i=0;i<atts.getLength();i++)
				{
					String attrname =atts.getLocalName(i);
					String attrValue=atts.getValue(i);
				    attributemap.put(attrname, attrValue);
				}
			return;
			}

		}
		else if (localName.equalsIgnoreCase("Property"))
		{
		propertyName = atts.getValue("name");
		propertyValue = atts.getValue("value");
		// A Property with no value attribute takes its value from the element's text.
		if(propertyValue ==null)
		isCdata=true;
		}
		else if (atts != null && attributemap != null)
		{
			for (int i = 0; i < atts.getLength(); i++)
			{
			String attrname = atts.getLocalName(i);
			String attrValue = atts.getValue(i);
			attributemap.put(attrname, attrValue);
			}
		}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
		if(isCdata)
		{
		String tempString = new String(ch, start, length).toString();
		propertyValue = (propertyValue == null) ? tempString : propertyValue + tempString;
		}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
		if (localName.equalsIgnoreCase(NEW_ITEM_NAME))
		{
		// An item with no attributes and no properties is not added to the list.
		if (attributemap.size() > 0)
		{
		propertylist.add(attributemap);
		}

		}
		else if (localName.equalsIgnoreCase("Property"))
		{
		isCdata=false;
		attributemap.put(propertyName, propertyValue);
		}
		}
	
}

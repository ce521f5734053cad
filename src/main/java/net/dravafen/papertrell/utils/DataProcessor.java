/*
 * Static helpers that select an XML node by XPath and turn it into a list of string maps through a
 * lazily created ObjectParser, or that read a string or node from a caller's XMLParser. The two
 * XPath constants name the ComponentProperties and content property sections under a sections
 * root.
 */
package net.dravafen.papertrell.utils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.ObjectParser;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;

import org.dom4j.Node;

public class DataProcessor
{
	/**
	 * Shared by every method; each parse method creates it if it is still null before using it.
	 */
	private static ObjectParser	oParser				= null;
	public static final String	COMPONENT_XPATH		= "/sections/section[@name='ComponentProperties']/properties";
	public static final String	CONTENT_XPATH	    = "/sections/section[@name='content']/properties";
	
	public final static ArrayList<HashMap<String , String>> parseProperties( String xPath , ComponentData componentData)
	{
		if( oParser == null )
		{
			oParser = new ObjectParser();
		}
		
		Node objectnode = null;
		if(componentData != null && componentData.getComponentNode() != null)
		{
			// The "./" prefix makes xPath relative to the component node; with no match, or no
			// component node, the parser receives null.
			objectnode  = componentData.getComponentNode().selectSingleNode( "./" + xPath );
		}
		
		return oParser.parseObjectNode( objectnode );
	}
	
	public final static ArrayList<HashMap<String , String>> parseProperties( Node componentNode , String sectionName , String xPath )
	throws XPathExpressionException
	{
		if( oParser == null )
		{
			oParser = new ObjectParser();
		}
		
		Node objectnode = null;
		if( componentNode != null )
		{
		   objectnode  = componentNode.selectSingleNode( "./" + xPath );
		}
		
		
		// Unlike the ComponentData overload, this one goes through parsePropertiesFromNode with
		// "properties" as the item name.
		return parsePropertiesFromNode( objectnode, "properties" );
	}

	public final static ArrayList<HashMap<String , String>> parsePropertiesFromNode( Node objectnode )
	{
	   return parsePropertiesFromNode( objectnode, "properties" );
	}
	
	public final static ArrayList<HashMap<String , String>> parsePropertiesFromNode( Node objectnode, String newItemName )
   {
      if( oParser == null )
      {
         oParser = new ObjectParser();
      }
      
      return oParser.parseObjectNode( objectnode, newItemName );
   }
	
	public final static Object parseXMLString( String xPath , XMLParser xmlParser )
	{
		
		return xmlParser.parse( xPath , XPathConstants.STRING );
	}
	
	public final static Node parseXMLNode( String xPath , XMLParser xmlParser )
	{
		Node xmlNode = null;
		
		if( xPath != null )
		{
		
			xmlNode = ( Node ) xmlParser.parse( xPath , XPathConstants.NODE);
			// If the path finds nothing and contains the split char, it is retried with every
			// occurrence replaced by "|"; replaceAll reads the char's string as a regular
			// expression. A null xPath returns null.
			if( (xmlNode== null) && (xPath.contains(PapyrusConst.INSTANCE_ID_SPLIT_CHAR)))
			{
				xmlNode = ( Node ) xmlParser.parse( xPath.replaceAll(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString(),"|") , XPathConstants.NODE);
			}
		}
	
		
		return xmlNode;
	}
}

/*
 * Parses an XML stream with DOM and reads one or several named values from it. A value is either
 * an attribute of the document's first child node or the text of the first element with that tag.
 * Each public method configures a parser factory with external entity and DTD loading switched
 * off, parses once, and passes the Document to getNodeValue for each name. Parse or lookup
 * failures yield empty strings.
 */
package net.dravafen.papertrell.utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class XMLUtils
{
	/**
	 * A null stream returns "" untouched; otherwise the stream is closed on success and failure
	 * only when closeStream is true.
	 */
	public static final String getDocNodeValue(InputStream is, String node, boolean getValFromMainNode, boolean closeStream)
	{
		String result = "";
		
		if (is != null)
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			
			try
			{
				DocumentBuilder db = dbf.newDocumentBuilder();
				result = getNodeValue(db.parse(is), node, getValFromMainNode);
				
				if (closeStream)
				{
					is.close();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				result = "";
				if (closeStream)
				{
					try { is.close(); } catch (Exception ce) {}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Always closes the stream. A null stream returns an array of nulls, one slot per name.
	 */
	public final static String[] getDocNodeValue(InputStream is, String[] arrOfNodes, boolean getValFromMainNode)
	{
		String arrNodeValues[] = new String[arrOfNodes.length];
		
		if (is != null)
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			
			try
			{
				DocumentBuilder db 	= dbf.newDocumentBuilder();
				Document doc 		= db.parse(is);

				for (int i=0; i<arrOfNodes.length; i++)
				{
					// The per-name catch keeps one failed lookup from blanking the others.
					try
					{
						arrNodeValues[i] = getNodeValue(doc, arrOfNodes[i], getValFromMainNode);
					}
					catch (Exception e)
					{
						arrNodeValues[i] = "";
					}
				}
				
				is.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				try { is.close(); } catch (Exception ce) {}
				// A parse failure blanks every slot.
				for (int i=0; i<arrOfNodes.length; i++)
				{
					arrNodeValues[i] = "";
				}
			}
		}
		
		return arrNodeValues;
	}
	
	// Turns off resolving of external entities and DTDs where the parser supports it
	private static void disableExternalEntities(DocumentBuilderFactory dbf)
	{
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		
		for (String feature : features)
		{
			// Each feature is set separately so one the parser rejects doesn't stop the rest.
			try
			{
				dbf.setFeature(feature, false);
			}
			catch (Exception e) {}
		}
	}
	
	private static final String getNodeValue(Document doc, String node, boolean getValFromMainNode)
	{
		String result = "";
		
		// A missing node or attribute throws inside the chain; the empty catch turns that into "".
		try
		{
			if (getValFromMainNode)
			{
				result = doc.getChildNodes().item(0).getAttributes().getNamedItem(node).getTextContent();
			}
			else
			{
				result = doc.getElementsByTagName(node).item(0).getTextContent();
			}
		} 
		catch (Exception e) {}
		
		if (result == null)
		{
			result = "";
		}
		
		return result;
	}
}

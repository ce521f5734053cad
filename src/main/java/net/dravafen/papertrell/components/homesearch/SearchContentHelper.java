/*
 * parseContent parses the whole stream into a DOM. It builds one SearchList per phrase element and
 * one SearchLinkItem per link element under it. Parser errors propagate to the caller, and a
 * document with no phrase elements gives an empty list.
 */
package net.dravafen.papertrell.components.homesearch;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the book's phrase index:
 * &lt;phrase name="..."&gt;&lt;link instanceId="..." selector="..."/&gt;...&lt;/phrase&gt;, in document order.
 */
public class SearchContentHelper {

	public ArrayList<SearchList> parseContent(InputStream is) throws Exception {
		ArrayList<SearchList> searchList = new ArrayList<SearchList>();
		NodeList phrases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
				.getElementsByTagName("phrase");
		for (int i = 0; i < phrases.getLength(); i++) {
			Element phrase = (Element) phrases.item(i);
			SearchList item = new SearchList();
			item.phraseName = phrase.getAttribute("name");
			// This also searches all descendants, so link elements nested deeper under a phrase
			// count as that phrase's links.
			NodeList links = phrase.getElementsByTagName("link");
			for (int j = 0; j < links.getLength(); j++) {
				Element link = (Element) links.item(j);
				SearchLinkItem linkItem = new SearchLinkItem();
				linkItem.componenetId = link.getAttribute("instanceId");
				linkItem.selector = link.getAttribute("selector");
				item.searchLinks.add(linkItem);
			}
			searchList.add(item);
		}
		return searchList;
	}
}

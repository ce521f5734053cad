package net.dravafen.papertrell.components.homesearch;

import java.util.ArrayList;

/**
 * One phrase of the home search index with the places (links) where it is found.
 */
public class SearchList {

	public String phraseName;
	public ArrayList<SearchLinkItem> searchLinks = new ArrayList<SearchLinkItem>();
	/** set once the links' component names have been looked up */
	public boolean searchLinkItemsAdded = false;
}

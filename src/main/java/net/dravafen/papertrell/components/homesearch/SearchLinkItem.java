package net.dravafen.papertrell.components.homesearch;

/**
 * One hit of a phrase: the component (instance id) holding it and the selector of the hit in
 * that component's page. componentName is filled from the app.xml when the hits are listed.
 */
public class SearchLinkItem {

	public String componenetId;
	public String selector;
	public String componentName;
}

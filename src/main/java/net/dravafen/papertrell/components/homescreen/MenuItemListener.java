package net.dravafen.papertrell.components.homescreen;

/**
 * Told when a home screen item (an app bar item) is tapped.
 */
public interface MenuItemListener {

	public void onItemClicked(String action, String caption, String actionParams, String internalLink, String xmlFile);
}

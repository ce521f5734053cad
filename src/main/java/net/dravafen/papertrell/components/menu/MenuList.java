package net.dravafen.papertrell.components.menu;

/**
 * One menu item (a Menu object of the component). A generated item opens structured content
 * (dataId, dataSrc, guID); any other opens its action. level 0 is a group header (MN04).
 */
public class MenuList {

	public int order;
	public String caption;
	public String iconImage;
	public String action;
	public boolean isGenerated;
	public String dataSrc;
	public String dataId;
	public String guID;
	public String actionParams;
	public String internalLink;
	public String xmlFile;
	public int level;

	public MenuList(int order, String caption, String iconImage, String action, boolean isGenerated, String dataSrc,
			String dataId, String guID, String actionParams, String internalLink, String xmlFile, int level) {
		this.order = order;
		this.caption = caption;
		this.iconImage = iconImage;
		this.action = action;
		this.isGenerated = isGenerated;
		this.dataSrc = dataSrc;
		this.dataId = dataId;
		this.guID = guID;
		this.actionParams = actionParams;
		this.internalLink = internalLink;
		this.xmlFile = xmlFile;
		this.level = level;
	}
}

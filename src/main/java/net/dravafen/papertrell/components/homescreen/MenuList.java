/*
 * A plain record with public mutable fields. The nine-argument constructor delegates to the
 * ten-argument one with a null overLay. compareTo looks only at order, so sorting by natural order
 * puts items in ascending order, and a stable sort such as Collections.sort keeps equal-order
 * items in their prior sequence.
 */
package net.dravafen.papertrell.components.homescreen;

/**
 * One home screen item (MainSection or AppBar object). Sorting orders the items by Order.
 */
public class MenuList implements Comparable<MenuList> {

	public int order;
	public String caption;
	public String bgImage;
	public String captionBackground;
	public String textColor;
	public String action;
	public String actionParams;
	public String internalLink;
	public String xmlFile;
	public String overLay;

	public MenuList(int order, String caption, String bgImage, String captionBackground, String textColor, String action,
			String actionParams, String internalLink, String xmlFile) {
		this(order, caption, bgImage, captionBackground, textColor, action, actionParams, internalLink, xmlFile, null);
	}

	public MenuList(int order, String caption, String bgImage, String captionBackground, String textColor, String action,
			String actionParams, String internalLink, String xmlFile, String overLay) {
		this.order = order;
		this.caption = caption;
		this.bgImage = bgImage;
		this.captionBackground = captionBackground;
		this.textColor = textColor;
		this.action = action;
		this.actionParams = actionParams;
		this.internalLink = internalLink;
		this.xmlFile = xmlFile;
		this.overLay = overLay;
	}

	@Override
	public int compareTo(MenuList another) {
		// Compares explicitly instead of subtracting, so extreme values such as Integer.MIN_VALUE
		// against 1 cannot overflow into the wrong sign. For example, order 2 against 5 gives -1.
		return order < another.order ? -1 : (order == another.order ? 0 : 1);
	}
}

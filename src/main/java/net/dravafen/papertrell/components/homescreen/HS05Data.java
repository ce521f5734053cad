/*
 * An immutable value object: fields are set only in the constructor and read back through getters,
 * with no checks or defaults, so null strings pass through unchanged.
 */
package net.dravafen.papertrell.components.homescreen;

/**
 * One HS05 item (MainSection or AppBar object).
 */
public class HS05Data {

	private String caption;
	private String subCaption;
	private String iconImage;
	private String action;
	private String actionParameters;
	private String internalLink;
	/**
	 * Stored as given; the getter uses the get prefix rather than is, so callers call
	 * getIconImageVisibility.
	 */
	private boolean iconImageVisibility;

	public HS05Data(String caption, String subCaption, String iconImage, String action, String actionParameters,
			String internalLink, String uid, boolean iconImageVisibility) {
		this.caption = caption;
		this.subCaption = subCaption;
		this.iconImage = iconImage;
		this.action = action;
		this.actionParameters = actionParameters;
		this.internalLink = internalLink;
		this.iconImageVisibility = iconImageVisibility;
	}

	public String getCaption() {
		return caption;
	}

	public String getSubCaption() {
		return subCaption;
	}

	public String getIconImage() {
		return iconImage;
	}

	public String getAction() {
		return action;
	}

	public String getActionParameters() {
		return actionParameters;
	}

	public String getInternalLink() {
		return internalLink;
	}

	public boolean getIconImageVisibility() {
		return iconImageVisibility;
	}
}

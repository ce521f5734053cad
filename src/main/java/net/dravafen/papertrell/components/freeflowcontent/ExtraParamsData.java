/*
 * A plain mutable holder with no logic: each field has one getter and one setter that store or
 * return it without checks, so nulls and any index pass through unchanged.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import java.util.HashMap;

/**
 * The intent extras of a free flow screen, as read by FFUtils.getExtraParams.
 */
public class ExtraParamsData {

	private String contentFile;
	private HashMap<String, Object> mapExtras;
	/**
	 * Starts at -1, so a caller that never calls setNavigateToIndex reads -1, while the other
	 * fields start at null or false.
	 */
	private int navigateToIndex = -1;
	private boolean structuredContent;
	private String filePath;
	private boolean fromNavigation;

	public String getContentFile() {
		return contentFile;
	}

	public void setContentFile(String contentFile) {
		this.contentFile = contentFile;
	}

	public HashMap<String, Object> getMapExtras() {
		return mapExtras;
	}

	public void setMapExtras(HashMap<String, Object> mapExtras) {
		this.mapExtras = mapExtras;
	}

	public int getNavigateToIndex() {
		return navigateToIndex;
	}

	public void setNavigateToIndex(int navigateToIndex) {
		this.navigateToIndex = navigateToIndex;
	}

	public boolean isStructuredContent() {
		return structuredContent;
	}

	public void setStructuredContent(boolean structuredContent) {
		this.structuredContent = structuredContent;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isFromNavigation() {
		return fromNavigation;
	}

	public void setFromNavigation(boolean fromNavigation) {
		this.fromNavigation = fromNavigation;
	}
}

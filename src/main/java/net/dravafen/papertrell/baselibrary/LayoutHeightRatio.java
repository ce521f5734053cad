package net.dravafen.papertrell.baselibrary;

/**
 * Header, content and footer heights of a screen designed for designHeight pixels, scaled to
 * displayHeight. The bar heights can then be set to the app's fixed ones.
 */
public class LayoutHeightRatio {

	private int topBarHeight;
	private int contentHeight;
	private int bottomBarHeight;

	public LayoutHeightRatio(int header, int content, int footer, int displayHeight, int designHeight) {
		resetRatio(header, content, footer, displayHeight, designHeight);
	}

	public void resetRatio(int header, int content, int footer, int displayHeight, int designHeight) {
		topBarHeight = header * displayHeight / designHeight;
		contentHeight = content * displayHeight / designHeight;
		bottomBarHeight = footer * displayHeight / designHeight;
	}

	public int getTopBarHeight() {
		return topBarHeight;
	}

	public void setTopBarHeight(int topBarHeight) {
		this.topBarHeight = topBarHeight;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public int getBottomBarHeight() {
		return bottomBarHeight;
	}

	public void setBottomBarHeight(int bottomBarHeight) {
		this.bottomBarHeight = bottomBarHeight;
	}
}

package net.dravafen.papertrell.baselibrary;

/**
 * Bar, item and icon heights in pixels (from dp and PapyrusConst.DISPLAY_DENSITY) and font sizes
 * in sp, larger on tablets. Made in setScreenDimensions, once the screen values are known.
 */
public class LayoutHeights {

	private final float density;
	private final boolean tablet;

	public LayoutHeights() {
		density = PapyrusConst.DISPLAY_DENSITY > 0 ? PapyrusConst.DISPLAY_DENSITY : 1f;
		tablet = PapyrusConst.IS_TABLET;
	}

	private int dp(int phoneDp, int tabletDp) {
		return Math.round((tablet ? tabletDp : phoneDp) * density);
	}

	public int getTopBarHeight() {
		return dp(44, 56);
	}

	public int getBottomBarHeight() {
		return dp(80, 100);
	}

	public int getMenuComponenentItemHeight() {
		return dp(56, 72);
	}

	public int getAppBarIconSize() {
		return dp(36, 48);
	}

	public int getHS05IconSize() {
		return dp(48, 64);
	}

	public int getBookNameFontSize() {
		return tablet ? 24 : 20;
	}

	public int getMenuFontSize() {
		return tablet ? 20 : 16;
	}
}

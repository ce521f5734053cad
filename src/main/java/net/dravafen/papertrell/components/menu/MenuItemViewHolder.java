package net.dravafen.papertrell.components.menu;

import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * The views of one menu row, kept as the row's tag.
 */
public class MenuItemViewHolder {

	public ImageView ivIcon;
	public PTextView tvCaption;
	public FrameLayout falternateColors;
}

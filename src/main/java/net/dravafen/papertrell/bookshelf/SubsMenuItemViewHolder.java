package net.dravafen.papertrell.bookshelf;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * Views of one row of the subscription product list.
 */
public class SubsMenuItemViewHolder
{
	public PTextView tvSubsType;
	public PTextView tvSubsPrice;
}

/*
 * Keeps the views of one grid or list item so they are looked up once and then reused; the three
 * views are fixed at construction.
 */
package net.dravafen.papertrell.baselibrary;

import android.widget.ImageView;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * View holder of a grid/list item: one or two images and a caption.
 */
public class HolderItemViews {

	private final ImageView ivOne;
	private final ImageView ivTwo;
	private final PTextView tvCaption;

	/**
	 * For items with a single image; getIvTwo then returns null.
	 */
	public HolderItemViews(ImageView ivOne, PTextView tvCaption) {
		this(ivOne, null, tvCaption);
	}

	public HolderItemViews(ImageView ivOne, ImageView ivTwo, PTextView tvCaption) {
		this.ivOne = ivOne;
		this.ivTwo = ivTwo;
		this.tvCaption = tvCaption;
	}

	public ImageView getIvOne() {
		return ivOne;
	}

	public ImageView getIvTwo() {
		return ivTwo;
	}

	public PTextView gettvCaption() {
		return tvCaption;
	}
}

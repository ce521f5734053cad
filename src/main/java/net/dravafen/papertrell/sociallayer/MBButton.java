package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.util.AttributeSet;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * Button of the edit-display-name dialog (layout editdisplayname). It is a PTextView, so the
 * bookshelf settings screen can use the same layout's buttons as PTextViews.
 */
public class MBButton extends PTextView {
	public MBButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

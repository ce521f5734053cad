package net.dravafen.papertrell.sociallayer;

import android.widget.ImageView;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;

/**
 * Views of one comment row (CommentsAdapter). The name is shown through tvCommentedOn, so the
 * display-name view the adapter passes (null) is not kept.
 */
public class CommentsItemHolder {
	public RoundedImageView ivAvatar;
	public PTextView tvComment;
	public PTextView tvTimePosted;
	public PTextView tvCommentedOn;
	public PTextView tvReply;
	public PTextView tvAuthor;
	public ImageView ivArrowReply;

	public CommentsItemHolder(RoundedImageView ivAvatar, PTextView tvDisplayName, PTextView tvComment,
			PTextView tvTimePosted, PTextView tvCommentedOn, PTextView tvReply, PTextView tvAuthor,
			ImageView ivArrowReply) {
		this.ivAvatar = ivAvatar;
		this.tvComment = tvComment;
		this.tvTimePosted = tvTimePosted;
		this.tvCommentedOn = tvCommentedOn;
		this.tvReply = tvReply;
		this.tvAuthor = tvAuthor;
		this.ivArrowReply = ivArrowReply;
	}
}

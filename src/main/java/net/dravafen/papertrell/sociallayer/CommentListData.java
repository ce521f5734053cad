/*
 * Holds one comment as CommentsHome reads it from the comments reply. Every field is set once in
 * the constructor and only read back through getters, since there are no setters.
 */
package net.dravafen.papertrell.sociallayer;

/**
 * One comment or reply of a context. A top-level comment has the empty-guid parent id.
 */
public class CommentListData {
	private String commentid;
	/**
	 * Holds NO_PARENT rather than an empty string when the reply gave no parent, because
	 * CommentsHome substitutes it.
	 */
	private String instanceParentId;
	private String commentText;
	/**
	 * The raw DateModified text, passed to the adapter unparsed.
	 */
	private String createdDate;
	private String displayName;
	private String profileImageUrl;
	private String contextName;
	/**
	 * Parsed from IsAuthor with Boolean.parseBoolean, so anything but "true" in any letter case
	 * gives false.
	 */
	private boolean authorValue;

	public CommentListData(String commentid, String instanceParentId, String commentText, String createdDate,
			String displayName, String profileImageUrl, String contextName, boolean authorValue) {
		this.commentid = commentid;
		this.instanceParentId = instanceParentId;
		this.commentText = commentText;
		this.createdDate = createdDate;
		this.displayName = displayName;
		this.profileImageUrl = profileImageUrl;
		this.contextName = contextName;
		this.authorValue = authorValue;
	}

	public String getCommentid() {
		return commentid;
	}

	public String getInstanceParentId() {
		return instanceParentId;
	}

	public String getCommentText() {
		return commentText;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public String getContextName() {
		return contextName;
	}

	public boolean isAuthorValue() {
		return authorValue;
	}
}

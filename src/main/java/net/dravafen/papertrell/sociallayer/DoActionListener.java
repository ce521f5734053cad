package net.dravafen.papertrell.sociallayer;

/**
 * Told by DoActionAsynch when a like, love or comment action has run.
 */
public interface DoActionListener {
	void onLikePostExecute();

	void onLovePostExecute();

	void onCommentPosted(Boolean status);
}

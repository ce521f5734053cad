/*
 * Holds one user's like or love of a context as plain public fields, set once by the constructor
 * in the order its parameters are listed.
 */
package net.dravafen.papertrell.sociallayer;

/**
 * One like or love of a context, as MBActionHandler reads it.
 */
public class UserActionData {
	public String instanceID;
	public String contextKey;
	public String dateModified;
	public String userID;
	public String displayName;
	public String profileUrl;
	public String contextName;

	/**
	 * Each argument is stored as given, with no checks, so any field may be null.
	 */
	public UserActionData(String instanceID, String contextKey, String dateModified, String userID,
			String displayName, String profileUrl, String contextName) {
		this.instanceID = instanceID;
		this.contextKey = contextKey;
		this.dateModified = dateModified;
		this.userID = userID;
		this.displayName = displayName;
		this.profileUrl = profileUrl;
		this.contextName = contextName;
	}
}

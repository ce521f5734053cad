/*
 * A plain holder whose constructor copies its ten arguments into the public fields of the same
 * names. Flags such as isGroup, canDelete and canEdit, and the date-time, are kept as text and not
 * parsed here.
 */
package net.dravafen.papertrell.components.microapp;

/**
 * One row of an MA06 bookmark table, as MA06.bindList reads it (title and link already decoded).
 */
public class BookmarkData {

	/**
	 * All fields are public and mutable, and nothing checks them for null.
	 */
	public String uID, componentID, bookmarkTitle, bookmarkSubTitle, papertrellInternalLink,
			isGroup, groupID, canDelete, canEdit, bookmarkDateTime;

	public BookmarkData(String uID, String componentID, String bookmarkTitle,
			String bookmarkSubTitle, String papertrellInternalLink, String isGroup, String groupID,
			String canDelete, String canEdit, String bookmarkDateTime) {
		this.uID = uID;
		this.componentID = componentID;
		this.bookmarkTitle = bookmarkTitle;
		this.bookmarkSubTitle = bookmarkSubTitle;
		this.papertrellInternalLink = papertrellInternalLink;
		this.isGroup = isGroup;
		this.groupID = groupID;
		this.canDelete = canDelete;
		this.canEdit = canEdit;
		this.bookmarkDateTime = bookmarkDateTime;
	}
}

package net.dravafen.papertrell.components.freeflowcontent;

/**
 * One table of contents entry of FF05: the chapter title and its src in the book.
 */
public class TableContentData {

	public String title;
	public String src;

	public TableContentData(String title, String src) {
		this.title = title;
		this.src = src;
	}
}

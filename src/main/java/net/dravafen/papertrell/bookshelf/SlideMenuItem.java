package net.dravafen.papertrell.bookshelf;

/**
 * One entry of the store slide menu: its id (BookStoreSlideMenu.MENU_*), caption and icon.
 */
public class SlideMenuItem
{
	private int id;
	private String title;
	private int icon;

	public SlideMenuItem(int id, String title, int icon)
	{
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() { return id; }
	public String getTitle() { return title; }
	public int getIcon() { return icon; }
}

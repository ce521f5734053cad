package net.dravafen.papertrell.bookshelf;

/**
 * One subscription product of SubscriptionActivity: its type (months) and its price.
 */
public class SubscriptionMenuList
{
	private String type;
	private String price;

	public SubscriptionMenuList(String type, String price)
	{
		this.type = type;
		this.price = price;
	}

	public String getType() { return type; }
	public String getPrice() { return price; }
}

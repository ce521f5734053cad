package net.dravafen.papertrell.inapp.common;

public class ProductInfo
{
	private String price;
	private String jsonPlay;

	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	/**
	 * The store's own description of the product, as it sent it.
	 */
	public String getjsonPlay()
	{
		return jsonPlay;
	}

	public void setjsonPlay(String jsonPlay)
	{
		this.jsonPlay = jsonPlay;
	}
}

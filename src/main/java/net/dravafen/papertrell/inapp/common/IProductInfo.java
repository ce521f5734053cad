package net.dravafen.papertrell.inapp.common;

import java.util.HashMap;

public interface IProductInfo
{
	/**
	 * Keys are product ids; a product the store does not know is left out.
	 */
	public void onProductInfoRecieved(HashMap<String, ProductInfo> mapProductInfo);
}

/*
 * Outcome of one purchase attempt, handed to onPurchaseComplete: a success flag, text to show the
 * user, the product id and the store receipt. No setters exist, so it does not change after
 * construction.
 */
package net.dravafen.papertrell.inapp.common;

public class InAppPurchaseResult
{
	private boolean isSuccess;
	private String message;
	private String productId;
	private String response;

	/**
	 * response is the store's receipt of a completed purchase, null otherwise.
	 */
	public InAppPurchaseResult(boolean isSuccess, String message, String productId, String response)
	{
		this.isSuccess = isSuccess;
		this.message = message;
		this.productId = productId;
		this.response = response;
	}

	public boolean isSuccess()
	{
		return isSuccess;
	}

	public String getMessage()
	{
		return message;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getResponse()
	{
		return response;
	}
}

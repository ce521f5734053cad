package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's position in the purchase history (see
 * PurchasingManager); only the start of the history is asked for.
 */
public final class Offset
{
	public static final Offset BEGINNING = new Offset();

	private Offset()
	{
	}
}

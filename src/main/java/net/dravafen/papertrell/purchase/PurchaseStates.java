package net.dravafen.papertrell.purchase;

/**
 * A title's purchase state, with the number the server's TitlePurchaseStatus and the Books table
 * use for it.
 */
public enum PurchaseStates
{
	NOT_PURCHASED(0), PURCHASED(1);

	private final int value;

	private PurchaseStates(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Any number but the purchased one reads as not purchased.
	 */
	public static PurchaseStates getValue(int value)
	{
		return value == PURCHASED.value ? PURCHASED : NOT_PURCHASED;
	}
}

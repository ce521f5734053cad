/*
 * Callbacks the chosen store sends back to whoever passed this listener to setUp.
 */
package net.dravafen.papertrell.inapp.common;

public interface InAppPurchaseListener
{
	public void onSetUpComplete(boolean isSuccess);

	public void onPurchaseComplete(InAppPurchaseResult result);

	public boolean launchAddAccount();
}

package net.dravafen.papertrell.sociallayer;

/**
 * Where a list row's avatar comes from: a web address, or a file on the device.
 */
public class AdapterImageURl {
	public String url;
	public boolean loadFromSdCard;

	public AdapterImageURl(String url, boolean loadFromSdCard) {
		this.url = url;
		this.loadFromSdCard = loadFromSdCard;
	}
}

/*
 * An immutable value holder: every field is final and set only by the constructor, which does no
 * checks, so each getter returns exactly what the caller passed, nulls included.
 */
package net.dravafen.papertrell.baselibrary;

/**
 * One received push message.
 */
public class PushNotificationObject {

	private final String title;
	private final String message;
	private final String deepLink;
	private final String sound;
	/**
	 * Unlike the other fields, badge is a primitive int, so it can never be null.
	 */
	private final int badge;

	public PushNotificationObject(String title, String message, String deepLink, String sound, int badge) {
		this.title = title;
		this.message = message;
		this.deepLink = deepLink;
		this.sound = sound;
		this.badge = badge;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public String getSound() {
		return sound;
	}

	public int getBadge() {
		return badge;
	}
}

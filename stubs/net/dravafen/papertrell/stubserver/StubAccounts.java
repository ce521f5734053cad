/*
 * Stand-in for the publisher's user store behind the mBlurb web service: accounts (email or device), the access
 * tokens issued to them and the shelf each was issued for, each user's library and purchases, redeem code uses,
 * download counts, and the social entries (likes, loves, comments, ratings) the app posts. Kept in memory for the life
 * of the server.
 */
package net.dravafen.papertrell.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class StubAccounts {
	static final String NO_PARENT = "00000000-0000-0000-0000-000000000000";

	static final class User {
		final String id;
		String email = "", passwordHash = "", displayName = "", deviceId = "", pnsToken = "";
		/** network in lower case -> { user id on that network, screen name, email } */
		final Map<String, String[]> social = new LinkedHashMap<String, String[]>();
		final Set<String> library = new LinkedHashSet<String>();
		final Set<String> purchased = new HashSet<String>();
		final Set<String> redeemed = new HashSet<String>();

		User(String id) {
			this.id = id;
		}

		boolean hasEmail() {
			return !email.isEmpty();
		}
	}

	/** A like, love, rating or comment on a context key. */
	static final class Entry {
		final String id, kind, key, appId, contextName, userId, parentId, date;
		String text;

		Entry(String id, String kind, String key, String appId, String contextName, String userId, String parentId,
				String text) {
			this.id = id;
			this.kind = kind;
			this.key = key;
			this.appId = appId;
			this.contextName = contextName;
			this.userId = userId;
			this.parentId = parentId;
			this.text = text;
			this.date = now();
		}
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	final Map<String, String> tokenShelves = new HashMap<String, String>();
	final Set<String> statsTokens = new HashSet<String>();
	final List<Entry> entries = new ArrayList<Entry>();
	final Map<String, Integer> codeUses = new HashMap<String, Integer>();
	final Map<String, Integer> downloads = new HashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();

	User byToken(String token) {
		return tokens.get(token);
	}

	User byEmail(String email) {
		for (User u : users.values()) {
			if (u.hasEmail() && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	User byDevice(String deviceId) {
		for (User u : users.values()) {
			if (!u.hasEmail() && u.deviceId.equals(deviceId)) {
				return u;
			}
		}
		return null;
	}

	User bySocial(String network, String socialId) {
		for (User u : users.values()) {
			String[] s = u.social.get(network.toLowerCase());
			if (s != null && s[0].equals(socialId)) {
				return u;
			}
		}
		return null;
	}

	User newUser(String email, String deviceId, String displayName) {
		User u = new User(randomId());
		u.email = email;
		u.deviceId = deviceId;
		u.displayName = displayName;
		users.put(u.id, u);
		return u;
	}

	String newToken(User u) {
		String t = randomHex(16);
		if (u == null) {
			statsTokens.add(t);
		} else {
			tokens.put(t, u);
		}
		return t;
	}

	/** Moves a device user's library into the account it signs in to, and retires its tokens. */
	void merge(User from, User into) {
		if (from != null && from != into && !from.hasEmail()) {
			into.library.addAll(from.library);
			tokens.values().removeIf(u -> u == from);
			users.remove(from.id);
		}
	}

	/** Same form as the app's TextUtils.getEncryptedData: Base64 of the SHA-1 of the UTF-8 bytes. */
	static String hash(String plain) {
		try {
			return Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA1").digest(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean passwordMatches(User u, String secret, boolean encrypted) {
		return !u.passwordHash.isEmpty() && u.passwordHash.equals(encrypted ? secret : hash(secret));
	}

	String randomId() {
		String h = randomHex(16);
		return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20)
				+ "-" + h.substring(20);
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	/** The time format the app's CommentsAdapter parses, in GMT. */
	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}
}

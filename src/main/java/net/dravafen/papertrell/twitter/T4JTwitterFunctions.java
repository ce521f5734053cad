package net.dravafen.papertrell.twitter;

import android.content.Context;

/**
 * Posts to Twitter. Twitter is a service this build does not have, so a post reports failure.
 */
public class T4JTwitterFunctions {

	public interface TwitterPostResponse {
		void OnResult(Boolean success);
	}

	public static void postToTwitter(Context context, TwitterApp twitterApp, String message,
			TwitterPostResponse response) {
		response.OnResult(false);
	}
}

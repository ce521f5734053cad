/*
 * Stand-in for the old Facebook Android SDK's Facebook session class (com.facebook.android).
 * Facebook sign-in is not rebuilt: this holds the token the app stores and answers every Graph
 * request with "not available". Only the members the app calls.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		throw new IOException("Facebook is not available");
	}

	public String logout(Context context) throws IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}

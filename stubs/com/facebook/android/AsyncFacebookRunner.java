/*
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: runs a Graph request of the
 * (stand-in) Facebook session on a thread and reports to the listener. Only the members the app calls.
 */
package com.facebook.android;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public interface RequestListener {
		void onComplete(String response);

		void onError(Exception e);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(facebook.request(graphPath));
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		}.start();
	}
}

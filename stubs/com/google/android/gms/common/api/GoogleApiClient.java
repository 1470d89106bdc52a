/*
 * Stand-in for Google Play services' GoogleApiClient (Play Games sign-in can't be had here).
 * It only tells whether the stand-in sign-in has connected it.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean connected;

	/**
	 * Connected at once here; the real client connects in the background and reports through
	 * callbacks.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}

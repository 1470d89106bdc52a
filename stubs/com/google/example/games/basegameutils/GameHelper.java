/*
 * Stand-in for the Play Games sample's GameHelper (Play Games sign-in can't be had here).
 * Every sign-in succeeds at once: automatically at onStart while max auto sign-in attempts are
 * above 0, or when the user begins it. Signing out ends automatic sign-in for this helper.
 */
package com.google.example.games.basegameutils;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GameHelperListener listener;
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private int maxAutoSignInAttempts = 3;
	private boolean debugLog;

	public GameHelper(GameHelperListener listener) {
		this.listener = listener;
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	void onStart() {
		// No attempt is counted here; the sample counts cancelled sign-ins against this maximum.
		if (maxAutoSignInAttempts > 0 && !isSignedIn()) {
			signIn("auto");
		}
	}

	public void beginUserInitiatedSignIn() {
		signIn("user");
	}

	private void signIn(String how) {
		apiClient.connect();
		if (debugLog) {
			Log.d(TAG, how + " sign-in succeeded");
		}
		listener.onSignInSucceeded();
	}

	public void signOut() {
		apiClient.disconnect();
		maxAutoSignInAttempts = 0;
	}

	public boolean isSignedIn() {
		return apiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}
}

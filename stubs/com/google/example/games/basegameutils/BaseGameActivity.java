/*
 * Stand-in for the Play Games sample's BaseGameActivity (Play Games sign-in can't be had here).
 * An Activity that hands its sign-in to the stand-in GameHelper.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
	private final GameHelper gameHelper = new GameHelper(this);

	public GameHelper getGameHelper() {
		return gameHelper;
	}

	/**
	 * Unlike the sample's activity, nothing disconnects at onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		gameHelper.onStart();
	}

	protected void enableDebugLog(boolean enabled) {
		gameHelper.enableDebugLog(enabled);
	}

	protected void beginUserInitiatedSignIn() {
		gameHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		gameHelper.signOut();
	}

	protected boolean isSignedIn() {
		return gameHelper.isSignedIn();
	}

	protected GoogleApiClient getApiClient() {
		return gameHelper.getApiClient();
	}
}

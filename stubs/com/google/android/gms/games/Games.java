/*
 * Stand-in for Google Play Games' Games API (the real service can't be had here).
 * Unlocking an achievement writes its id to the log; the achievements and leaderboards screens
 * are plain intents for the caller to start.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	private static final String TAG = "Games";

	public static final class Achievements {
		/**
		 * Ignores the client; Play Games unlocks through it.
		 */
		public static void unlock(GoogleApiClient client, String id) {
			Log.i(TAG, "achievement unlocked: " + id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}

/*
 * Stand-in for Google Analytics v3's EasyTracker (the real service can't be had here).
 * Each hit it is sent, and each activity start and stop, is written to the log instead of being
 * sent; nothing is logged while GoogleAnalytics' app opt-out is set.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;
	private final Context context;

	private EasyTracker(Context context) {
		this.context = context;
	}

	/**
	 * No analytics.xml settings are read here, unlike the library's tracker.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker(context.getApplicationContext());
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView(activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
		if (!GoogleAnalytics.getInstance(context).getAppOptOut()) {
			Log.i(TAG, "session end: " + activity.getClass().getName());
		}
	}

	public void send(Map<String, String> hit) {
		if (!GoogleAnalytics.getInstance(context).getAppOptOut()) {
			Log.i(TAG, "hit: " + hit);
		}
	}
}

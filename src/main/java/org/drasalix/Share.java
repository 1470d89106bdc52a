/*
 * Shows a screen of share buttons, where each click sends a social analytics hit, unlocks a Play
 * Games achievement if the user is signed in, and then opens a share page in the browser or the
 * system share chooser. onCreate first reads a preference that decides whether the game helper may
 * sign in on its own, then wires the four buttons. onStart and onStop bracket the analytics
 * activity tracking, and the sign-in callbacks only write to the log.
 */
package org.drasalix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.net.URLEncoder;

/**
 * Extends BaseGameActivity, so isSignedIn, getApiClient and getGameHelper come from that base
 * class and the two sign-in callbacks below are required by it.
 */
public class Share extends BaseGameActivity {
	
	private static final String TAG = "Share";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		
		// Check if user enabled Google Play Games
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to false, so on a fresh install with no saved value the helper does not auto
        // sign in until the user enables the setting.
        Boolean isGoogleGamesAllowed = prefs.getBoolean("pref_user_game_enabled", false);
        // Only lowers the auto sign-in limit when the setting is off; when it is on, the helper
        // keeps its own default limit.
        if (!isGoogleGamesAllowed) {
        	// Don't sign in to Google Play Games
        	this.getGameHelper().setMaxAutoSignInAttempts(0);
        }
		
		// Facebook button
		Button btn_facebook = (Button) findViewById(R.id.share_facebook);
		btn_facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send analytics event
				EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
				// The hit is sent before the sign-in check and the browser launch, so every click
				// is counted even when no achievement is unlocked.
				easyTracker.send(MapBuilder.createSocial("Facebook", "Like", null).build());
				
				// Change achievement
				if (isSignedIn()) {
					// Unlocking needs a connected API client, so a user who is not signed in still
					// gets the page but no achievement.
					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_facebook_friend));
				}
				
				// Open Facebook page in the browser
				String url = "http://www.facebook.com/plugins/like.php?href=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dorg.drasalix&width=450&height=80&colorscheme=light&layout=standard&action=recommend&show_faces=true&send=false&ref=facebook&locale=ru_RU";
				// ACTION_VIEW on an http URL is resolved by whatever browser or app handles it,
				// and this activity stays on the back stack underneath it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		});
		
		// VKontakte button
		Button btn_vkontakte = (Button) findViewById(R.id.share_vkontakte);
		btn_vkontakte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send analytics event
				EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
				easyTracker.send(MapBuilder.createSocial("VK", "Share", null).build());
				
				// Change achievement
				if (isSignedIn()) {
					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_vkontakte_friend));
				}
				
				// Open VK share page in the browser
				String url = "http://vk.com/share.php?url=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dorg.drasalix%26hl%3Dru&title=%D0%A0%D0%BE%D1%81%D0%A1%D0%BF%D0%B0%D0%BC&image=http%3A%2F%2Fgoo.gl%2F1tzd36";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		});
		
		// Twitter button
		Button btn_twitter = (Button) findViewById(R.id.share_twitter);
		btn_twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send analytics event
				EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
				easyTracker.send(MapBuilder.createSocial("Twitter", "Tweet", null).build());
				
				// Change achievement
				if (isSignedIn()) {
					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_twitter_friend));
				}
				
				// Open twitter website in the browser
				String text = "\u0420\u043e\u0441\u0421\u043f\u0430\u043c - \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u044f \u043d\u0430 \u0440\u0435\u043a\u043b\u0430\u043c\u043d\u0443\u044e SMS \u0432 \u0434\u0432\u0430 \u043a\u043b\u0438\u043a\u0430! http://spamreport.example #drasalix #\u0440\u043e\u0441\u0441\u043f\u0430\u043c";
				// Only the text parameter is encoded at runtime: URLEncoder turns spaces into '+'
				// and non-ASCII characters into percent escapes using the platform default
				// charset. The url parameter is already encoded.
				String url = "http://twitter.com/intent/tweet?text=" + URLEncoder.encode(text) + "&url=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dorg.drasalix%26hl%3Dru";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		});
		
		// Other services button
		Button btn_other = (Button) findViewById(R.id.share_other);
		btn_other.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send analytics event
				EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
				easyTracker.send(MapBuilder.createSocial("Other", "Send to", null).build());
				
				// Change achievement
				if (isSignedIn()) {
					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_friend));
				}
				
				// Shows the Android chooser
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The same message as the tweet, but raw, because an intent extra carries a plain
				// string and not a query value.
				intent.putExtra(Intent.EXTRA_TEXT, "\u0420\u043e\u0441\u0421\u043f\u0430\u043c - \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u044f \u043d\u0430 \u0440\u0435\u043a\u043b\u0430\u043c\u043d\u0443\u044e SMS \u0432 \u0434\u0432\u0430 \u043a\u043b\u0438\u043a\u0430! http://spamreport.example #drasalix #\u0440\u043e\u0441\u0441\u043f\u0430\u043c");
				// createChooser shows the picker on every click, titled with the app name, instead
				// of reusing a default app the user picked earlier.
				startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
			}
		});
	}
	
	@Override
	public void onStart() {
		// The super call runs first so the game helper starts its connection before analytics
		// tracking begins.
		super.onStart();
		// Start the analytics tracking
		EasyTracker.getInstance(this).activityStart(this);
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Called by the base class when sign-in fails; it only logs, so the share buttons keep working
	 * without achievements.
	 */
	@Override
	public void onSignInFailed() {
		Log.e(TAG, "Google Play signed in failed");
	}
	
	@Override
	public void onSignInSucceeded() {
		Log.i(TAG, "Google Play signed in");
	}
	
}

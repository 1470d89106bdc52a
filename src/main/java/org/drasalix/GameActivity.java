package org.drasalix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

/**
 * Screen for signing in to and out of Play Games. It mirrors the sign-in state into
 * "pref_user_game_enabled", which MainActivity reads at launch.
 */
public class GameActivity extends BaseGameActivity implements View.OnClickListener {
	
	private static final String TAG = "GameSignInActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Zero auto sign-in attempts, so opening this screen never starts a sign-in by itself.
        // Signing in only begins from the button.
        getGameHelper().setMaxAutoSignInAttempts(0);
        
        // enable debug logs (if applicable)
        enableDebugLog(true);
		
		setContentView(R.layout.game);
		
		findViewById(R.id.game_btn_signin).setOnClickListener(this);
	    findViewById(R.id.game_btn_signout).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.game_btn_signin){
			
			Log.i(TAG, "Begin user sign in");
			
			// Attempts are raised just before the user-initiated sign-in so the helper may retry.
			// Starting at zero only blocks the automatic attempt in onCreate.
			getGameHelper().setMaxAutoSignInAttempts(3);
			
			beginUserInitiatedSignIn();
		}
		else if (view.getId() == R.id.game_btn_signout){
			// user wants to sign out
            
            // sign out.
            signOut();

            // show sign-in button, hide the sign-out button
            findViewById(R.id.game_btn_signin).setVisibility(View.VISIBLE);
            findViewById(R.id.game_btn_signout).setVisibility(View.GONE);
            
            
            // Store to shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		// Storing false makes MainActivity set auto sign-in attempts to zero on later
    		// launches, so a signed-out user is not signed back in.
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean("pref_user_game_enabled", false);
    		edit.commit();
    		
    		EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
            easyTracker.send(MapBuilder.createEvent("ui_action",
                    "button_press", "game_signout", null).build());
		}
	}
	
	@Override
	public void onSignInFailed() {
		Log.i(TAG, "Sign in failed");
		// Sign in has failed. So show the user the sign-in button.
        findViewById(R.id.game_btn_signin).setVisibility(View.VISIBLE);
        findViewById(R.id.game_btn_signout).setVisibility(View.GONE);
        
        Toast toast = Toast.makeText(getBaseContext(), getString(R.string.game_signin_failed), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	
	@Override
	public void onSignInSucceeded() {
		Log.i(TAG, "Sign in succeeded");
		// show sign-out button, hide the sign-in button
		findViewById(R.id.game_btn_signin).setVisibility(View.GONE);
		findViewById(R.id.game_btn_signout).setVisibility(View.VISIBLE);
        
        // Store to shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		// Storing true makes MainActivity keep auto sign-in and send the "game_signed_in"
		// statistics event on later launches.
		edit.putBoolean("pref_user_game_enabled", true);
		edit.commit();
		
		EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
        easyTracker.send(MapBuilder.createEvent("ui_action",
                "button_press", "game_signin", null).build());
        
        // Unlocking needs a connected client, which is why it runs only here, after sign-in has
        // succeeded.
        Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_androidapplication));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Runs each time the menu is shown, so the enabled state follows the current sign-in
		// state.
		super.onPrepareOptionsMenu(menu);
		// Achievements and leaderboards are only available when signed in
		if (isSignedIn()) {
			menu.findItem(R.id.game_main_menu_achievements).setEnabled(true);
			menu.findItem(R.id.game_main_menu_leaderboard).setEnabled(true);
    	} 
		else {
			menu.findItem(R.id.game_main_menu_achievements).setEnabled(false);
			menu.findItem(R.id.game_main_menu_leaderboard).setEnabled(false);
    	}
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.game_main_menu_achievements:
				// Both screens use request code 0, and this activity does not read their results.
				final int REQUEST_ACHIEVEMENTS = 0;
				startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),
						REQUEST_ACHIEVEMENTS);
		    	
				return true;
			case R.id.game_main_menu_leaderboard:
				final int REQUEST_LEADERBOARD = 0;
				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), REQUEST_LEADERBOARD);
				
				return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}

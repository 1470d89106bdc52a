/*
 * Asks the user which of two configured SIM cards to use. It reads two phone numbers and their
 * operators from the default shared preferences and shows them on two radio buttons. Tapping one
 * returns that phone and operator to the caller, together with the caller's own extras, and closes
 * the activity. Back is ignored, so a choice must be made.
 */
package org.drasalix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Dialog2SIMActivity extends Activity
{
    private static final String TAG = "Dialog2SIMActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Creating 2 SIM cards dialog activity...");
        setContentView(R.layout.activity_dialog_2sim);

        // track the activity
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                "dialog_show",  // Event action (required)
                "dialog_2sim",   // Event label
                null)            // Event value
                .build()
        );

        // get options from preferences
        SharedPreferences settingsData = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The preference is expected to hold at least two phones separated by ';', because index 1
        // is read without a length check. For example, "111; 222" gives "111" and "222" after
        // trimming.
        final String[] user_phones = settingsData.getString("pref_user_phone", "").split(";");
        final String user_phone1 = user_phones[0].trim();
        final String user_phone2 = user_phones[1].trim();
        final String[] user_operators = settingsData.getString("pref_user_operator", "").split(";");
        final String user_operator1 = user_operators[0].trim();
        final String user_operator2;

        // if there is information about both telephone operators available in the settings -- use it
        if (user_operators.length == 2) {
            user_operator2 = user_operators[1].trim();
        } else { // otherwise fall back to the operator of phone 1
            user_operator2 = user_operators[0].trim();
        }

        RadioButton dialog_rbtn_phone1 = (RadioButton) findViewById(R.id.dialog_rbtn_phone1);
        RadioButton dialog_rbtn_phone2 = (RadioButton) findViewById(R.id.dialog_rbtn_phone2);

        // set text
        dialog_rbtn_phone1.setText(user_phone1 + "\n(" + user_operator1 + ")");
        // Each button shows the number with its operator in brackets on a second line, for example
        // "111\n(OpA)".
        dialog_rbtn_phone2.setText(user_phone2 + "\n(" + user_operator2 + ")");

        // click actions
        dialog_rbtn_phone1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Phone 1 chosen: " + user_phone1);

                // return phone attributes to the caller
                Intent returnIntent = new Intent();
                // The caller's original extras are copied into the result first, so the caller
                // gets back whatever it passed in next to the chosen phone.
                returnIntent.putExtras(getIntent().getExtras());
                returnIntent.putExtra("user_phone", user_phone1);
                returnIntent.putExtra("user_operator", user_operator1);

                // RESULT_OK has to be set before finish(), so the result reaches the caller.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        dialog_rbtn_phone2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Phone 2 chosen: " + user_phone2);

                // return phone attributes to the caller
                Intent returnIntent = new Intent();
                returnIntent.putExtras(getIntent().getExtras());
                returnIntent.putExtra("user_phone", user_phone2);
                returnIntent.putExtra("user_operator", user_operator2);

                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        Log.i(TAG, "2 SIM cards dialog created!");
    }

    /**
     * Leaving out the super call keeps back from closing the activity, so it ends only through one
     * of the two choices.
     */
    @Override
    public void onBackPressed() {
        // do nothing, so user won't dismiss the dialog
    }

    @Override
    public void onStart() {
        super.onStart();
        // track the page
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // track the page
        EasyTracker.getInstance(this).activityStop(this);
    }
}

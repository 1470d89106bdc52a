package org.drasalix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Asks whether the sender of a stored SMS should be added to the whitelist. It needs the extras
 * "sender" and "db_rowid".
 */
public class DialogWLActivity extends Activity {
    private static final String TAG = "DialogWLActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Creating whitelist dialog activity...");
        setContentView(R.layout.activity_dialog);

        // set the title of the dialog window
        setTitle(R.string.dialog_whitelist_title);

        // track the activity
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                "dialog_show",  // Event action (required)
                "dialog_add_to_whitelist",   // Event label
                null)            // Event value
                .build()
        );

        // get sender and message id
        final String sender = getIntent().getExtras().getString("sender");
        // When the extra is absent, getLong yields 0, which matches no row because autoincrement
        // ids start at 1.
        final long db_rowid = getIntent().getExtras().getLong("db_rowid");

        TextView dialog_text = (TextView) findViewById(R.id.dialog_text);
        Button dialog_btn_yes = (Button) findViewById(R.id.dialog_btn_yes);
        Button dialog_btn_no = (Button) findViewById(R.id.dialog_btn_no);

        dialog_text.setText(getString(R.string.dialog_whitelist_text, sender));

        dialog_btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "User agreed to add the record to the whitelist");

                // track the button press
                EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
                // The event value 1 stands for accepted; the "no" button sends 0 under the same
                // label.
                easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",  // Event action (required)
                        "add_to_whitelist",   // Event label
                        1L)            // Event value
                        .build()
                );

                // add the record to the whitelist and deal with the db updating
                whitelistRecord(getBaseContext(), sender, db_rowid);

                // close the dialog
                finish();
            }
        });

        dialog_btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // log the result
                Log.i(TAG, "User has not agreed to add the record to the whitelist");

                // track the button press
                EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
                easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                        "button_press",  // Event action (required)
                        "add_to_whitelist",   // Event label
                        0L)            // Event value
                        .build()
                );

                // close the dialog
                finish();
            }
        });

        Log.i(TAG, "Whitelist dialog created!");
    }

    /**
     * Back is ignored, so the user has to answer yes or no.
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

    /**
     * Adds the record to the whitelist and marks the SMS as whitelisted
     *
     * @param context Context used to open the database
     * @param address Phone number or name of the sender
     * @param db_rowid ID of the record we want to change in the database of sms
     * @return returns -1 if the record already existed in the whitelist or rowId of the added record otherwise
     */
    public static long whitelistRecord(final Context context, final String address, Long db_rowid) {
        // insert the number into the whitelist
        DbAdapter mDbHelper = new DbAdapter(context);
        mDbHelper.open();
        long result = mDbHelper.addWhitelistRecord(address);
        Log.i(TAG, "Record adding result: " + result);
        // mark the message as whitelisted
        Log.i(TAG, "Updating SMS as whitelisted in the database...");
        mDbHelper.markMsgAsWhitelisted(db_rowid);
        Log.i(TAG, "Update finished");
        mDbHelper.close();

        return result;
    }
}

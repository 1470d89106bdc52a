/*
 * Runs one synchronization off the UI thread. onPreExecute runs first on the UI thread: it creates
 * the Sync object, which opens the database, reads the send preference and checks the network.
 * doInBackground calls onSync only when both flags are true, and onPostExecute closes the Sync. An
 * ad hoc run also shows toasts at the start and at the end.
 */
package org.drasalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class SyncTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "SyncTask";
	
	private Context context;
    /**
     * Starts as false, so it stays false when sending is disabled and the network check is
     * skipped.
     */
    private Boolean isConnected = false;
    private Boolean isUpdateAllowed = false;
    private Sync sync;
    private Boolean adhoc;
    
    // Constructor
    public SyncTask(Context context, Boolean adhoc) {
    	super();
    	this.context = context;
    	this.adhoc = adhoc;
    }
	
	@Override
    protected Void doInBackground(Void... voids) {
        // When a check fails nothing runs here, but the Sync opened in onPreExecute is still
        // closed in onPostExecute.
        if (isConnected && isUpdateAllowed) {
        	sync.onSync(adhoc);
        }
        return null;
    }
	
	@Override
	protected void onPreExecute() {
		if (adhoc) {
			Toast.makeText(context, context.getString(R.string.sync_adhoc_started), Toast.LENGTH_SHORT).show();
		}
        // Initialize Sync object as the very first step
        sync = new Sync(context);
        // Check if updates are allowed in general
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isUpdateAllowed = prefs.getBoolean("pref_blacklist_send", false);
        Log.i(TAG, "Is sending information to the server allowed in the Settings: " + isUpdateAllowed.toString());
        // Synch only if it is allowed in the settings
        if (isUpdateAllowed) {
        	// Check if we have allowed connection
        	isConnected = sync.isSyncAllowed();
        	Log.i(TAG, "Is sending information to the server possible: " + isConnected.toString());
        }
	}
    
    @Override
    protected void onPostExecute(Void arg) {
        // Closes the database opened by the Sync constructor, which is only valid once
        // doInBackground has returned.
        sync.close();
		if (adhoc) {
			Toast.makeText(context, context.getString(R.string.sync_adhoc_finished), Toast.LENGTH_SHORT).show();
		}
    }

}

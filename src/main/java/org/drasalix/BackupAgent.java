package org.drasalix;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Backup helpers need API 8 and later, since that is when the backup framework appeared.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupAgent extends BackupAgentHelper {
	private static final String TAG = "BackupAgent";

	// A key to uniquely identify the set of backup data
	static final String BACKUP_KEY_PREFS = "prefs";
	static final String BACKUP_KEY_DB = "database";

	// Allocate a helper and add it to the backup agent
  @Override
  public void onCreate() {
  	// This is the file name PreferenceManager.getDefaultSharedPreferences uses, so it covers the
  	// list choice saved by BlacklistActivity.
  	String PREFS = getPackageName() + "_preferences";
  	SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS);
  	addHelper(BACKUP_KEY_PREFS, prefs);
  	// FileBackupHelper resolves names against getFilesDir(), so "../databases" reaches the app's
  	// database directory from there.
  	String DATABASE_NAME = "../databases/data";
  	FileBackupHelper dbs = new FileBackupHelper(this, DATABASE_NAME);
  	addHelper(BACKUP_KEY_DB, dbs);
  }
  
	// Data has changed, request a backup
	public static void requestBackup(Context context){
		Log.i(TAG, "Requesting backup creation...");
		BackupManager bm = new BackupManager(context);
		bm.dataChanged();
	}
}

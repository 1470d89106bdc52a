package org.drasalix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen, built from the same XML that MainActivity applies as defaults. The two
 * document entries open a file chooser and store the chosen file's path.
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);

		findPreference("pref_user_mobile_agreement").setOnPreferenceClickListener(documentChooser);
		findPreference("pref_user_other_docs").setOnPreferenceClickListener(documentChooser);
	}

	// The documents are scans or PDFs, as in the wizard, stored under the clicked entry's key.
	private final Preference.OnPreferenceClickListener documentChooser = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Browsing starts at the external storage root, and only these extensions are listed
			// next to folders.
			showFileListDialog(Environment.getExternalStorageDirectory().toString(), new String[]{".jpg", ".png", ".pdf"},
					Preferences.this, preference.getKey());
			// Returning true consumes the click, so the entry does nothing else.
			return true;
		}
	};

	/*
	 * Show alert window with listing of files in a selected directory, as ReportCall's chooser
	 * does: '..' leads up except at '/', and a folder opens on a tap.
	 * Stores the selected file's full path in preferences under the 'prefResult' name.
	 * */
	public static void showFileListDialog(final String path, final String[] extensions, final Context context, final String prefResult) {
		final List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		// At "/" there is no ".." entry, so the first item is a real file.
		if (!path.equals("/")) {
			files.add(new File(ReportCall.upOneDirectory(path)));
			names.add("..");
		}
		for (File file : ReportCall.loadFileList(path, extensions)) {
			files.add(file);
			names.add(file.getName());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.dialog_choose_file_title) + path);
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "which" indexes files, which is kept in step with names. ".." is at 0 unless the
				// path is "/".
				File chosenFile = files.get(which);
				if (chosenFile.isDirectory()) {
					// A tapped list item closes this dialog, and the chosen folder opens in a new
					// one.
					showFileListDialog(chosenFile.getAbsolutePath(), extensions, context, prefResult);
				} else {
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
					edit.putString(prefResult, chosenFile.getAbsolutePath());
					// commit writes before returning, so the path is stored by the time the screen
					// resumes.
					edit.commit();
				}
			}
		});
		// Cancel leaves the stored path unchanged.
		builder.setNegativeButton(R.string.dialog_choose_file_cancel, null);
		builder.create().show();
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

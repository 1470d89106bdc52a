/*
 * Lets the user browse storage for a call recording, shows the recording's path, modified date and
 * time, and any phone number found in its file name, then opens a mail app with a complaint. Each
 * file-browser dialog rebuilds the shared static arrays fileList and filenameList, and its click
 * handler reads them by position, either opening another dialog for a directory or filling the
 * screen through updateScreen. The static TextViews are set in onCreate, so a file can be chosen
 * only after the layout is bound. sendComplaintEmail builds the message from preferences and
 * string resources, attaches documents and the chosen file, starts a chooser, then bumps a stored
 * counter.
 */
package org.drasalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * This activity guides user on a way to send a complaint about call using
 * mail application.
 * Lets user choose an audio file of the call.
 * */
public class ReportCall extends Activity {
	private final static String TAG = "ReportCall";
	/**
	 * Parallel to filenameList: index i of the list shown in the dialog maps to fileList[i], so
	 * both must be rebuilt together.
	 */
	private static File[] fileList;
	private static String[] filenameList;
	/**
	 * These static views are assigned in onCreate and written by the static updateScreen, which
	 * has no view of its own to look them up in.
	 */
	private static TextView mTextViewFilename;
	private static TextView mTextViewCaller;
	private static TextView mTextViewCallDate;
	private static TextView mTextViewCallTime;
	
	/*
	 * Return array of files in a selected directory,
	 * sorted alphabetically. Only required extensions are shown.
	 * */
	static File[] loadFileList(String path, final String[] myExtensions){
		// Stays null when the path is missing or listFiles fails, and the return then gives an
		// empty array, so callers never get null.
		File[] original_files = null;
		
		File f = new File(path);
		
		if(f.exists()){
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean showFiles = false;
					// A case-insensitive substring test rather than a suffix test, so with ".mp3"
					// a name like "a.mp3.txt" also passes; directories always pass so the user can
					// keep navigating.
					for (String extension : myExtensions) {
						if(filename.toLowerCase().contains(extension))
							showFiles = true;
					}
					return  showFiles || sel.isDirectory();
				}
			};
			original_files = f.listFiles(filter);
			if(original_files!=null)
				Arrays.sort(original_files);
		}
		return original_files!=null ? original_files : new File[0];
	}
	
	/*
	 * Show alert window with listing of files in a selected directory.
	 * Only required extensions are shown.
	 * Stores selected file path in preferences defined by 'prefResult' name
	 * */
	public static void showFileListDialog(final String path, final String[] extensions, final Context context, final String prefResult){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		File[] tempFileList = loadFileList(path, extensions);
		
		// At the root there is no parent entry; anywhere else slot 0 holds ".." pointing to the
		// parent and every listed entry shifts up by one, e.g. two entries under "/sdcard/rec"
		// give arrays of length 3.
		if(path.equals("/")){
			fileList = new File[tempFileList.length];
			filenameList = new String[tempFileList.length];
			for (int i = 0; i < tempFileList.length; i++) {
				fileList[i] = tempFileList[i];
				filenameList[i] = tempFileList[i].getName();
			}
		}
		else {
			fileList = new File[tempFileList.length+1];
			filenameList = new String[tempFileList.length+1];

			fileList[0] = new File(upOneDirectory(path));
			filenameList[0] = "..";
			
			for (int i = 0; i < tempFileList.length; i++) {
				fileList[i+1] = tempFileList[i];
				filenameList[i+1] = tempFileList[i].getName();
			}
		}
		
		builder.setTitle(context.getString(R.string.dialog_choose_file_title) + path);
		builder.setItems(filenameList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "which" indexes fileList built above; choosing a directory, including "..",
				// recurses with that directory's absolute path and the same extensions and
				// preference key.
				File chosenFile = fileList[which];
				if(chosenFile.isDirectory()) {
					showFileListDialog(chosenFile.getAbsolutePath(), extensions, context, prefResult);
				}
				else {
					// An empty key skips saving the chosen path; the file button passes an empty
					// key, so for it only the screen update and the remembered folder happen.
					if(!prefResult.equals("")){
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						final SharedPreferences.Editor edit = prefs.edit();
						edit.putString(prefResult, chosenFile.getAbsolutePath());
						edit.commit();
					}
					
					updateScreen(context, chosenFile.getAbsolutePath());
					// The parent folder is stored under "pref_audiorecords_dir", which the file
					// button reads as the next starting folder.
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putString("pref_audiorecords_dir", chosenFile.getParent());
					edit.commit();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_choose_file_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Drops the last path segment and keeps a trailing slash: "/sdcard/rec" splits into "",
	 * "sdcard", "rec" and yields "/sdcard/", and "/sdcard" yields "/", which then hits the root
	 * branch once made absolute.
	 */
	public static String upOneDirectory(String directory) {
		String[] dirs = directory.split("/");
		StringBuilder stringBuilder = new StringBuilder("");
		for (int i = 0; i < dirs.length - 1; i++) {
			stringBuilder.append(dirs[i]).append("/");
		}
		return stringBuilder.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_call);

		mTextViewFilename = (TextView) findViewById(R.id.reportcall_filename);
		mTextViewCaller = (TextView) findViewById(R.id.reportcall_caller);
		mTextViewCallTime = (TextView) findViewById(R.id.reportcall_time);
		mTextViewCallDate = (TextView) findViewById(R.id.reportcall_date);
		TextView mTextViewDescription = (TextView) findViewById(R.id.reportcall_description);
		// Makes links in the description text clickable.
		mTextViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button btnFile = (Button) findViewById(R.id.reportcall_btn_file);
		btnFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// Starts at the external storage root when no folder has been remembered yet.
				String defaultdir = prefs.getString("pref_audiorecords_dir", Environment.getExternalStorageDirectory().toString());
				showFileListDialog(defaultdir, new String[] { ".mp3", ".mp4", ".amr", ".wav" }, ReportCall.this, "");
			}
		});

		Button btnReport = (Button) findViewById(R.id.reportcall_btn_report);
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String call_from = mTextViewCaller.getText().toString();
				// Date and time are joined with a fixed separator word into the single call-time
				// detail sent in the email.
				String call_time = mTextViewCallDate.getText().toString() + " в " + mTextViewCallTime.getText().toString();
				String audio_file = mTextViewFilename.getText().toString();
				// The two empty strings let sendComplaintEmail fill the user's phone and operator
				// from stored preferences.
				sendEmailAboutCall(ReportCall.this, call_from, call_time, audio_file, "", "");
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop, pairing with the visible
		// lifecycle.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Does nothing when the file is missing, so earlier values stay on screen.
	 */
	private static void updateScreen(Context context, String chosenFilename){
		File audio_file = new File(chosenFilename);
		if(audio_file.exists()){
			// Fields are cleared first so a file name with no number leaves the caller blank
			// instead of showing the previous file's caller.
			mTextViewFilename.setText("");
			mTextViewCallDate.setText("");
			mTextViewCallTime.setText("");
			mTextViewCaller.setText("");
			String filename = chosenFilename;
			// Date and time shown are the file's last-modified time, used as the call time.
			long lastModified = audio_file.lastModified();
			Date date = new Date(lastModified);
			try {
				mTextViewFilename.setText(filename);
				SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");
				mTextViewCallDate.setText(sdf_date.format(date));
				SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
				mTextViewCallTime.setText(sdf_time.format(date));
				
			    filename = audio_file.getName();
				// Extract phone number from filename, that looks like 00000000000.xyz; a longer run
				// of digits, such as a date stamp, is not a number.
		    	Pattern pattern = Pattern.compile("(?<!\\d)\\+?\\d{10,11}(?!\\d)");
		        // With a name such as "call_0123456789.amr" the ten digits become the caller.
		        Matcher pattern_matches = pattern.matcher(filename);
		        if (pattern_matches.find()) {
		        	mTextViewCaller.setText(pattern_matches.group(0));
				}
			} catch (Exception e) {}
		}
	}
	
	/*
	 * Prepare and send an email to submit a complaint about call.
	 * */
	protected static void sendEmailAboutCall(Context context,
			String call_from, String call_time, String audio_file,
			String user_phonenumber, String user_operator) {
		Log.i(TAG, "Opening an email application to complain about phone call...");
		// Details are passed as time then caller, so the call time fills %1$s and the caller fills
		// %4$s.
		sendComplaintEmail(context, R.string.email_call_subject, R.string.email_call_text, audio_file,
				user_phonenumber, user_operator, call_time, call_from);
	}
	
	/*
	 * Prepare and send an email to submit a complaint about a call or, from DialogActivity.sendEmail,
	 * about an SMS. The text resource gets the first two details as %1$s and %4$s around the user's
	 * data, and any further details from %9$s on. The file is attached when it exists.
	 * */
	static void sendComplaintEmail(Context context, int subjectId, int textId, String attached_file,
			String user_phonenumber, String user_operator, String... details) {
		// The multiple-send action lets a list of attachment URIs go in EXTRA_STREAM.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType("message/rfc822"); // Данный MIME тип только для почтовых клиентов
		
		// Функция возвращает настройки приложения, которые определили пользователи
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(user_operator == "")
			user_operator = prefs.getString("pref_user_operator", "");
		String email_addressee = context.getString(R.string.email_addressee);
		String email_addressee_cc = "";
		String email_subject;
		Boolean isMegafonComplaint = false;
		Boolean isMTSComplaint = false;
		if(isMegafonComplaint){
			Log.d(TAG, "MegaFon user would like to send complaint to MegaFon first");
			email_addressee = context.getString(R.string.email_addressee_megafon);
			email_subject = context.getString(R.string.email_subject_megafon);
		}
		else if(isMTSComplaint){
			Log.d(TAG, "MTS user would like to send a copy of complaint to MTS");
			email_addressee_cc = context.getString(R.string.email_addressee_mts);
			email_addressee = prefs.getString("pref_complaint_to", context.getString(R.string.email_addressee));
			email_subject = context.getString(R.string.email_subject);
		}
		else {
			// Recipient comes from "pref_complaint_to", falling back to the default address
			// resource, and the subject from the caller's resource id.
			email_addressee = prefs.getString("pref_complaint_to", context.getString(R.string.email_addressee));
			email_subject = context.getString(subjectId);
		}
		
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email_addressee });
		if(email_addressee_cc != "")
			sendIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ email_addressee_cc });

		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, email_subject);

		Date date_today = new Date();
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		String email_date = dateFormat.format(date_today);
		
		String user_name = prefs.getString("pref_user_name", "");
		if(user_phonenumber == "")
			user_phonenumber = prefs.getString("pref_user_phone", "");
		String user_address = prefs.getString("pref_user_address", "");
		@SuppressWarnings("unused")
		String user_passport = prefs.getString("pref_user_passport", "");
		
		// The complaint number is derived from the user's phone number, after it has been filled
		// from preferences if needed.
		String complaint_number = DialogActivity.getComplaintNumber(context, user_phonenumber);

		// Get the body text with all variables applied
		String email_text;
		// The order of these arguments must match the numbered placeholders in the email_call_text
		// and email_text resources.
		ArrayList<Object> text_args = new ArrayList<Object>(Arrays.asList(
				details[0],
				user_phonenumber,
				user_name,
				details[1],
				user_operator,
				complaint_number,
				user_address,
				email_date));
		// Needs at least two details, since details[0] and details[1] are read above; any further
		// ones start at index 8, i.e. %9$s, so three details give nine format arguments.
		text_args.addAll(Arrays.asList(details).subList(2, details.length));
		// The list is passed as varargs, so each entry fills its numbered placeholder in the
		// resource text.
		email_text = context.getString(textId, text_args.toArray());
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, email_text);
		
		ArrayList<Uri> files_list = new ArrayList<Uri>();
		String user_mo_consent = prefs.getString("pref_user_mobile_agreement", "");
		String user_other_docs = prefs.getString("pref_user_other_docs", "");

		if(!isMegafonComplaint){
			// A missing consent document only shows a long toast; the email is still prepared
			// without it.
			if(!"".equals(user_mo_consent)) {
				files_list.add(Uri.parse("file://" + user_mo_consent));
				Log.d(TAG, "Attaching mobile operator data usage consent file: " + user_mo_consent);
			}
			else
				Toast.makeText(context, context.getString(R.string.email_no_mo_consent), Toast.LENGTH_LONG).show();
			if(!"".equals(user_other_docs)){
				files_list.add(Uri.parse("file://" + user_other_docs));
				Log.d(TAG, "Attaching other user documents: " + user_other_docs);
			}
		}
		
		File audio_file_temp = new File(attached_file);
		if(audio_file_temp.exists()){ 
			// The audio file or screenshot is attached only if it still exists, and it comes after
			// any document attachments.
			files_list.add(Uri.parse("file://" + audio_file_temp.getAbsolutePath()));
			Log.d(TAG, "Attaching file: " + audio_file_temp.getAbsolutePath());
		}
		else
			Log.e(TAG, "No file to attach found: " + audio_file_temp.getAbsolutePath());
		
		// EXTRA_STREAM is set only when at least one attachment exists, so a message with none
		// carries no empty list.
		if(!files_list.isEmpty())
			sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, files_list);

		try {
			final Intent mIntent = Intent.createChooser(sendIntent, context.getString(R.string.email_choose_app));
			// Required because the context may not be an Activity, and starting an activity from
			// such a context needs a new task.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
			Log.i(TAG, "Email application opened!");
		}
		catch(ActivityNotFoundException ex) {
			// Reached when no app can handle the chooser intent; the method carries on to the
			// counter.
			Toast.makeText(context, context.getString(R.string.email_error_no_app), Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Failed to open email application, no such clients are installed!");
		}
		
		// Increase the counter of complaints sent from this device
		int counter = prefs.getInt("complaints_sent", 0);
		// Prevent numeric overflow and reset counter if too many
		if(counter == Integer.MAX_VALUE)
			counter = 0;
		// The counter counts attempts: it rises even when no mail app opened, since this runs
		// after the try/catch.
		counter++;
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("complaints_sent", counter);
		// commit writes synchronously, so the new count is stored before the method returns.
		edit.commit();
		Log.i(TAG, "Number of complaints sent: " + counter);
	}
}

/*
 * Shows one message on its own screen from its launch extras, then captures the window to a
 * screenshot file and returns to the caller. onCreate fills the date, sender and detail text.
 * onStart schedules the capture on a Timer. The timer task copies every launch extra into the
 * result, adds fileHash and finishes with RESULT_OK.
 */
package org.drasalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SMSOneActivity extends Activity {
	/**
	 * One timer per activity instance; its background thread runs the capture task.
	 */
	private Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_one);
		
        String sms_body = getIntent().getExtras().getString("sms_body");
        String sms_from = getIntent().getExtras().getString("sms_from");
        long sms_timestamp = getIntent().getExtras().getLong("sms_timestamp");
        String sms_servicecenter = getIntent().getExtras().getString("sms_servicecenter");
        
        // The short date line has only day, month and year; the detail text below formats the same
        // timestamp again with hours and minutes.
        Date date = new Date(sms_timestamp);
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String sms_time = df.format(date);
        
        TextView smsDate = (TextView) findViewById(R.id.sms_date);
		smsDate.setText(sms_time);
		
		TextView smsFrom = (TextView) findViewById(R.id.sms_from);
		smsFrom.setText(sms_from);
		
		TextView smsBody = (TextView) findViewById(R.id.sms_body);
    	String sms_body_full = "";
    	if(sms_servicecenter != null)
        	sms_body_full += getString(R.string.dialog_spam_detected_servicecenter)+" "+sms_servicecenter+'\n';
        
        DateFormat formatterFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        sms_time = formatterFull.format(sms_timestamp);
        
        sms_body_full += getString(R.string.dialog_spam_detected_time)+" "+sms_time+'\n';
        sms_body_full += getString(R.string.dialog_spam_detected_text)+" "+sms_body;								   	 
        
        smsBody.setText(sms_body_full);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		TimerTask task = new TimerTask() {
			public void run() {
				//create screenshot
    			String screenshot_file = DialogActivity.getScreenshotFilename(getBaseContext());
    			int fileHash = DialogActivity.makeScreenshot(getWindow(), screenshot_file);
    			     			
    			//return to SMS list
    			Intent returnIntent = new Intent();
    			// All launch extras, db_rowid included, are copied back, so the caller gets the
    			// message fields with fileHash added.
    			returnIntent.putExtras(getIntent().getExtras());
    			
    			returnIntent.putExtra("fileHash", fileHash);
    			setResult(RESULT_OK, returnIntent);     
    			finish();
			}
		};
		// The task runs once, 1000 ms after onStart, on the timer's thread rather than the main
		// thread.
		timer.schedule(task, 1000);
	}

}

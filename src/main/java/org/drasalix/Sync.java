package org.drasalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Exchanges data with the report server. It uploads stored messages, then downloads the blacklist
 * and the service centers list into the local database when they are due. The constructor opens
 * the database and the caller must call close().
 */
public class Sync {
	
	private static final String TAG = "Sync";
	
	// URL and secret key to get the service centers
	private static final String URL_SERVICE_CENTERS_GET = "https://spamreport.example/servicecenters/get?dkey=%1$s"; // String key
	private static final String SERVICE_CENTERS_GET_SECRET_KEY = "<SERVICE_CENTERS_GET_SECRET_KEY>";
	
	// URL and secret key to get the the blacklist
	private static final String URL_BLACKLIST_GET = "https://spamreport.example/blacklist/get?dkey=%1$s"; // String key
	private static final String BLACKLIST_GET_SECRET_KEY = "<BLACKLIST_GET_SECRET_KEY>";
	
	// URL to post the SMS to the server
	private static final String URL_REPORT_SPAM = "https://spamreport.example/blacklist/post?from=%1$s&to=%2$s&text=%3$s&id=%4$s&key=%5$s&scenter=%6$s"; // String from, String to, String body, String _id, String key, String scenter
	
	private DbAdapter mDbHelper;
	/**
	 * Static, so each new Sync replaces the context used by every instance.
	 */
	private static Context context;
	
	// Constructor
	public Sync(Context ctx) {
    	context = ctx;
    	
    	// Init the database helper
    	mDbHelper = new DbAdapter(context);
    	// The database stays open until close(), and onSync needs it open.
    	mDbHelper.open();
	}
	
	// Desctructor, to be called by caller
	public void close() {
		// Close the database
    	mDbHelper.close();
	}
	
	// Check if synchronization should be done
	public Boolean isSyncAllowed() {
		Log.i(TAG, "Looking for network connection available...");
		Boolean isAllowed = false;
		// Check settings
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Check network
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network. The network must be both available
        // and connected.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
        	// Network is present, check the settings
        	Boolean isWifiOnly = prefs.getBoolean("pref_sync_wifi_only", true);
        	// The Wi-Fi only setting reads true when never set, so mobile data is used only after
        	// the user turns it off.
        	if (isWifiOnly) {
        		// User requests WI-FI, check if it is WI-FI connection
        		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        			// Network is present and it is WI-FI
        			isAllowed = true;
        		}
        		else {
        			Log.i(TAG, "Network connection is available, but it is not Wi-Fi. Only Wi-Fi connection is allowed in the Settings!");
        		}
        	}
        	else {
        		// WI-FI is not requested, so any connection is OK
        		isAllowed = true;
        	}
        }
        else {
        	Log.i(TAG, "No network connection is available!");
        }
        Log.i(TAG, "The allowed network connection found: " + isAllowed.toString());
        return isAllowed;
	}
	
    /**
     * Runs three stages in order: upload, blacklist download, service centers download. Each stage
     * has its own catch, so a failure in one still lets the next run. When adhoc is true, the 24
     * hour and 7 day intervals are ignored. Returns null to suit AsyncTask<Void, Void, Void>.
     */
    public Void onSync(Boolean adhoc) {
		Log.i(TAG, "Synchronization started...");
    	
    	// Save application preference to indicate the synchronization started
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    Editor edit = prefs.edit();
    	edit.putBoolean("sync_in_progress", true);
    	// commit() writes synchronously, so the in-progress flag is stored before any network work
    	// starts.
    	edit.commit();
    	
		// Get user phone and user ID
        String user_id = prefs.getString("pref_user_id", "");
        String user_phone = prefs.getString("pref_user_phone", "");
        // Drop the last 4 digits of the phone number
        if (user_phone.length() > 4) {
        	// Keeps all but the last four characters, e.g. "5551234567" becomes "555123". A number
        	// of four characters or fewer is sent unchanged.
        	user_phone = user_phone.substring(0, user_phone.length() - 4);
        }
		
        // Looking for the blacklisted SMS to send them to the server
		try {
			// Do the database optimization
    		mDbHelper.vacuumDb();
    		
    		// Initiate variables
    		Cursor msgsCursor = null;            
    		
    		// Get SMS which are not updated
    		Log.i(TAG, "Looking for records for update...");
    		// Each row needs _id, sms_body and sms_from columns. A missing one makes
    		// getColumnIndexOrThrow throw, which ends the whole upload stage and skips saving
    		// last_sync_datetime.
    		msgsCursor = mDbHelper.fetchMsgsForUpdate();
    		while (msgsCursor.moveToNext()) {
    			// Loop through records and send the SMS
                int recordId = msgsCursor.getInt(msgsCursor.getColumnIndexOrThrow("_id"));
                String message = msgsCursor.getString(msgsCursor.getColumnIndexOrThrow("sms_body"));
                String sender = msgsCursor.getString(msgsCursor.getColumnIndexOrThrow("sms_from"));
                String serviceCenter = "";
                // The service center column is optional. A missing column and a null value both
                // give "", so the scenter parameter is always present.
                if (msgsCursor.getColumnIndex("sms_servicecenter") != -1) {
	                serviceCenter = msgsCursor.getString(msgsCursor.getColumnIndexOrThrow("sms_servicecenter"));
	                if (serviceCenter == null) {
	                	serviceCenter = "";
	                }
                }
        		Log.i(TAG, recordId + ": from " + sender + ", text " + message);
                        		
        		// Generate the key from the user ID, message body and sender
        		String key = "";
        		try {
        			// The key depends only on user ID, body and sender, so the same message always
        			// produces the same key. If hashing fails, the key stays "" and is sent
        			// anyway.
        			byte[] bytesOfMessage = (user_id + "," + message + "," + sender).getBytes("UTF-8"); 
        			MessageDigest md = MessageDigest.getInstance("MD5");
        			byte[] thedigest = md.digest(bytesOfMessage);
        			BigInteger bi = new BigInteger(1,thedigest);
        			// Shifting 16 digest bytes left by one gives "%032x". The zero padding keeps
        			// leading zero bytes that BigInteger would otherwise drop.
        			key = String.format("%0" + (thedigest.length << 1) + "x", bi);
        		}
        		catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
        		catch (NoSuchAlgorithmException e) {
        			e.printStackTrace();
        		}
        		
        		// Send analytics event
				EasyTracker easyTracker = EasyTracker.getInstance(context);
				// Sent once per record before the request, so it counts attempts rather than
				// successful uploads.
				easyTracker.send(MapBuilder.createEvent("synchronization", "report_spam", null, null).build());
        		
        		try {
        			Log.i(TAG, "Sending blacklisted SMS to the server...");
        			DefaultHttpClient httpclient = new DefaultHttpClient();
        			// All six values are URL-encoded into the query string. The POST itself
        			// carries no body.
        			String url = String.format(URL_REPORT_SPAM, URLEncoder.encode(sender, "UTF-8"), URLEncoder.encode(user_phone, "UTF-8"), URLEncoder.encode(message, "UTF-8"), URLEncoder.encode(user_id, "UTF-8"), URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(serviceCenter, "UTF-8"));
        			Log.i(TAG, "URL: " + url);
	        		HttpPost httppost = new HttpPost(url);
	        		HttpResponse response;
	        		try  {
	        			response = httpclient.execute(httppost);
	        			Log.i(TAG, "Status line: " + String.valueOf(response.getStatusLine()));
	        			// The record is marked only on HTTP 200. Any other status leaves it
	        			// unchanged. The response text is logged but not inspected.
	        			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        				// Response received, process it
	        				HttpEntity entity = response.getEntity();
	        				InputStream inputStream = entity.getContent();
	        				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	        				StringBuilder builder = new StringBuilder();
	        				String line;
	        				while ((line = reader.readLine()) != null) {
	        				    builder.append(line);
	        				}
	        				String answer = builder.toString();
	        				Log.i(TAG, "Response: " + answer);
	        				// Update database record that SMS has been sent to the server
	        				mDbHelper.markMsgAsBlacklisted(recordId);
	        			}
	        		}
	        		catch (Exception e) {
	        			Log.e(TAG, "Failed to send blacklisted SMS to the server", e);
	        			// Moves to the next record, so one failed upload does not stop the others.
	        			continue;
	        		}
        		}
        		// Catch Exception to continue with the next record
        		catch (Exception e) {
        			Log.e(TAG, "Failed to send blacklisted SMS to the server", e);
                	continue;
        		}
    		}
    		// Closed only when the loop ends normally. An exception thrown outside the per-record
    		// catches skips this close.
    		msgsCursor.close();
    		
    		// Save application preference to keep the synchronization datetime
    		Time now = new Time();
			now.setToNow();
	    	// Saved once the upload loop completes, even if some records failed individually.
	    	edit.putLong("last_sync_datetime", now.toMillis(true));
	    	edit.commit();
        }
		// Catch Exception to continue in any case
        catch (Exception e) {
        	Log.e(TAG, "Failed to send the data! Error: " + e.getMessage());
        }
		
        // Check if getting of the blacklist is allowed in the settings
        Boolean isBlacklistUsed = prefs.getBoolean("pref_blacklist_use", false);
        Log.i(TAG, "Is getting the blacklist from the server allowed in the Settings: " + isBlacklistUsed.toString());
        if (isBlacklistUsed) {
        	// Blacklist needs to be used
	        try {
				Boolean shouldUpdate = false;
				// Check if this is adhoc Synchronization requested by user
	        	if (adhoc) {
	        		// Ad hoc synchronization always updates the list
	        		shouldUpdate = true;
	        		Log.i(TAG, "Ad hoc synchronization, do not consider the time of last update");
	        	}
	        	else {
			    	// We have to check how long ago the update was
			    	Time now = new Time();
					now.setToNow();
					// Once in 24 hours
					if (now.toMillis(true) > prefs.getLong("last_blacklist_update_datetime", 0) + DateUtils.DAY_IN_MILLIS) {
						shouldUpdate = true;
					}
	        	}
				if (shouldUpdate) {
					// Send analytics event
					EasyTracker easyTracker = EasyTracker.getInstance(context);
					easyTracker.send(MapBuilder.createEvent("synchronization", "update_blacklist", null, null).build());
					
		    		Log.i(TAG, "Getting the blacklist from the server...");
		    		
			        // Generate key for the URL based on the current date and secret key
		    		String dk = "";
	        		try {
	        			// Get current date
	        			Date today = new Date();
	        			// Two-digit day, two-digit month and four-digit year in the device time
	        			// zone. The key therefore changes at local midnight.
	        			DateFormat df = new SimpleDateFormat("ddMMyyyy"); 
	        			String today_string = df.format(today);
	        			// Calculate the key
	        			byte[] bytesOfMessage = (today_string + BLACKLIST_GET_SECRET_KEY).getBytes("UTF-8"); 
	        			MessageDigest md = MessageDigest.getInstance("MD5");
	        			byte[] thedigest = md.digest(bytesOfMessage);
	        			BigInteger bi = new BigInteger(1,thedigest);
	        			dk = String.format("%0" + (thedigest.length << 1) + "x", bi);
	        		}
	        		catch (UnsupportedEncodingException e) {
	        			e.printStackTrace();
	        		}
	        		catch (NoSuchAlgorithmException e) {
	        			e.printStackTrace();
	        		}

	        		try {
	        			DefaultHttpClient httpclient = new DefaultHttpClient();
	        			// dk is hex digits only, so it needs no encoding. It is "" if hashing
	        			// failed.
	        			String url = String.format(URL_BLACKLIST_GET, dk);
	        			Log.i(TAG, "URL: " + url);
		        		HttpPost httppost = new HttpPost(url);
		        		HttpResponse response = httpclient.execute(httppost);
	        			Log.i(TAG, "Status line: " + String.valueOf(response.getStatusLine()));
	        			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        				// Response received, process it
	        				HttpEntity entity = response.getEntity();
	        				InputStream inputStream = entity.getContent();
	        				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	        				StringBuilder builder = new StringBuilder();
	        				String line;
	        				while ((line = reader.readLine()) != null) {
	        				    builder.append(line);
	        				}
	        				String answer = builder.toString();
	        				Log.i(TAG, "Response: " + answer);
	        				// Records are separated with ;
	        				String[] senders = answer.split(";");
	        				// Add to the database
	        				if (senders.length > 0) {
	        					Log.i(TAG, "Blacklist records received: " + senders.length);
	        					mDbHelper.addBlacklistRecords(senders);
	        				}
	        				// Save application preference to keep the blacklist datetime
	        				// (only after a download, so a failed one is tried again at the next sync)
	        				Time now = new Time();
	        				now.setToNow();
	        				edit.putLong("last_blacklist_update_datetime", now.toMillis(true));
	        				edit.commit();
	        			}
	        		}
	        		// Catch Exception to continue in any case
	        		catch (Exception e) {
	        			Log.e(TAG, "Failed to get the blacklist from the server", e);
	        		}
				}
				else {
					Log.i(TAG, "Update happened less than 1 day ago, skipping it now");
				}
	        }
			// Catch Exception to continue in any case
	        catch (Exception e) {
	        	Log.e(TAG, "Failed to get the data! Error: " + e.getMessage());
	        }
        }
        
        // Getting the list of service centers from the server
        Boolean isServiceCentersUsed = true;
        Log.i(TAG, "Is getting the service centers information from the server allowed in the Settings: " + isServiceCentersUsed.toString());
        if (isServiceCentersUsed) {
        	// Service centers have to be used
	        try {
				Boolean shouldUpdate = false;
				// Check if this is adhoc Synchronization requested by user
	        	if (adhoc) {
	        		// Ad hoc synchronization always updates the list
	        		shouldUpdate = true;
	        		Log.i(TAG, "Ad hoc synchronization, do not consider the time of last update");
	        	}
	        	else {
			    	// We have to check how long ago the update was
			    	Time now = new Time();
					now.setToNow();
					// Once per 7 days
					if (now.toMillis(true) > prefs.getLong("last_servicecenters_update_datetime", 0) + DateUtils.WEEK_IN_MILLIS) {
						shouldUpdate = true;
					}
	        	}
				if (shouldUpdate) {
					// Send analytics event
					EasyTracker easyTracker = EasyTracker.getInstance(context);
					easyTracker.send(MapBuilder.createEvent("synchronization", "update_servicecenters", null, null).build());

		    		Log.i(TAG, "Getting the list of service centers from the server...");
		    		
			        // Generate key for the URL based on the current date and secret key
		    		String dk = "";
	        		try {
	        			// Get current date
	        			Date today = new Date();
	        			// Same daily key scheme as the blacklist, using the service centers
	        			// secret.
	        			DateFormat df = new SimpleDateFormat("ddMMyyyy"); 
	        			String today_string = df.format(today);
	        			// Calculate the key
	        			byte[] bytesOfMessage = (today_string + SERVICE_CENTERS_GET_SECRET_KEY).getBytes("UTF-8"); 
	        			MessageDigest md = MessageDigest.getInstance("MD5");
	        			byte[] thedigest = md.digest(bytesOfMessage);
	        			BigInteger bi = new BigInteger(1,thedigest);
	        			dk = String.format("%0" + (thedigest.length << 1) + "x", bi);
	        		}
	        		catch (UnsupportedEncodingException e) {
	        			e.printStackTrace();
	        		}
	        		catch (NoSuchAlgorithmException e) {
	        			e.printStackTrace();
	        		}

	        		try {
	        			DefaultHttpClient httpclient = new DefaultHttpClient();
	        			String url = String.format(URL_SERVICE_CENTERS_GET, dk);
	        			Log.i(TAG, "URL: " + url);
		        		HttpPost httppost = new HttpPost(url);
		        		HttpResponse response = httpclient.execute(httppost);
	        			Log.i(TAG, "Status line: " + String.valueOf(response.getStatusLine()));
	        			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        				// Response received, process it
	        				HttpEntity entity = response.getEntity();
	        				InputStream inputStream = entity.getContent();
	        				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	        				StringBuilder builder = new StringBuilder();
	        				String line;
	        				while ((line = reader.readLine()) != null) {
	        				    builder.append(line);
	        				}
	        				String answer = builder.toString();
	        				Log.i(TAG, "Response: " + answer);
	        				// Records are separated with ;
	        				String[] centers = answer.split(";");
	        				// Add to the database
	        				if (centers.length > 0) {
	        					Log.i(TAG, "Service centers received: " + centers.length);
	        					mDbHelper.addServiceCentersRecords(centers);
	        				}
	        				// Save application preference to keep the service centers datetime
	        				// (only after a download, so a failed one is tried again at the next sync)
	        				Time now = new Time();
	        				now.setToNow();
	        				edit.putLong("last_servicecenters_update_datetime", now.toMillis(true));
	        				edit.commit();
	        			}
	        		}
	        		// Catch Exception to continue in any case
	        		catch (Exception e) {
	        			Log.e(TAG, "Failed to get the list of service centers from the server", e);
	        		}
				}
				else {
					Log.i(TAG, "Update happened less than 7 days ago, skipping it now");
				}
	        }
			// Catch Exception to continue in any case
	        catch (Exception e) {
	        	Log.e(TAG, "Failed to get the data! Error: " + e.getMessage());
	        }
        }
		
    	// Save application preference to remove the synchronization flag
    	edit.putBoolean("sync_in_progress", false);
    	edit.commit();
		
		Log.i(TAG, "Synchronization finished!");
    	return null;
    }

}

/*
 * Screens each incoming text message and decides whether it reaches other receivers. The parts of
 * a message are joined, then the sender is checked against the whitelist, the local blacklist and
 * the global blacklist, each check gated by a preference. Blacklisted messages are aborted from
 * the broadcast and saved. Messages from senders missing from the contacts are saved and announced
 * by a notification that opens DialogActivity, and by default they are also aborted. Whitelisted
 * senders and known contacts are left untouched.
 */
package org.drasalix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class SMSReceiver extends BroadcastReceiver
{
	private static final String TAG = "SMSReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Screening is on unless the user turned it off; when it is off, the message passes
		// through untouched.
		Boolean reactIncoming = prefs.getBoolean("pref_detection_incoming_react", true);
		
		if(reactIncoming){
		
			Log.i(TAG, "SMS received, processing started...");
			//---get the SMS message passed in---
			
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			
			{
				//---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");
				
				if(pdus.length == 0)
					return;
				
				// Each PDU is one part of a possibly multi-part message, in delivery order.
				msgs = new SmsMessage[pdus.length];
				
				for (int i=0; i<msgs.length; i++){
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				}
				
				// Sender, service centre and timestamp are taken from the first part only.
				String sms_from = msgs[0].getDisplayOriginatingAddress();
				Log.i(TAG, "SMS received from: "+sms_from);
				
				//get SMS service center
				String sms_servicecenter = msgs[0].getServiceCenterAddress();
				Log.i(TAG, "SMS service center: "+sms_servicecenter);
				
				//----retrieve SMS timestamp
				long sms_timestamp = msgs[0].getTimestampMillis();
				
				Log.i(TAG, "SMS received timestamp: "+sms_timestamp);
				
				//---retrieve SMS content---
				StringBuilder bodyText = new StringBuilder(); 
				// Parts are appended in order, so parts "Hel", "lo" and "!" give "Hello!".
				for (int i = 0; i < msgs.length; i++){
					bodyText.append(msgs[i].getMessageBody());
				}
				
				String sms_body = bodyText.toString();				
				Log.i(TAG, "SMS text: "+sms_body);
				
				//---do we need to check whitelist first?---
				Boolean useWhitelist = prefs.getBoolean("pref_whitelist_use", true);
				// Stays false when the whitelist check is off, so checking moves on to the
				// blacklists.
				Boolean whitelisted = false;
				
				if(useWhitelist){
					Log.i(TAG, "Checking sender against whitelist...");
					
					DbAdapter mDbHelper = new DbAdapter(context);
					mDbHelper.open();
					whitelisted = mDbHelper.existsWhitelist(sms_from);

					Log.i(TAG, "Whitelist search result: "+whitelisted.toString());
					
					if(whitelisted){
						EasyTracker easyTracker = EasyTracker.getInstance(context);
						easyTracker.send(MapBuilder.createEvent("auto_action", "sms_whitelisted", null, null).build());
					}
					
					mDbHelper.close();
				}
				
				// A whitelisted sender skips every further step, including the contacts check.
				if(!whitelisted){					
					//---do we need to check blacklist?---
					Boolean useBlacklist = prefs.getBoolean("pref_blacklist_use", true);
					Boolean blacklisted = false;
					
					if(useBlacklist){
						DbAdapter mDbHelper = new DbAdapter(context);
						mDbHelper.open();
						
						Log.i(TAG, "Checking sender against local blacklist...");
						blacklisted = mDbHelper.existsLocalBlacklist(sms_from);
						
						Log.i(TAG, "Local blacklist search result: "+blacklisted.toString());
						
						// The global blacklist is queried only when the local one misses; one open
						// helper serves both lookups.
						if(!blacklisted){
							Log.i(TAG, "Checking sender against global blacklist...");
							blacklisted = mDbHelper.existsBlacklist(sms_from);
							
							Log.i(TAG, "Global blacklist search result: "+blacklisted.toString());
						}
						
						mDbHelper.close();
					}
					
					if(blacklisted){
						//--- abort broadcasting to guarantee spam SMS will not be shown to the user---
						this.abortBroadcast();
						
						Log.i(TAG, "Saving blacklisted SMS in the application database...");
						
			    		DbAdapter mDbHelper = new DbAdapter(context);
			            mDbHelper.open();
			    		
			    		long rowId = mDbHelper.addMsg(sms_from, sms_body, sms_timestamp, sms_servicecenter);
			    		// The row is flagged as coming from a blacklisted sender; the
			    		// unknown-sender branch saves without this flag.
			    		mDbHelper.markMsgAsBlacklistedSender(rowId);
			    		mDbHelper.close();
			    		
			    		Log.i(TAG, "Saving blacklisted SMS result: "+rowId);
			    		
			    		//---do we need to save spam SMS to the system inbox as well?---
			    		if(prefs.getBoolean("pref_other_save_spam_sms", false)){
			    			Log.i(TAG, "User would like to save spam/blacklisted SMS");
			    			DialogActivity.saveSMSInbox(context, sms_from, sms_body, sms_timestamp, true);
			    		}
			    		
			    		EasyTracker easyTracker = EasyTracker.getInstance(context);
			    		easyTracker.send(MapBuilder.createEvent("auto_action", "sms_blacklisted", null, null).build());
					} else {
						Log.i(TAG, "Does SMS look like spam? Checking if sender is not in the phonebook...");
						
						// Separators are stripped before the lookup, so "+7 123 45-67" becomes
						// "+71234567". PHONE_NUMBERS_EQUAL then compares it with data1 of phone
						// rows only.
						String phoneNumber = PhoneNumberUtils.stripSeparators(sms_from);
						
						String[] projection = new String[] {Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.STARRED, Phone.CONTACT_STATUS, Phone.CONTACT_PRESENCE};
						String selection = "PHONE_NUMBERS_EQUAL(data1,?) AND mimetype='vnd.android.cursor.item/phone_v2'";
						String[] selectionArgs = new String[] {phoneNumber};
						 
						Cursor contacts = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
						
						// Any matching phone row counts as a known contact, and then nothing more
						// is done.
						if(contacts.getCount() == 0){
							//do not abort broadcasting and other SMS processing
							if(prefs.getBoolean("pref_other_continue_sms_processing", false)){
								Log.i(TAG, "User chosen an option to do not abort broadcast");
							} else {
								//---abort broadcasting to guarantee spam SMS will not be shown to the user---
								this.abortBroadcast();
							}
							
							Log.i(TAG, "Unknown sender. SMS could be a spam");					
				    		Log.i(TAG, "Saving suspicious SMS in the application database...");
				    		
				    		DbAdapter mDbHelper = new DbAdapter(context);
				            mDbHelper.open();
				            
				    		long rowId = mDbHelper.addMsg(sms_from, sms_body, sms_timestamp, sms_servicecenter);
				    		mDbHelper.close();
				    		
				    		Log.i(TAG, "Saving SMS result: "+rowId);
				    		
				    		Log.i(TAG, "Creating notification...");
							
							NotificationCompat.Builder mBuilder =
							        new NotificationCompat.Builder(context)
							        .setSmallIcon(R.drawable.ic_stat_notify_spam)
							        .setContentTitle(context.getString(R.string.notif_title))
							        .setContentText(sms_from+": "+sms_body);
							// Creates an explicit intent for an Activity in your app
							Intent mIntent = new Intent(context, DialogActivity.class);
							
							// These are the same extras SMSActivity gives SMSOneActivity, so
							// DialogActivity receives the message fields and db_rowid.
							mIntent.putExtra("sms_body", sms_body);
							mIntent.putExtra("sms_from", sms_from);
							mIntent.putExtra("sms_timestamp", sms_timestamp);
							mIntent.putExtra("sms_servicecenter", sms_servicecenter);
							mIntent.putExtra("db_rowid", rowId);
							
							// The activity starts in a new task that replaces any existing one; a
							// start from a receiver's context needs the new-task flag.
							mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							long now = System.currentTimeMillis();
							
							// the current time doubles as a unique notification id
							Integer mNotificationId = (int) now;
							
							PendingIntent mPendingIntent = PendingIntent.getActivity(context, mNotificationId, mIntent, 0);
							
							mBuilder.setContentIntent(mPendingIntent);
							
							Log.i(TAG, "Identifying standard notification sound to play...");
							
							// Falls back from the notification sound to the alarm sound and then
							// to the ringtone; if all three are null, the notification has no
							// sound.
							Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							if (alert == null) {
								// alert is null, using backup
								alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);  
								if(alert == null) {
									// alert backup is null, using 2nd backup
									alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);               
								}
							}
							
							if (alert != null) {
								Log.i(TAG, "Sound identified!");
								mBuilder.setSound(alert);
							}
							
							// The notification is removed once the user taps it.
							mBuilder.setAutoCancel(true);
							
							NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Builds the notification and issues it.
							mNotificationManager.notify(mNotificationId, mBuilder.build());
							
							Log.i(TAG, "Notification id: "+mNotificationId.toString());
							Log.i(TAG, "Notification created!");
							
						} else {
							Log.i(TAG, "The known sender. SMS should not be treated as spam");
						}
						// The contacts cursor is closed on both branches after the count check.
						contacts.close();
					}
				}
				
				
				Log.i(TAG, "SMS processing finished!");
			}
		} else {
			Log.i(TAG, "SMS verification disabled in the Settings");
		}
	}
}

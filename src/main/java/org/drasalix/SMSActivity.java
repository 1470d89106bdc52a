/*
 * Lists up to 500 of the newest inbox text messages and lets the user expand one row at a time or
 * report a message from a long-press menu. onCreate queries the SMS provider and binds each row
 * through a custom binder. The binder shows a contact name in place of the sender and shortens the
 * date. It shows either two lines or the full detail text, depending on whether the row's cursor
 * position equals openedItem. A click toggles openedItem and refreshes the list, so the binder and
 * onListItemClick must build the expanded text the same way. Complaining stores the message,
 * starts SMSOneActivity for a screenshot and finishes the report in onActivityResult; whitelisting
 * stores the message and records the sender.
 */
package org.drasalix;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSActivity extends ListActivity {
	private static final String TAG = "SMSActivity";
	/**
	 * Request code for SMSOneActivity; onActivityResult matches it to treat the returned extras as
	 * a finished screenshot.
	 */
	static final int PICK_SCREENSHOT = 1;
	private SimpleCursorAdapter adapter;
	/**
	 * Cursor position of the single expanded row, or -1 when every row is collapsed; the binder
	 * reads it on each bind and onListItemClick writes it.
	 */
	private int openedItem;
	/**
	 * Menu ids offset from Menu.FIRST so the two are distinct; onContextItemSelected dispatches on
	 * them and passes any other id to the superclass.
	 */
	private static final int CONTEXT_MENU_COMPLAIN = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_ADD_TO_WHITELIST = Menu.FIRST + 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms);
		// Starts with no row expanded; cursor positions are 0 or more, so -1 never matches a row.
		openedItem = -1;
        
        // The projection includes service_center, which the list does not show but the expanded
        // text and the reports read. The sort string ends in a limit clause, so only the 500
        // newest rows by date come back.
        Uri uriSMS = Uri.parse("content://sms/inbox");
        Cursor cur = getContentResolver().query(uriSMS, 
            new String[]{"_id", "thread_id", "service_center", "address", "person", "date","body", "type" }, 
    		null, 
    		null, 
    		"date desc limit 500");
        
        // The activity manages the cursor's lifecycle alongside its own, so the cursor is not
        // closed by this class.
        startManagingCursor(cur);
        // Each name in from maps by position to the view id at the same position in the id array:
        // address to sms_from, body to sms_body, date to sms_date.
        String[] from = { "address", "body", "date" };
        adapter = new SimpleCursorAdapter(this, R.layout.sms_row, cur, 
        		from, new int[] { R.id.sms_from, R.id.sms_body, R.id.sms_date});
        
        if (adapter!=null) {
        	// Returning true from the binder tells the adapter the view was filled here; false
        	// leaves the adapter's default text binding.
        	adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	        		int viewId = view.getId();
	        		switch (viewId) {
	        		//process "address" field: show the contact name if the sender is known
	        		case R.id.sms_from:
	        			String address = cursor.getString(columnIndex);
	        			
	        			// The raw address is encoded into the phone lookup filter URI so
	        			// characters such as '+' or spaces stay inside one path segment. When no
	        			// contact matches, the raw address is shown unchanged.
	        			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
	        			Cursor cs = getApplicationContext().getContentResolver().query(uri, 
	        	                new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	        			
	        			if (cs.getCount() > 0) {
	        	            cs.moveToFirst();
	        	            address = cs.getString(cs.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	        	        }
	        			
	        			TextView textViewFrom = (TextView) view;
	        			textViewFrom.setText(address);
	        			
	        			// Closed on every bind because this lookup runs once for each row drawn.
	        			cs.close();
	        			return true;
	        		//process date field
	        		case R.id.sms_date:
	        			TextView textViewDate = (TextView) view;
	        			
	        			DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
	        			// The date column holds epoch milliseconds as text; it is parsed to a long
	        			// and shown as day.month.year in the default time zone, so 0 would show
	        			// 01.01.1970 under UTC.
	        			textViewDate.setText(formatter.format(Long.parseLong(cursor.getString(columnIndex))));
	        			return true;
	        		//process sms_body fields
	        		case R.id.sms_body:
	        			TextView textView = (TextView) view;
	        			// Row views are recycled, so both branches set the text and the line cap;
	        			// otherwise a reused view could keep another row's expanded state.
	        			if(cursor.getPosition() == openedItem){
	        				String sms_body_full = "";
	        	        	String service_center = cursor.getString( cursor.getColumnIndex( "service_center" ) );
			                String sms_body = cursor.getString( cursor.getColumnIndex( "body" ) );
			                String sms_time = cursor.getString( cursor.getColumnIndex( "date" ) );
			                
			                // The service centre line is added only when the column is non-null,
			                // so the full text has two or three lines.
			                if(service_center != null)
			                	sms_body_full += getString(R.string.dialog_spam_detected_servicecenter)+" "+service_center+'\n';
			                
			                DateFormat formatterFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			                sms_time = formatterFull.format(Long.parseLong(sms_time));
			                
			                sms_body_full += getString(R.string.dialog_spam_detected_time)+" "+sms_time+'\n';
			                sms_body_full += getString(R.string.dialog_spam_detected_text)+" "+sms_body;	
			                
			                textView.setText(sms_body_full);
			                // Integer.MAX_VALUE lifts the line cap; the collapsed branch caps the
			                // body at two lines.
			                textView.setMaxLines(Integer.MAX_VALUE);
	        			} else {
	        				textView.setText(cursor.getString(columnIndex));
	        				textView.setMaxLines(2);
	        			}
		                return true;
	        		}
	        		// Views with any other id fall back to the adapter's own binding.
	        		return false;
        		}
        	});
        }
        
        setListAdapter(adapter);
        
        // A long press on any list row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_MENU_COMPLAIN, 0, R.string.sms_context_menu_complain);
		menu.add(0, CONTEXT_MENU_ADD_TO_WHITELIST, 0, R.string.sms_context_menu_add_to_whitelist);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CONTEXT_MENU_COMPLAIN: {
				Log.i(TAG, "User complains about particular SMS...");
				
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder.createEvent("ui_action", "context_menu_sms", "complain", null).build());
				
				// The menu was registered on the list view, so its info is an
				// AdapterContextMenuInfo whose position picks the cursor row.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		        
				// getItem returns the adapter's cursor moved to that row, so all column reads
				// below are done right away.
				Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
	            String sms_body = cursor.getString( cursor.getColumnIndex( "body" ) );
	            String sms_from = cursor.getString( cursor.getColumnIndex( "address" ) );
	            String sms_servicecenter = cursor.getString(cursor.getColumnIndex("service_center"));
	            Long sms_timestamp = Long.parseLong(cursor.getString( cursor.getColumnIndex( "date" ) ));
	            
	            //add new record to the local blacklist
	            DialogActivity.addSenderToLocalBlacklist(getApplicationContext(), sms_from);
	            
	            Log.i(TAG, "Saving SMS in the application database...");
	            
	    		DbAdapter mDbHelper = new DbAdapter(getBaseContext());
	            mDbHelper.open();
	    		
	    		// addMsg returns the new row id. That id marks the row as spam and travels through
	    		// SMSOneActivity as db_rowid.
	    		long rowId = mDbHelper.addMsg(sms_from, sms_body, sms_timestamp, sms_servicecenter);
	    		mDbHelper.close();
	    		
	    		Log.i(TAG, "Saving SMS result: "+rowId);
	    		
	    		DialogActivity.updateMsgDbAsSpam(getBaseContext(), rowId);
	    		
	    		Toast.makeText(getBaseContext(), getString(R.string.sms_making_screenshot), Toast.LENGTH_LONG).show();
	    		
	    		//start one sms view activity
	    		Intent mIntent = new Intent(getBaseContext(), SMSOneActivity.class);
                
	    		mIntent.putExtra("sms_body", sms_body);   
                mIntent.putExtra("sms_from", sms_from);
                mIntent.putExtra("sms_timestamp", sms_timestamp);
                mIntent.putExtra("sms_servicecenter", sms_servicecenter);
                mIntent.putExtra("db_rowid", rowId);
                
	    		// The message fields go out as extras and come back in SMSOneActivity's result
	    		// with fileHash added, so onActivityResult can build the report without the
	    		// cursor.
	    		startActivityForResult(mIntent, PICK_SCREENSHOT);
	    		
		        return true;
			}
			
			case CONTEXT_MENU_ADD_TO_WHITELIST: {
				Log.i(TAG, "User would like to add particular SMS to the whitelist...");
				
				EasyTracker easyTrackerWL = EasyTracker.getInstance(this);
				easyTrackerWL.send(MapBuilder.createEvent("ui_action", "context_menu_sms", "add_to_whitelist", null).build());
				
				AdapterView.AdapterContextMenuInfo infoWL = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		        
		        Cursor cursorWL = (Cursor) getListAdapter().getItem(infoWL.position);
		        String sms_from_wl = cursorWL.getString(cursorWL.getColumnIndex("address"));
	            String sms_body_wl = cursorWL.getString(cursorWL.getColumnIndex("body"));
	            String sms_servicecenter_wl = cursorWL.getString(cursorWL.getColumnIndex("service_center"));
	            Long sms_timestamp_wl = Long.parseLong(cursorWL.getString(cursorWL.getColumnIndex("date")));
	            
	            Log.i(TAG, "Saving SMS in the application database...");
	            
	    		DbAdapter mDbHelperWL = new DbAdapter(getBaseContext());
	            mDbHelperWL.open();
	    		
	    		// The message is stored first because whitelistRecord takes its row id together
	    		// with the sender address.
	    		long rowIdWL = mDbHelperWL.addMsg(sms_from_wl, sms_body_wl, sms_timestamp_wl, sms_servicecenter_wl);
	    		mDbHelperWL.close();
	    		
	    		Log.i(TAG, "Saving SMS result: "+rowIdWL);
	    		
	    		// save number in the whitelist
	    		DialogWLActivity.whitelistRecord(getBaseContext(), sms_from_wl, rowIdWL);
	    		
	    		return true;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      if (requestCode == PICK_SCREENSHOT) {
	         if (resultCode == RESULT_OK) {
	        	 // fileHash reads as 0 when the extra is absent.
	        	 int fileHash = data.getIntExtra("fileHash", 0);
	        	 
	        	 Log.i(TAG, "Screenshot creation result (file hash): "+fileHash);
	        	 
	        	 String sms_body = data.getExtras().getString("sms_body");
	        	 String sms_from = data.getExtras().getString("sms_from");
	        	 long sms_timestamp = data.getExtras().getLong("sms_timestamp");
	        	 String sms_servicecenter = data.getExtras().getString("sms_servicecenter");
	        	 
	    		 // The file name is fetched again from DialogActivity, the same way SMSOneActivity
	    		 // fetched it before capturing, instead of being returned in the result.
	    		 String screenshot_file = DialogActivity.getScreenshotFilename(getBaseContext());
	    		 
	    		 // The timestamp came back as a long extra, so no string parsing is needed; it is
	    		 // formatted with hours and minutes for the report.
	    		 Date date = new Date(sms_timestamp);
	    		 DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	             String sms_time = df.format(date);
	             
	    		 DialogActivity.check2SIMAndSendEmail(this, getApplicationContext(), sms_from, sms_body, sms_time, sms_servicecenter, screenshot_file, fileHash);
	            
	         } else if (resultCode == RESULT_CANCELED) { 
	        	 Log.e(TAG, "No result returned from SMSOneActivity");
	         }
	      } else if (requestCode == 0) {
	    	  if (resultCode == RESULT_OK) {
	    		  Log.i(TAG, "User chosen phone number");
	    		  //extract data from bundle
	    		  Log.i(TAG, data.toString());
	    		  String user_phone = data.getStringExtra("user_phone");
	    		  String user_operator = data.getStringExtra("user_operator");
	    		  String sms_from = data.getStringExtra("sms_from");
	    		  String sms_body = data.getStringExtra("sms_body");
	    		  String sms_time = data.getStringExtra("sms_time");
	    		  String sms_servicecenter = data.getStringExtra("sms_servicecenter");
	    		  String screenshot_file = data.getStringExtra("screenshot_file");
	    		  int fileHash = data.getIntExtra("fileHash", 0);
	    		  
	    		  DialogActivity.sendEmail(this, getApplicationContext(), sms_from, sms_body, sms_time, sms_servicecenter, screenshot_file, fileHash, user_phone, user_operator);
	    		  
	         } else if (resultCode == RESULT_CANCELED) { 
	        	 Log.e(TAG, "No result returned from Dialog2SIMActivity");
	         }
	      }
	   }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		try {
			// The body view of the clicked row is changed directly so the change shows at once,
			// before any rebind.
			TextView textView = (TextView) v.findViewById(R.id.sms_body);
			
			Cursor cursor = (Cursor) l.getAdapter().getItem(position);
			// Clicking the expanded row collapses it and clears openedItem; no refresh is needed
			// because only this row changes.
			if(openedItem == position){
				textView.setText(cursor.getString(cursor.getColumnIndex("body")));
				textView.setMaxLines(2);
				openedItem = -1;
			} else {
				String sms_body_full = "";
	        	String service_center = cursor.getString( cursor.getColumnIndex( "service_center" ) );
	            String sms_body = cursor.getString( cursor.getColumnIndex( "body" ) );
	            String sms_time = cursor.getString( cursor.getColumnIndex( "date" ) );
	            
	            if(service_center != null)
	            	sms_body_full += getString(R.string.dialog_spam_detected_servicecenter)+" "+service_center+'\n';
	            
	            DateFormat formatterFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	            sms_time = formatterFull.format(Long.parseLong(sms_time));
	            
	            sms_body_full += getString(R.string.dialog_spam_detected_time)+" "+sms_time+'\n';
	            sms_body_full += getString(R.string.dialog_spam_detected_text)+" "+sms_body;	
	            
	            textView.setText(sms_body_full);
	            textView.setMaxLines(Integer.MAX_VALUE);
	            openedItem = position;
	            // Refreshing rebinds the visible rows. A previously expanded row is redrawn
	            // collapsed because its position no longer equals openedItem.
	            adapter.notifyDataSetChanged();
			}
			
		} catch (Exception e) {
			// Any failure while reading the row or formatting, such as a non-numeric date, is
			// logged and the click has no further effect.
			Log.e(TAG, "Cannot get the selected index");
		}
	}
	
	 @Override
	  public void onStart() {
	      super.onStart();
	      // Analytics session tracking runs from onStart to onStop for this screen.
	      EasyTracker easyTracker = EasyTracker.getInstance(this);
	      easyTracker.activityStart(this);  // Start user session tracking.
	  }
	 
	  @Override
	  public void onStop() {
	      super.onStop();
		  // Stop tracking the session.
	      EasyTracker easyTracker = EasyTracker.getInstance(this);
	      easyTracker.activityStop(this);
	  }
}

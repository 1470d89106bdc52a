/*
 * Shows blacklisted senders as a list in one of two modes, a global list or a local list, chosen
 * by a boolean preference that is restored before the list is built and saved whenever the user
 * switches modes. Records come from DbAdapter cursors bound to the rows through a
 * SimpleCursorAdapter. In global mode a view binder colours unread senders blue and schedules a
 * timer task that marks each one as read two seconds after it is shown, then swaps in a fresh
 * cursor on the UI thread. Context-menu actions add a sender to the whitelist or delete a local
 * record, and the options menu switches modes or starts a SyncTask refresh.
 */
package org.drasalix;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class BlacklistActivity extends ListActivity {
	private SimpleCursorAdapter adapter;
	private DbAdapter dbHelper;
	/**
	 * Cursor currently backing the adapter; each time it is replaced, the old one is unmanaged
	 * before the new one is fetched and managed.
	 */
	private Cursor recordsCursor;

	private static final int CONTEXT_MENU_ADD_TO_WHITELIST = Menu.FIRST + 1;
	/**
	 * Item ids are offset from Menu.FIRST; the delete item is only added in local mode.
	 */
	private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 2;
	
	private static final String TAG = "BlacklistActivity";
	
	/**
	 * Single background thread shared by every mark-as-read task; cancelled in onDestroy so tasks
	 * still pending are discarded.
	 */
	private Timer timer = new Timer();
	/**
	 * Grows by one for every view bound in global mode, so each binding gets a distinct tag value.
	 */
	private int identifier = 0;
	
	/**
	 * True for the global list, false for the local one; the timer thread also reads it to drop
	 * tasks after a switch to local mode.
	 */
	private Boolean globalListDisplayed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blacklist);
		// Must run before the branches below, which pick the title, empty-list text and cursor
		// from the restored mode.
		restoreDisplayedData();

		dbHelper = new DbAdapter(this);
		dbHelper.open();
		if(globalListDisplayed){
			setTitle(R.string.title_activity_blacklist_global);
			TextView textView = (TextView)findViewById(android.R.id.empty);
			textView.setText(R.string.blacklist_no_records);
		}
		else{
			setTitle(R.string.title_activity_blacklist_local);
			TextView textView = (TextView)findViewById(android.R.id.empty);
			textView.setText(R.string.blacklist_local_no_records);
		}
		
		// The global list maps sender to text1 and read to background; the local list maps only
		// sender, so the binder below never receives a read column there.
		if(globalListDisplayed){
			recordsCursor = dbHelper.fetchBlacklistRecords();
			startManagingCursor(recordsCursor);
			String[] from = new String[] { "sender", "read"};
			this.adapter = new SimpleCursorAdapter(this, R.layout.blacklist_row, recordsCursor, from, new int[] {R.id.text1, R.id.background});
		}
		else{
			recordsCursor = dbHelper.fetchLocalBlacklistRecords();
			startManagingCursor(recordsCursor);
			String[] from = new String[] { "sender",};
			int[] to = new int[] { R.id.text1, };

			this.adapter = new SimpleCursorAdapter(this, R.layout.blacklist_row, recordsCursor, from, to);
		}
		
		if(adapter != null){
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// Returning false in local mode lets the adapter's default binding set the
					// text.
					if(!globalListDisplayed) return false;
					// Tag each bound view so a delayed task can tell whether it was recycled
					final int id = identifier++;
					view.setTag(id);
					switch(view.getId()){
					case R.id.text1:{
						final String text = cursor.getString(columnIndex);
						final TextView tv = (TextView)view;
						tv.setText(text);
						// Only the value 1 counts as read; any other value leaves the row blue and
						// schedules the task below.
						Boolean isRead = cursor.getInt(cursor.getColumnIndex("read")) == 1;
						if(isRead) tv.setTextColor(Color.rgb(0, 0, 0));
						else{
							tv.setTextColor(Color.rgb(0, 88, 204));
							final View v = view;
							// Mark the record as read after it has been shown for a while
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									// Only act if the global list is still shown and this view has
									// not been rebound since scheduling; a recycled row carries a
									// newer tag, and its record stays unread.
									if(!globalListDisplayed || !v.getTag().toString().equals(id + "")) return;
									dbHelper.open();
									dbHelper.markBlacklistRecordAsRead(text);
									// TimerTask runs on the Timer's background thread, so the
									// colour change and cursor swap are posted to the view's UI
									// thread.
									v.post(new Runnable(){
										@Override
										public void run(){
											tv.setTextColor(Color.rgb(0, 0, 0));
											dbHelper.open();
											stopManagingCursor(recordsCursor);
											// Re-fetching the cursor makes the list reflect the
											// record's new read state.
											recordsCursor = dbHelper.fetchBlacklistRecords();
											startManagingCursor(recordsCursor);
													
											adapter.changeCursor(recordsCursor);
											adapter.notifyDataSetChanged();
										}
									});
								}
							};
							// For example, a row bound with tag 5 and rebound one second later
							// with tag 9 fails the tag check when the task fires at two seconds,
							// so nothing is marked.
							timer.schedule(task, 2000);
						}
						return true;
					}
					case R.id.background:
						// The background view is claimed with nothing bound; the read column is
						// only used above to choose the text colour.
						return true;
					}
					return false;
				}
			});
		}

		setListAdapter(adapter);
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		timer.cancel();
		dbHelper.close();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_MENU_ADD_TO_WHITELIST, 0, R.string.blacklist_context_menu_add_to_whitelist);
		if(!globalListDisplayed) menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.blacklist_local_context_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_ADD_TO_WHITELIST:{
			Log.i(TAG, "User would like to add particular sender to the whitelist...");
			EasyTracker easyTrackerWL = EasyTracker.getInstance(this);
			easyTrackerWL.send(MapBuilder.createEvent(
					"ui_action",     // Event category (required)
					globalListDisplayed ? "context_menu_blacklist_global" : "context_menu_blacklist_local",  // Event action (required)
					"add_to_whitelist",   // Event label
					null            // Event value
			).build());
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The adapter returns its cursor moved to the pressed row, so the sender is read from
			// that row.
			Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
			String sender = cursor.getString(cursor.getColumnIndex("sender"));
			long resultRowId = dbHelper.addWhitelistRecord(sender);
			Log.i(TAG, "Record adding result: " + resultRowId);
			return true;
		}
		case CONTEXT_MENU_DELETE:{
			Log.i(TAG, "User would like to delete particular sender from the local blacklist...");
			EasyTracker easyTrackerD = EasyTracker.getInstance(this);
			easyTrackerD.send(MapBuilder.createEvent(
					"ui_action",     // Event category (required)
					"context_menu_blacklist_local",  // Event action (required)
					"delete_from_blacklist_local",   // Event label
					null            // Event value
			).build());
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Deletes by the adapter's row id, then replaces the cursor so the removed row
			// disappears from the list.
			dbHelper.deleteLocalBlacklistRecord(info.id);
			stopManagingCursor(recordsCursor);
			recordsCursor = dbHelper.fetchLocalBlacklistRecords();
			startManagingCursor(recordsCursor);
			adapter.changeCursor(recordsCursor);
			adapter.notifyDataSetChanged();
			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.blacklist, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
	  super.onPrepareOptionsMenu(menu);
	  // Exactly one of the two mode items is visible, offering the switch to the other list;
	  // refresh is enabled only in global mode.
	  if(globalListDisplayed){
	  	menu.findItem(R.id.blacklist_main_menu_global).setVisible(false);
	  	menu.findItem(R.id.blacklist_main_menu_local).setVisible(true);
	  	menu.findItem(R.id.blacklist_main_menu_refresh).setEnabled(true);
	  }
	  else {
	  	menu.findItem(R.id.blacklist_main_menu_global).setVisible(true);
	  	menu.findItem(R.id.blacklist_main_menu_local).setVisible(false);
	  	menu.findItem(R.id.blacklist_main_menu_refresh).setEnabled(false);
	  }
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.blacklist_main_menu_global:
			setTitle(R.string.title_activity_blacklist_global);
			globalListDisplayed = true;
			
			// Persisting the choice lets the next onCreate reopen the same list.
			saveDisplayedData();
			
			TextView textView = (TextView)findViewById(android.R.id.empty);
			textView.setText(R.string.blacklist_no_records);

			// Like the one made in onCreate, the new cursor is managed by the activity in place
			// of the old one.
			stopManagingCursor(recordsCursor);
			recordsCursor = dbHelper.fetchBlacklistRecords();
			startManagingCursor(recordsCursor);
			
			String[] fromBL = new String[] { "sender", "read" };
			
			// changeCursorAndColumns is used instead of changeCursor because the two modes bind
			// different columns.
			adapter.changeCursorAndColumns(recordsCursor, fromBL, new int[] {R.id.text1, R.id.background});
			adapter.notifyDataSetChanged();

			return true;
		case R.id.blacklist_main_menu_local:
			setTitle(R.string.title_activity_blacklist_local);
			globalListDisplayed = false;
			
			saveDisplayedData();
			
			textView = (TextView)findViewById(android.R.id.empty);
			textView.setText(R.string.blacklist_local_no_records);
			
			stopManagingCursor(recordsCursor);
			recordsCursor = dbHelper.fetchLocalBlacklistRecords();
			startManagingCursor(recordsCursor);

			String[] from = new String[] { "sender",};
			int[] to = new int[] { R.id.text1, };
			
			adapter.changeCursorAndColumns(recordsCursor, from, to);
			adapter.notifyDataSetChanged();

			return true;
		case R.id.blacklist_main_menu_refresh:
			// Only reachable from the global list, since onPrepareOptionsMenu disables refresh in
			// local mode.
			new SyncTask(getApplicationContext(), true).execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
  public void onStart() {
    super.onStart();
    // Analytics tracking is started and stopped in step with the activity's visible lifetime.
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
  
  private void saveDisplayedData() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("globalListDisplayed", globalListDisplayed);
    // commit writes synchronously, so the saved mode is in place before the menu action returns.
    edit.commit();
  }
  
  private void restoreDisplayedData() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    // With no stored value the activity opens on the global list.
    globalListDisplayed = prefs.getBoolean("globalListDisplayed", true);
  }
}

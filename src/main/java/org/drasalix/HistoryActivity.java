package org.drasalix;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * List of stored messages. Tapping a row expands its body, and the context menu adds the row's
 * sender to the whitelist.
 */
public class HistoryActivity extends ListActivity {
	private static final int CONTEXT_MENU_ADD_TO_WHITELIST = Menu.FIRST + 1;
	
	private static final String TAG = "HistoryActivity";
	
    private DbAdapter dbHelper;
    private Cursor recordsCursor;
    private SimpleCursorAdapter adapter;
    
    /**
     * List position of the one expanded row, or -1 when no row is expanded. Only one row can be
     * open at a time.
     */
    private int openedItem;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        
        openedItem = -1;
        
        dbHelper = new DbAdapter(this);
        dbHelper.open();
        
        //Get all of the messages from the database and create the item list
        recordsCursor = dbHelper.fetchAllMsgs();
        
        
        // The activity manages the cursor's lifecycle, deactivating and requerying it with the
        // activity.
        startManagingCursor(recordsCursor);
        
        // Columns and view ids pair up by index, so both arrays must stay the same length and in
        // the same order.
        String[] from = new String[] {"sms_from", "sms_body", "sms_datetime", "blacklisted", "spam"};
        int[] to = new int[] { R.id.sms_from, R.id.sms_body, R.id.sms_date, R.id.sms_icon1, R.id.sms_icon2 };
  
        // prepare the list of all records
        adapter = new SimpleCursorAdapter(this, R.layout.history_row, recordsCursor, from, to);
		
		if (adapter != null){
			// Returning false for any other view lets the adapter bind it the default way, as
			// plain text.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean handled = false;
					int viewId = view.getId();
					switch(viewId){
						case R.id.sms_icon1:
							int blacklisted = cursor.getInt(columnIndex);
							ImageView listIcon1 = (ImageView)view;
							// defines image view depending on blacklisted field in DB
							if (blacklisted == 2) {
								listIcon1.setImageResource(R.drawable.ic_history_blacklist_add);
								listIcon1.setVisibility(View.VISIBLE);
							} else if (blacklisted == 3) {
								listIcon1.setImageResource(R.drawable.ic_history_whitelist_add);
								listIcon1.setVisibility(View.VISIBLE);
							} else if (blacklisted == 4) {
								listIcon1.setImageResource(R.drawable.ic_history_blacklist);
								listIcon1.setVisibility(View.VISIBLE);
							} else {
								listIcon1.setVisibility(View.INVISIBLE);
							}
							
							handled = true;
							break;
						case R.id.sms_icon2:
							int spam = cursor.getInt(columnIndex);
							ImageView listIcon2 = (ImageView)view;
							// defines image view depending on spam field in DB
							if (spam == 1) {
								listIcon2.setImageResource(R.drawable.ic_history_complaint);
								listIcon2.setVisibility(View.VISIBLE);
							} else {
								listIcon2.setVisibility(View.INVISIBLE);
							}
							handled = true;
							break;
						case R.id.sms_body:
							TextView listContent = (TextView)view;
							listContent.setText(cursor.getString(columnIndex));
							
							// Line count is decided again on every bind so that a recycled view
							// does not stay expanded for the wrong row.
							if (cursor.getPosition() == openedItem){
								listContent.setMaxLines(Integer.MAX_VALUE);
							} else {
								listContent.setMaxLines(2);
							}
							handled = true;
							break;
				    }
					return handled;
		        }
			});
		}
		
        setListAdapter(adapter);
        
        registerForContextMenu(getListView());
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The database stays open for the whole life of the activity because the managed cursor
		// reads from it.
		dbHelper.close();
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_MENU_ADD_TO_WHITELIST, 0, R.string.history_context_menu_add_to_whitelist);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case CONTEXT_MENU_ADD_TO_WHITELIST:
	    		Log.i(TAG, "User would like to add sender of particular SMS to the whitelist...");
	    		
	    		EasyTracker easyTrackerH = EasyTracker.getInstance(this);
				easyTrackerH.send(MapBuilder.createEvent("ui_action",
	                    "context_menu_history", "add_to_whitelist", null).build());
	    		
	    		AdapterView.AdapterContextMenuInfo infoW = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		
	    		// The adapter item is the shared cursor moved to the clicked position, so it is
	    		// read right away.
	    		Cursor cursor = (Cursor) getListAdapter().getItem(infoW.position);
                String sender = cursor.getString(cursor.getColumnIndex("sms_from"));
	    		// Only the sender number is stored. The result row id is just logged.
	    		long resultRowId = dbHelper.addWhitelistRecord(sender);
	    		
	    		Log.i(TAG, "Record adding result: " + resultRowId);
	    		
	    		return true;
	    	default:
	    		return super.onContextItemSelected(item);
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    
	    TextView listContent;
	    
	    try{
	    	listContent = (TextView)v.findViewById(R.id.sms_body);
	    	
	    	// Tapping the open row collapses it in place with no rebind. Opening another row
	    	// rebinds the list so the row that was open before collapses back to two lines.
	    	if (openedItem == position) {
	    		listContent.setMaxLines(2);
	    		openedItem = -1;
	    	} else {
	    		listContent.setMaxLines(Integer.MAX_VALUE);
	    		openedItem = position;
	    		adapter.notifyDataSetChanged();
	    	}
	    } catch(Exception ex){
	    	Log.e(TAG, "Cannot get the selected index");
	    }
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.history_main_menu_clear:
            //Removes all stored records
        	dbHelper.clearHistory();
        	
        	//Gets all of the messages from the database and create the item list
            stopManagingCursor(recordsCursor);
            recordsCursor = dbHelper.fetchAllMsgs();
            startManagingCursor(recordsCursor);
            // changeCursor closes the old cursor. The list now shows the result of the query made
            // after the history was cleared.
            adapter.changeCursor(recordsCursor);
            
            adapter.notifyDataSetChanged();
            
            return true;
        }
        return super.onOptionsItemSelected(item);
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

/*
 * Lists whitelisted senders from the database and lets the user delete one through a long-press
 * context menu. onCreate opens the database and binds a managed cursor to the list. A delete
 * removes the row by its id, then swaps in a fresh cursor so the list redraws. The database stays
 * open until onDestroy.
 */
package org.drasalix;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public class WhitelistActivity extends ListActivity {
	
	private static final String TAG = "WhitelistActivity";
    
    /**
     * The only menu item added, matched by id in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DELETE_ID = 2;
    
    private DbAdapter dbHelper;
    private SimpleCursorAdapter adapter;
    private Cursor recordsCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);
        
        // Get Database adapter instance
        dbHelper = new DbAdapter(this);
        dbHelper.open();
        
        // Get cursor with all whitelisted records
        recordsCursor = dbHelper.fetchWhitelistRecords();
        // A managed cursor is deactivated when the activity stops, requeried when it restarts and
        // closed when it is destroyed.
        startManagingCursor(recordsCursor);
        
        // Bind data from database to the UI
        String[] from = new String[] {"sender"};
        int[] to = new int[] {R.id.text1};
        // SimpleCursorAdapter needs an "_id" column in the cursor; it shows each row's sender
        // column in the text1 view of the row layout.
        adapter = new SimpleCursorAdapter(this, R.layout.whitelist_row, recordsCursor, from, to);
        setListAdapter(adapter);
        
        // Register the view and its context menu
        registerForContextMenu(getListView());
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Close database
		dbHelper.close();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.whitelist_context_menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case CONTEXT_MENU_DELETE_ID:
	            // Get selected item's ID
	            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	            // info.id is the adapter's row id, taken from the cursor's _id column, so the
	            // delete hits the long-pressed database row.
	            dbHelper.deleteWhitelistRecord(info.id);
	            // Refresh UI
	            stopManagingCursor(recordsCursor);
	    		recordsCursor = dbHelper.fetchWhitelistRecords();
	            startManagingCursor(recordsCursor);
	            adapter.changeCursor(recordsCursor);
	            adapter.notifyDataSetChanged();
	            return true;
	    }
	    // Any other item falls through to the default handling.
	    return super.onContextItemSelected(item);
	}

}

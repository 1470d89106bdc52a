/*
 * Serves the "sms" and "com.android.contacts" authorities from in-memory lists, one instance per
 * authority, set up by install(). insert appends rows, and query returns copies of them, filtered
 * by number and sorted by date when asked. The static helpers add contacts, dump the app's saved
 * messages and idle the main looper.
 */
package org.drasalix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's SMS inbox ("sms") and contacts ("com.android.contacts"), holding the rows a test put in. */
public class Host extends ContentProvider {
    /**
     * Rows are kept exactly as inserted.
     */
    final List<ContentValues> rows = new ArrayList<>();
    /**
     * Both fields are null until install() runs, so contact() needs install() first.
     */
    static Host sms, contacts;

    static void install() {
        sms = Robolectric.setupContentProvider(Host.class, "sms");
        contacts = Robolectric.setupContentProvider(Host.class, "com.android.contacts");
    }

    static void contact(String number, String name) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("display_name", name);
        contacts.rows.add(v);
    }

    /**
     * Contacts match their number against the first selection argument, and loosely against a
     * phone lookup's number; "date desc" sorts newest first.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The cursor's columns are the caller's projection; a row without one of those keys gives
        // null there.
        MatrixCursor c = new MatrixCursor(projection);
        List<ContentValues> list = new ArrayList<>(rows);
        // Only a sort starting with "date desc" is applied. For example, dates 1 and 2 come back
        // as 2, then 1.
        if (sort != null && sort.startsWith("date desc"))
            list.sort(Comparator.comparing((ContentValues v) -> v.getAsLong("date")).reversed());
        for (ContentValues v : list)
            if ((args == null || args[0].equals(v.getAsString("number")))
                    && (!uri.getPath().startsWith("/phone_lookup/") || PhoneNumberUtils.compare(uri.getLastPathSegment(), v.getAsString("number"))))
                c.addRow(Arrays.stream(projection).map(v::get).toArray());
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // Ids count from 1, so the first insert returns the URI with /1 appended.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** The app's saved messages as "from|spam|code" lines, newest first. */
    static String msgs() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.fetchAllMsgs();
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(c.getString(1)).append('|').append(c.getString(4)).append('|').append(c.getString(5)).append('\n');
        db.close();
        return s.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onCreate returns true so the provider accepts calls. delete and update change nothing and
     * report 0 rows.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

/*
 * Checks the mobile-agreement entry on the preferences screen end to end. Clicking it opens a file
 * chooser, entering a folder lists the parent link and the PDF but not the text file, and picking
 * the PDF stores its absolute path under pref_user_mobile_agreement. The pick helper always acts
 * on the latest dialog, so each step sees the listing the previous click opened.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Scans the latest dialog's adapter until an item equals name, then clicks that position. A
     * name that is absent makes the scan run past the adapter's end instead of returning.
     */
    private static void pick(String name) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = chooser.getListView().getAdapter();
        int position = 0;
        while (!items.getItem(position).equals(name)) position++;
        shadowOf(chooser).clickOnItem(position);
        // Drains the main looper so the click's effects, such as the next folder's dialog, are in
        // place before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentEntryStoresTheChosenFile() throws Exception {
        // A folder with one PDF and one text file gives the chooser's filter one file to keep and
        // one to drop.
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        docs.mkdirs();
        File consent = new File(docs, "consent.pdf");
        consent.createNewFile();
        new File(docs, "notes.txt").createNewFile();

        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView list = settings.getListView();
        int position = 0;
        // The instanceof test guards the cast, so any adapter item that is not a Preference is
        // skipped rather than throwing before the key is compared.
        while (!(list.getAdapter().getItem(position) instanceof Preference)
                || !"pref_user_mobile_agreement".equals(((Preference) list.getAdapter().getItem(position)).getKey())) position++;
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();

        pick("docs");
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        String[] names = new String[items.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) items.getItem(i);
        // After entering docs the listing must be exactly the parent link followed by consent.pdf;
        // notes.txt being absent shows the chooser filters by file type.
        assertEquals(Arrays.asList("..", "consent.pdf"), Arrays.asList(names));
        pick("consent.pdf");

        // The stored value is the full absolute path, not just the file name picked from the list.
        assertEquals(consent.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("pref_user_mobile_agreement", ""));
    }
}

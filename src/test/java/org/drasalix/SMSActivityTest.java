/*
 * Drives the SMS list screen over two seeded inbox messages. It covers row labels, expanding and
 * collapsing a row on tap, and complaining through the context menu, screenshot and mail chooser.
 * It also covers choosing between two stored phones and adding a sender to the whitelist. setUp
 * seeds the inbox and a contact before building the activity, and each helper drains the looper
 * after acting, so later assertions see finished work. complain chains menu, the SMSOneActivity
 * run and answer to return whatever SMSActivity starts after the screenshot.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SMSActivityTest {
    /**
     * The activity under test, built fresh in setUp for each test.
     */
    SMSActivity sms;
    ListView list;

    @Before
    public void setUp() {
        Host.install();
        // The second message has the larger date and is expected in row 0, so rows run newest
        // first: row 0 is 900 and row 1 is the older message.
        inbox("+79161234567", "hello", 1000000000000L, null);
        inbox("900", "buy now", 1700000000000L, "+79001234567");
        // The contact number has spaces and dashes yet must still match +79161234567, since row 1
        // is expected to show the contact's name instead of the number.
        Host.contact("+7 916 123-45-67", "Ivan");
        sms = Robolectric.buildActivity(SMSActivity.class, new Intent(RuntimeEnvironment.getApplication(), SMSActivity.class)).setup().get();
        list = sms.getListView();
        // populateItems lays out the list's child views so getChildAt returns real rows.
        shadowOf(list).populateItems();
    }

    static void inbox(String from, String body, long date, String sc) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("date", date);
        v.put("service_center", sc);
        Host.sms.rows.add(v);
    }

    String row(int pos, int id) {
        // pos is a child index, which matches the adapter position while every row fits on screen,
        // as it does with two messages.
        return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu's item. */
    void menu(int pos, int item) {
        list.getChildAt(pos).performLongClick();
        Host.idle();
        // Item 0 is the complaint and item 1 the whitelist, as complain and addsToWhitelist use
        // them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    void tap(int pos) {
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        Host.idle();
        // Re-populates the list so the row views reflect the toggled state before they are read.
        shadowOf(list).populateItems();
    }

    /** Hands the started activity's result back to SMSActivity; returns what SMSActivity starts next. */
    Intent answer(Activity a) {
        Host.idle();
        // The finished activity's result code and data are fed to sms by hand, with the intent
        // that started it as the request, because SMSActivity reacts to results in
        // onActivityResult.
        shadowOf(sms).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        Host.idle();
        return shadowOf(sms).getNextStartedActivity();
    }

    /** Complains about the row; returns what follows the screenshot. */
    Intent complain(int pos) throws Exception {
        menu(pos, 0);
        SMSOneActivity one = Robolectric.buildActivity(SMSOneActivity.class, shadowOf(sms).getNextStartedActivity()).setup().get();
        // Waits up to 100 × 50 ms = 5 s for SMSOneActivity to finish itself after taking the
        // screenshot; only then is there a result to hand back.
        for (int i = 0; i < 100 && !one.isFinishing(); i++) Thread.sleep(50);
        return answer(one);
    }

    static Intent mail(Intent chooser) {
        // The complaint arrives wrapped in a chooser; the inner EXTRA_INTENT is the mail itself.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsExpandsAndComplains() throws Exception {
        assertEquals("900", row(0, R.id.sms_from));
        assertEquals("Ivan", row(1, R.id.sms_from));
        assertEquals("hello", row(1, R.id.sms_body));
        tap(1);
        // Expanded, the body ends with the spam-detected text, a space and the message, and max
        // lines is lifted to Integer.MAX_VALUE; a second tap restores the plain two-part body.
        assertTrue(row(1, R.id.sms_body).endsWith(sms.getString(R.string.dialog_spam_detected_text) + " hello"));
        assertEquals(Integer.MAX_VALUE, ((TextView) list.getChildAt(1).findViewById(R.id.sms_body)).getMaxLines());
        tap(1);
        assertEquals("hello", row(1, R.id.sms_body));

        Intent mail = mail(complain(0));
        String screenshot = DialogActivity.getScreenshotFilename(sms);
        // The screenshot must be a non-empty file and must be the first attachment of the mail.
        assertTrue(new File(screenshot).length() > 0);
        assertEquals(Uri.fromFile(new File(screenshot)), ((List<?>) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).get(0));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("900") && text.contains("buy now") && text.contains("+79001234567"));
        // The complaint is expected to leave exactly one recorded message, for 900, and to put 900
        // on the local blacklist.
        assertEquals("900|1|1\n", Host.msgs());
        DbAdapter db = new DbAdapter(sms).open();
        assertTrue(db.existsLocalBlacklist("900"));
        db.close();
    }

    @Test
    public void twoPhonesAskWhichOne() throws Exception {
        // Two phones and two operators stored semicolon-separated make the complaint ask which SIM
        // instead of going straight to the chooser.
        PreferenceManager.getDefaultSharedPreferences(sms).edit().putString("pref_user_phone", "111;222").putString("pref_user_operator", "OpA;OpB").commit();
        Intent sim = complain(1);
        assertEquals(Dialog2SIMActivity.class.getName(), sim.getComponent().getClassName());
        Dialog2SIMActivity dialog = Robolectric.buildActivity(Dialog2SIMActivity.class, sim).setup().get();
        // Choosing the second button must carry the second entry of each list, 222 and OpB, into
        // the mail text along with the sender.
        dialog.findViewById(R.id.dialog_rbtn_phone2).performClick();
        String text = mail(answer(dialog)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("222") && text.contains("OpB") && text.contains("+79161234567"));
    }

    @Test
    public void addsToWhitelist() {
        menu(1, 1);
        // Whitelisting records the message once and puts its number on the whitelist.
        assertEquals("+79161234567|null|3\n", Host.msgs());
        DbAdapter db = new DbAdapter(sms).open();
        assertTrue(db.existsWhitelist("+79161234567"));
        db.close();
    }
}

/*
 * Feeds one fixed SMS through the ordered SMS_RECEIVED broadcast and checks when the app's
 * receiver holds it and when it lets it pass. A priority-0 receiver counts each broadcast that
 * gets past any higher-priority receiver, so receive() reports true only when the message went on.
 * The tests vary the react switch, spam saving, whitelist, local and global blacklists and
 * contacts, then read Host.msgs(), the inbox rows and notifications. Preferences and the database
 * persist across calls within a test, so each step builds on the state the previous one left.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {
    /**
     * Hex-encoded 3GPP PDU; the tests read from it the sender, service centre, body and timestamp
     * they assert.
     */
    static final String PDU = "07919700214365F7040B919761214365F70000621012410000210AE8329BFD4697D9EC37";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of broadcasts that reached the priority-0 receiver, compared before and after each
     * send.
     */
    int reachedInbox;

    @Before
    public void setUp() {
        Host.install();
        // the messaging app, after the receiver in the ordered broadcast
        IntentFilter f = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // An ordered broadcast reaches receivers from high priority to low, so this one runs last
        // and misses the message if an earlier receiver aborts it.
        f.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { reachedInbox++; }
        }, f);
    }

    /** Sends the PDU as the system does; true when the SMS went on to the messaging app. */
    boolean receive() {
        int before = reachedInbox;
        // pdus is an array with one byte array per PDU, and format names the encoding, as the
        // system's own broadcast carries them.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{HexFormat.of().parseHex(PDU)}).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(sms, null);
        // Ordered delivery runs on the main looper, so it is drained before the counter is
        // compared.
        Host.idle();
        return reachedInbox > before;
    }

    @Test
    public void unknownSenderIsHeldAndNotified() throws Exception {
        // With default preferences and a sender on no list, the message is held, recorded once and
        // announced by a notification whose tap opens DialogActivity with the message's fields.
        assertFalse(receive());
        assertEquals("+79161234567|null|null\n", Host.msgs());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        n.contentIntent.send();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("hellohello", dialog.getStringExtra("sms_body"));
        assertEquals("+79161234567", dialog.getStringExtra("sms_from"));
        assertEquals("+79001234567", dialog.getStringExtra("sms_servicecenter"));
        // The row id points at the one message just recorded in the fresh database.
        assertEquals(1L, dialog.getLongExtra("db_rowid", 0));
        assertEquals(1768993200000L, dialog.getLongExtra("sms_timestamp", 0)); // 21.01.2026 14:00 +03
    }

    /** The switch, the whitelist, the local and the global blacklists and the contacts, in the receiver's order. */
    @Test
    public void listsAndContactsDecide() {
        String from = "+79161234567";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With the react switch off the receiver lets the message through.
        prefs.edit().putBoolean("pref_detection_incoming_react", false).commit();
        assertTrue(receive());
        prefs.edit().putBoolean("pref_detection_incoming_react", true).putBoolean("pref_other_save_spam_sms", true).commit();
        DbAdapter db = new DbAdapter(app).open();
        long wl = db.addWhitelistRecord(from);
        long local = db.addLocalBlacklistRecord(from);
        // The sender is on both the whitelist and the local blacklist; the whitelist wins, the
        // message passes and nothing is recorded.
        assertTrue(receive());
        assertEquals("", Host.msgs());

        db.deleteWhitelistRecord(wl);
        // Without the whitelist entry the local blacklist holds the message; with saving on it is
        // also written to the inbox, marked read.
        assertFalse(receive());
        assertEquals(from + "|null|4\n", Host.msgs());
        assertEquals(from, Host.sms.rows.get(0).getAsString("address"));
        assertEquals(1, (int) Host.sms.rows.get(0).getAsInteger("read"));

        db.deleteLocalBlacklistRecord(local);
        db.addBlacklistRecords(new String[]{from});
        prefs.edit().putBoolean("pref_other_save_spam_sms", false).commit();
        // On the global blacklist with saving off, the message is held and recorded a second time,
        // while the inbox keeps only the earlier row.
        assertFalse(receive());
        assertEquals((from + "|null|4\n").repeat(2), Host.msgs());
        assertEquals(1, Host.sms.rows.size());

        // With the global list given other and the sender saved as a contact, the message passes,
        // the history stays at two lines and no notification was posted during the test.
        db.addBlacklistRecords(new String[]{"other"});
        Host.contact(from, "Ivan");
        assertTrue(receive());
        assertEquals(2, Host.msgs().split("\n").length);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        db.close();
    }
}

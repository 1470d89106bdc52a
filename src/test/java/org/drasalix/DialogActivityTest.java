/*
 * Runs DialogActivity under Robolectric as the receiver's notification would start it, then
 * presses its buttons. The setup saves one message row and the service-center record that matches
 * the extras. The tests check the adapter's flags, the inbox inserts that ShadowContentResolver
 * recorded, the started intents, the complaint mail and whether the dialog finishes.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    private static final String FROM = "+79161234567";
    private Context app;
    private DbAdapter db;
    private long rowId;

    @Before
    public void saveSuspiciousSms() {
        app = RuntimeEnvironment.getApplication();
        db = new DbAdapter(app).open();
        // The returned row id becomes the "db_rowid" extra, so both buttons update this row.
        rowId = db.addMsg(FROM, "hellohello", 1700000000000L, "+79001234567");
        // This number equals the "sms_servicecenter" extra, so the dialog text shows its owner and
        // region.
        db.addServiceCentersRecords(new String[] {"+79001234567=Оператор, Москва"});
    }

    /** The dialog as SMSReceiver's notification opens it. */
    private Activity openDialog() {
        Intent intent = new Intent(app, DialogActivity.class);
        intent.putExtra("sms_body", "hellohello");
        intent.putExtra("sms_from", FROM);
        intent.putExtra("sms_timestamp", 1700000000000L);
        intent.putExtra("sms_servicecenter", "+79001234567");
        intent.putExtra("db_rowid", rowId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume, so the listeners are set
        // and the window can be drawn for the screenshot.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    private Cursor message() {
        // Setup saved only one message, so the first row is the dialog's message.
        Cursor msgs = db.fetchAllMsgs();
        assertTrue(msgs.moveToFirst());
        return msgs;
    }

    private ContentValues lastInboxInsert() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The newest recorded insert must have gone to the SMS inbox URI.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
        assertEquals(Uri.parse("content://sms/inbox"), insert.getUri());
        return insert.getContentValues();
    }

    @Test
    public void yesBlacklistsMarksScreenshotsAndMailsThroughTheSimChoice() {
        // Two phones separated by ';' make check2SIMAndSendEmail start the SIM choice.
        // "pref_other_save_spam_sms" is on and the continue flag is unset, so a read copy goes to
        // the inbox.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_user_phone", "+79160000001;+79160000002")
                .putString("pref_user_operator", "МТС;Билайн").putBoolean("pref_other_save_spam_sms", true).commit();
        Activity dialog = openDialog();
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.dialog_text)).getText().toString()
                .contains("+79001234567 (Оператор, Москва)"));
        // onBackPressed does nothing, so the dialog stays open.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        // Lets work that the click posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(db.existsLocalBlacklist(FROM));
        Cursor msg = message();
        assertEquals(1, msg.getInt(msg.getColumnIndex(DbAdapter.KEY_SPAM)));
        assertEquals(1, msg.getInt(msg.getColumnIndex(DbAdapter.KEY_BLACKLISTED)));
        // The yes button saves its copy with read set to 1.
        assertEquals(1, lastInboxInsert().getAsInteger("read").intValue());
        File screenshot = new File(DialogActivity.getScreenshotFilename(app));
        // A non-empty file means makeScreenshot returned a non-zero hash, so sendEmail attaches
        // it.
        assertTrue(screenshot.length() > 0);

        // two phones stored: the SIM choice comes first, the dialog waits for it
        ShadowActivity shadow = shadowOf(dialog);
        // The SIM choice was started for a result, so the dialog must not finish yet.
        ShadowActivity.IntentForResult choice = shadow.getNextStartedActivityForResult();
        assertEquals(Dialog2SIMActivity.class.getName(), choice.intent.getComponent().getClassName());
        assertFalse(dialog.isFinishing());
        Activity sims = Robolectric.buildActivity(Dialog2SIMActivity.class, choice.intent).setup().get();
        sims.findViewById(R.id.dialog_rbtn_phone2).performClick();
        // Choosing the second phone and feeding that result back runs onActivityResult, which
        // sends the mail and finishes.
        shadow.receiveResult(choice.intent, shadowOf(sims).getResultCode(), shadowOf(sims).getResultIntent());

        // The started activity is the mail chooser, and the mail intent itself is wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The chosen phone and operator come from the second half of each stored pair.
        // "79160000002-1" is the phone's digits, a dash and 0 sent complaints plus one.
        assertTrue(text, text.contains("+79160000002") && text.contains("Билайн") && text.contains("hellohello")
                && text.contains("Оператор, Москва") && text.contains("79160000002-1"));
        assertEquals("complaints@spamreport.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.contains(Uri.parse("file://" + screenshot.getAbsolutePath())));
        // The counter that getComplaintNumber reads is 1 after this first complaint.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("complaints_sent", 0));
        assertTrue(dialog.isFinishing());

        // a broadcast that went on has already put the SMS in the inbox: no second copy
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_other_continue_sms_processing", true).commit();
        int inserts = shadowOf(app.getContentResolver()).getInsertStatements().size();
        openDialog().findViewById(R.id.dialog_btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inserts, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void noMarksNotSpamReturnsToInboxAndOffersTheWhitelist() {
        Activity dialog = openDialog();
        dialog.findViewById(R.id.dialog_btn_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // markMsgAsNotSpam leaves the spam flag at 0, and the sender is not blacklisted.
        assertEquals(0, message().getInt(message().getColumnIndex(DbAdapter.KEY_SPAM)));
        assertFalse(db.existsLocalBlacklist(FROM));
        ContentValues inbox = lastInboxInsert();
        assertEquals(FROM, inbox.getAsString("address"));
        // The no button returns the SMS as unread (read is 0).
        assertEquals(0, inbox.getAsInteger("read").intValue());
        Intent offer = shadowOf(dialog).getNextStartedActivity();
        assertEquals(DialogWLActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(FROM, offer.getStringExtra("sender"));
        // The whitelist offer carries the same row id, so DialogWLActivity can update this
        // message.
        assertEquals(rowId, offer.getLongExtra("db_rowid", 0));
        assertTrue(dialog.isFinishing());
    }
}

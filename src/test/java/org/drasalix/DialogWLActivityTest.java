/*
 * Follows the no path from the spam dialog into the whitelist offer, and checks both answers of
 * DialogWLActivity against the whitelist and the saved message's code.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogWLActivityTest {

    /** Spam dialog's No offers the whitelist: its No changes nothing, its Yes whitelists the sender (code 3). */
    @Test
    public void notSpamOffersWhitelist() {
        // Routes the "sms" and "com.android.contacts" authorities to Host, so inbox inserts and
        // contact queries hit its in-memory rows.
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        DbAdapter db = new DbAdapter(app).open();
        long row = db.addMsg("+79161234567", "hellohello", 1700000000000L, "+79001234567");
        // No service-center record was saved, so the dialog shows the bare number.
        Intent notification = new Intent(app, DialogActivity.class).putExtra("sms_body", "hellohello").putExtra("sms_from", "+79161234567")
                .putExtra("sms_timestamp", 1700000000000L).putExtra("sms_servicecenter", "+79001234567").putExtra("db_rowid", row);
        DialogActivity spam = Robolectric.buildActivity(DialogActivity.class, notification).setup().get();
        spam.findViewById(R.id.dialog_btn_no).performClick();
        Host.idle();
        Intent offer = shadowOf(spam).getNextStartedActivity();
        assertEquals(DialogWLActivity.class.getName(), offer.getComponent().getClassName());

        // The offer intent can be reused to build two separate whitelist dialogs.
        DialogWLActivity wl = Robolectric.buildActivity(DialogWLActivity.class, offer).setup().get();
        wl.findViewById(R.id.dialog_btn_no).performClick();
        assertTrue(wl.isFinishing());
        assertFalse(db.existsWhitelist("+79161234567"));
        // Each line is sender|spam|code. After No, the spam flag is 0 and the code column is still
        // null.
        assertEquals("+79161234567|0|null\n", Host.msgs());

        wl = Robolectric.buildActivity(DialogWLActivity.class, offer).setup().get();
        wl.findViewById(R.id.dialog_btn_yes).performClick();
        assertTrue(wl.isFinishing());
        assertTrue(db.existsWhitelist("+79161234567"));
        // Yes whitelists the sender and sets the message's code to 3.
        assertEquals("+79161234567|0|3\n", Host.msgs());
        db.close();
    }
}

/*
 * Checks DbAdapter's storage rules as the tests expect them: one row per sender in each list,
 * exact matching even with quotes, a server blacklist that each new batch replaces, a shared sort
 * order for both blacklists, parsing of "number=owner, region" service-center entries, and a
 * blacklist that survives reopening a file stamped with an older version. Each test reads results
 * back through the adapter's own fetch and exists methods.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    final DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();

    @After
    public void close() {
        db.close();
    }

    /**
     * Joins column i of every remaining row, each followed by '|', and closes the cursor. For
     * example, rows "900" and "Bank" give "900|Bank|".
     */
    static String column(Cursor c, int i) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(i)).append('|');
        c.close();
        return s.toString();
    }

    @Test
    public void sendersAreStoredOnceQuotesIncluded() {
        String q = "O'Brien \"Ltd\"";
        assertTrue(db.addWhitelistRecord(q) > 0);
        assertEquals(-1, db.addWhitelistRecord(q));
        assertTrue(db.existsWhitelist(q));
        assertFalse(db.existsWhitelist("O'Brien"));
        assertTrue(db.addLocalBlacklistRecord(q) > 0);
        assertEquals(-1, db.addLocalBlacklistRecord(q));
        assertTrue(db.existsLocalBlacklist(q));
        db.addBlacklistRecords(new String[]{q, "900", q});
        db.addBlacklistRecords(new String[]{q, "", "900"});
        // Duplicates and the empty string in a batch are stored once or not at all, so both
        // batches leave exactly two rows.
        assertEquals("900|" + q + "|", column(db.fetchBlacklistRecords(), 1));
        assertTrue(db.existsBlacklist(q));
        assertTrue(db.markBlacklistRecordAsRead(q));
        // A batch without q removes it, even though it was just marked read.
        db.addBlacklistRecords(new String[]{"900"});
        assertFalse(db.existsBlacklist(q));
    }

    @Test
    public void blacklistsSortIgnoringPunctuationAndCase() {
        // Sorting ignores punctuation and case: "+7 (900) 1" sorts as 79001, "8-800" as 8800,
        // "*alpha*" as alpha, "b'ank2" as bank2. Digits come before letters, and both lists give
        // the same order.
        String[] senders = {"<zz>", "Bank", "+7 (900) 1", "*alpha*", "8-800", "b'ank2"};
        for (String s : senders) db.addLocalBlacklistRecord(s);
        db.addBlacklistRecords(senders);
        String order = "+7 (900) 1|8-800|*alpha*|Bank|b'ank2|<zz>|";
        assertEquals(order, column(db.fetchLocalBlacklistRecords(), 1));
        assertEquals(order, column(db.fetchBlacklistRecords(), 1));
    }

    @Test
    public void serviceCentersAreReadAsPhoneOwnerRegion() {
        db.addServiceCentersRecords(new String[]{"+79001234567=Оператор, Москва", "+79002=Другой, Тверь"});
        Cursor c = db.getServiceCenterOwner("+79001234567");
        assertTrue(c.moveToFirst());
        assertEquals("Оператор", c.getString(c.getColumnIndex(DbAdapter.KEY_SC_OWNER)));
        assertEquals("Москва", c.getString(c.getColumnIndex(DbAdapter.KEY_SC_REGION)));
        c.close();
        // A new batch replaces the old one: +79001234567 is gone. An entry with an empty region or
        // with no comma gives no row.
        db.addServiceCentersRecords(new String[]{"+79002=Другой, Тверь", "+79003=Без региона, ", "+79005", "+79006=Без запятой", "+79004=Третий, Омск"});
        assertFalse(db.getServiceCenterOwner("+79001234567").moveToFirst());
        assertFalse(db.getServiceCenterOwner("+79003").moveToFirst());
        assertTrue(db.getServiceCenterOwner("+79004").moveToFirst());
        assertFalse(db.getServiceCenterOwner("+79006").moveToFirst());
    }

    @Test
    public void upgradeKeepsTheBlacklist() {
        db.addBlacklistRecords(new String[]{"900"});
        db.close();
        String path = RuntimeEnvironment.getApplication().getDatabasePath(DbAdapter.DATABASE_NAME).getPath();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Forcing the stored schema version to 3 makes the next open() see an older file, and the
        // blacklist row must still be there afterwards.
        old.setVersion(3);
        old.close();
        db.open();
        assertTrue(db.existsBlacklist("900"));
    }
}

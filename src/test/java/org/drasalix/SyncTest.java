/*
 * Checks the app's spam-report sync against a local HTTPS server. Each test adds a message to the
 * app's database and marks it as spam, then starts a sync from the blacklist menu, from
 * DialogActivity or with a SyncTask. It waits for the serial AsyncTask queue to drain, then checks
 * the row's blacklisted code, the reports the server kept and which lists were stored. setUp gives
 * every test its own copy of the service-center data, a running server, the user's preferences,
 * Wi-Fi and an open database, and tearDown releases them.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import server.SpamReportServer;

/** Sync against the stand-in server on port 443 (spamreport.example is 127.0.0.1 through surefire's hosts file). */
@RunWith(SyncTest.Runner.class)
public class SyncTest {
    /** Android's runtime jar holds some org.apache.http classes of its own: HTTPS needs all of them from httpclient. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        /**
         * Builds on the default configuration for each test method, so only the httpclient classes
         * are taken out of the sandbox.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // a package left out is not in the sandbox's cache key, a class is: this sandbox is not shared
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    private static final String SENDER = "+79161234567";
    /**
     * The '&' and the Cyrillic letters check that the text reaches the server's query decoding
     * unchanged, which only works if it was URL-encoded on the way.
     */
    private static final String BODY = "Вы выиграли приз! Ответьте & получите";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private SpamReportServer server;
    private Path centers;
    private DbAdapter db;

    @Before
    public void setUp() throws Exception {
        // Time.setToNow() reads Robolectric's clock, which starts at 1970: set it to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The server rereads this file on every service-center request, so a line a test appends
        // here is served by the next fetch without touching the shared data file.
        centers = Files.createTempFile("centers", ".txt");
        Files.copy(Paths.get(SpamReportServer.DATA_FILE), centers, StandardCopyOption.REPLACE_EXISTING);
        server = new SpamReportServer(443, "<BLACKLIST_GET_SECRET_KEY>", "<SERVICE_CENTERS_GET_SECRET_KEY>", centers);
        prefs.edit().putString("pref_user_id", "u-1").putString("pref_user_phone", "+79031112233")
                .putBoolean("pref_blacklist_send", true).putBoolean("pref_blacklist_use", true).commit();
        // Wi-Fi is the default here: sendsOnlyWhenAllowed shows that a mobile network holds
        // reports back until pref_sync_wifi_only is false.
        network(ConnectivityManager.TYPE_WIFI);
        db = new DbAdapter(context).open();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        server.stop();
        Files.delete(centers);
    }

    /**
     * Replaces the active network that the ConnectivityManager shadow reports with a connected one
     * of the given type.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The service center given here comes back in the server's report as scenter.
     */
    private long message(String from) {
        return db.addMsg(from, BODY, System.currentTimeMillis(), "+79168999100");
    }

    /**
     * Reads the blacklisted column of the row: in these tests 1 after markMsgAsSpam and 2 once the
     * report was sent.
     */
    private int code(long rowId) {
        Cursor c = db.fetchAllMsgs();
        while (c.moveToNext()) {
            if (c.getLong(0) == rowId) {
                return c.getInt(c.getColumnIndexOrThrow("blacklisted"));
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /** AsyncTasks run one after another: a marker queued behind them runs once they are done. */
    private void awaitTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 30-second bound makes a hung network call fail the test instead of blocking it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Runs onPostExecute and anything else the tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshSendsReportsAndGetsLists() throws Exception {
        long first = message(SENDER);
        db.markMsgAsSpam(first, true);
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        assertTrue(shadowOf(blacklist).clickMenuItem(R.id.blacklist_main_menu_refresh));
        awaitTasks();

        // Code 2 shows the server accepted the report, so its key matched.
        assertEquals(2, code(first));
        Map<String, String> report = server.reports().get(0);
        assertEquals(SENDER, report.get("from"));
        assertEquals(BODY, report.get("text"));
        // Only the first eight characters of pref_user_phone +79031112233 are sent.
        assertEquals("+7903111", report.get("to"));
        assertEquals("+79168999100", report.get("scenter"));
        assertTrue(db.existsBlacklist(SENDER));
        List<String> records = Files.readAllLines(centers);
        for (String record : records) {
            // Each record 'phone=owner, region' must have been stored once under the phone before
            // its '='.
            assertEquals(1, db.getServiceCenterOwner(record.split("=")[0]).getCount());
        }
        // The default true makes a missing key fail as well.
        assertFalse(prefs.getBoolean("sync_in_progress", true));

        // the same day the app's own sync sends the new report but leaves both lists alone
        Files.write(centers, List.of("+79990000001=Оператор, Регион"), StandardOpenOption.APPEND);
        long second = message("+79035550000");
        DialogActivity.updateMsgDbAsSpam(context, second);
        awaitTasks();
        assertEquals(2, code(second));
        assertEquals(2, server.reports().size());
        assertFalse(db.existsBlacklist("+79035550000"));
        // A count of 0 shows that the service centers were not fetched again the same day.
        assertEquals(0, db.getServiceCenterOwner("+79990000001").getCount());

        // a day later the blacklist is got again, the service centers only once a week
        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusMinutes(1));
        new SyncTask(context, false).execute();
        awaitTasks();
        // The server's blacklist holds every sender reported so far, so the second sender now
        // appears.
        assertTrue(db.existsBlacklist("+79035550000"));
        // Still 0: a day is less than the week between service-center fetches.
        assertEquals(0, db.getServiceCenterOwner("+79990000001").getCount());
    }

    @Test
    public void sendsOnlyWhenAllowed() throws Exception {
        long id = message(SENDER);
        db.markMsgAsSpam(id, true);
        network(ConnectivityManager.TYPE_MOBILE);
        new SyncTask(context, false).execute();
        awaitTasks();
        // On a mobile network the report stays unsent at code 1 while Wi-Fi only is in force.
        assertEquals(1, code(id));

        network(ConnectivityManager.TYPE_WIFI);
        prefs.edit().putBoolean("pref_blacklist_send", false).commit();
        new SyncTask(context, false).execute();
        awaitTasks();
        assertEquals(1, code(id));
        // The server got nothing, so with sending switched off no report was posted.
        assertTrue(server.reports().isEmpty());

        // any network will do once Wi-Fi only is off
        network(ConnectivityManager.TYPE_MOBILE);
        prefs.edit().putBoolean("pref_blacklist_send", true).putBoolean("pref_sync_wifi_only", false).commit();
        new SyncTask(context, false).execute();
        awaitTasks();
        assertEquals(2, code(id));
    }
}

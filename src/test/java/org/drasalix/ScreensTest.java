/*
 * Runs the app's other screens through Robolectric as a user would. It covers the setup wizard's
 * pages and saved profile, the call-report file chooser and mail, and the history, whitelist and
 * blacklist lists with their context menus and cursors. It also covers the game sign-in toggle,
 * the share buttons, the launch-time prompts with backup, and the backup agent's helpers. Shared
 * helpers start activities, click and drain the main looper, pick entries from the latest chooser
 * dialog and build context-menu items bound to a list row. Preferences and the database are
 * reached through the application context, so a test's state carries across the activities it
 * starts.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens' jobs, each through the activity as the app starts it and the views the user taps. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The app's default shared preferences, the same store the screens read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        // performClick returns true only when a click listener is set, so the assert also proves
        // the view reacts; the looper is then drained so posted work has run.
        idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        // A null intent means a plain explicit intent for the class; setup runs create, start and
        // resume.
        return Robolectric.buildActivity(c, i == null ? new Intent(app, c) : i).setup().get();
    }

    /** The list's new cursor replaced the old one in the activity's management. */
    private static void managedOpen(Activity a) {
        // A count of 1 fails if a re-query left the old cursor managed alongside the new one;
        // isClosed false shows the current one is live.
        List<Cursor> managed = shadowOf(a).getManagedCursors();
        assertEquals(1, managed.size());
        assertFalse(managed.get(0).isClosed());
    }

    /** A context menu item on the list's row, as the long press gives it. */
    private static MenuItem row(int id, final ListView l, final int pos) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Built on each call from the row's current view and id, the same shape a long
                // press hands to onContextItemSelected.
                return new AdapterView.AdapterContextMenuInfo(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
            }
        };
    }

    private static boolean unlocked(Activity a, int achievement) {
        String msg = "achievement unlocked: " + a.getString(achievement);
        // Unlocks are checked through the Games log tag, matched against the full message for the
        // achievement's string.
        return ShadowLog.getLogsForTag("Games").stream().anyMatch(l -> l.msg.equals(msg));
    }

    private DbAdapter db() {
        return new DbAdapter(app).open();
    }

    private File file(File dir, String name) throws Exception {
        dir.mkdirs();
        // Writes one byte so the file exists with non-zero length.
        return Files.write(new File(dir, name).toPath(), new byte[] {1}).toFile();
    }

    /** Picks the named entry in the file chooser on screen. */
    private static AlertDialog pick(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 for a name not in the list, so the click lands on no valid entry. The
        // dialog returned is whatever is on screen after the click, e.g. the next folder's
        // listing.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(name));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void wizard() {
        // allowBackOnFirstScreen false is the form a first start opens, where back on the first
        // page must not close the wizard.
        Wizard w = start(Wizard.class, new Intent(app, Wizard.class).putExtra("allowBackOnFirstScreen", false));
        ViewAnimator pages = (ViewAnimator) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        int[] next = {R.id.wizard1_btn_next, R.id.wizard2_btn_next, R.id.wizard3_btn_next, R.id.wizard4_btn_next,
                R.id.wizard5_btn_next, R.id.wizard6_btn_next};
        int[] back = {R.id.wizard2_btn_back, R.id.wizard3_btn_back, R.id.wizard4_btn_back, R.id.wizard5_btn_back,
                R.id.wizard6_btn_back, R.id.wizard7_btn_back};
        // Six next buttons walk the pages from 0 to 6 and six back buttons return from 6 to 0,
        // checking the shown page index at each step.
        for (int i = 0; i < 6; i++) {
            click(w, next[i]);
            assertEquals(i + 1, pages.getDisplayedChild());
        }
        for (int i = 5; i >= 0; i--) {
            click(w, back[i]);
            assertEquals(i, pages.getDisplayedChild());
        }
        w.onBackPressed();
        // Back on the first page is ignored when allowBackOnFirstScreen is false.
        assertFalse(w.isFinishing());

        ((EditText) w.findViewById(R.id.wizard4_name)).setText("Иван");
        ((EditText) w.findViewById(R.id.wizard4_address)).setText("Москва");
        ((EditText) w.findViewById(R.id.wizard5_operator)).setText("Оператор");
        ((EditText) w.findViewById(R.id.wizard5_phone)).setText("+79160000000");
        for (int i = 0; i < 5; i++) click(w, next[i]);
        // The chooser opens at external storage; its title is the chooser title with that path
        // appended.
        click(w, R.id.wizard6_btn_file);
        assertEquals(w.getString(R.string.dialog_choose_file_title) + Environment.getExternalStorageDirectory(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(w, next[5]);
        click(w, R.id.wizard7_btn_next);
        assertTrue(w.isFinishing());
        // Finishing the last page saves the four fields typed on the wizard4 and wizard5 pages,
        // joined here with | for one comparison.
        assertEquals("Иван|Москва|Оператор|+79160000000", prefs.getString("pref_user_name", "") + "|"
                + prefs.getString("pref_user_address", "") + "|" + prefs.getString("pref_user_operator", "") + "|"
                + prefs.getString("pref_user_phone", ""));

        // With back allowed, back on the first page finishes the wizard and still saves the edited
        // name.
        Wizard help = start(Wizard.class, new Intent(app, Wizard.class).putExtra("allowBackOnFirstScreen", true));
        ((EditText) help.findViewById(R.id.wizard4_name)).setText("Пётр");
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertEquals("Пётр", prefs.getString("pref_user_name", ""));
    }

    @Test
    public void reportCall() throws Exception {
        File audio = file(Environment.getExternalStorageDirectory(), "+79161234567.amr");
        Calendar c = Calendar.getInstance();
        c.set(2014, Calendar.MARCH, 12, 15, 30);
        // The file's modification time supplies the call's date and time, and its name supplies
        // the caller.
        audio.setLastModified(c.getTimeInMillis());
        ReportCall r = start(ReportCall.class, null);
        click(r, R.id.reportcall_btn_file);
        pick(audio.getName());
        View v = r.getWindow().getDecorView();
        assertEquals("+79161234567 12.03.2014 15:30", text(v, R.id.reportcall_caller) + " "
                + text(v, R.id.reportcall_date) + " " + text(v, R.id.reportcall_time));

        click(r, R.id.reportcall_btn_report);
        // The mail is wrapped in a chooser; the inner ACTION_SEND_MULTIPLE carries addressee,
        // subject, body and the audio file as the only attachment.
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(r.getString(R.string.email_addressee), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(r.getString(R.string.email_call_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("12.03.2014 в 15:30") && body.contains("Звонил: +79161234567"));
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(audio.getPath(), files.get(0).getPath());
        assertEquals(1, files.size());
        // Each sent report increments complaints_sent, here from 0 to 1.
        assertEquals(1, prefs.getInt("complaints_sent", 0));
    }

    /** The chooser's way up and its remembered folder, and the caller read from names of other forms. */
    @Test
    public void reportCallFileNames() throws Exception {
        // Going up from a first-level folder gives the root.
        assertEquals("/", ReportCall.upOneDirectory("/sdcard"));
        File ext = Environment.getExternalStorageDirectory();
        File calls = new File(ext, "Calls");
        file(calls, "20140312153045_+79161234567.amr");
        file(calls, "record.wav");
        ReportCall r = start(ReportCall.class, null);
        String title = r.getString(R.string.dialog_choose_file_title);
        click(r, R.id.reportcall_btn_file);
        // Each pick returns the dialog now on screen, and its title follows the folder: down into
        // Calls, then back up to storage with the parent link.
        assertEquals(title + calls, shadowOf(pick("Calls")).getTitle());
        assertEquals(title + ext, shadowOf(pick("..")).getTitle());
        pick("Calls");
        pick("20140312153045_+79161234567.amr");
        // A name of timestamp digits, an underscore and a number yields the number as the caller.
        assertEquals("+79161234567", text(r.getWindow().getDecorView(), R.id.reportcall_caller));

        click(r, R.id.reportcall_btn_file);
        // Reopened, the chooser starts in the last folder used rather than at storage root.
        assertEquals(title + calls, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        pick("record.wav");
        // A name with no number in it leaves the caller empty.
        assertEquals("", text(r.getWindow().getDecorView(), R.id.reportcall_caller));
    }

    @Test
    public void history() {
        DbAdapter db = db();
        long t = 1400000000000L;
        db.markMsgAsBlacklisted(db.addMsg("+70000000002", "b", t, null));
        db.markMsgAsWhitelisted(db.addMsg("+70000000003", "c", t + 60000, null));
        db.markMsgAsBlacklistedSender(db.addMsg("+70000000004", "d", t + 120000, null));
        // Four messages a minute apart, each with one mark. Newest first puts SPAM in row 0 and
        // +70000000002 in row 3.
        db.markMsgAsSpam(db.addMsg("SPAM", "e", t + 180000, "+79000000000"), false);
        db.close();
        HistoryActivity h = start(HistoryActivity.class, null);
        ListView l = h.getListView();
        String[] from = {"SPAM", "+70000000004", "+70000000003", "+70000000002"};
        int[] icon1 = {0, R.drawable.ic_history_blacklist, R.drawable.ic_history_whitelist_add, R.drawable.ic_history_blacklist_add};
        for (int i = 0; i < 4; i++) {
            View row = l.getChildAt(i);
            assertEquals(from[i], text(row, R.id.sms_from));
            ImageView one = row.findViewById(R.id.sms_icon1), two = row.findViewById(R.id.sms_icon2);
            // A hidden first icon counts as 0, so the spam row expects none while the others show
            // their mark's icon; only the spam row shows a second icon, the complaint one.
            assertEquals(icon1[i], one.getVisibility() == View.VISIBLE ? shadowOf(one.getDrawable()).getCreatedFromResId() : 0);
            assertEquals(i == 0, two.getVisibility() == View.VISIBLE);
        }
        assertEquals(R.drawable.ic_history_complaint, shadowOf(((ImageView) l.getChildAt(0).findViewById(R.id.sms_icon2)).getDrawable()).getCreatedFromResId());

        l.performItemClick(l.getChildAt(2), 2, l.getItemIdAtPosition(2));
        idle();
        // Tapping a row expands only that row to unlimited lines; its neighbour keeps two.
        assertEquals(Integer.MAX_VALUE, ((TextView) l.getChildAt(2).findViewById(R.id.sms_body)).getMaxLines());
        assertEquals(2, ((TextView) l.getChildAt(1).findViewById(R.id.sms_body)).getMaxLines());

        // Menu.FIRST + 1 on row 1 whitelists that row's sender, +70000000004.
        assertTrue(h.onContextItemSelected(row(Menu.FIRST + 1, l, 1)));
        assertTrue(db().existsWhitelist("+70000000004"));
        // Clearing the history empties the list and leaves one open managed cursor.
        assertTrue(shadowOf(h).clickMenuItem(R.id.history_main_menu_clear));
        idle();
        managedOpen(h);
        assertEquals(0, l.getAdapter().getCount());
    }

    @Test
    public void whitelist() {
        DbAdapter db = db();
        db.addWhitelistRecord("Bank");
        db.addWhitelistRecord("alpha");
        db.close();
        WhitelistActivity w = start(WhitelistActivity.class, null);
        ListView l = w.getListView();
        // The expected order is alpha before Bank, which a case-sensitive sort would reverse since
        // B sorts before a, so the list ignores case.
        assertEquals("alpha", text(l.getChildAt(0), R.id.text1));
        assertEquals("Bank", text(l.getChildAt(1), R.id.text1));
        // Item id 2 on row 0 deletes that entry; the list re-queries and keeps only Bank.
        assertTrue(w.onContextItemSelected(row(2, l, 0)));
        idle();
        managedOpen(w);
        assertEquals(1, l.getAdapter().getCount());
        assertFalse(db().existsWhitelist("alpha"));
        assertEquals("Bank", text(l.getChildAt(0), R.id.text1));
    }

    @Test
    public void blacklist() throws Exception {
        DbAdapter db = db();
        db.addBlacklistRecords(new String[] {"AAA", "BBB"});
        db.markBlacklistRecordAsRead("AAA");
        db.addLocalBlacklistRecord("LOCAL");
        db.close();
        BlacklistActivity b = start(BlacklistActivity.class, null);
        ListView l = b.getListView();
        // AAA was marked read and BBB was not; unread rows show in blue, rgb(0, 88, 204), and read
        // rows in black.
        TextView unread = l.getChildAt(1).findViewById(R.id.text1);
        assertEquals("BBB", unread.getText().toString());
        assertEquals(Color.BLACK, ((TextView) l.getChildAt(0).findViewById(R.id.text1)).getCurrentTextColor());
        assertEquals(Color.rgb(0, 88, 204), unread.getCurrentTextColor());
        // Polls up to 100 × 50 ms = 5 s for the unread row to turn black, i.e. for the screen to
        // mark it read after showing it.
        for (int i = 0; i < 100 && ((TextView) l.getChildAt(1).findViewById(R.id.text1)).getCurrentTextColor() != Color.BLACK; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Color.BLACK, ((TextView) l.getChildAt(1).findViewById(R.id.text1)).getCurrentTextColor());
        managedOpen(b);

        assertTrue(b.onContextItemSelected(row(Menu.FIRST + 1, l, 1)));
        assertTrue(db().existsWhitelist("BBB"));

        // With pref_blacklist_send off, the refresh is expected to show the started toast at once,
        // and the finished toast within the 5 s poll.
        prefs.edit().putBoolean("pref_blacklist_send", false).commit();
        assertTrue(shadowOf(b).clickMenuItem(R.id.blacklist_main_menu_refresh));
        assertEquals(b.getString(R.string.sync_adhoc_started), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100 && !ShadowToast.showedToast(b.getString(R.string.sync_adhoc_finished)); i++) {
            Thread.sleep(50);
            idle();
        }

        // After switching to the local list, a new start of the screen opens in local mode with
        // the local title, so the choice outlives the activity.
        assertTrue(shadowOf(b).clickMenuItem(R.id.blacklist_main_menu_local));
        idle();
        managedOpen(b);
        BlacklistActivity again = start(BlacklistActivity.class, null);
        assertEquals(b.getString(R.string.title_activity_blacklist_local), again.getTitle());
        l = again.getListView();
        assertEquals("LOCAL", text(l.getChildAt(0), R.id.text1));
        // Menu.FIRST + 2 on the local list deletes the entry and leaves the list empty.
        assertTrue(again.onContextItemSelected(row(Menu.FIRST + 2, l, 0)));
        idle();
        assertEquals(0, l.getAdapter().getCount());
        assertFalse(db().existsLocalBlacklist("LOCAL"));
        managedOpen(again);
        db = db();
        // CCC is new and expected unread, in blue as row 2 once the global list is shown again.
        db.addBlacklistRecords(new String[] {"AAA", "BBB", "CCC"});
        db.close();
        assertTrue(shadowOf(again).clickMenuItem(R.id.blacklist_main_menu_global));
        idle();
        managedOpen(again);
        shadowOf(l).populateItems();
        assertEquals(Color.rgb(0, 88, 204), ((TextView) l.getChildAt(2).findViewById(R.id.text1)).getCurrentTextColor());

        // the local list shown within 2 s stays, and the unread sender stays unread
        assertTrue(shadowOf(again).clickMenuItem(R.id.blacklist_main_menu_local));
        idle();
        // The 2.5 s sleep outlasts that 2 s window. Column 3 then reads 1|1|0, so AAA and BBB stay
        // read and CCC stays unread after the brief global view.
        Thread.sleep(2500);
        idle();
        assertEquals(0, l.getAdapter().getCount());
        assertEquals("1|1|0|", DbAdapterTest.column(db().fetchBlacklistRecords(), 3));
    }

    @Test
    public void game() {
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity g = screen.get();
        Menu menu = new RoboMenu(g);
        g.onCreateOptionsMenu(menu);
        int[] items = {R.id.game_main_menu_achievements, R.id.game_main_menu_leaderboard};
        // Three steps: 0 checks the signed-out start, 1 signs in and 2 signs out; the button
        // visibility and both menu items follow in at each step.
        for (int step = 0; step < 3; step++) {
            boolean in = step == 1;
            if (step > 0) {
                click(g, in ? R.id.game_btn_signin : R.id.game_btn_signout);
                // The fallback !in makes the check fail if the preference was never written.
                assertEquals(in, prefs.getBoolean("pref_user_game_enabled", !in));
            }
            assertEquals(in, g.findViewById(R.id.game_btn_signout).getVisibility() == View.VISIBLE);
            assertEquals(!in, g.findViewById(R.id.game_btn_signin).getVisibility() == View.VISIBLE);
            g.onPrepareOptionsMenu(menu);
            for (int item : items) assertEquals(in, menu.findItem(item).isEnabled());
        }
        // Signing in unlocks the app's own achievement, seen in the log.
        assertTrue(unlocked(g, R.string.achievement_androidapplication));
        // signed out, the screen's next start signs nobody in
        screen.pause().stop().restart().start().resume();
        assertFalse(prefs.getBoolean("pref_user_game_enabled", true));
        assertEquals(View.VISIBLE, g.findViewById(R.id.game_btn_signin).getVisibility());
    }

    @Test
    public void share() {
        // Signed in, so each share button also unlocks its achievement.
        prefs.edit().putBoolean("pref_user_game_enabled", true).commit();
        Share s = start(Share.class, null);
        int[] buttons = {R.id.share_facebook, R.id.share_vkontakte, R.id.share_twitter, R.id.share_other};
        int[] achievements = {R.string.achievement_facebook_friend, R.string.achievement_vkontakte_friend,
                R.string.achievement_twitter_friend, R.string.achievement_friend};
        String[] hosts = {"www.facebook.com", "vk.com", "twitter.com"};
        for (int i = 0; i < 4; i++) {
            click(s, buttons[i]);
            Intent started = shadowOf(s).getNextStartedActivity();
            // The first three buttons open a web page on their service's host; the last sends a
            // text through a chooser.
            if (i < 3) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(hosts[i], started.getData().getHost());
            } else {
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://spamreport.example"));
            }
            assertTrue(unlocked(s, achievements[i]));
        }
    }

    @Test
    public void launchPromptsAndBackup() {
        // A fixed clock lets last_backup_datetime be checked to the second: 1400000000000 ms /
        // 1000 = 1400000000.
        SystemClock.setCurrentTimeMillis(1400000000000L);
        // With 15 complaints sent and the wizard off, launch is expected to show exactly two
        // prompts, rate first and share second.
        prefs.edit().putInt("complaints_sent", 15).putBoolean("show_wizard", false).putBoolean("pref_backup_enabled", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("org.drasalix");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        AlertDialog rate = (AlertDialog) shown.get(0), share = (AlertDialog) shown.get(1);
        assertEquals(m.getString(R.string.rate_request), shadowOf(rate).getMessage());
        assertEquals(m.getString(R.string.share_request), shadowOf(share).getMessage());
        // Accepting rate and declining share both turn their prompts off, and accepting rate opens
        // the store page.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        share.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("show_rate_dialog", true));
        assertFalse(prefs.getBoolean("show_share_dialog", true));
        assertEquals(Uri.parse("market://details?id=org.drasalix"), shadowOf(m).getNextStartedActivity().getData());

        // A launch with backups on notifies BackupManager of changed data and stamps the time.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        assertEquals(1400000000L, prefs.getLong("last_backup_datetime", 0) / 1000);
    }

    @Test
    public void backupAgent() throws Exception {
        BackupAgent agent = new BackupAgent();
        // attach is invoked by reflection so the agent has the app as its base context before
        // onCreate registers its helpers.
        ReflectionHelpers.callInstanceMethod(agent, "attach", ReflectionHelpers.ClassParameter.from(android.content.Context.class, app));
        agent.onCreate();
        // Opening and closing the database creates its file, and committing a key creates the
        // preference file, so both exist to be checked.
        db().close();
        prefs.edit().putBoolean("x", true).commit();
        // The helpers are read from the agent's dispatcher map under the keys database and prefs.
        java.util.Map<String, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        Object files = helpers.get("database"), prefHelper = helpers.get("prefs");
        File dbFile = new File((File) ReflectionHelpers.getField(files, "mFilesDir"), ((String[]) ReflectionHelpers.getField(files, "mFiles"))[0]);
        // The database helper's first file must resolve to the database named data, compared as
        // canonical paths; the prefs helper's first group must exist as an XML file in
        // shared_prefs.
        assertEquals(app.getDatabasePath("data").getCanonicalFile(), dbFile.getCanonicalFile());
        assertTrue(dbFile.exists());
        String group = ((String[]) ReflectionHelpers.getField(prefHelper, "mPrefGroups"))[0];
        assertTrue(new File(app.getDataDir(), "shared_prefs/" + group + ".xml").exists());
    }
}

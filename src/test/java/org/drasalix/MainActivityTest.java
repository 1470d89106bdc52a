/*
 * Starts the app the way the launcher does and checks what a first run leaves behind. It verifies
 * that default preferences are written and that the setup wizard opens with back blocked on its
 * first page. It then checks that each options menu item starts its own screen and that the
 * call-report button starts ReportCall. One ShadowActivity queue of started intents is read in
 * order, so each check pops the intent its action produced.
 */
package org.drasalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's start: the launcher intent of the manifest, through create, start and resume. */
    @Test
    public void firstStart() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.drasalix");
        // The launcher class comes from the manifest's launch intent rather than being named in
        // the test, so the equality check below proves the manifest's launcher is MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(MainActivity.class, launcher);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A non-empty user id shows the first start generated one. Each boolean is read with the
        // opposite fallback, so a check fails if the key was never written rather than passing on
        // the default.
        assertFalse(prefs.getString("pref_user_id", "").isEmpty());
        assertFalse(prefs.getBoolean("pref_other_save_spam_sms", true));
        assertTrue(prefs.getBoolean("pref_other_continue_sms_processing", false));
        assertFalse(prefs.getBoolean("pref_blacklist_use", true));
        assertFalse(prefs.getBoolean("show_wizard", true));
        assertEquals("complaints@spamreport.example", prefs.getString("pref_complaint_to", ""));

        ShadowActivity shadow = shadowOf(main);
        // getNextStartedActivity pops the queue of started intents, so the wizard's intent must be
        // taken here, before the menu clicks below add their own.
        Intent wizard = shadow.getNextStartedActivity();
        assertEquals(Wizard.class.getName(), wizard.getComponent().getClassName());
        assertFalse(wizard.getBooleanExtra("allowBackOnFirstScreen", true));

        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // On a first start, with pref_blacklist_use false, the blacklist item is expected
        // disabled. It is also left out of the click loop.
        assertFalse(menu.findItem(R.id.main_menu_blacklist).isEnabled());
        int[] items = {R.id.main_menu_whitelist, R.id.main_menu_history, R.id.main_menu_sms, R.id.main_menu_preferences,
                R.id.main_menu_game, R.id.main_menu_share, R.id.main_menu_help};
        Class<?>[] screens = {WhitelistActivity.class, HistoryActivity.class, SMSActivity.class, Preferences.class,
                GameActivity.class, Share.class, Wizard.class};
        // items and screens are parallel arrays: clicking items[i] must start screens[i], e.g.
        // index 3 pairs main_menu_preferences with Preferences and index 6 pairs help with Wizard.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadow.clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.btn_report_call).performClick();
        // Drains the main looper so any work the click posted has run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReportCall.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the app's screens under Robolectric and checks what a user meets: the trial dialog on
 * first and late start, the licence screen it leads to, the settings keys, the feed check toast,
 * and that each other screen builds its layout. Dialogs, started intents and toasts are read back
 * through Robolectric's shadows, and preferences are set with pref before the activity under test
 * starts.
 */
package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;

import fi.almedex.android.if2droid.FeedConsumptionCheck;
import fi.almedex.android.if2droid.R;
import fi.almedex.android.if2droid.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends RobotTestBase {

    /**
     * Returns the newest dialog Robolectric has recorded, and fails the test unless that dialog is
     * still on screen.
     */
    private AlertDialog trialDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstStartShowsTrialWithTenDaysLeftAndNotConnected() {
        GuiActivity activity = start(GuiActivity.class, null);
        assertTrue(shadowOf(trialDialog()).getMessage().toString().contains("Sinulla on vielä 10 päivää jäljellä."));
        assertEquals("Ei yhteyttä", activity.getSupportActionBar().getSubtitle());
        // The dialog is fetched again here; after the click the activity must stay open, because
        // the trial has not run out.
        trialDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void afterTenDaysTrialButtonOpensLicenceEntry() {
        // Moves the install time 11 days back, 11 × 86,400,000 ms = 950,400,000 ms, which is one
        // day past the ten-day trial, so the dialog's positive button reads differently.
        pref("install_time", System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        GuiActivity activity = start(GuiActivity.class, null);
        AlertDialog dialog = trialDialog();
        assertEquals("Lisenssi", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric only records the intent, so the licence screen is then built by hand from
        // that same intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LisenceActivity.class.getName(), next.getComponent().getClassName());

        PreferenceActivity licence = Robolectric.buildActivity(LisenceActivity.class, next).setup().get();
        assertNotNull(licence.findPreference("lisence_name"));
        assertNotNull(licence.findPreference("lisence_key"));
    }

    @Test
    public void settingsShowPreferencesAndChangesTakeEffectAtOnce() {
        start(GuiActivity.class, null);
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The key is passed as the assertion message, so a failure names the preference that is
        // missing.
        for (String key : new String[] {"enable_server", "debug_enabled", "enable_auto_reconnect", "enable_auto_checking",
                "if2web_username", "if2web_password", "alert_phonenumber", "noip_hostname", "feed9", "feed9_limit"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // There is no restart between the change and the check, so the static flag must follow the
        // preference at once.
        pref("debug_enabled", true);
        assertTrue(BaseActivity.debug);
    }

    @Test
    public void feedConsumptionCheckAnnouncesWithToast() {
        Robolectric.buildActivity(FeedConsumptionCheck.class).setup();
        assertEquals("Starting automatic feed consumption check.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        Class<?>[] screens = {TerminalActivity.class, DeviceControlActivity.class, ManualControlActivity.class,
                ManualStartActivity.class, DeviceListActivity.class};
        for (Class<?> c : screens) {
            // Runs each screen through its whole lifecycle up to destroy, so an exception in any
            // callback fails the test.
            Activity a = Robolectric.buildActivity((Class<Activity>) c).setup().pause().stop().destroy().get();
            assertNotNull(c.getName(), a.getWindow().getDecorView());
        }
        // These two screens are started with an id extra, and one view from each one's layout must
        // be found.
        Intent event = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("EVENT_ID", 3);
        assertNotNull(Robolectric.buildActivity(EventActivity.class, event).setup().get().findViewById(R.id.edittext_groups10));
        Intent amount = new Intent(RuntimeEnvironment.getApplication(), AmountActivity.class).putExtra("AMOUNT_ID", 12);
        assertNotNull(Robolectric.buildActivity(AmountActivity.class, amount).setup().get().findViewById(R.id.row_cows_6));
    }
}

package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;


import fi.almedex.android.if2droid.FeedConsumptionCheck;
import fi.almedex.android.if2droid.R;
import fi.almedex.android.if2droid.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherShowsTrialDialogAndNotConnected() {
        GuiActivity activity = Robolectric.buildActivity(GuiActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Ei yhteyttä", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        Class<?>[] screens = {TerminalActivity.class, DeviceControlActivity.class, ManualControlActivity.class,
                ManualStartActivity.class, SettingsActivity.class, LisenceActivity.class, DeviceListActivity.class,
                FeedConsumptionCheck.class};
        for (Class<?> c : screens) {
            Activity a = Robolectric.buildActivity((Class<Activity>) c).setup().get();
            assertNotNull(c.getName(), a.getWindow().getDecorView());
        }
        Intent event = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("EVENT_ID", 3);
        assertNotNull(Robolectric.buildActivity(EventActivity.class, event).setup().get().findViewById(R.id.edittext_groups10));
        Intent amount = new Intent(RuntimeEnvironment.getApplication(), AmountActivity.class).putExtra("AMOUNT_ID", 12);
        assertNotNull(Robolectric.buildActivity(AmountActivity.class, amount).setup().get().findViewById(R.id.row_cows_6));
    }
}

package fi.almedex.android.if2droid.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import fi.almedex.android.if2droid.stubs.If2Robot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): starts the app in Robolectric as a user would and connects it
 * to the IF2 stand-in. Options: -Dscreens=FILE, -Dseconds=N, -Dweb=true (IF2Web on port 5000).
 */
public class RunApp extends RobotTestBase {

    @Test
    public void run() throws Exception {
        pref("enable_server", Boolean.getBoolean("web"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        GuiActivity gui = start(GuiActivity.class, launcher);
        if (Boolean.getBoolean("web")) {
            skipAddressCheck(gui);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        connect(gui, If2Robot.fromFile(System.getProperty("screens", "stubs/if2-screens.txt")));
        System.out.println("Connected to " + gui.getSupportActionBar().getSubtitle());
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}

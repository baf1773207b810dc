package fi.almedex.android.if2droid.activity;

import android.app.AlertDialog;

import fi.almedex.android.if2droid.stubs.DynDnsServer;
import fi.almedex.android.if2droid.stubs.If2Robot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): starts the app in Robolectric as a user would and connects it
 * to the IF2 stand-in. Options: -Dactivity=NAME (the launcher entry, GuiActivity when not given),
 * -Dscreens=FILE, -Dseconds=N, -Dweb=true (IF2Web on port 5000, with the dynamic DNS stand-in).
 */
public class RunApp extends RobotTestBase {

    @Test
    public void run() throws Exception {
        boolean web = Boolean.getBoolean("web");
        pref("enable_server", web);
        DynDnsServer dns = new DynDnsServer();
        if (web) {
            dns.start();
            pref("noip_username", "isanta");
            pref("noip_password", "salasana");
            pref("noip_hostname", "navetta.example");
        }
        BaseActivity app = launch(System.getProperty("activity", "GuiActivity"));
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        if (trial != null && trial.isShowing()) {
            trial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        connect(app, If2Robot.fromFile(System.getProperty("screens", "stubs/if2-screens.txt")));
        System.out.println("Connected to " + app.getSupportActionBar().getSubtitle());
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        dns.stop();
    }
}

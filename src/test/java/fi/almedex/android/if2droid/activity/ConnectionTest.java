/*
 * Robolectric tests of the connection flow, driven through the activities' menus and buttons with
 * a scripted robot on the paired device. Each test connects through RobotTestBase.connect, feeds
 * screen texts, and then checks the subtitle, enabled controls, terminal text, bytes the robot
 * received and stored rows.
 */
package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.almedex.android.if2droid.R;
import fi.almedex.android.if2droid.stubs.If2Robot;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectionTest extends RobotTestBase {

    @Test
    public void menuSearchConnectsToPickedDeviceAndDisconnects() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\nKLO 12.00\n");
        // IF2 is the name given to the bonded device in RobotTestBase, so the subtitle is expected
        // to show the connected device's name.
        waitFor("subtitle", () -> "IF2".contentEquals(gui.getSupportActionBar().getSubtitle()));
        ToggleButton mode = (ToggleButton) gui.findViewById(R.id.switch_programming_mode);
        assertTrue(mode.isEnabled());
        waitFor("screen", () -> ((TextView) gui.findViewById(R.id.textview_gui_term)).getText().toString().contains("KLO 12.00"));

        // Pressing search again while connected is expected to drop the link. After that the
        // subtitle shows the no-connection text and the mode switch is disabled.
        shadowOf(gui).clickMenuItem(R.id.menu_search);
        waitFor("disconnect", () -> "Ei yhteyttä".contentEquals(gui.getSupportActionBar().getSubtitle()));
        assertFalse(gui.isConnected());
        assertFalse(mode.isEnabled());
    }

    @Test
    public void autoReconnectConnectsTheLastDeviceAgain() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n");
        // The link is dropped and a fresh robot is put on a new socket before auto reconnect is
        // turned on, so the reconnect has a peer to reach.
        gui.stopConnection();
        idle();
        robot.stop();
        startRobot(new If2Robot(Arrays.asList("MIX - FEEDER\n")));
        pref("enable_auto_reconnect", true);
        waitFor("reconnect", gui::isConnected);
        // It is turned off again so that the preference does not keep reconnecting after the test.
        pref("enable_auto_reconnect", false);
    }

    @Test
    public void programmingModeSwitchSendsOThenF() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n");
        gui.findViewById(R.id.switch_programming_mode).performClick();
        waitReceived("O and F", "OF");
    }

    @Test
    public void terminalKeysSendTheirBytesAndPingAsks() throws Exception {
        TerminalActivity terminal = (TerminalActivity) launch("TerminalActivity");
        connect(terminal, "MIX - FEEDER\n", "KOKONAISKUL. REHU\n 2 1500\n");
        int[] keys = {R.id.button_f, R.id.button_multiply, R.id.button_plus, R.id.button_sum, R.id.button_perc,
                R.id.button_div, R.id.button_minus, R.id.button_one, R.id.button_7, R.id.button_8, R.id.button_9,
                R.id.button_two, R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_three, R.id.button_1,
                R.id.button_2, R.id.button_3, R.id.button_0, R.id.button_clr, R.id.button_opc};
        for (int key : keys) {
            terminal.findViewById(key).performClick();
        }
        // Pings (?) sent in between are stripped, so only the key bytes are compared. The expected
        // string has one byte per key in array order; for example, button_sum sends = and
        // button_three sends \r.
        waitFor("keys", () -> robot.received().replace("?", "").equals("F*+=%/-Q789A456\r1230CO"));
        waitReceived("ping", "?");
        // The robot's consumption screen (feed 2, 1500) is expected to be stored as one row in the
        // feedamount table.
        waitFor("consumption row", () -> DatabaseUtils.queryNumEntries(BaseActivity.db.getReadableDatabase(), "feedamount") == 1);

        // On the terminal, button_up is expected only to show a Pro-version notice dialog.
        terminal.findViewById(R.id.button_up).performClick();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tämä toiminto on vain Pro-versiossa.", shadowOf(ad).getMessage().toString());
    }

    @Test
    public void keypadSendsKeysShowsAndSharesReceivedText() throws Exception {
        DeviceControlActivity keypad = (DeviceControlActivity) launch("DeviceControlActivity");
        connect(keypad, "MIX - FEEDER\nKLO 06.30\n");
        keypad.findViewById(R.id.button_up).performClick();
        keypad.findViewById(R.id.button_down).performClick();
        // The up and down keys are expected to send W and S.
        waitReceived("keys", "WS");
        TextView term = (TextView) keypad.findViewById(R.id.textview_term);
        waitFor("text", () -> term.getText().toString().contains("KLO 06.30"));

        // The send menu item is expected to start a chooser whose wrapped share intent carries the
        // terminal text.
        shadowOf(keypad).clickMenuItem(R.id.menu_send);
        Intent chooser = shadowOf(keypad).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("KLO 06.30"));
        assertEquals(View.VISIBLE, term.getVisibility());
    }
}

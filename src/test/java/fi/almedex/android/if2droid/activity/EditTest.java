/*
 * Tests the event and amount editors: a record is read from the robot into GuiActivity, its editor
 * is opened from an edit button, fields are changed, the save dialog is confirmed, and the bytes
 * the robot received are checked. One test checks the validation errors that keep an editor open.
 * Another checks saving a group numbered 10 or more while a different group is current.
 */
package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import fi.almedex.android.if2droid.Amount;
import fi.almedex.android.if2droid.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditTest extends RobotTestBase {

    /**
     * Robot screens for feeding event 3: time, feed sorts, groups 1-9 and groups from 10 on, each
     * as a header line followed by the values.
     */
    static final String[] EVENT_3 = {"NRO RUOK.AIKA\n03   07.30\n", "NRO RUOK.\n03   123\n", "NRO RYHMA\n03   12\n",
            "NRO RYHMA 10+\n03   0-2- - - - \n"};
    /**
     * Robot screens for group 2, holding feeds 1-3, 4-6 and 7-9; the 12 after LE is expected in
     * the animal count field.
     */
    static final String[] GROUP_2 = {"RY2 RE1-3 LE12 1.5 2.25 0.0\n", "RY2 RE4-6 LE12 3.0 4.0 5.0\n",
            "RY2 RE7-9 LE12 6.0 7.0 8.0\n"};

    private static String text(BaseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(BaseActivity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void save() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tallennetaanko muutokset robotille?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Follows the intent started by the edit button and builds the editor from it. It pauses the
     * previous activity and makes the editor the controller that stopApp tears down.
     */
    private <T extends BaseActivity> T open(GuiActivity gui, int button, Class<T> c) {
        gui.findViewById(button).performClick();
        Intent intent = shadowOf(gui).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        controller.pause();
        ActivityController<T> edit = Robolectric.buildActivity(c, intent).setup();
        controller = edit;
        return edit.get();
    }

    @Test
    public void eventsAreQueriedShownEditedAndSaved() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n", EVENT_3[0], EVENT_3[1], EVENT_3[2], EVENT_3[3]);
        gui.findViewById(R.id.button_events).performClick();
        waitFor("event time", () -> text(gui, R.id.textview_event_time3).equals("07.30"));

        EventActivity event = open(gui, R.id.button_edit3, EventActivity.class);
        // The robot's 0-2- - - - is expected to show as 10,12 for groups from 10. Likewise groups
        // 12 show as 1,2 and sorts 123 as 1,2,3.
        waitFor("event 3", () -> text(event, R.id.edittext_groups10).equals("10,12"));
        assertEquals("1,2,3", text(event, R.id.edittext_sorts));
        assertEquals("1,2", text(event, R.id.edittext_groups));
        type(event, R.id.edittext_event_time, "08.15");
        type(event, R.id.edittext_sorts, "4");
        type(event, R.id.edittext_groups, "");
        event.onBackPressed();
        save();
        // The expected sequence carries the new time as 0815 and the sort 4 typed above.
        waitReceived("saved event", "\r10\r12\r*0815A*\r4\r*\r\r*0O");
    }

    @Test
    public void amountsAreQueriedShownEditedAndSaved() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n", GROUP_2[0], GROUP_2[1], GROUP_2[2]);
        gui.findViewById(R.id.button_amounts).performClick();
        // The robot's 2.25 for feed 2 is expected to show as 2.2 in the overview.
        waitFor("amounts", () -> text(gui, R.id.textview_gui_feed2_2).equals("2.2"));

        AmountActivity amount = open(gui, R.id.button_edit_amount2, AmountActivity.class);
        waitFor("group 2", () -> text(amount, R.id.edittext_feed_9).equals("8.0"));
        assertEquals("12", text(amount, R.id.edittext_animal_amount));
        type(amount, R.id.edittext_feed_1, "1.8");
        type(amount, R.id.edittext_feed_8, "");
        type(amount, R.id.edittext_animal_amount, "14");
        amount.onBackPressed();
        save();
        // 1.8 goes out as 0180 and 2.25 as 0220. The emptied feed 8 sends nothing between Q and A,
        // and the new cow count 14 ends the sequence before =0O.
        waitReceived("saved amounts", "0600QA0800\r*0180Q0220A0000\r*0300Q0400A0500\r*14=0O");
    }

    @Test
    public void editorsRefuseBadFieldsAndStayOpen() {
        GuiActivity gui = start(GuiActivity.class, null);
        // No connection is made here; only the checks run when leaving the editor.
        EventActivity event = open(gui, R.id.button_edit3, EventActivity.class);
        type(event, R.id.edittext_event_time, "7:30");
        type(event, R.id.edittext_sorts, "1;2");
        type(event, R.id.edittext_groups10, "1,2");
        event.onBackPressed();
        // A bad field is expected to keep the editor open and to set an error on that field. An
        // empty groups field is allowed.
        assertFalse(event.isFinishing());
        assertEquals("Anna aika muodossa 00.00", ((EditText) event.findViewById(R.id.edittext_event_time)).getError().toString());
        assertEquals("Anna rehut muodossa 1,2,3 jne.", ((EditText) event.findViewById(R.id.edittext_sorts)).getError().toString());
        assertNull(((EditText) event.findViewById(R.id.edittext_groups)).getError());
        assertEquals("Anna ryhmät muodossa 10,12,13 jne.", ((EditText) event.findViewById(R.id.edittext_groups10)).getError().toString());

        AmountActivity amount = open(gui, R.id.button_edit_amount12, AmountActivity.class);
        // The stall fields of this editor allow 0-99 and its feeds 0-99.9; 12.34 is expected to
        // pass without an error.
        type(amount, R.id.edittext_animal_amount_3, "123");
        type(amount, R.id.edittext_feed_4, "123");
        type(amount, R.id.edittext_feed_5, "12.34");
        amount.onBackPressed();
        assertFalse(amount.isFinishing());
        assertEquals("Anna luku väliltä 0-99", ((EditText) amount.findViewById(R.id.edittext_animal_amount_3)).getError().toString());
        assertEquals("Anna luku väliltä 0-99.9", ((EditText) amount.findViewById(R.id.edittext_feed_4)).getError().toString());
        assertNull(((EditText) amount.findViewById(R.id.edittext_feed_5)).getError());

        AmountActivity small = open(gui, R.id.button_edit_amount1, AmountActivity.class);
        type(small, R.id.edittext_animal_amount, "abc");
        small.onBackPressed();
        // This editor's single cow field allows 0-999 instead of the 0-99 of the stall fields.
        assertEquals("Anna luku väliltä 0-999", ((EditText) small.findViewById(R.id.edittext_animal_amount)).getError().toString());
        // kts. karsinat is accepted in the cow field. Because nothing was read from the robot, the
        // editor is expected to finish without asking to save.
        type(small, R.id.edittext_animal_amount, "kts. karsinat");
        small.onBackPressed();
        assertTrue("valid and nothing read: leaves without saving", small.isFinishing());
    }

    @Test
    public void groupsFromTenOnJumpToTheirStallsWhenSaved() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n");
        // Group 12 is current while group 11 is saved. The expected bytes begin with S, then the
        // values 5, 12.345 and 1.5 as 0500, 1234 and 0150.
        BaseActivity.currentGroup = 12;
        Amount a = new Amount(11, "-", "5", "12.345", "1.5", "0", "0", "0", "0", "0", "0");
        // From group 10 on the stalls count and the single cow count does not, in hashing too.
        assertTrue(new HashSet<>(Arrays.asList(a)).contains(new Amount(11, "kts. karsinat", "5", "12.345", "1.5", "0", "0", "0", "0", "0", "0")));
        // These stall counts are expected to go out as 3=W and 4=W, followed by one =W for each of
        // the four emptied stalls.
        a.setCows1("3");
        a.setCows2("4");
        a.setCows3("");
        a.setCows4("");
        a.setCows5("");
        a.setCows6("");
        a.setLastFeed("1");
        gui.saveAmountData(a);
        waitReceived("group 11", "S0500Q1234A0150\r*");
        waitReceived("stalls", "41O3=W4=W=W=W=W=W0O");
    }
}

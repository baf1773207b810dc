/*
 * Tests how GuiActivity reads robot text: mode lines that flip the programming switch, alarms
 * turned into a dialog and an SMS, hourly consumption rows with a low-silo warning, the check sent
 * when feeding ends, and the line rules for events and group amounts. Most tests call parseMessage
 * directly without any link. SMS sending is seen through Robolectric's SmsManager shadow, which is
 * cleared before each test so that lastSms() shows only this test's messages.
 */
package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ToggleButton;

import fi.almedex.android.if2droid.FeedingEvent;
import fi.almedex.android.if2droid.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class ParseTest extends RobotTestBase {

    /**
     * Returns null when nothing was sent since the last clear.
     */
    private static String lastSms() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms == null ? null : sms.getText();
    }

    @Before
    public void clearSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @Test
    public void modeLinesFromTheRobotToggleSwitchAndTerminal() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n", "OHJELMOINTITILA\nVALITSE\n", "MIX - FEEDER\nKLO 12.00\n");
        ToggleButton mode = (ToggleButton) gui.findViewById(R.id.switch_programming_mode);
        View term = gui.findViewById(R.id.textview_gui_term);
        // The test relies on each F bringing the robot's next screen: OHJELMOINTITILA turns
        // programming mode on, and MIX - FEEDER turns it off again.
        gui.sendCommand(new byte[] {'F'});
        waitFor("programming mode", () -> BaseActivity.programmingMode);
        assertTrue(mode.isChecked());
        // Programming mode is expected to hide the terminal view, and automation mode to show it
        // again.
        assertEquals(View.GONE, term.getVisibility());
        gui.sendCommand(new byte[] {'F'});
        waitFor("automation mode", () -> !BaseActivity.programmingMode);
        assertFalse(mode.isChecked());
        assertEquals(View.VISIBLE, term.getVisibility());
    }

    @Test
    public void alarmFromTheRobotShowsDialogAndSendsSms() throws Exception {
        pref("alert_phonenumber", "0401234567");
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "HALYTYS NRO3\nREHUN TAYTTO\n");
        String text = "Hälytys 3. Rehun maksimitäyttöaika ylittynyt. Rehu loppunut?";
        // String.valueOf keeps a null message from failing the check while no dialog exists yet.
        waitFor("alarm dialog", () -> text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // parseMessage2 forwards the raw alarm text after the translated one.
        waitFor("sms", () -> "HALYTYS NRO3\nREHUN TAYTTO\n".equals(lastSms()));
        assertEquals("0401234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void alarmRulesTranslateOnceAndNeedAPhoneNumber() {
        GuiActivity gui = start(GuiActivity.class, null);
        gui.parseMessage("HALYTYS NRO3\nREHUN TAYTTO\n");
        // Without alert_phonenumber no SMS goes out, and a toast says that no number is set.
        assertNull(lastSms());
        assertEquals("Puhelinnumeroa ei asetettu.", ShadowToast.getTextOfLatestToast());

        pref("alert_phonenumber", "0401234567");
        gui.parseMessage("HALYTYS NRO3\nREHUN TAYTTO\n");
        // The first parse already counted this alarm, so repeating it sends nothing. A MIX -
        // FEEDER screen in between is what lets the next alarm through.
        assertNull("one alarm, one message", lastSms());
        gui.parseMessage("MIX - FEEDER\n");
        gui.parseMessage("HALYTYS NRO7\nTUNTEMATON\n");
        // An unknown alarm number goes out as the raw text.
        assertEquals("HALYTYS NRO7\nTUNTEMATON\n", lastSms());
        gui.parseMessage("MIX - FEEDER\n");
        gui.parseMessage("HALYTYS NRO6\nLUUKKU\n");
        // The known alarm 6 goes out as its translation followed by the raw text, with the final
        // newline trimmed.
        assertEquals("Tyhjennysluukku jumittaa! HALYTYS NRO6\nLUUKKU", lastSms());
        // parseMessage2 forwards any text as it is.
        gui.parseMessage2("ALARM\nX");
        assertEquals("ALARM\nX", lastSms());
    }

    @Test
    public void consumptionIsStoredOncePerHourAndWarnsOverTheLimit() {
        pref("feed2_limit", "1000");
        pref("alert_phonenumber", "0401234567");
        GuiActivity gui = start(GuiActivity.class, null);
        gui.parseMessage("KOKONAISKUL. REHU\n 2 1500\n");
        // The second reading in the same hour is not stored, so the single row keeps 1500.
        gui.parseMessage("KOKONAISKUL. REHU\n 2 1600\n");
        Cursor c = BaseActivity.db.getReadableDatabase().rawQuery("SELECT feed, amount FROM feedamount", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        assertEquals(1500, c.getInt(1));
        c.close();
        // 1500 is over the feed2_limit of 1000, so the warning goes out and names the feed by
        // number while feed2 is unset.
        assertEquals("Rehu 2 on loppumassa siilosta!", lastSms());
        pref("feed2", "Ohra");
        gui.parseMessage("KOKONAISKUL. REHU\n 2 1700\n");
        // Once feed2 holds a name, the warning uses that name instead of the number.
        assertEquals("Ohra on loppumassa siilosta!", lastSms());
    }

    @Test
    public void feedingEndSendsConsumptionCheckWhenEnabled() throws Exception {
        pref("enable_auto_checking", true);
        GuiActivity gui = start(GuiActivity.class, null);
        // SIIRT PAIKKA 3 followed by MIX - FEEDER is expected to count as a feeding that ended.
        // The sent C brings the second screen, and auto checking then sends F20OW.
        connect(gui, "SIIRT PAIKKA 3\n", "MIX - FEEDER\n");
        gui.sendCommand(new byte[] {'C'});
        waitReceived("consumption check", "F20OW");
    }

    @Test
    public void eventLineRules() {
        GuiActivity gui = start(GuiActivity.class, null);
        gui.parseMessage("NRO RUOK.\n04   1\n");
        assertFalse("feeds before a time make no event", BaseActivity.eventQueue.containsKey(4));
        // A dashed time still starts event 4, and later lines fill it in.
        gui.parseMessage("NRO RUOK.AIKA\n04   --.--\n");
        gui.parseMessage("NRO RUOK.\n04         \n");
        gui.parseMessage("NRO RYHMA\n04   1-2-3-4-5-6\n");
        gui.parseMessage("NRO RYHMA 10+\n04   \n");
        FeedingEvent e = BaseActivity.eventQueue.get(4);
        assertEquals("--.--", e.getTime());
        assertEquals("-", e.getFeeds());
        // Each character of the group line becomes an item, so 1-2-3-4-5-6 turns into
        // 1,-,2,-,3,-,4,-,5,-,6. Blank feeds and empty groups from 10 become -.
        assertEquals("1,-,2,-,3,-,4,-,5,-,6", e.getGroups());
        assertEquals("-", e.getGroups10());
        // With all four lines read, the event is ready.
        assertTrue(e.isReady());
        // Text without the header-and-values line layout makes no event.
        gui.parseMessage("single line RUOK.AIKA 05 07.00");
        assertFalse(BaseActivity.eventQueue.containsKey(5));
    }

    @Test
    public void amountLineRules() {
        GuiActivity gui = start(GuiActivity.class, null);
        // KAR2 KPL.15 gives stall 2 a count of 15, and kts. on the feed 1-3 line is expected to
        // set the cow count to kts. karsinat.
        gui.parseMessage("RY12 KAR2 KPL.15\n");
        gui.parseMessage("RY12 RE1-3 kts. 12.34 5.0 0.25\n");
        assertEquals(12, BaseActivity.currentGroup);
        assertEquals("kts. karsinat", BaseActivity.amountQueue.get(12).getCows());
        gui.parseMessage("RY12 RE4-6 LE3 1.0 2.0 3.5\n");
        gui.parseMessage("RY12 RE7-9 LE3 1.0 2.0 3.0\n");
        assertEquals("15", BaseActivity.amountQueue.get(12).getCows2());
        // 12.34 is kept with one decimal, as 12.3.
        assertEquals("12.3", BaseActivity.amountQueue.get(12).getAmountFeed1());
        assertEquals("7", BaseActivity.amountQueue.get(12).getLastFeed());
        assertFalse("stalls 1 and 3-6 missing", BaseActivity.amountQueue.get(12).isReady());
        // A line for another group starts that group's own record, where 3.5 for feed 6 is
        // expected to show as 3.
        gui.parseMessage("RY13 RE4-6 LE3 1.0 2.0 3.5\n");
        assertEquals("3", BaseActivity.amountQueue.get(13).getAmountFeed6());
    }
}

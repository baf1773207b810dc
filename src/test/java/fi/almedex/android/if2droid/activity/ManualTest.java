/*
 * Tests manual control, manual start and the debug log. The motor buttons are pressed with raw
 * ACTION_DOWN events. The repeating sender is reached through the activity's private senderTask
 * field, to check that the stop button cancels it and that a dropped link lets it finish. Manual
 * start and the log are checked through the bytes the robot received, the fields filled in and the
 * share intent.
 */
package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fi.almedex.android.if2droid.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ManualTest extends RobotTestBase {

    /**
     * Sends only a down event with no up, as a finger held at 0,0 with meta state 0.
     */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void manualControlCyclesPanelsAndRepeatsWhileRunning() throws Exception {
        ManualControlActivity manual = start(ManualControlActivity.class, null);
        connect(manual, "MIX - FEEDER\n");
        // Previous is expected to show the switch panel and hide the motor panel; two presses of
        // next from there reach the fill panel.
        manual.findViewById(R.id.button_manual_control_previous).performClick();
        assertEquals(View.VISIBLE, manual.findViewById(R.id.layout_switch).getVisibility());
        assertEquals(View.GONE, manual.findViewById(R.id.layout_motor).getVisibility());
        manual.findViewById(R.id.button_manual_control_next).performClick();
        manual.findViewById(R.id.button_manual_control_next).performClick();
        assertEquals(View.VISIBLE, manual.findViewById(R.id.layout_fill).getVisibility());

        touch(manual.findViewById(R.id.button_motor_forward));
        // The field is read right after the touch because each touch sets a new task, which is why
        // the back button's task is read again below.
        AsyncTask<?, ?, ?> sender = ReflectionHelpers.getField(manual, "senderTask");
        waitFor("sending", () -> sender.getStatus() == AsyncTask.Status.RUNNING);
        touch(manual.findViewById(R.id.button_motor_stop));
        // Touching stop is expected to cancel the running task at once.
        assertTrue(sender.isCancelled());

        // A dropped link ends the repeating.
        touch(manual.findViewById(R.id.button_motor_back));
        AsyncTask<?, ?, ?> back = ReflectionHelpers.getField(manual, "senderTask");
        waitFor("sending", () -> back.getStatus() == AsyncTask.Status.RUNNING);
        manual.stopConnection();
        // The wait is for FINISHED, not for a cancel: once the link is gone, the task is expected
        // to end by itself.
        waitFor("sending ends", () -> back.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void manualStartReadsTheRobotAndSendsTheFields() throws Exception {
        GuiActivity gui = start(GuiActivity.class, null);
        connect(gui, "MIX - FEEDER\n", "NR. SUUNTA KERTA\n 12 T 3\n");
        gui.findViewById(R.id.button_manual_start).performClick();
        // Pressing manual start is expected to send 9O and then 0O before the start screen opens.
        waitReceived("9O 0O", "9O0O");
        Intent intent = shadowOf(gui).getNextStartedActivity();
        controller.pause();
        controller = Robolectric.buildActivity(ManualStartActivity.class, intent).setup();
        ManualStartActivity start = (ManualStartActivity) controller.get();
        TextView place = (TextView) start.findViewById(R.id.edittext_place_mark);
        // The robot's screen " 12 T 3" is expected to fill place 12 and event 3.
        waitFor("place", () -> place.getText().toString().equals("12"));
        assertEquals("3", ((TextView) start.findViewById(R.id.edittext_manual_event)).getText().toString());
        place.setText("14");
        start.findViewById(R.id.button_start_manually).performClick();
        // The changed place 14 and the event 3 are expected to go out together as 143.
        waitReceived("fields", "143");
        assertTrue(start.isFinishing());
    }

    @Test
    public void debugLogIsWrittenRestartedAndShared() throws Exception {
        pref("debug_enabled", true);
        GuiActivity gui = start(GuiActivity.class, null);
        File log = new File(gui.getExternalCacheDir(), "debuglog.txt");
        gui.debugLog("first line");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("DEBUG: first line"));
        // The clear menu item is expected to restart the file without the earlier lines.
        shadowOf(gui).clickMenuItem(R.id.menu_clear);
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("first line"));

        shadowOf(gui).clickMenuItem(R.id.menu_send);
        Intent share = shadowOf(gui).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is expected to attach the log file itself as a stream URI.
        assertEquals(Uri.fromFile(log), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

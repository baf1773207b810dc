/*
 * Base class for the Robolectric tests. Before each test it clears BaseActivity's static state and
 * sets up an enabled adapter with one bonded device at ADDRESS. After each test it stops the robot
 * and the connector and tears down the activity held in controller. Helpers set preferences, start
 * activities directly or through their launcher entry, run the main looper until a condition
 * holds, and connect through the device list as the user would. Tests then check the app only
 * through its screens and the bytes the robot records.
 */
package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import fi.almedex.android.if2droid.R;
import fi.almedex.android.if2droid.bluetooth.DeviceListActivity;
import fi.almedex.android.if2droid.stubs.If2Robot;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in Robolectric with a paired device named IF2, played by the If2Robot stand-in.
 * The app keeps its state in static fields, which outlive a test, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobotTestBase {

    /**
     * This is the address of the single bonded device, and startRobot puts the robot on this same
     * device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    protected If2Robot robot;
    /**
     * Holds the last activity started, which stopApp drives through pause, stop and destroy.
     */
    protected ActivityController<?> controller;

    @Before
    public void resetApp() {
        // A connector left from the previous test may still hold a socket and a reader thread, so
        // it is stopped before the static reference is dropped.
        if (BaseActivity.connector != null) {
            BaseActivity.connector.stop();
        }
        BaseActivity.connector = null;
        BaseActivity.mHandler = null;
        BaseActivity.db = null;
        BaseActivity.eventQueue = null;
        BaseActivity.amountQueue = null;
        BaseActivity.stateMachine = null;
        BaseActivity.manualStart = null;
        BaseActivity.longQuery = null;
        BaseActivity.switchProgMode = null;
        BaseActivity.progress = null;
        BaseActivity.programmingMode = false;
        BaseActivity.debug = false;
        BaseActivity.currentGroup = 0;
        BaseActivity.status = "Ei bluetooth yhteytta.";
        // alertShown is private, so it is reset by reflection. A leftover true would keep the
        // first alarm of the next test from sending.
        ReflectionHelpers.setStaticField(BaseActivity.class, "alertShown", false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("IF2");
        // With one bonded device, DeviceListActivity shows IF2 in row 0, which connect() clicks.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void stopApp() {
        if (robot != null) {
            robot.stop();
        }
        if (BaseActivity.connector != null) {
            BaseActivity.connector.stop();
            BaseActivity.connector = null;
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs messages posted during teardown, such as the connector's state change, so they do
        // not leak into the next test.
        idle();
    }

    protected void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Any type other than Boolean or Long is cast to String, so an Integer value would throw
        // ClassCastException.
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else {
            e.putString(key, (String) value);
        }
        // commit() writes at once, so the app reads the new value right away.
        e.commit();
    }

    protected <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs create, start, post-create, resume and visible.
        ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
        controller = ac;
        return ac.get();
    }

    /**
     * Starts the launcher entry of the activity with this simple name, as the launcher would.
     */
    protected BaseActivity launch(String name) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The match includes the dot, so the name is compared as a whole simple class name and
            // not as the end of a longer one.
            if (info.activityInfo.name.endsWith("." + name)) {
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                // The launcher intent, now aimed at this class, is passed on, so the activity gets
                // the same intent as from the launcher.
                return start(Class.forName(info.activityInfo.name).asSubclass(BaseActivity.class), launcher);
            }
        }
        throw new AssertionError("no launcher entry " + name);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as the app's own looper would.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Waits for at most 15 seconds. Each pass idles the main looper, so handler messages from
        // the connector's thread get delivered.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the clock, so a condition that becomes true at the
            // deadline still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The 20 ms pause gives background threads, such as the connector's reader, time
                // to post.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The user's way: menu_search, IF2 picked in the device list, its result handed back.
     */
    protected void connect(BaseActivity activity, String... screens) throws Exception {
        connect(activity, new If2Robot(Arrays.asList(screens)));
    }

    protected void connect(BaseActivity activity, If2Robot robot) throws Exception {
        startRobot(robot);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The device list is built from the picker intent, and its row 0 (IF2) is clicked. The
        // result is then handed to the activity as onActivityResult would receive it.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView view = list.getListView();
        view.performItemClick(view.getChildAt(0), 0, 0);
        shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The connector connects on its own thread, so this waits for the link to come up.
        waitFor("connection", activity::isConnected);
    }

    /**
     * The robot on a new socket of the paired device.
     */
    protected void startRobot(If2Robot robot) throws Exception {
        // Clears the shadow's state left from earlier connections before the robot opens its new
        // socket.
        ShadowBluetoothDevice.reset();
        this.robot = robot;
        robot.start(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
    }

    /**
     * The public address check of IF2Web would look up outside hosts, which this machine does not
     * reach.
     */
    protected static void skipAddressCheck(BaseActivity activity) {
        ((TimerTask) ReflectionHelpers.getField(activity, "dynDNSUpdater")).cancel();
    }

    protected void waitReceived(String what, String bytes) {
        // received() holds all bytes sent so far, so the expected bytes may match anywhere, not
        // only at the end.
        waitFor(what, () -> robot.received().contains(bytes));
    }
}

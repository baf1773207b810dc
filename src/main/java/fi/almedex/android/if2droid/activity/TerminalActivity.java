/*
 * Turns a keypad screen into a Bluetooth terminal. Each key press becomes a one-byte command
 * written to the connected device, and a background Ping task writes '?' every 300 ms for as long
 * as a connection exists. onCreate sets up the shared response handler, the consumption-log
 * database and the terminal view. onResume and onPause replace or cancel the Ping task as the
 * screen gains and loses focus. The options menu connects or disconnects, clears the debug log,
 * opens settings or shares the debug log file, and the up and down keys show an upgrade dialog
 * instead of sending anything.
 */
package fi.almedex.android.if2droid.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import fi.almedex.android.if2droid.Const;
import fi.almedex.android.if2droid.DbHelper;
import fi.almedex.android.if2droid.R;

import java.io.File;
import java.util.List;

public final class TerminalActivity extends BaseActivity {

    private List<byte[]> buffer;
    /**
     * Holds the current keep-alive task. onCreate and onResume cancel it and put a new one in its
     * place, while onPause cancels it and clears the field.
     */
    private Ping ping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing false makes this apply the XML defaults only once, so values the user has
        // already set are not overwritten on later launches.
        PreferenceManager.setDefaultValues(this, R.xml.settings_activity, false);

        // The handler is reused if it already exists and is pointed at this activity, so Bluetooth
        // responses reach the current screen instead of a destroyed one.
        if (mHandler == null) {
            mHandler = new BluetoothResponseHandler(this);
        } else {
            mHandler.setTarget(this);
        }

        // From its own launcher entry it can be the first screen, so it opens the consumption log
        // that parseMessage writes to, as GuiActivity does.
        if (db == null) {
            db = new DbHelper(this);
            // This array is created in the same branch as db, so both are set up together and only
            // once.
            lastTotalSumUpdate = new long[10];
        }

        setContentView(R.layout.activity_main);

        if (isConnected()) {
            setDeviceName(mHandler.getDeviceName());
        } else {
            getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
        }

        terminal = (TextView) findViewById(R.id.textview_term);
        // Any earlier task is cancelled first so that two loops never write pings at the same
        // time. Because onResume always follows onCreate, the task started here is replaced there
        // straight away.
        if (ping != null) {
            ping.cancel(true);
            ping = null;
        }
        ping = new Ping();
        ping.execute();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (ping != null) {
            ping.cancel(true);
            ping = null;
        }
        ping = new Ping();
        ping.execute();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (ping != null) {
            ping.cancel(true);
            ping = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.menu_search:
                // With Bluetooth on, this item toggles the link, either dropping it or opening the
                // device list. With Bluetooth off, it asks the system to enable it, and the answer
                // comes back under REQUEST_ENABLE_BT.
                if (super.isAdapterReady()) {
                    if (isConnected()) {
                        stopConnection();
                    } else {
                        startDeviceListActivity();
                    }
                } else {
                    // Prompt user to turn on Bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                break;
            case R.id.menu_clear:
                // Clearing only happens while a debug output stream is open.
                if (debugOs != null) {
                    initDebugLog();
                }
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_send:
                // Shares the debug log from the external cache directory as a file URI attached to
                // a plain-text send intent, and lets the user pick the app.
                File f = new File(getExternalCacheDir(), "debuglog.txt");
                Uri uri = Uri.fromFile(f);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(i, "Email:"));
                break;
            default:
                // Menu ids not handled here go to the base activity, and its return value is
                // passed on.
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void sendCommand(View view) {
        int id = view.getId();
        // Every key but up and down maps to one byte; the byte is sent only while a connection
        // exists.
        byte[] command = new byte[1];

        switch (id) {
            case R.id.button_f:
                command[0] = 'F';
                break;
            case R.id.button_multiply:
                command[0] = '*';
                break;
            case R.id.button_plus:
                command[0] = '+';
                break;
            case R.id.button_sum:
                command[0] = '=';
                break;
            case R.id.button_perc:
                command[0] = '%';
                break;
            case R.id.button_div:
                command[0] = '/';
                break;
            case R.id.button_minus:
                command[0] = '-';
                break;
            case R.id.button_one:
                command[0] = 'Q';
                break;
            case R.id.button_7:
                command[0] = '7';
                break;
            case R.id.button_8:
                command[0] = '8';
                break;
            case R.id.button_9:
                command[0] = '9';
                break;
            case R.id.button_two:
                command[0] = 'A';
                break;
            case R.id.button_4:
                command[0] = '4';
                break;
            case R.id.button_5:
                command[0] = '5';
                break;
            case R.id.button_6:
                command[0] = '6';
                break;
            case R.id.button_three:
                // The byte value for this key comes from Const and not from a literal.
                command[0] = Const.CODE_THREE;
                break;
            case R.id.button_1:
                command[0] = '1';
                break;
            case R.id.button_2:
                command[0] = '2';
                break;
            case R.id.button_3:
                command[0] = '3';
                break;
            // The up and down keys return before the write, so nothing is sent and the upgrade
            // dialog appears instead.
            case R.id.button_up:
                showAd(this);
                return;
            case R.id.button_0:
                command[0] = '0';
                break;
            case R.id.button_clr:
                command[0] = 'C';
                break;
            case R.id.button_opc:
                command[0] = 'O';
                break;
            case R.id.button_down:
                showAd(this);
                return;
        }
        // An id that matches no case leaves command[0] at 0, and that zero byte is still written
        // when connected.
        if (isConnected()) {
            write(command);
        }
    }


    /**
     * Builds a dialog the user cannot dismiss with back. The positive button opens the store
     * listing, and the negative button closes the dialog and ends this activity.
     */
    private void showAd(Context ctx) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.dialog_title));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.pro_only);
        alertDialogBuilder.setPositiveButton(R.string.get_pro,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // The market: scheme is tried first. ActivityNotFoundException means
                            // no app handles it, so the same listing opens over https instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fi.almedex.android.if2droid")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fi.almedex.android.if2droid")));
                        }


                        dialog.cancel();
                    }
                });

        // Negative... Nappi
        alertDialogBuilder.setNegativeButton("Lopeta",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Finishing here also triggers onPause, which cancels the ping task.
                        finish();
                    }
                });
        // Luo AlertDialog :
        AlertDialog alertDialog = alertDialogBuilder.create();
        // ja näytä se käyttäjälle.
        alertDialog.show();

    }

    /**
     * A keep-alive loop that runs on AsyncTask's worker thread and writes through the activity
     * while a connection is up.
     */
    private class Ping extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            System.out.println("Executed KeepSending");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs until interrupted: the loop exits only when the sleep throws InterruptedException,
         * which cancel(true) triggers by interrupting the worker thread. The sleep runs whether
         * connected or not, so a cancelled Ping always ends.
         */
        @Override
        protected String doInBackground(Void... their_params) {
            // A single '?' byte is sent roughly three times a second (every 300 ms) while
            // connected; when disconnected, the loop only sleeps.
            byte[] b = {'?'};
            boolean check = true;
            while (check) {
                if (isConnected()) {
                    write(b);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupt, which cancel(true) sends to the worker thread, is the only way
                    // out of the loop.
                    check = false;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

    }

}

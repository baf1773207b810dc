/*
 * Base activity for the app's screens: it connects to a Bluetooth serial device, drives it with
 * byte sequences that act as key presses, and turns the text lines the device sends back into
 * state changes, feeding events, feed amounts, consumption rows, alarm dialogs and SMS. Incoming
 * lines reach the static BluetoothResponseHandler, which shows them with appendLog and passes each
 * new line to parseMessage and parseMessage2. Those methods fill the static eventQueue and
 * amountQueue and update views. Outgoing work is built as byte[][] by the query and save methods
 * and sent one entry every 300 ms by LongQueryTask, and executionQueue chains further sequences
 * after a task completes. Most connection and parse state lives in static fields so it outlives a
 * single activity instance, while a per-instance Timer runs the reconnect check and, when the
 * server preference is on, a periodic public-address update.
 */
package fi.almedex.android.if2droid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import fi.almedex.android.if2droid.Amount;
import fi.almedex.android.if2droid.Const;
import fi.almedex.android.if2droid.DbHelper;
import fi.almedex.android.if2droid.DeviceData;
import fi.almedex.android.if2droid.FeedingEvent;
import fi.almedex.android.if2droid.Logger;
import fi.almedex.android.if2droid.R;
import fi.almedex.android.if2droid.State;
import fi.almedex.android.if2droid.Utils;
import fi.almedex.android.if2droid.WebServer;
import fi.almedex.android.if2droid.bluetooth.DeviceConnector;
import fi.almedex.android.if2droid.bluetooth.DeviceListActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Subclasses provide the screens. terminal, debugview, textViewGuiTerminal and switchProgMode are
 * not assigned in this class, and each use of them here checks for null first.
 */
public abstract class BaseActivity extends SherlockActivity {
	/**
	 * Values of Message.what that BluetoothResponseHandler switches on; MESSAGE_WRITE and
	 * MESSAGE_TOAST are accepted there but do nothing.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String DEVICE_NAME = "DEVICE_NAME";
	/**
	 * Filled from string resources in onCreate; static so the static handler can set the action
	 * bar subtitle.
	 */
	public static String MSG_NOT_CONNECTED;
	public static String MSG_CONNECTING;
	public static String MSG_CONNECTED;
	static final int REQUEST_CONNECT_DEVICE = 1;
	static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Passed to queryEventData and queryAmountData: TYPE_NOW sends at once and cancels a running
	 * task, while TYPE_QUEUE goes through addExecutionQueue.
	 */
	public static int TYPE_NOW = 0;
	public static int TYPE_QUEUE = 1;
	/**
	 * Bundle key that carries pendingRequestEnableBt across recreation, so a rotated screen does
	 * not ask again to enable Bluetooth.
	 */
	private static final String SAVED_PENDING_REQUEST_ENABLE_BT = "PENDING_REQUEST_ENABLE_BT";
	/**
	 * Set to true by goProgrammingMode and to false by goAutomationMode, which parseMessage calls
	 * for automation, alarm and moving lines.
	 */
	public static boolean programmingMode = false;
	/**
	 * Static, so the one-dialog-per-alarm rule holds across activity instances.
	 */
	private static boolean alertShown = false;
	public static boolean debug = false;
	/**
	 * Holds the last line received. The handler compares each new line with it to drop repeats,
	 * and resets it to this text when the link drops.
	 */
	public static String status = "Ei bluetooth yhteytta.";
	protected static FileOutputStream debugOs;
	/**
	 * Not assigned in this class; it must hold a helper before a total-consumption line is parsed,
	 * because that branch inserts through it.
	 */
	public static DbHelper db;
	/**
	 * The task that is currently sending. It is static so a later activity instance can cancel a
	 * task that an earlier one started.
	 */
	public static LongQueryTask longQuery;
	/**
	 * Pending byte[][] sequences. This field is per instance while longQuery is static, so a task
	 * chains from the queue of the activity that created it.
	 */
	public Queue executionQueue;
	/**
	 * Static and retargeted in onCreate and onResume, so the connector keeps posting to one
	 * handler while the activity it updates changes.
	 */
	protected static BluetoothResponseHandler mHandler;
	/**
	 * Remembered when the user picks a device and reused by Keepalive through reconnectLastDevice;
	 * a new activity instance starts without it.
	 */
	public BluetoothDevice lastDevice;
	protected static StringBuffer buffer;
	protected String deviceName;
	/**
	 * Bluetooth link shared by every instance. Null means no connection, and the handler nulls it
	 * when the state falls to STATE_NONE.
	 */
	protected static DeviceConnector connector;
	public static ProgressDialog progress;
	BluetoothAdapter btAdapter;
	protected TextView terminal;
	public TextView debugview;
	/**
	 * Feeding events keyed by event number, filled piece by piece from separate time, feed and
	 * group lines until checkIfEventReady passes.
	 */
	public static HashMap<Integer, FeedingEvent> eventQueue;
	/**
	 * Amount records keyed by group number, filled from amount rows and stall lines until
	 * checkIfAmountReady passes.
	 */
	public static HashMap<Integer, Amount> amountQueue;
	protected static ToggleButton switchProgMode;
	public static State stateMachine;
	/**
	 * Per feed, the epoch second of the last consumption row written. It is indexed by the feed
	 * number parsed from the line and is not allocated in this class.
	 */
	public static long lastTotalSumUpdate[];
	/**
	 * Group number of the last amount row parsed. Query and save sequences step from here with W
	 * or S, so they assume the device still shows this group.
	 */
	public static int currentGroup = 0;
	/**
	 * Last manual-start line parsed; each match replaces it.
	 */
	public static ManualStart manualStart;
	
	// Alert regex related
	Pattern alertPattern; 
	/**
	 * Compiled in onCreate; parseMessage picks a pattern by keywords in the line before matching.
	 */
	Pattern patternManualStart;
	Pattern feedConsumptionPattern;

	// Feed regex related
	Pattern eventPattern;
	Pattern eventFeedsPattern;
	
	// Amount regex related
	Pattern stallPattern;
	Pattern amountPattern;
	Pattern amountPattern10;
	
	public TextView textViewGuiTerminal;
	
	/**
	 * Runs Keepalive and DynDNSUpdater. It is cancelled in onDestroy and a cancelled Timer cannot
	 * schedule again, so each new instance creates its own in onCreate.
	 */
	private Timer timer; 
	private WebServer webserver;
	private DynDNSUpdater dynDNSUpdater;
	private Keepalive keepalive;
	
	private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
	
	/**
	 * Tells saveEventData whether to prepend the keys that navigate to the event (web), or to
	 * assume the device already shows it (GUI).
	 */
	public final int SOURCE_WEB = 0;
	public final int SOURCE_GUI = 1;
	/**
	 * Last public address that RequestTask reported; an update is sent only when the fetched
	 * address differs.
	 */
	private String currentIp = "";
	private boolean webserverEnabled = true;
	/**
	 * True while the system enable-Bluetooth request is open, so onStart does not stack a second
	 * request.
	 */
	boolean pendingRequestEnableBt = false;

	/**
	 * Shared state is created only while it is still null, so the static queues, state machine and
	 * handler survive a new instance; patterns, preferences and the timer are set up per instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		 
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(false);
		
		if(BaseActivity.stateMachine == null) {
			BaseActivity.stateMachine = new State();
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read before the listener is registered; later changes arrive through the listener.
		webserverEnabled = prefs.getBoolean("enable_server",false);
		BaseActivity.debug = prefs.getBoolean("debug_enabled", false);
				
		// Preference change listener.
		this.prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() { 
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				debugLog("Shared pref changed: key " + key);
				// Keys must match the preference screen's keys exactly; an unknown key is only
				// logged.
				if(key.equals("enable_server")) {
					webserverEnabled = prefs.getBoolean("enable_server",false);
					// Turning the server on runs initWebserver again, which creates a new server
					// and schedules a new DynDNSUpdater; turning it off stops the server and
					// cancels the updater.
					if(webserverEnabled) {
						initWebserver();
					} else {
						if(webserver!=null) {
							webserver.stop();
							dynDNSUpdater.cancel();
						}
					}					
				}
				else if(key.equals("debug_enabled")) {
					BaseActivity.debug = prefs.getBoolean("debug_enabled", false);
					if(BaseActivity.debug) {
						if(debugview != null) {
							debugview.setVisibility(View.VISIBLE);	
						}
					}
					else {
						if(debugview != null) {
							debugview.setVisibility(View.GONE);
						}												
					}
				} 
				else if(key.equals("enable_auto_reconnect")) {
					boolean autoReconnect = prefs.getBoolean("enable_auto_reconnect", false);
					if(autoReconnect) {
						// A fresh TimerTask is needed because a cancelled TimerTask cannot be
						// scheduled again. It first runs after 1 s and then every 60 s.
						keepalive = new Keepalive();
						timer.schedule(keepalive, 1000, 60000);
						
					} else {
						if(keepalive != null)
							keepalive.cancel();
					}					
				}
				else if(key.equals("if2web_username")) {
					// Credentials are pushed only to a started server; a server that starts later
					// reads them in initWebserver.
					if(webserver != null && webserver.wasStarted()) {
						webserver.setUserName(prefs.getString("if2web_username", ""));					
					}
				}
				else if(key.equals("if2web_password")) {
					if(webserver!=null && webserver.wasStarted()) {
						webserver.setPassword(prefs.getString("if2web_password", ""));					
					}
				}
				else if(key.equals("enable_auto_checking")) {
					
				}
				else if(key.equals("consumption_check_time")) {
					
				}
			}
		};
		
		// Unregistered in onDestroy. SharedPreferences holds listeners weakly, so this field is
		// what keeps the listener alive.
		prefs.registerOnSharedPreferenceChangeListener(this.prefsChangeListener);
		
		MSG_NOT_CONNECTED = this.getString(R.string.msg_not_connected);
		MSG_CONNECTING = this.getString(R.string.msg_connecting);
		MSG_CONNECTED = this.getString(R.string.msg_connected);
		
		// restore state
		if (savedInstanceState != null) {
			// Restores the flag that stops onStart from asking for Bluetooth again, and the last
			// device name.
			pendingRequestEnableBt = savedInstanceState.getBoolean(SAVED_PENDING_REQUEST_ENABLE_BT);     	
			deviceName = savedInstanceState.getString(DEVICE_NAME);
		}
		
		// A null adapter means the phone has no Bluetooth. The alert is shown but setup continues,
		// and onStart and isAdapterReady then do nothing further.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			// Device does not support Bluetooth
			String no_bluetooth = this.getString(R.string.no_bluetooth);
			this.showAlertDialog(no_bluetooth);
			Utils.log(no_bluetooth);
		} 
		
		if(executionQueue == null) {
			executionQueue = new LinkedList();
		}	
		
		// The first instance creates the static handler; later ones point it at themselves so
		// incoming lines update the current screen.
		if(mHandler == null) {
			mHandler = new BluetoothResponseHandler(this);
		} else {
			mHandler.setTarget(this);
		}
		
		// The timer must exist before initWebserver and Keepalive are scheduled below.
		if(timer == null) {
			timer = new Timer();
		}
		
		if(webserverEnabled && webserver == null)
			initWebserver();
		
		boolean autoReconnect = prefs.getBoolean("enable_auto_reconnect", false);
		if(autoReconnect) {
			keepalive = new Keepalive();
			timer.schedule(keepalive, 1000, 60000);			
		}

		// Takes a two-digit event number and a time in the form dd.dd or --.--; for example a line
		// with 03 followed later by 06.30 yields event 3 and time 06.30.
		eventPattern = Pattern.compile("(\\d\\d)[\\s\\D]+(\\d\\d\\.\\d\\d|--\\.--)");
		// Takes a two-digit number, three to five spaces, and then six dash-separated characters,
		// a run of digits, four spaces or nothing. The four-space form later becomes "-".
		eventFeedsPattern = Pattern.compile("(\\d\\d)\\s{3,5}(.{1}-.{1}-.{1}-.{1}-.{1}-.{1}|\\d+|\\s{4}|)");
		// For a row like "RY3 RE1-3 LE12 1.50 2.00 0.75", the groups are group 3, first feed 1,
		// last feed 3, cow count 12 and three amounts.
		amountPattern = Pattern.compile("RY(\\d{1,2})\\s+RE(\\d)\\-(\\d)\\s+LE(\\d+)\\s+(\\d{1,2}\\.\\d{1,2})\\s+(\\d{1,2}\\.\\d{1,2})\\s+(\\d{1,2}\\.\\d{1,2})");
		// The same row with a non-digit run where LE and the count would be; it is tried when
		// amountPattern fails.
		amountPattern10 = Pattern.compile("RY(\\d{1,2})\\s+RE(\\d)\\-(\\d)(\\D+)\\s+(\\d{1,2}\\.\\d{1,2})\\s+(\\d{1,2}\\.\\d{1,2})\\s+(\\d{1,2}\\.\\d{1,2})");
		// "RY12 KAR3 KPL.045" gives group 12, stall 3 and count 045.
		stallPattern = Pattern.compile("RY(\\d{1,2})\\s+KAR(\\d)\\s+KPL\\.(\\d{1,3})");
		// The number after NRO selects the alarm text in parseMessage.
		alertPattern = Pattern.compile("HALYTYS\\s+NRO(\\d+)");
		// "NR. SUUNTA KERTA 12 T 3" gives place 12, direction T and event 3.
		patternManualStart = Pattern.compile("NR.\\s+SUUNTA\\s+KERTA\\s+(\\d+)\\s+(T|E)\\s+(\\d+)");
		// Takes two whitespace-separated numbers after the keyword as feed number and total
		// amount; for example "KOKONAISKUL. 3 1250" gives feed 3 and amount 1250.
		feedConsumptionPattern = Pattern.compile("KOKONAISKUL.+\\s+(\\d+)\\s+(\\d+)");

		
		if(eventQueue == null) {
			eventQueue = new HashMap<Integer, FeedingEvent>(); 
		}
				
		if(amountQueue == null) {
			amountQueue = new HashMap<Integer, Amount>();
		}		
		Boolean checkEnabled = prefs.getBoolean("enable_auto_checking", false);
		if(checkEnabled) {
		}
	}
	
	/**
	 * Creates a server on port 5000 with this activity and schedules the address updater at 1 s
	 * and then every 300 s. It starts the server if it has not started yet and applies the stored
	 * credentials. It returns true, and callers do not use the result.
	 */
	private boolean initWebserver() {
		String userName;
		String password;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userName = prefs.getString("if2web_username", "");
		password = prefs.getString("if2web_password", "");
		debugLog("Web server init.");
		try {
			// On IOException the stack trace is printed and webserver keeps its previous value.
			webserver = new WebServer(5000, this);
		} catch (IOException e) {
			e.printStackTrace();
		}					
							
		dynDNSUpdater = new DynDNSUpdater(this);
		timer.schedule(dynDNSUpdater, 1000, 300000);
		if(!webserver.wasStarted()) {
			try {
				webserver.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		webserver.setUserName(userName);			
		webserver.setPassword(password);
		debugLog("Web server initialized.");
		
		return true;
	}
	
	/**
	 * Opens the Logger output under the external cache directory and keeps the returned stream in
	 * debugOs.
	 */
	public void initDebugLog() {
		debugOs = Logger.getInstance().init(this.getExternalCacheDir());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (btAdapter == null) {
			return;
		}
		// Asks once per pending request; onActivityResult clears the flag when the answer arrives.
		if (!btAdapter.isEnabled() && !pendingRequestEnableBt) {
			pendingRequestEnableBt = true;
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();		
		
		if(mHandler == null) { // If activity got destroyed
			mHandler = new BluetoothResponseHandler(this); 
		} else { //  Activity needs to have fresh references, blast from past.
			mHandler.setTarget(this); 
		}
	
		// Takes the name from the static handler, because the MESSAGE_DEVICE_NAME message may have
		// reached an earlier instance.
		if(isConnected()) {
			setDeviceName(mHandler.getDeviceName());						
		}
		else {
			getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
		}
		// webserver is an instance field that onDestroy stops, so a new instance starts its own
		// server here.
		if(webserverEnabled) {				
			if(webserver == null) {
				initWebserver();
			}				
		}
		
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public synchronized void onStop() {
		super.onStop();
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		
		// Only this instance's server stops; the static connector and handler stay alive for the
		// next screen.
		if(webserver != null) {
			webserver.stop();
		}
		// This screen's timer (address check, Keepalive) and settings listener end with it.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
		timer.cancel();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, pendingRequestEnableBt);
		outState.putString(DEVICE_NAME, deviceName);
	}
	

	@Override
	public boolean onSearchRequested() {
		if (isAdapterReady()) {
			startDeviceListActivity();
		} 
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.device_control_activity, menu);
		return true;
	}
	
	boolean isAdapterReady() {
		return (btAdapter != null) && (btAdapter.isEnabled());
	}
	
	/**
	 * Shows a dialog whose only button sends the mode-switch keys through
	 * toggleProgrammingModeSwitch and then closes the dialog.
	 */
	void showAlertDialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseActivity.this);	
		// set title
		alertDialogBuilder.setTitle(this.getString(R.string.dialog_title));
		// set dialog message
		alertDialogBuilder
		.setMessage(message)
		.setPositiveButton("Mene ohjelmointitilaan",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, close
				BaseActivity.this.toggleProgrammingModeSwitch(null);
				dialog.cancel();					
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();	
		// show it
		alertDialog.show();
	}
	
	/**
	 * A null element is ignored. A non-null one needs a live connector, so callers check
	 * isConnected() first; one that the handler has just cleared is skipped.
	 */
	void write(byte[] b) {
		DeviceConnector c = connector;
		if(b != null && c != null) {
			c.write(b);
			// The hex dump reaches the log only while debug is on.
			debugLog("SEND: " + Utils.bytesToHex(b));
		}
	}
	
	/**
	 * Sends the text to the number stored in alert_phonenumber; with no number set it only shows a
	 * toast. The PendingIntent is passed as the sent notification.
	 */
	void sendAlertSMS(String message) {
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				new Intent(this, BaseActivity.class), 0);
		SmsManager sms = SmsManager.getDefault();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String phoneNumber = prefs.getString("alert_phonenumber", "");
		if(phoneNumber.equals("")) {
			this.showToast("Puhelinnumeroa ei asetettu.");
			return ;
		}
		sms.sendTextMessage(phoneNumber, null, message, pi, null);		
	}
	
	/**
	 * Lines of three or fewer non-blank characters leave both terminals unchanged, and terminal
	 * also drops question marks. When debug is on, the debug view and the log get every line.
	 */
	void appendLog(String message) {
		if(terminal != null)
			if(message.trim().length() > 3)
				terminal.setText(message.replace("?", ""));
		if(textViewGuiTerminal != null) {
			if(message.trim().length() > 3) {
				textViewGuiTerminal.setText(message);
			}
		}
			if(debug)
			{
				if(debugview != null) {
					debugview.setText(message);
				}
				debugLog("RECV: " + message);
			}
	}
	
	public void clearTerminal() {
		if(terminal != null)
			terminal.setText("");
	}
	
	/* Checks whether the current feed consumption is larger than the limit set by the user.
	 * This can be used for example to alert someone when grain is running out. */
	public void checkFeedAlarms(int feed, int current) {
		// The limit is a string preference named feed<N>_limit; an empty value gives 0, which
		// turns the check off. For example, feed 2 with limit "500" and current 620 sends an SMS
		// using the feed2 name, or a numbered text when no name is set.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String limitS = prefs.getString("feed" + feed + "_limit", "");
		int limit = 0; 
		
		if(!limitS.equals("")) {
			limit = Integer.parseInt(limitS);
		}
		
		if(limit != 0) {
			if(current > limit) {
				String feedName = prefs.getString("feed" + feed, "no_name");
				String msg;
				if(feedName.equals("no_name")) {
					msg = "Rehu " + feed + " on loppumassa siilosta!";
				}
				else {
					msg = feedName + " on loppumassa siilosta!";
				}
				
				this.sendAlertSMS(msg);
			}
		}
	}
	
	/**
	 * Sends every multi-line message that contains HALYTYS or ALARM as an SMS. It ignores
	 * alertShown, so an alarm line can send an SMS here as well as in parseMessage.
	 */
	public void parseMessage2(String message) {
		if(message != null)
			if(message.contains("\n") 
					&& (message.contains("HALYTYS") 
						|| message.contains("ALARM")))  {
				this.sendAlertSMS(message);
			}
	}
	
	/**
	 * Routes a line by keywords in a fixed order; a line that matches an earlier test never
	 * reaches a later one. Only lines that contain a newline are parsed.
	 */
	public void parseMessage(String message) {
		Matcher m;

		if((message != null)) {				
			if(message.contains("\n")) {
				if(message.contains("MIX - FEEDER")) // Automation mode, save state and then reply some data.
				{
					int updated = stateMachine.updateState(message);
					// Automatic checking starts only on the update that leaves FEEDING. Any
					// message that leaves the last state at ALARM re-arms the alert.
					if(updated == State.STATE_CHANGED && stateMachine.getLastState() == State.FEEDING) { // State changed and feeding has ended.
						// Initiate sampling.
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						if(prefs.getBoolean("enable_auto_checking", false)) {
							this.checkFeedConsumption();
						}
					}
					else if (stateMachine.getLastState() == State.ALARM) {
						alertShown = false;
					}
					// Any MIX - FEEDER line switches the GUI to automation mode, whichever branch
					// ran above.
					goAutomationMode();
				} else if(message.contains("OHJELMOINTITILA")) { // Programming mode.
					stateMachine.updateState(message);
					if(stateMachine.getLastState() == State.ALARM) {
						alertShown = false;
					}
					goProgrammingMode();
				} else if (message.contains("HALYTYS")) {
					// The state is updated before the alarm text is chosen, and then the GUI
					// leaves programming mode.
					stateMachine.updateState(message);
					goAutomationMode();
					m = alertPattern.matcher(message);
					String msgToSend = message;
					if(m.find()) {
						// Numbers with no case here, such as 7 and 9, send the raw line.
						switch(Integer.parseInt(m.group(1))) {
						
						case 1: {
							msgToSend = "Hälytys 1. Vetomoottorien maksimikäyntiaika ylittynyt. Robotin liikkumiseen kahden paikkamerkin välillä kulunut liian kauan aikaa.";
						}
						break;
						case 2: {
							msgToSend = "Hälytys 2. Robotti eksyi eikä löydä kotipaikkamerkille.";
						}
						break;
						case 3: {
							msgToSend = "Hälytys 3. Rehun maksimitäyttöaika ylittynyt. Rehu loppunut?";
						}
						break;
						case 4: {
							msgToSend = "Hälytys 4. Pohjaketju ei ole riittävän kireällä.";
						}
						break;
						case 5: {
							msgToSend = "Hälytys 5. Rehumäärä robotissa ei ole vähentynyt riittävästi vaikka robotti yrittää tyhjentää.";
						}
						break;
						case 6: {
							// Case 6 appends the trimmed raw line to the fixed text.
							msgToSend = "Tyhjennysluukku jumittaa! " + message.trim(); 
						}
						break;
						case 8: {
							msgToSend = "Hälytys 8. Akkujännite on ollut alle 18V yli 10 sekunnin ajan. Tarkista lataus.";
						}
						break;
						case 10: {
							msgToSend = "Tiedonsiirto-ongelma IF2-kortin ja MIT tietokoneen välillä. Paina RESET:iä 5 sekuntia ja käännä robotin pääkytkin 0:lle yli 10 sekunnin ajaksi.";
						}
						break;
						default : {
							msgToSend = message;
						}
						}
					}
					
					// alertShown lets each alarm raise one dialog and one SMS. It stays set until
					// an ALARM-state message clears it.
					if(!alertShown) {
						alertShown = true;
						showAlertDialog(msgToSend);
						sendAlertSMS(msgToSend);
					}																				
				} else if(message.contains("SIIRT")) { // Moving, pretty useless information, but it could be used to know when not to query automation mode.
					stateMachine.updateState(message);
					goAutomationMode();

				} else if(message.contains("NRO")) {
					// RUOK.A must be tested before RUOK., which it contains. Only a time line
					// creates an event, so the time has to arrive before the other pieces.
					if(message.contains("RUOK.A")) {					
						// Event time.
						m = eventPattern.matcher(message);
						
						// Without a match the event number stays 0 and the time stays empty, so
						// such a line is filed under key 0.
						int eventNo = 0;
						String eventTime = "";
						if(m.find()) {
							eventNo = Integer.parseInt(m.group(1));
							eventTime = m.group(2);
						}						
						
						// Check the queue if the event is there
						if(!eventQueue.containsKey(eventNo)){
							// If the event in question is not in the queue, create Event instance and add to the queue.
							FeedingEvent e = new FeedingEvent(eventNo, eventTime);
							eventQueue.put(eventNo, e);
							debugLog("Created event " + eventNo);
						}
						else { // The event already exists. Set the time and check if ready.
							eventQueue.get(eventNo).setTime(eventTime);
							debugLog("Updated event " + eventNo + ", added time.");
							if(checkIfEventReady(eventQueue.get(eventNo))) {
								debugLog("FeedingEvent " + eventQueue.get(eventNo) + " is now ready but did no set the ready flag.");
							}
						}						
						this.updateEventGuiView(eventQueue.get(eventNo));
					}					
					
					else if(message.contains("RUOK.") && !message.contains("A")) { // Feed related.
						// This branch requires that the letter A appears nowhere in the line, not
						// only after RUOK. Feed and group lines for an event that no time line
						// created are dropped.
						debugLog("Msg contains RUOK.");
						m = eventFeedsPattern.matcher(message);
						int eventNo = 0;
						String feeds = "";
						if(m.find()) {
							debugLog("Msg matches pattern.");
							eventNo = Integer.parseInt(m.group(1));
							feeds = m.group(2);
							// The pattern's four-space alternative contains two spaces, so a blank
							// field becomes "-".
							if(feeds.contains("  ")) { // Two spaces or more means the receiver did not understand what we are saying.
								feeds = "-";
							}
						}
						// Check the queue if the event is there
						if(eventQueue.containsKey(eventNo)){
							// The event already exists. Set the feeds and check if ready.
							StringBuilder sb = new StringBuilder();
							// For "123" this gives "1,2,3"; "-" stays "-" and an empty string
							// stays empty.
							for(int i=0; i<feeds.length(); i++) {
								sb.append(feeds.charAt(i));
								if(i < (feeds.length()-1)) { // Should not have a , at the end.
									sb.append(",");
								}								
							} // Put a comma between each character.
							eventQueue.get(eventNo).setFeeds(sb.toString());
							debugLog("Set feeds.");
							if(checkIfEventReady(eventQueue.get(eventNo))) {
								eventQueue.get(eventNo).setReady(true);
								debugLog("FeedingEvent " + eventQueue.get(eventNo) + " is now ready.");
							}
						}						
					}
					else if(message.contains("RYHMA") && !message.contains("10+")) { // Group related
						debugLog("Msg contains RYHMA");
						m = eventFeedsPattern.matcher(message);
						int eventNo = 0;
						String groups = "";
						if(m.find()) {
							debugLog("Msg matched to pattern.");
							eventNo = Integer.parseInt(m.group(1));
							groups = m.group(2);
							if(groups.contains("  ")) { // Two spaces or more means the receiver did not understand what we are saying.
								groups = "-";
							}
						}												
						
						// Check the queue if the event is there
						if(eventQueue.containsKey(eventNo)){							
							// The event already exists. Set the groups and check if ready.
							StringBuilder sb = new StringBuilder();
							for(int i=0; i<groups.length(); i++) {
								sb.append(groups.charAt(i));
								if(i < (groups.length()-1)) { // Should not have a , at the end.
									sb.append(",");
								}								
							} // Put the values to be looked like: 1,2,2,1,3
							eventQueue.get(eventNo).setGroups(sb.toString());
							debugLog("Set groups.");
							if(checkIfEventReady(eventQueue.get(eventNo))) {
								eventQueue.get(eventNo).setReady(true);
								debugLog("FeedingEvent " + eventQueue.get(eventNo) + " is now ready.");
							}
						}
					}					
					else if(message.contains("RYHMA 10+")) { // Group 10+ related.
						debugLog("Msg contains RYHMA 10+");
						m = eventFeedsPattern.matcher(message);
						int eventNo = 0;
						String groups10 = "";
						if(m.find()) {
							debugLog("Msg matched to pattern.");
							eventNo = Integer.parseInt(m.group(1));
							groups10 = m.group(2);
							debugLog("groups10 is initially: " + groups10 + " length: " + groups10.length());
							// For "8-8- - - - " the split gives "8", "8" and then " " parts; the
							// loop stops at the first " " and yields "18,18".
							String groups10Split[] = groups10.split("-");
							debugLog("Splitted: " + groups10Split + " length: " + groups10Split.length);
							StringBuilder sb = new StringBuilder();
							int i=0;
							// Convert the dash separated values to comma separated group numbers, e.g. 8-8-8 becomes 18,18,18.
							if(groups10.length() != 0) { 
								for (String s : groups10Split)
								{					    
								    if(s.equals(" ")) {
								    	break;
								    }
								    if(i != 0) {
								    	sb.append(",");
								    }
								    sb.append("1");						     
								    sb.append(s);
								    i++;
								}	
								groups10 = sb.toString();
							}
							else {
								// An empty capture becomes "-". When the pattern does not match at
								// all, groups10 stays empty and eventNo stays 0.
								groups10 = "-";
							}
							debugLog("groups10 is now " + groups10);
														
						}
						
						// Check to see if the event is in the queue
						if(eventQueue.containsKey(eventNo)){							
							// The event already exists. Set the groups and check if ready.
							eventQueue.get(eventNo).setGroups10(groups10);
							debugLog("Set groups at FeedingEvent " + eventQueue.get(eventNo));
							
							if(checkIfEventReady(eventQueue.get(eventNo))) {
								eventQueue.get(eventNo).setReady(true);
								debugLog("FeedingEvent " + eventQueue.get(eventNo) + " is now ready.");
							}
						}
					}					
				} else if((message.contains("RY") && message.contains("RE"))) {
					// Amounts.					
					m = amountPattern.matcher(message);
					String first;
					String second;
					String third;
					int amountId;
					String cows;
					
					// The fallback row has no cow count, so cows gets fixed text and the per-stall
					// counts come from stall lines instead.
					if(!m.find()) { // Did not match normal regex.
						debugLog("amountPattern didnt match, trying amountPattern10 instead.");
						m = amountPattern10.matcher(message);
						if(!m.find()) { // Did not match either one, so do nothing.
							debugLog("Did not match either pattern.");
							return ;			
						}
						amountId = Integer.parseInt(m.group(1));
						currentGroup = amountId; // Save current group so that we know how many steps to go to get to group N.
						cows = "kts. karsinat";
						first = m.group(5); // When the group has been 10 or 10+, there will be extra spaces.
						second = m.group(6);
						third = m.group(7);		
						// Keeps one decimal by cutting two characters past the dot: "12.75" gives
						// "12.7", and "0.5" stays "0.5".
						first = first.substring(0, first.indexOf(".") +2);
						second = second.substring(0, second.indexOf(".") + 2);
						third = third.substring(0, third.indexOf(".") + 2);
						debugLog("AmountId: " + amountId + " cows: " + cows + " first: " + first);
					} else {
						debugLog("amountPattern matches.");
						amountId = Integer.parseInt(m.group(1));
						currentGroup = amountId; // Save current group so that we know how many steps to go to get to group N. 
						cows = m.group(4);
						first = m.group(5);
						second = m.group(6);
						third = m.group(7);
						// Keep only one decimal.
						first = first.substring(0, first.indexOf(".") +2);
						second = second.substring(0, second.indexOf(".") + 2);
						third = third.substring(0, third.indexOf(".") + 2);
						debugLog("AmountId: " + amountId + " cows: " + cows + " first: " + first);						
						
					}
						
					// Check what feed number we have.
					if((m.group(2)).equals("1")) // Feed 1,2,3
					{
						// Group 2 of the match is the row's first feed, 1, 4 or 7, and it picks
						// one of the three blocks; a row starting at any other feed changes
						// nothing.
						if(!BaseActivity.amountQueue.containsKey(amountId)) {
							Amount a = new Amount(amountId, cows);
							a.setAmountFeed1(first);
							a.setAmountFeed2(second);
							a.setAmountFeed3(third);
							// Records the row's first feed; saveAmountData starts typing from that
							// feed.
							a.setLastFeed(m.group(2));

							BaseActivity.amountQueue.put(amountId, a);
							debugLog("Created Amount: " + amountId +", " + cows);
						}
						else { // The amount already exists. Update it and check if ready.
							BaseActivity.amountQueue.get(amountId).setCows(cows);
							BaseActivity.amountQueue.get(amountId).setAmountFeed1(first);
							BaseActivity.amountQueue.get(amountId).setAmountFeed2(second);
							BaseActivity.amountQueue.get(amountId).setAmountFeed3(third);
							BaseActivity.amountQueue.get(amountId).setLastFeed(m.group(2));
							debugLog("Updated Amount: " + amountId + ", " + cows);
						}						
						if(checkIfAmountReady(BaseActivity.amountQueue.get(amountId))) {
							BaseActivity.amountQueue.get(amountId).setReady(true);
						}
						// Only feed-1 rows refresh the GUI; rows for feeds 4 and 7 update the
						// record without redrawing.
						this.updateAmountGuiView(BaseActivity.amountQueue.get(amountId));
						
						
					}
					else if((m.group(2)).equals("4")) // Feed 4,5,6
					{
						if(!BaseActivity.amountQueue.containsKey(amountId)) {
							Amount a = new Amount(amountId, cows);
							a.setAmountFeed4(first);
							a.setAmountFeed5(second);
							// On creation the third amount loses its last two characters, so "0.7"
							// becomes "0"; the update branch below stores it whole.
							a.setAmountFeed6(third.substring(0, third.length()-2)); // Drop the decimal part
							a.setLastFeed(m.group(2));
							BaseActivity.amountQueue.put(amountId, a);
							debugLog("Created Amount: " + amountId +", " + cows);
						}
						else { // The amount already exists. Update it and check if ready.
							BaseActivity.amountQueue.get(amountId).setCows(cows);
							
		
							BaseActivity.amountQueue.get(amountId).setAmountFeed4(first);
							BaseActivity.amountQueue.get(amountId).setAmountFeed5(second);
							BaseActivity.amountQueue.get(amountId).setAmountFeed6(third);
							BaseActivity.amountQueue.get(amountId).setLastFeed(m.group(2));
							debugLog("Updated Amount: " + amountId + ", " + cows);
						}	
						if(checkIfAmountReady(BaseActivity.amountQueue.get(amountId))) {
							BaseActivity.amountQueue.get(amountId).setReady(true);
						}
						
					}
					
					else if((m.group(2)).equals("7")) // Feed 7,8,9
					{
						if(!BaseActivity.amountQueue.containsKey(amountId)) {
							Amount a = new Amount(amountId, cows);
							a.setAmountFeed7(first);
							a.setAmountFeed8(second);
							a.setAmountFeed9(third);
							a.setLastFeed(m.group(2));
							BaseActivity.amountQueue.put(amountId, a);
							debugLog("Created Amount: " + amountId +", " + cows);
						}
						else { // The amount already exists. Update it and check if ready.
							BaseActivity.amountQueue.get(amountId).setCows(cows);
							
		
							BaseActivity.amountQueue.get(amountId).setAmountFeed7(first);
							BaseActivity.amountQueue.get(amountId).setAmountFeed8(second);
							BaseActivity.amountQueue.get(amountId).setAmountFeed9(third);
							BaseActivity.amountQueue.get(amountId).setLastFeed(m.group(2));
							debugLog("Updated Amount: " + amountId + ", " + cows);
						}	
						if(checkIfAmountReady(BaseActivity.amountQueue.get(amountId))) {
							BaseActivity.amountQueue.get(amountId).setReady(true);
						}
						
					}					
					
				} else if(message.contains("RY") && message.contains("KAR") && message.contains("KPL")) {									
					m = stallPattern.matcher(message);
					
					if(m.find()) {
						int groupId = Integer.parseInt(m.group(1));
						String stall = m.group(2);
						String cows = m.group(3);
						
						// Amount does not exist.
						if(!BaseActivity.amountQueue.containsKey(groupId)) {
							// A stall line may arrive before any amount row, so the record is
							// created with cows "-" and filled in later.
							Amount a = new Amount(groupId, "-");
							BaseActivity.amountQueue.put(groupId, a);
							debugLog("Created Amount: " + groupId +", " + cows);
						}
						// If amount recently created or previously existing.
						if(BaseActivity.amountQueue.containsKey(groupId)) {
							// Stalls 1 to 6 fill their own count; any other stall number sets the
							// group-wide cows to "-".
							switch(Integer.parseInt(stall)) {
							case 1 : {
								BaseActivity.amountQueue.get(groupId).setCows1(cows);
							}
							break;
							case 2 : {
								BaseActivity.amountQueue.get(groupId).setCows2(cows);
							}
							break;
							case 3 : {
								BaseActivity.amountQueue.get(groupId).setCows3(cows);
							}
							break;
							case 4 : {
								BaseActivity.amountQueue.get(groupId).setCows4(cows);
							}
							break;
							case 5 : {
								BaseActivity.amountQueue.get(groupId).setCows5(cows);
							}
							break;
							case 6 : {
								BaseActivity.amountQueue.get(groupId).setCows6(cows);
							}
							break;
							default: {
								BaseActivity.amountQueue.get(groupId).setCows("-");
							}
							}
							debugLog("Updated Amount: " + groupId + ", stall: "  + stall + " cows:" + cows);
							
							// Make sure everything is placed there.
							if(checkIfAmountReady(BaseActivity.amountQueue.get(groupId))) {
								BaseActivity.amountQueue.get(groupId).setReady(true);
							}														 
						} 
					}					
				} else if(message.contains("SUUNTA")) {
					m = patternManualStart.matcher(message);
					
					if(m.find()) {
						debugLog("ManualStart pattern matches.");
						String place = m.group(1);
						String direction = m.group(2);
						String event = m.group(3);
						manualStart = new ManualStart(place,direction,event); 
												
					}
				} else if (message.contains("KOKONAISKUL")) {
					// Means we need to parse the amount.
					debugLog("Message contains KOKONAISKUL");
					Matcher mth = feedConsumptionPattern.matcher(message);
					if(mth.find()) {
						int feed = Integer.parseInt(mth.group(1));
						int amount = Integer.parseInt(mth.group(2));
						// Epoch seconds, the same unit as the timestamp column and
						// lastTotalSumUpdate.
						long time = (System.currentTimeMillis()/1000);
						// Every match is checked against the alarm limit, even when no row is
						// written.
						this.checkFeedAlarms(feed, amount);
						
						// A row is added only when more than 3600 s have passed for that feed, and
						// an entry still at 0 stores the first line at once. For example, last
						// 1000 and now 4700 differ by 3700, so a row is written.
						long timeSinceLast = time - lastTotalSumUpdate[feed];
						debugLog("Elapsed " + timeSinceLast + " seconds since last update of totalsums.");
						// If an hour has elapsed since the last db update, add a new row.				
						if( time - lastTotalSumUpdate[feed] > 3600) {
							debugLog("Yes, lets add values to db.");
							// Open the database and add amount.
							SQLiteDatabase d = BaseActivity.db.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("feed", feed);
							values.put("amount", amount);
							values.put("group_id", 0);
							values.put("timestamp",time);
							d.insert("feedamount", null, values);
							debugLog("Added totalconsumption to database.");
							
							lastTotalSumUpdate[feed] = time; // Set the last timestamp.
							
							d.close();					
						}
					} else {
						debugLog("totalconsumtion pattern didnt match.");
					}					 						
				}  
			}			
        }							 
	} // parseMessage
	
	

	/**
	 * An event is ready when its number is non-zero and its time, feeds, groups and groups10 are
	 * non-empty. A "-" counts as filled, so an event whose fields the device left blank still
	 * becomes ready.
	 */
	public boolean checkIfEventReady(FeedingEvent e)
	{
		boolean isReady = false;
		debugLog("Checking if event Ready: " + e);
		if(e.getEventNo() != 0 && !"".equals(e.getFeeds()) 
				&& !"".equals(e.getTime()) && !"".equals(e.getGroups()) && !"".equals(e.getGroups10()))
		{
			// Probably ready.
			isReady = true;
		}		
		return isReady;
	}
	
	/**
	 * Needs a group and all nine amounts. Groups below 10 also need cows, while groups 10 and up
	 * need the six stall counts instead.
	 */
	public boolean checkIfAmountReady(Amount a)
	{		 
		boolean rtrn = false;
		if(a.getGroup() != 0 && a.getAmountFeed1() != "" && a.getAmountFeed2() != "" &&
			a.getAmountFeed3() != "" && a.getAmountFeed4() != "" && a.getAmountFeed5() != "" &&
			a.getAmountFeed6() != "" && a.getAmountFeed7() != "" && a.getAmountFeed8() != "" &&
			a.getAmountFeed9() != "")
		{
			if(a.getGroup() < 10)
			{
				if(a.getCows() != "")
				{
					rtrn = true;
				}	
			}
			else if(a.getCows1() != "" && a.getCows2() != "" && a.getCows3() != "" && 
					a.getCows4() != "" && a.getCows5() != "" && a.getCows6() != "") {
				rtrn = true;
			}			
		}		
		return rtrn;
	}

	/**
	 * Does nothing when disconnected. write skips the null entries, but each still costs the 300
	 * ms pause, so they lengthen the waits between keys; the 31 entries take about 9.3 s.
	 */
	public void checkFeedConsumption() {
		debugLog("Time to check feed consumption.");
		if(this.isConnected()) {
			this.executeLongQuery(new byte[]{'F'}, null
					,new byte[]{'2','0','O'}, null
					,new byte[]{'W'}, null, null, new byte[]{'W'}, null,null,new byte[]{'W'}, null,null,new byte[]{'W'}, null,null
					,new byte[]{'W'}, null,null,new byte[]{'W'}, null,null
					,new byte[]{'W'}, null,null,new byte[]{'W'}, null,null
					,new byte[]{'O'}, null
					,new byte[]{'F'});
		}
	}
	
	/**
	 * Clears pending work and then queues events 1 to 15. With no task running, the first starts
	 * at once and the other fourteen wait in executionQueue, because AsyncTask.execute marks the
	 * task RUNNING immediately.
	 */
	public void queryAllEvents() {		
		this.cancelQueue();
		debugLog("Querying all the events!! Using queue.");
		for(int i=1; i<=15; i++) {
			this.queryEventData(i,TYPE_QUEUE);
		}		
	}
	
	/**
	 * Each sequence's step count is fixed now from currentGroup, not when the sequence is sent.
	 */
	public void queryAllAmounts() {
		this.cancelQueue();
		for(int i=1; i<=15; i++) {
			this.queryAmountData(i,TYPE_QUEUE);
		}		
	}
	
	
	/**
	 * Opens page 1, walks the list by alternating W with single zero bytes, and returns with 0O;
	 * unlike null, a zero byte is actually written.
	 */
	public void queryEvents() {
		if(isConnected()) {
			debugLog("Starting to query events.");
			this.executeLongQuery(new byte[]{'1','O'}, new byte[]{0},
			new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0},
			new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0},
			new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0},
			new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0}, new byte[]{'W'}, new byte[]{0},
			new byte[]{'W'}, new byte[]{0}, new byte[]{'W'},
			 
			new byte[]{'0','O'});
		}
	}
	
	/**
	 * Opens page 2, presses W repeatedly and returns with 0O.
	 */
	public void queryAmounts() {
		if(this.isConnected()) {
			debugLog("Starting to query amounts.");
			this.executeLongQuery(new byte[]{'2','O'}, new byte[]{'W'},
			new byte[]{'W'}, new byte[]{'W'},new byte[]{'W'}, new byte[]{'W'},new byte[]{'W'}, new byte[]{'W'},new byte[]{'W'}, new byte[]{'W'}
			,new byte[]{'W'}, new byte[]{'W'},new byte[]{'W'}, new byte[]{'W'},new byte[]{'W'}, new byte[]{'W'}
			,new byte[]{'0','O'});
		}
	}
	
	/**
	 * For id 3 the sequence is 1O, W, W and then three * presses, six entries in all, one * for
	 * each field named below.
	 */
	public void queryEventData(int id, int type) {
		debugLog("Starting to query event no " + id);
		// Slots for the page key, id-1 W presses and the three * presses.
		byte keySequence[][] = new byte[id+3][];
		byte[] byteUp = new byte[] {'W'};
		//Since there is no indication to which "page" we currently are, so go to first.
		keySequence[0] = new byte[]{'1','O'};
		
		
		for(int i=1; i<id; i++) {
			keySequence[i] = byteUp;
		}
		// Now we are at the correct position. 
		keySequence[id] = new byte[]{'*'};								// TIME
		keySequence[id+1] = new byte[]{'*'};							// FEEDS
		keySequence[id+2] = new byte[]{'*'};							// GROUPS

		// Any other type value builds the sequence and sends nothing.
		if(type == TYPE_NOW)	{
			this.executeLongQuery(keySequence); }
		else if (type == TYPE_QUEUE){
			this.addExecutionQueue(keySequence);
		}
		
	}
	
	/**
	 * For id 12 from currentGroup 5 the sequence is 2O, seven W, 0 * 0 * 0, 42O, six W and 2O, 21
	 * entries. For id 3 from 5 it is 2O, S, S, 0 * 0 * 0, 8 entries.
	 */
	public void queryAmountData(int id, int type) {
		int steps = id - BaseActivity.currentGroup;
		byte[] byteStep = new byte[] {'W'};
		
		if(steps < 0) { // Means we need to go backwards.
			byteStep = new byte[] {'S'};
		}
		debugLog("Starting to query amount no " + id + ". Need to go " + steps + " steps.");
		
		// Groups 10 and up need eight more slots: a 4xO key, six W presses and a closing 2O.
		byte keySequence[][] = new byte[Math.abs(steps)+6][];
		if(id >= 10) {
			keySequence = new byte[Math.abs(steps)+14][];
		}
		keySequence[0] = new byte[]{'2','O'};
		
		for(int i=1; i<=Math.abs(steps); i++) {
			keySequence[i] = byteStep;
		}
		// Now we have gotten to the correct group.
		keySequence[Math.abs(steps)+1] = new byte[] {0}; // Choose feed 1		
		keySequence[Math.abs(steps)+2] = new byte[] {'*'}; // Go down 1
		keySequence[Math.abs(steps)+3] = new byte[] {0}; // Choose feed 4
		keySequence[Math.abs(steps)+4] = new byte[] {'*'}; // Go down 1
		keySequence[Math.abs(steps)+5] = new byte[] {0}; // Choose feed 7
		
		if(id>=10) {
			// For ids 16 and over the eight extra slots stay null, and write skips them.
			if(id >= 10 && id < 16) { // the case is 10-15 
				// Maps groups 10 to 15 onto the keys 40O to 45O.
				switch(id) {
					case 10 : {
						keySequence[Math.abs(steps)+6] = new byte[] {'4','0','O'}; // To group 10
					}
					break;
					case 11 : {
						keySequence[Math.abs(steps)+6] = new byte[] {'4','1','O'};
					}
					break;
					case 12: {
						keySequence[Math.abs(steps)+6] = new byte[] {'4','2','O'};
					}
					break;
					case 13: {
						keySequence[Math.abs(steps)+6] = new byte[] {'4','3','O'};
					}
					break;
					case 14: {
						keySequence[Math.abs(steps)+6] = new byte[] {'4','4','O'};
					}
					break;
					case 15: {
						keySequence[Math.abs(steps)+6] = new byte[] {'4','5','O'};
					}
				}			

				keySequence[Math.abs(steps)+7] = new byte[] {'W'}; // Choose group 1  
				keySequence[Math.abs(steps)+8] = new byte[] {'W'}; // Choose group 2
				keySequence[Math.abs(steps)+9] = new byte[] {'W'}; // Choose group 3
				keySequence[Math.abs(steps)+10] = new byte[] {'W'}; // Choose group 4
				keySequence[Math.abs(steps)+11] = new byte[] {'W'}; // Choose group 5
				keySequence[Math.abs(steps)+12] = new byte[] {'W'}; // Choose group 6
				keySequence[Math.abs(steps)+13] = new byte[] {'2','O'};
				}
		}		
		
		
		if(type == TYPE_NOW)
			executeLongQuery(keySequence);
		else if(type == TYPE_QUEUE) {
			this.addExecutionQueue(keySequence);
		}		
	}
	
	/**
	 * Finds views by the names textview_gui_feed1_<group> and textview_gui_feed2_<group>.
	 * getIdentifier returns 0 for an unknown name and findViewById returns null when the layout
	 * lacks the view, and either case skips the update. Only feeds 1 and 2 are shown.
	 */
	public void updateAmountGuiView(Amount a)
	{
		int id = a.getGroup();		
		int idFeed1 = getResources().getIdentifier("textview_gui_feed1_" + id, "id", getPackageName());
		int idFeed2 = getResources().getIdentifier("textview_gui_feed2_" + id, "id", getPackageName());
		debugLog("Updating gui: group: " + id);
		if(idFeed1 != 0 && idFeed2 != 0) {
			TextView tvFeed1 = (TextView)findViewById(idFeed1);
			TextView tvFeed2 = (TextView)findViewById(idFeed2);
			if(tvFeed1 != null) {
				tvFeed1.setText(a.getAmountFeed1());
			}
			if(tvFeed2 != null) {
				tvFeed2.setText(a.getAmountFeed2());
			}
		}
	}
	
	
	/**
	 * Looks up textview_event_time<N>, with no underscore, and shows only the time.
	 */
	public void updateEventGuiView(FeedingEvent e)
	{
		int id = e.getEventNo();
		int idEventTime = getResources().getIdentifier("textview_event_time" + id, "id", getPackageName());
		if(idEventTime != 0) {
			TextView tvTime = (TextView)findViewById(idEventTime);
			if(tvTime != null) {
				tvTime.setText(e.getTime());				
			}
		}
	}
	
	/**
	 * GUI saves assume the device already shows the event, so no navigation keys are added.
	 */
	public void saveEventData(FeedingEvent e) {
		this.saveEventData(e,SOURCE_GUI);
	}
	
	/**
	 * Replaces the queued event with one that holds only number and time, so it is not ready until
	 * its fields are read again. It then types groups10, time, feeds and groups, each value
	 * followed by Enter, with * between fields, and closes with 0O.
	 */
	public void saveEventData(FeedingEvent e,int source) {
		int id = e.getEventNo();
		debugLog("Starting to save event " + e.toString());
		// If the event is in the queue, replace it with a fresh copy.
		if(eventQueue.containsKey(e.getEventNo())) {
			eventQueue.remove(e.getEventNo());
			FeedingEvent ev = new FeedingEvent(e.getEventNo(), e.getTime());
			eventQueue.put(e.getEventNo(), ev);
		} 
		
		// Reserves two slots per entry of groups10, feeds and groups (a value and its Enter; an
		// empty field is one empty entry), and ten for the fixed keys. For example, groups10
		// "18,18", groups "1,2,1" and feeds "1,2" give 4+6+4+10 = 24.
		String[] stringGroups10 = e.getGroups10().replace('.', ',').split(",");
		String[] stringFeeds = e.getFeeds().replace('.', ',').split(",");
		String[] stringGroups = e.getGroups().replace('.', ',').split(",");
		int seqLen = stringGroups10.length*2 + stringGroups.length*2 + stringFeeds.length*2 + 10;
		
		byte[][] keySequence = new byte[seqLen][];
		byte[] byteUp =  new byte[] { 'W' };
				
		int index = 0;
		if(source == SOURCE_WEB) {
			// A web save first opens page 1 and presses W id-1 times. The array gets id+1 extra
			// slots, one more than those keys use, and the last slot stays null for write to skip.
			keySequence = new byte[seqLen + id + 1][];
			keySequence[index++] = new byte[]{'1','O'};
			for(int i=1; i<id; i++) {
				keySequence[index++] = byteUp;
			}
		}
		
		// Const.CODE_THREE is sent as the Enter key.
		keySequence[index++] = new byte[]{Const.CODE_THREE}; // Enter
		if(stringGroups10.length > 0) {
			for(String group : stringGroups10) {
				debugLog("groups10: " + group);
				keySequence[index++] = group.getBytes();
				keySequence[index++] = new byte[]{Const.CODE_THREE}; //enter
			}
		}
		keySequence[index++] = new byte[] {'*'}; // go down
		
		// "06.30" is typed as "0630", followed by A and *.
		String timeStripped = e.getTime().replace(".", ""); 
		keySequence[index++] = timeStripped.getBytes();
		keySequence[index++] = new byte[]{'A'};
		keySequence[index++] = new byte[]{'*'};
		keySequence[index++] = new byte[]{Const.CODE_THREE}; // Enter
		
		if(stringFeeds.length > 0) {
			for(String feed :  stringFeeds) {
				debugLog("feeds: " + feed);
				keySequence[index++] = feed.getBytes();
				keySequence[index++] = new byte[]{Const.CODE_THREE}; //Enter
			}
		}
		keySequence[index++] = new byte[] {'*'}; // go down
		keySequence[index++] = new byte[]{Const.CODE_THREE}; // Enter
		
		if(stringGroups.length > 0) {
			for(String group : stringGroups) {
				debugLog("groups: " + group);
				keySequence[index++] = group.getBytes();
				keySequence[index++] = new byte[]{Const.CODE_THREE}; //Enter
			}
		}
		keySequence[index++] = new byte[] {'*'}; // Send
		
		keySequence[index++] = new byte[]{'0','O'};
		debugLog("Going to send: " + keySequence.toString());
		this.executeLongQuery(keySequence);
	}
	
	/**
	 * Shows the new values and replaces the queued record with a copy that keeps only group, cows
	 * and feeds 1 and 2, so it is no longer ready. It then types the nine amounts three per row,
	 * then the cows or stall counts, and closes with 0O.
	 */
	public void saveAmountData(Amount a) {
		debugLog("Starting to save amount " + a.toString());
		this.updateAmountGuiView(a);
		if(amountQueue.containsKey(a.getGroup())) {
			amountQueue.remove(a.getGroup());
			Amount am = new Amount(a.getGroup(), a.getCows());
			am.setAmountFeed1(a.getAmountFeed1());
			am.setAmountFeed2(a.getAmountFeed2());
			amountQueue.put(a.getGroup(), am);		
		}		
		
		// Steps from currentGroup to the group; unlike queryAmountData, no 2O is sent first.
		int steps = a.getGroup() - BaseActivity.currentGroup;
		byte[] byteStep = new byte[] {'W'};
		
		if(steps < 0) { // Means we need to go backwards.
			byteStep = new byte[] {'S'};
		}
		debugLog("Starting to query amount no " + a.getGroup() + ". Need to go " + steps + " steps.");
		
		System.out.println("Starting to save amount " + a.toString());
		
		// A group below 10 uses steps plus 24 slots: 21 for three rows of seven keys, two for cows
		// and =, and one for 0O, leaving two null. Groups 10 to 15 use steps plus 41 of the steps
		// plus 44.
		int seqLen = Math.abs(steps)+26; 
		if(a.getGroup() > 9) {
			seqLen = Math.abs(steps)+26+18; // Contains 18 more as group has to be chosen after the feeds.
		}
		
		byte[][] keySequence = new byte[seqLen][];
		int index = 0;
		for(int i=1; i<=Math.abs(steps); i++) {
			keySequence[index++] = byteStep;
		}
		
		// The caller's Amount is marked not ready before typing.
		a.setReady(false);
		List<String> l = new ArrayList<String>();
		l.add(a.getAmountFeed1());
		l.add(a.getAmountFeed2());
		l.add(a.getAmountFeed3());
		l.add(a.getAmountFeed4());
		l.add(a.getAmountFeed5());
		l.add(a.getAmountFeed6());
		l.add(a.getAmountFeed7());
		l.add(a.getAmountFeed8());
		l.add(a.getAmountFeed9());
				
		// lastFeed "4" gives index 3, so the rows are feeds 4 5 6, then 7 8 9, then 1 2 3 after
		// the %9 wrap. A value of 0 returns before anything is sent.
		int startingFrom = Integer.parseInt(a.getLastFeed());
		if(startingFrom == 0) {
			debugLog("ERROR, lastFeed is 0!");
			return ;
		}		
		startingFrom--; // Starts from 0 array.
		
		// Write three amounts per row, for all three rows.
		for(int i=0; i<3; i++) {
			// Each value goes through constructAmountDec with two decimals; the three values of a
			// row are separated by Q and A and followed by Enter and *.
			keySequence[index++] = constructAmountDec(l.get(startingFrom), 2).getBytes();
			startingFrom = (startingFrom + 1) % 9; 
			keySequence[index++] = new byte[]{'Q'};
			keySequence[index++] = constructAmountDec(l.get(startingFrom),2).getBytes();
			startingFrom = (startingFrom + 1) % 9;
			keySequence[index++] = new byte[]{'A'};
			keySequence[index++] = constructAmountDec(l.get(startingFrom),2).getBytes();
			startingFrom = (startingFrom + 1) % 9;
			keySequence[index++] = new byte[]{Const.CODE_THREE}; // Enter
			keySequence[index++] = new byte[]{'*'};
		}
		
		// Groups below 10 take one cow count and =. Groups 10 to 15 jump with 4xO and then type
		// count, = and W for each of the six stalls, and other groups get neither.
		if(a.getGroup() < 10)
		{
			keySequence[index++] = a.getCows().getBytes();
			keySequence[index++] = new byte [] {'='}; // = sign	
		}
		else if(a.getGroup() >= 10 && a.getGroup() < 16) {
			List<String> c = new ArrayList<String>();
			c.add(a.getCows1());
			c.add(a.getCows2());
			c.add(a.getCows3());
			c.add(a.getCows4());
			c.add(a.getCows5());
			c.add(a.getCows6());
			
			
			switch(a.getGroup()) {
			case 10 : {
				keySequence[index++] = new byte[]{'4','0','O'}; // To group 10
			}
			break;
			case 11 : {
				keySequence[index++] = new byte[]{'4','1','O'};
			}
			break;
			case 12: {
				keySequence[index++] = new byte[]{'4','2','O'};
			}
			break;
			case 13: {
				keySequence[index++] = new byte[]{'4','3','O'};
			}
			break;
			case 14: {
				keySequence[index++] = new byte[]{'4','4','O'};
			}
			break;
			case 15: {
				keySequence[index++] = new byte[]{'4','5','O'};
			}
			}
			for(int j=0; j<c.size(); j++) {
				switch(j) {
				case 0: {
					keySequence[index++] = a.getCows1().getBytes();
					keySequence[index++] = new byte [] {'='}; // = sign			
					keySequence[index++] = new byte[]{'W'}; // Go to next group
				}
				break;
				case 1: {
					keySequence[index++] = a.getCows2().getBytes();
					keySequence[index++] = new byte [] {'='}; // = sign			
					keySequence[index++] = new byte[]{'W'}; // Go to next group
				}
				break;
				case 2: {
					keySequence[index++] = a.getCows3().getBytes();
					keySequence[index++] = new byte [] {'='}; // = sign			
					keySequence[index++] = new byte[]{'W'}; // Go to next group
				}
				break;
				case 3: {
					keySequence[index++] = a.getCows4().getBytes();
					keySequence[index++] = new byte [] {'='}; // = sign			
					keySequence[index++] = new byte[]{'W'}; // Go to next group
				}
				break;
				case 4: {
					keySequence[index++] = a.getCows5().getBytes();
					keySequence[index++] = new byte [] {'='}; // = sign			
					keySequence[index++] = new byte[]{'W'}; // Go to next group
				}
				break;
				case 5: {
					keySequence[index++] = a.getCows6().getBytes();
					keySequence[index++] = new byte [] {'='}; // = sign			
					keySequence[index++] = new byte[]{'W'}; // Go to next group
				}
				break;
				}
			}
		}
		
		keySequence[index++] = new byte []{'0','O'};
		
		debugLog("Going to send: " + keySequence.toString());
		this.executeLongQuery(keySequence);
	}

	/**
	 * Turns an amount into digits without the dot: two integer digits, then `type` decimals. For
	 * example, "5.3" with type 2 gives "0530", "12.345" gives "1234", and "5" becomes "5.0" and
	 * then "0500". An integer part longer than two digits, or an empty one (an empty amount),
	 * returns "", so nothing is typed for that value.
	 */
	private String constructAmountDec(String s, int type) {
		if(!s.contains("\\.")) {
			if(s.length() < 3) {
				s+=".0";
			}
		}
		
		String[] splitted = s.split("\\.");
		if(splitted.length != 2 || splitted[0].isEmpty()) {
			debugLog("Malformed input: " + s +" length: " + splitted.length);
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		
		// A single integer digit is zero-padded, so "5" becomes "05".
		if(splitted[0].length() < 2) {
			splitted[0] = String.format("%02d", Integer.parseInt(splitted[0]));
		}
		else if (splitted[0].length() > 2) {
			debugLog("Malformed input: " + s);
			return "";
		}
		
		sb.append(splitted[0]);
				
		// With type 2, a single decimal gains a trailing zero ("3" becomes "30"), and longer
		// decimals are cut to type digits ("345" becomes "34").
		if(splitted[1].length() < type) {
			if(type == 1) {
				splitted[1] = String.format("%01d", Integer.parseInt(splitted[1]));
			} else if (type == 2) {
				splitted[1] = splitted[1] + "0";
			}
		}
		else if (splitted[1].length() > type) {
			splitted[1] = splitted[1].substring(0, type);
		}
		
		sb.append(splitted[1]);
				
		debugLog("Constructed dec from feedamount: " + sb.toString());
		return sb.toString();
		
	}
	
	/**
	 * When connected it writes O and then F directly, with no 300 ms pause and without touching a
	 * running sequence. The switch then follows the reply line through goProgrammingMode or
	 * goAutomationMode.
	 */
	public void toggleProgrammingModeSwitch(View v) {
		if(BaseActivity.switchProgMode != null) {
			if(this.isConnected()) {
				debugLog("ToggleProgrammingModeswitch.");
				write(new byte[] { 'O' });
				write(new byte[] { 'F' });				
			}
			else {
				BaseActivity.switchProgMode.setEnabled(false);
				BaseActivity.switchProgMode.setChecked(false);				
			}
		}			
	}
	
	public void setDeviceName(String devicename) {
		this.deviceName = devicename;
		getSupportActionBar().setSubtitle(devicename);
	}
	
	public boolean isConnected() {
		return connector != null && connector.getState() == DeviceConnector.STATE_CONNECTED;
	}
	
	/**
	 * Stops and drops the shared connector; deviceName is cleared only when there was a connector.
	 */
	protected void stopConnection() {
		if(BaseActivity.connector != null) {
			BaseActivity.connector.stop();
			BaseActivity.connector = null;
			deviceName = null;
		}
	}
	
	protected void startDeviceListActivity() {
		stopConnection();
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);		
	}
	
	/**
	 * Drops any old link first. If building DeviceData or DeviceConnector throws
	 * IllegalArgumentException, only a log line remains and connector stays null.
	 */
	private void setupConnector(BluetoothDevice connectedDevice) {
		stopConnection();
		try {
			String emptyName = this.getString(R.string.unnamed_device);
			DeviceData data = new DeviceData(connectedDevice, emptyName);
			connector = new DeviceConnector(data, mHandler);
			connector.connect();
		} catch (IllegalArgumentException e) {
			Utils.log("setupConnector failed: " + e.getMessage());
		}
	}
	
	/**
	 * Acts only with Bluetooth on, no connector and a remembered device; Keepalive calls it on the
	 * Timer thread.
	 */
	public void reconnectLastDevice() {
		debugLog("Going to reconnect...");
		if(isAdapterReady()) {
			if(BaseActivity.connector == null) {
				if(lastDevice != null) {
					debugLog("Trying to reconnect automatically to " + lastDevice.getName());
					setupConnector(lastDevice);
				}
			}						
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:

			if (resultCode == Activity.RESULT_OK) {
				String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = btAdapter.getRemoteDevice(address);
				// A pick is ignored when a connector already exists or Bluetooth is off; otherwise
				// the device is remembered for later reconnects.
				if (isAdapterReady() && (connector == null)) {
					lastDevice = device;
					setupConnector(device);
				}
			}
			break;
			case REQUEST_ENABLE_BT:
				pendingRequestEnableBt = false;
				if (resultCode != Activity.RESULT_OK) {
					Utils.log("BT not enabled");
				}
				break;			
		}		
	}
	
	/**
	 * Runs on a background thread. It fetches a page, takes the first dotted-quad address in it,
	 * and when that differs from currentIp sends a dynamic DNS update with Basic authentication
	 * built from the stored credentials. The result is the address or "unknown", and onPostExecute
	 * logs it.
	 */
	class RequestTask extends AsyncTask<String, String, String>{
		private Context c;
		RequestTask(Context ctx) {
			this.c = ctx;
		}
		@SuppressWarnings({ "resource", "deprecation" })
		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = "empty";
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				// A non-200 response closes the body stream and becomes an IOException, which the
				// catch below maps to "unknown" like a network failure.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					
			        Pattern pattern = Pattern.compile(RequestTask.IPV4_REGEX);
			        Matcher matcher = pattern.matcher(responseString); 
			        
			         if(matcher.find()) { 
			        	 debugLog(matcher.group(1));
			        	 responseString = matcher.group(1);
			         } else {
			        	 responseString = "unknown";
			         }			        
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				responseString = "unknown";
			} catch (IOException e) {
				responseString = "unknown";
			}
			
			if(!responseString.equals("unknown")) {
				// Compared with the last reported address, so repeated checks without a change
				// send nothing.
				if(!currentIp.equals(responseString)) { // If IP has really changed		        	
					HttpClient httpclient1 = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			        String username = prefs.getString("noip_username", "not_set");
			        String password = prefs.getString("noip_password", "not_set");
			        String hostname = prefs.getString("noip_hostname", "not_set");
					// Unset credentials and host name default to not_set, and the update is still
					// sent.
					String updateUri = "https://dynupdate.no-ip.com/nic/update?hostname=" + hostname + "&myip=" + responseString;
					debugLog("Updating: " + updateUri);
					
					try {
						get.setURI(new URI(updateUri));
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
					get.setHeader("Host", "dynupdate.no-ip.com");
					get.setHeader("Authorization", getB64Auth(username, password));
					get.setHeader("User-Agent","IF2Droid Pro/1.0.0 support@app.example");
					try {
						HttpResponse response1 = httpclient1.execute(get);
						StatusLine statusLine1 = response1.getStatusLine();
						if(statusLine1.getStatusCode() == HttpStatus.SC_OK){
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							response1.getEntity().writeTo(out);
							out.close();
							String updateResponse = out.toString();
							debugLog(updateResponse);						
						} else{
							//Closes the connection.
							debugLog("Error... Throwing io exception: " + statusLine1.getReasonPhrase());
							response1.getEntity().getContent().close();
							throw new IOException(statusLine1.getReasonPhrase());
						}
					} catch (ClientProtocolException e) {
						debugLog("Error... catched ClientProtocolException");
					} catch (IOException e) {
						debugLog("Error... catched IOException");
					}
					// Set after the attempt whether or not the update succeeded, so the next check
					// sends again only after another change.
					currentIp = responseString; // Update IP
		        } 
			}
			return responseString;			
		}   

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        debugLog(result);
	    }
	    
	    public static final String IPV4_REGEX =
	            "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
	}
	
	/**
	 * Joins login and password with a colon and Base64-encodes them after "Basic "; NO_WRAP keeps
	 * the value on one line, as an HTTP header requires.
	 */
	private String getB64Auth (String login, String pass) {
	    String source=login+":"+pass;
	    String ret="Basic "+Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
	    return ret;
	}
	
	/**
	 * Holds the activity weakly so a pending message does not keep a destroyed screen alive; a
	 * message that arrives after the reference is cleared is dropped.
	 */
	protected static class BluetoothResponseHandler extends Handler {		
		private WeakReference<BaseActivity> mActivity;
		private String deviceName;
		public String getDeviceName() {
			return deviceName;
		}

		public BluetoothResponseHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		public void setTarget(BaseActivity target) {
			mActivity.clear();
			mActivity = new WeakReference<BaseActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {			
			BaseActivity activity = mActivity.get();
			if(activity != null) 
				switch (msg.what) {
				 

				case MESSAGE_STATE_CHANGE:

  					Utils.log("MESSAGE_STATE_CHANGE: " + msg.arg1);

  					ActionBar bar = activity.getSupportActionBar();

  					// msg.arg1 carries the connector state.
  					switch (msg.arg1) {
  					case DeviceConnector.STATE_CONNECTED:
  						bar.setSubtitle(MSG_CONNECTED);

  						if(switchProgMode != null) {
  							switchProgMode.setEnabled(true);
  							switchProgMode.setChecked(true);
  						}
  						break;
  					case DeviceConnector.STATE_CONNECTING:
  						bar.setSubtitle(MSG_CONNECTING);

  						break;
  					case DeviceConnector.STATE_NONE:
  						bar.setSubtitle(MSG_NOT_CONNECTED);
  						// Dropping the link stops and nulls the static connector, so isConnected
  						// turns false and a running LongQueryTask cancels itself at its next
  						// entry.
  						if (BaseActivity.connector != null) BaseActivity.connector.stop();
  						BaseActivity.connector = null;
  						activity.clearTerminal();
  						BaseActivity.status = "Ei bluetooth yhteytta.";
  						if(switchProgMode!=null) {
  							switchProgMode.setChecked(false);
  							switchProgMode.setEnabled(false);
  						}
  						break;
  					}
  					break;
  				case MESSAGE_WRITE:
  					break;
  				case MESSAGE_READ:
  					// msg.obj is expected to be the received line as a String.
  					String readMessage = (String) msg.obj;
  					if(readMessage != null) {
  						activity.appendLog(readMessage);
  						// status holds the last line received, so an identical repeated line is
  						// not parsed or checked for alarms again.
  						if(!status.equals(readMessage)) {
  							status = readMessage;
  							activity.parseMessage(readMessage);
  						  	activity.parseMessage2(readMessage);
  	  					}  
  					}
  					
  					break;
  				case MESSAGE_DEVICE_NAME:
  					activity.setDeviceName((String) msg.obj);
  					// Kept here so onResume of a later instance can show the name.
  					this.deviceName = (String) msg.obj;
  					break;
  				case MESSAGE_TOAST:
  					break;
  				}
		}
	};
	
	/**
	 * Each run starts a new RequestTask, because an AsyncTask instance can execute only once.
	 */
	class DynDNSUpdater extends TimerTask {
		private Context c = null;
		DynDNSUpdater(Context ctx) {
			this.c = ctx;
		}
		@Override
		public void run() {
			RequestTask task = new RequestTask(c);
			task.execute("http://ipcheck.example/ip.php");					
		}		
	}
	
	/**
	 * Each run reconnects when the link is down; it runs on the Timer thread.
	 */
	class Keepalive extends TimerTask {
		@Override
		public void run() {
			if(!isConnected()) {
				reconnectLastDevice();
			}
		}		
	}
	
	/**
	 * Sends its arrays in order, one every 300 ms, and on normal completion starts the next queued
	 * sequence or hides the progress dialog.
	 */
	public class LongQueryTask extends AsyncTask<byte[], Void, Void> {

	     @Override
	     protected Void doInBackground(byte []... params) {
	    	for(int i=0; i<params.length; i++) {
	    		// The connection is checked for each entry. On loss the task cancels itself with
	    		// interruption, so the sleep below throws and the loop ends; onPostExecute then
	    		// does not run, so the queue does not advance from here.
	    		if(isConnected()) {
	    			debugLog("Write: " + Arrays.toString(params[i]));
					write(params[i]);					
				}
				else {
					this.cancel(true);
				}
	    		try {
					// The pause follows every entry, null or not, giving the device time to react;
					// a 21-entry sequence takes about 6.3 s.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					debugLog("LongQueryTask was interrupted.");
					break;
				}
	    	} 
	       return null;
	     }

	     @Override
	     protected void onPreExecute() {
	     
	     }

	     @Override
	     protected void onProgressUpdate(Void... values) {
	         
	     }
	     
	     @Override
	     protected void onPostExecute(Void result) {
	    	 debugLog("Executed LongQueryTask");
	    	 // Chaining happens here on the UI thread; executeLongQuery replaces longQuery with
	    	 // the next task.
	    	 if(!executionQueue.isEmpty()) {
	    		 executeLongQuery((byte[][])executionQueue.remove());
	    	 } else {	    		 
	    		 hideProgress();	    		 
	    	 }
	    	 
	     }
	 }
	
	/**
	 * A running task is cancelled first, so a direct call cuts off the current sequence;
	 * executionQueue is kept and resumes only after a later task completes normally. Without a
	 * connection nothing is sent, and longQuery keeps the cancelled task.
	 */
	public void executeLongQuery(byte[]... params) {
		debugLog("Starting to send: " + Arrays.toString(params));
		if(longQuery != null)
			longQuery.cancel(true);
		if(isConnected()) {
			longQuery = new LongQueryTask();
			longQuery.execute(params);
		}
	}
	
	public void addExecutionQueue(byte[]... params) {
		// A cancelled task never runs onPostExecute, so it would not start the queue.
		if(longQuery == null || longQuery.getStatus() != AsyncTask.Status.RUNNING || longQuery.isCancelled()) {
			executeLongQuery(params);
		} else {			
			executionQueue.add(params);
		}
	}
	
	/**
	 * With an empty queue the running task is left alone; otherwise it is cancelled and the
	 * pending sequences are dropped.
	 */
	private void cancelQueue() {
		if(longQuery != null) {
			if(!executionQueue.isEmpty()) {
				longQuery.cancel(true);
				executionQueue.clear();
			}
		}
	}

	private void cancelLongQuery() {
		if(longQuery != null)
			longQuery.cancel(true);
		
	}
	
	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Writes only while debug is set, which follows the debug_enabled preference.
	 */
	public void debugLog(String msg) {
		if(debug) {
			Logger.getInstance().write(msg);
		}
	}
	
	/**
	 * A dialog that is already showing is reused with its old message, so only one progress dialog
	 * is on screen at a time; the user cannot dismiss it.
	 */
	public void showProgress(Activity ctx, String msg) {
		if(progress == null || !progress.isShowing() ) {
			progress = new ProgressDialog(ctx);
			progress.setCancelable(false);
			progress.setMessage(msg);
			progress.show();
		}
	}
	
	public void hideProgress()  {
		if(progress != null) {
			progress.dismiss();
		}
	}
	
	public void goProgrammingMode() {
		if(textViewGuiTerminal != null) {
			textViewGuiTerminal.setVisibility(View.GONE);			
		}
		programmingMode = true;
		if(switchProgMode != null)
			switchProgMode.setChecked(true);
	}
	
	/**
	 * Shows the GUI terminal and unchecks the switch; parseMessage calls it for automation, alarm
	 * and moving lines.
	 */
	public void goAutomationMode() {
		if(textViewGuiTerminal != null) {
			textViewGuiTerminal.setVisibility(View.VISIBLE);
		}
		programmingMode = false;
		if(switchProgMode != null)
			switchProgMode.setChecked(false);
	}
	
	/**
	 * Writes one array at once, outside LongQueryTask, so it is neither delayed nor queued and
	 * does not cancel a running sequence.
	 */
	public void sendCommand(byte[] c)
	{
		if(isConnected()) {			
			this.write(c);			
		}
	}
	
	/**
	 * Values captured from a manual-start line: place number, direction T or E, and event number,
	 * all kept as strings.
	 */
	public class ManualStart {
		private String placeMark;
		private String direction;
		private String manualEvent;
		
		ManualStart(String p, String d, String m) {
			placeMark = p;
			direction = d;
			manualEvent = m;
		}
		
		public String getPlaceMark() {
			return placeMark;
		}
		public void setPlaceMark(String placeMark) {
			this.placeMark = placeMark;
		}
		public String getDirection() {
			return direction;
		}
		public void setDirection(String direction) {
			this.direction = direction;
		}
		public String getManualEvent() {
			return manualEvent;
		}
		public void setManualEvent(String manualEvent) {
			this.manualEvent = manualEvent;
		}
	}
}

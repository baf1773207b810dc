/*
 * Main screen: buttons send one-byte commands to the connected device, and incoming text is shown
 * and collected. onCreate sets default preferences and the shared connection status texts, then
 * re-points the static handler at this instance. The menu chooses a device through
 * DeviceListActivity or asks for Bluetooth to be enabled, and onActivityResult builds a
 * DeviceConnector that reports to the handler. The handler updates the action bar subtitle on
 * state changes, and appends read text to the terminal and to buffer.
 */
package fi.almedex.android.if2droid.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.almedex.android.if2droid.Const;
import fi.almedex.android.if2droid.DeviceData;
import fi.almedex.android.if2droid.R;
import fi.almedex.android.if2droid.Utils;
import fi.almedex.android.if2droid.bluetooth.DeviceConnector;
import fi.almedex.android.if2droid.bluetooth.DeviceListActivity;

import java.lang.ref.WeakReference;

/**
 * Primary activity with buttons that send single-byte commands to the Bluetooth device. GUI event handling methods are added as attributes in
 * the widget layout XML file.
 */
public final class DeviceControlActivity extends BaseActivity {

	/**
	 * Static, so the handler outlives a recreated activity. onCreate re-points the handler at the
	 * new instance. The connection is BaseActivity's.
	 */
	private static BluetoothResponseHandler mHandler;
	/**
	 * Collects every message read from the device so the share menu can send it. The terminal
	 * shows only the latest message.
	 */
	protected StringBuffer buffer;
	private TextView terminal;
	/**
	 * Written to the saved state under DEVICE_NAME; onCreate reads that key back.
	 */
	private String deviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With false, defaults are written only the first time and existing user settings are
		// kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings_activity, false);
		if (mHandler == null) {
			mHandler = new BluetoothResponseHandler(this);
		} else {
			mHandler.setTarget(this);
		}
		// These texts must be set before the subtitle is set a few lines below and before the
		// handler reports a state change.
		MSG_NOT_CONNECTED = getString(R.string.msg_not_connected);
		MSG_CONNECTING = getString(R.string.msg_connecting);
		MSG_CONNECTED = getString(R.string.msg_connected);
		setContentView(R.layout.activity_main);
		// The saved name is restored only when the activity is recreated while a link is up.
		// Otherwise the subtitle shows the not-connected text.
		if (isConnected() && (savedInstanceState != null)) {
			setDeviceName(savedInstanceState.getString(DEVICE_NAME));
		} else {
			getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
		}
		terminal = (TextView) findViewById(R.id.textview_term);
		buffer = new StringBuffer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DEVICE_NAME, deviceName);
	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens the device list when Bluetooth is ready. Returning false stops the
		// search UI from showing.
		if (super.isAdapterReady()) {
			startDeviceListActivity();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.device_control_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent serverIntent = null;
		switch (item.getItemId()) {
			// One menu item toggles: it disconnects when connected and picks a device when not. If
			// Bluetooth is off, it asks the system to enable it.
			case R.id.menu_search:
				if (super.isAdapterReady()) {
					if (isConnected()) {
						stopConnection();
					} else {
						startDeviceListActivity();
					}
				} else {
					// REQUEST_ENABLE_BT comes back in onActivityResult, which clears
					// pendingRequestEnableBt.
					serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(serverIntent, REQUEST_ENABLE_BT);
				}
				break;
			case R.id.menu_clear:
				// Only the collected text is reset; the terminal keeps its current text.
				if (buffer != null) {
					buffer = new StringBuffer();
				}
				break;
			case R.id.menu_send:
				if (buffer != null) {
					// Sharing is skipped while nothing has been collected.
					if (buffer.length() > 0) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
						startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
					}
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Maps the stored preference, which holds backslash sequences as literal text, to real control
	 * characters. For example the four characters \r\n become CR LF, and any other value gives an
	 * empty ending.
	 */
	private String getCommandEnding() {
		String ending = Utils.getPrefence(this, getString(R.string.pref_command_ending));
		if (ending.equals("\\r\\n")) {
			ending = "\r\n";
		} else if (ending.equals("\\n")) {
			ending = "\n";
		} else if (ending.equals("\\r")) {
			ending = "\r";
		} else {
			ending = "";
		}
		return ending;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// device selected from the device list
			case REQUEST_CONNECT_DEVICE:
				// The chosen address is turned into a device. A connection starts only if
				// Bluetooth is ready and no connector exists yet.
				if (resultCode == RESULT_OK) {
					String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					BluetoothDevice device = btAdapter.getRemoteDevice(address);
					if (super.isAdapterReady() && (connector == null)) {
						setupConnector(device);
					}
				}
				break;
			// result of the Bluetooth enable request
			case REQUEST_ENABLE_BT:
				pendingRequestEnableBt = false;
				// A refusal is only logged; nothing else reacts to it.
				if (resultCode != RESULT_OK) {
					Utils.log("BT not enabled");
				}
				break;
		}
	}

	/**
	 * Ends any current connection first, then creates a connector that reports to the static
	 * handler and connects. The resource string serves as the name for a device without one. An
	 * IllegalArgumentException is only logged.
	 */
	private void setupConnector(BluetoothDevice connectedDevice) {
		stopConnection();
		try {
			String emptyName = getString(R.string.unnamed_device);
			DeviceData data = new DeviceData(connectedDevice, emptyName);
			connector = new DeviceConnector(data, mHandler);
			connector.connect();
		} catch (IllegalArgumentException e) {
			Utils.log("setupConnector failed: " + e.getMessage());
		}
	}

	/**
	 * Maps the pressed button's id to one command byte. The byte is sent only while connected;
	 * otherwise the press is dropped.
	 */
	public void sendCommand(View view) {
		byte[] send;
		int id = view.getId();
		send = new byte[1];
		switch (id) {
			case R.id.button_f:
				send[0] = Const.CODE_F;
				break;
			case R.id.button_multiply:
				send[0] = Const.CODE_MULTIPLY;
				break;
			case R.id.button_plus:
				send[0] = Const.CODE_PLUS;
				break;
			case R.id.button_sum:
				send[0] = Const.CODE_SUM;
				break;
			case R.id.button_perc:
				send[0] = Const.CODE_PERC;
				break;
			case R.id.button_div:
				send[0] = Const.CODE_DIV;
				break;
			case R.id.button_minus:
				send[0] = Const.CODE_MINUS;
				break;
			case R.id.button_one:
				send[0] = Const.CODE_ONE;
				break;
			case R.id.button_7:
				send[0] = Const.CODE_7;
				break;
			case R.id.button_8:
				send[0] = Const.CODE_8;
				break;
			case R.id.button_9:
				send[0] = Const.CODE_9;
				break;
			case R.id.button_two:
				send[0] = Const.CODE_TWO;
				break;
			case R.id.button_4:
				send[0] = Const.CODE_4;
				break;
			case R.id.button_5:
				send[0] = Const.CODE_5;
				break;
			case R.id.button_6:
				send[0] = Const.CODE_6;
				break;
			case R.id.button_three:
				send[0] = Const.CODE_THREE;
				break;
			case R.id.button_1:
				send[0] = Const.CODE_1;
				break;
			case R.id.button_2:
				send[0] = Const.CODE_2;
				break;
			case R.id.button_3:
				send[0] = Const.CODE_3;
				break;
			case R.id.button_up:
				send[0] = Const.CODE_UP;
				break;
			case R.id.button_0:
				send[0] = Const.CODE_0;
				break;
			case R.id.button_clr:
				send[0] = Const.CODE_CLR;
				break;
			case R.id.button_opc:
				send[0] = Const.CODE_OPC;
				break;
			case R.id.button_down:
				send[0] = Const.CODE_DOWN;
				break;
		}
		if (isConnected())
			sendCommand(send);
	}

	/**
	 * setText replaces the terminal text with the newest message, while append keeps the whole
	 * history in buffer.
	 */
	void appendLog(String message) {
		terminal.setText(message);
		buffer.append(message);
	}

	public void clearTerminal() {
		terminal.setText("");
	}

	private static class BluetoothResponseHandler extends Handler {

		/**
		 * A weak reference, so the handler does not keep a destroyed activity alive. Messages that
		 * arrive after the activity is gone are ignored.
		 */
		private WeakReference<DeviceControlActivity> mActivity;

		public BluetoothResponseHandler(DeviceControlActivity activity) {
			mActivity = new WeakReference<DeviceControlActivity>(activity);
		}

		/**
		 * Drops the old target and points the handler at the recreated activity.
		 */
		public void setTarget(DeviceControlActivity target) {
			mActivity.clear();
			mActivity = new WeakReference<DeviceControlActivity>(target);
		}

		public void handleMessage(Message msg) {

			DeviceControlActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
					// connection state changed
					case MESSAGE_STATE_CHANGE:
						Utils.log("MESSAGE_STATE_CHANGE: " + msg.arg1);
						final ActionBar bar = activity.getSupportActionBar();
						// A disconnect clears the terminal but keeps the buffer.
						switch (msg.arg1) {
							case DeviceConnector.STATE_CONNECTED:
								bar.setSubtitle(MSG_CONNECTED);
								break;
							case DeviceConnector.STATE_CONNECTING:
								bar.setSubtitle(MSG_CONNECTING);
								break;
							case DeviceConnector.STATE_NONE:
								bar.setSubtitle(MSG_NOT_CONNECTED);
								activity.clearTerminal();
								break;
						}
						break;
					// data read from the device
					case MESSAGE_READ:
						// The read text arrives as a String in obj; a null obj is ignored.
						final String readMessage = (String) msg.obj;
						if (readMessage != null) {
							activity.appendLog(readMessage);
						}
						break;
					// device name received
					case MESSAGE_DEVICE_NAME:
						// The connector reports the device's name, which becomes the action bar
						// subtitle.
						activity.setDeviceName((String) msg.obj);
						break;
				}
			}
		}
	};
}

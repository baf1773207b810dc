/*
 * Lets the user run device functions by hand from five panels: motor, fill, mixing, outlet and
 * switch. Only one panel is shown at a time, and the next/previous buttons cycle through them.
 * Pressing a start or direction button tints it green and starts a KeepSendingTask, which keeps
 * writing that button's commands over the Bluetooth connection. Pressing a stop button cancels
 * that task and writes its own commands once. The touch listener and onPause share senderTask, and
 * the menu handles the connection, the text buffer, sharing the debug log and settings.
 */
package fi.almedex.android.if2droid.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import fi.almedex.android.if2droid.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

public class ManualControlActivity extends BaseActivity {
		
		
		private Button buttonMotorForward;
		private Button buttonMotorBack;
		private Button buttonMotorStop;
		private Button buttonFillStart;
		private Button buttonFillStop;
		private Button buttonMixingStart;
		private Button buttonMixingStop;
		private Button buttonOutletOpen;
		private Button buttonOutletClose;
		private Button buttonOutletStop;

		private Button buttonSwitchOut;
		private Button buttonSwitchIn;
		private Button buttonSwitchStop;

		/**
		 * The panel now shown; its id must be one of manualControls or switching panels does
		 * nothing.
		 */
		private LinearLayout currentLayout;
		private LinearLayout nextLayout;
		/**
		 * The one repeating sender: execute replaces it, while cancel and onPause stop it.
		 */
		private KeepSendingTask senderTask = null;
		
		/**
		 * Panel order for next/previous cycling, which wraps around at both ends.
		 */
		LinkedList<Integer> manualControls = new LinkedList<Integer>(Arrays.asList(
				R.id.layout_motor, R.id.layout_fill, R.id.layout_mixing, R.id.layout_outlet, R.id.layout_switch));

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager.setDefaultValues(this, R.xml.settings_activity, false);
			
			// Reuses an existing response handler by pointing it at this activity, instead of
			// building a second one.
			if (mHandler == null) {
				mHandler = new BluetoothResponseHandler(this);
			} else {
				mHandler.setTarget(this);
			}
			setContentView(R.layout.activity_manual_control);
			
			if (isConnected()) {
				setDeviceName(mHandler.getDeviceName());
			} else {
				getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
			}

			// Panel cycling starts from the motor panel.
			currentLayout = (LinearLayout) findViewById(R.id.layout_motor);
			
			buttonMotorBack = (Button) findViewById(R.id.button_motor_back);
			buttonMotorForward = (Button) findViewById(R.id.button_motor_forward);
			buttonMotorStop = (Button) findViewById(R.id.button_motor_stop);
			
			buttonFillStart = (Button) findViewById(R.id.button_fill_start);
			buttonFillStop = (Button) findViewById(R.id.button_fill_stop);

			buttonMixingStart = (Button) findViewById(R.id.button_mixing_start);
			buttonMixingStop = (Button) findViewById(R.id.button_mixing_stop);
			
			buttonOutletOpen = (Button) findViewById(R.id.button_outlet_open);
			buttonOutletClose = (Button) findViewById(R.id.button_outlet_close);
			buttonOutletStop = (Button) findViewById(R.id.button_outlet_stop);
			
			buttonSwitchOut = (Button) findViewById(R.id.button_switch_out);
			buttonSwitchIn = (Button) findViewById(R.id.button_switch_in);
			buttonSwitchStop = (Button) findViewById(R.id.button_switch_stop);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The debug view is made visible only when the preference is on.
			debug = prefs.getBoolean("debug_enabled", false);
			
			if (debug) { 
				debugview = (TextView) findViewById(R.id.textview_debugview);
				debugview.setVisibility(View.VISIBLE);
			}
			
			// One listener serves all thirteen buttons and tells them apart by view id.
			TouchListener touchListener = new TouchListener();
			
			buttonMotorForward.setOnTouchListener(touchListener);
			buttonMotorBack.setOnTouchListener(touchListener);
			buttonMotorStop.setOnTouchListener(touchListener);
			
			buttonFillStart.setOnTouchListener(touchListener);
			buttonFillStop.setOnTouchListener(touchListener);
			
			buttonMixingStart.setOnTouchListener(touchListener);
			buttonMixingStop.setOnTouchListener(touchListener);

			buttonOutletOpen.setOnTouchListener(touchListener);
			buttonOutletClose.setOnTouchListener(touchListener);
			buttonOutletStop.setOnTouchListener(touchListener);

			buttonSwitchOut.setOnTouchListener(touchListener);
			buttonSwitchIn.setOnTouchListener(touchListener);
			buttonSwitchStop.setOnTouchListener(touchListener);
			
			// Do not turn off screen while using this activity.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		/**
		 * Finds the index of the shown panel, hides it, and shows the panel at index plus offset
		 * modulo the list size. For example, from index 4 going next gives (4+1)%5 = 0, the motor
		 * panel. A view that is neither button gives offset 0, so the same panel is hidden and
		 * shown again.
		 */
		public void switchManualControlLayout(View v) {
			int offset = 0;
			if (v.getId() == R.id.button_manual_control_next) {
				offset = 1;
			} else if (v.getId() == R.id.button_manual_control_previous) {
				offset = -1;
			}
			int id = currentLayout.getId();
			for (int i = 0; i < manualControls.size(); i++) {
				if (id == manualControls.get(i)) {
					// Java's % keeps the sign, so (0-1)%5 would be -1; moving i to the size turns
					// it into (5-1)%5 = 4, the last panel.
					if (i == 0 && offset == -1) {
						i = manualControls.size();
					} 
					currentLayout.setVisibility(View.GONE);
					currentLayout = (LinearLayout) findViewById(manualControls.get((i+offset) % manualControls. size()));
					currentLayout.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		
		@Override
	    public synchronized void onPause() {
	        super.onPause();
	        if (senderTask!= null)
	        	senderTask.cancel(true);
	    }
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retValue = true;
			switch (item.getItemId()) {

			// Disconnects when connected and otherwise opens the device list; if the adapter is
			// not ready, it asks the system to turn Bluetooth on instead.
			case R.id.menu_search:
				if (super.isAdapterReady()) {
					if (isConnected()){
						stopConnection();
					} else {
						startDeviceListActivity();
					}
				} else {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
				break;
			case R.id.menu_clear:
				// The buffer is replaced only if it already exists.
				if (buffer != null)
					buffer = new StringBuffer();
				break;
			case R.id.menu_send:
				
				// The debug stream is closed first so the log file is complete before debuglog.txt
				// is shared through a chooser; nothing happens when no debug stream is open.
				if (debugOs != null) {
					try {
						debugOs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					File file = new File(getExternalCacheDir(), "debuglog.txt");
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, "Email:"));
				}
				break;
			case R.id.menu_settings:
				// Launch Preference activity
				Intent intentSettings = new Intent(ManualControlActivity.this,
						SettingsActivity.class);
				startActivity(intentSettings);
				break;
			default: 
				retValue = super.onOptionsItemSelected(item);
				break;
			}
			return retValue;
		}
		
		/**
		 * Writes each command with 100 ms between them, waits 4000 ms, and repeats while
		 * connected. With three commands, the writes fall at 0, 100 and 200 ms, and each cycle
		 * lasts 300 + 4000 = 4300 ms. cancel(true) interrupts the worker thread, so the task ends
		 * at its next sleep by returning null.
		 */
		private class KeepSendingTask extends AsyncTask<byte[], Void, String> { 
			@Override
			protected String doInBackground(byte[]... params) {
				while(true) {
					if (isConnected()){
						for (int i = 0; i < params.length; i++) {
							if (isConnected()) {
								write(params[i]);
							} else {
								// When the link drops mid-cycle, this interrupts the task's own
								// thread, and the sleep just below then throws and ends the task.
								this.cancel(true);
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return null;
							}
						}
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							return null;
						}
					} else {
						return null;
					}
				}
			}
			
			@Override
			protected void onPreExecute() { }

			@Override
			protected void onProgressUpdate(Void... values) { }
			
			/**
			 * This runs only when the task ends without being cancelled, which is when the
			 * connection was found closed.
			 */
			@Override
			protected void onPostExecute(String result) { 
				System.out.println("Executed KeepSending");
				
			}
		}
		
		private class TouchListener implements View.OnTouchListener {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int id = v.getId();
				System.out.println(event.toString());
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					switch(id) {
					case R.id.button_motor_back:
						System.out.println("Motor back pressed");
						// Clearing every tint before tinting the pressed button keeps at most one
						// button green.
						resetColorFilters();
						buttonMotorBack.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						execute();
						break;
					case R.id.button_motor_forward:
						System.out.println("Motor forward pressed");
						resetColorFilters();
						buttonMotorForward.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						execute();
						break;
					case R.id.button_motor_stop:
						System.out.println("Motor stop pressed");
						// The repeating task is stopped before the single stop send.
						cancel();
						resetColorFilters();
						sendOnce();
						break;
					case R.id.button_outlet_open:
						System.out.println("Outlet open pressed");
						resetColorFilters();
						buttonOutletOpen.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						execute(new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_outlet_close:
						System.out.println("Outlet close pressed");
						resetColorFilters();
						buttonOutletClose.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						cancel();
						execute(new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_outlet_stop:
						System.out.println("Outlet stop pressed");
						resetColorFilters();
						cancel();
						sendOnce(new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_switch_out:
						System.out.println("Switch out pressed");
						resetColorFilters();
						buttonSwitchOut.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						execute(new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_switch_in:
						resetColorFilters();
						buttonSwitchIn.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						System.out.println("Switch in pressed");
						execute(new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_switch_stop:
						System.out.println("Switch stop pressed");
						resetColorFilters();
						cancel();
						sendOnce(new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_fill_start:
						System.out.println("Fill start pressed");
						resetColorFilters();
						buttonFillStart.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						execute(new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_fill_stop:
						System.out.println("Fill stop pressed");
						resetColorFilters();
						cancel();
						sendOnce(new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_mixing_start:
						System.out.println("Mixing start pressed");
						resetColorFilters();
						buttonMixingStart.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
						execute(new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					case R.id.button_mixing_stop:
						System.out.println("Mixing stop pressed");
						resetColorFilters();
						cancel();
						sendOnce(new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]);
						break;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				return false;
			}
			
			/**
			 * Clears only the start and direction buttons, since stop buttons are never tinted.
			 */
			private void resetColorFilters() {
				buttonSwitchIn.getBackground().clearColorFilter();
				buttonSwitchOut.getBackground().clearColorFilter();
				
				buttonOutletClose.getBackground().clearColorFilter();
				buttonOutletOpen.getBackground().clearColorFilter();
				
				buttonMixingStart.getBackground().clearColorFilter();
				buttonFillStart.getBackground().clearColorFilter();
				
				buttonMotorBack.getBackground().clearColorFilter();
				buttonMotorForward.getBackground().clearColorFilter();
			}
			
			/**
			 * Cancels any running sender before starting a new one. Cancelling is asynchronous, so
			 * the old task stops only at its next sleep. When not connected, the old task is still
			 * cancelled, no new one starts, and senderTask keeps the cancelled task.
			 */
			private void execute(byte[]... commands) {
				if (senderTask != null)
					senderTask.cancel(true);
				if (isConnected()){
					senderTask = new KeepSendingTask();
					senderTask.execute(commands);
				}
			}
			
			private void cancel() {
				if (senderTask != null)
					senderTask.cancel(true);
			}
			
			/**
			 * Writes every command right away on the calling thread, with no delay between them,
			 * and does nothing when not connected.
			 */
			private void sendOnce(byte[]... commands) {
				if (isConnected()) {
					for (int i = 0; i < commands.length; i++) {
						write(commands[i]);
					}
				}
			}
		}
	}

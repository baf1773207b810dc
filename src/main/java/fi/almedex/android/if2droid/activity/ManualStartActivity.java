/*
 * Starts a manual run. If connected when created, it shows a progress dialog that can't be
 * dismissed and starts WaitForData, which polls the inherited manualStart field for up to 10 s.
 * When polling ends, updateView copies the place mark, direction and event into the form and
 * closes the dialog. The buttons send command sequences with executeLongQuery; the start button
 * builds its sequence from the form and then closes the screen.
 */
package fi.almedex.android.if2droid.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import fi.almedex.android.if2droid.R;

public class ManualStartActivity extends BaseActivity {
	private Button buttonEmptyFeedMem;
	private Button buttonStopFeeding;
	private EditText editNextPlace;
	private EditText editEvent;
	private RadioButton radioForward;
	private RadioButton radioBack;
	private Button buttonStartManually;
	/**
	 * The poll task; any earlier one is cancelled before a new one starts.
	 */
	private WaitForData pendingData;
	private ProgressDialog prDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mHandler == null) {
			mHandler = new BluetoothResponseHandler(this);
		} else {
			mHandler.setTarget(this);
		}
		setContentView(R.layout.activity_manual_start);
		if (isConnected()) {
			setDeviceName(mHandler.getDeviceName());
		} else {
			getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
		}
		
		buttonEmptyFeedMem = (Button) findViewById(R.id.button_empty_feed_memory);
		buttonStopFeeding = (Button) findViewById(R.id.button_stop_feeding);
		editNextPlace = (EditText) findViewById(R.id.edittext_place_mark);
		radioBack = (RadioButton) findViewById(R.id.radio_back);
		radioForward = (RadioButton) findViewById(R.id.radio_forward);
		editEvent = (EditText) findViewById(R.id.edittext_manual_event);
		buttonStartManually = (Button) findViewById(R.id.button_start_manually);
		
		if (isConnected()) {
			prDialog = new ProgressDialog(this);
			prDialog.setCancelable(false); 
			prDialog.setMessage("");
	
			prDialog.show();
			
			if (pendingData == null) {
				pendingData = new WaitForData();
				pendingData.execute();
			} else { 
				pendingData.cancel(true);
				pendingData = new WaitForData();
				pendingData.execute();
			}
		} else {
			showToast("Ei yhteyttä. Muodosta ensin Bluetooth yhteys.");
		}
	}
	
	/**
	 * Click handler shared by the buttons; a null view is ignored.
	 */
	public void handleButtonPressed(View v) {
		if (v != null) { 
			int id = v.getId();
			switch (id) {
			case R.id.button_empty_feed_memory:
				if (isConnected()) {
					// After sending, the UI thread pauses 500 ms before the confirmation toast.
					executeLongQuery(new byte[][] { new byte[]{},
							new byte[]{}, new byte[]{} });
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showToast("Rehumuisti nollattu.");
				} else {
					showToast("");
				}
				break;
			case R.id.button_stop_feeding:
				if (isConnected()) {
					// The stop sequence has two commands and is followed by a 300 ms pause.
					executeLongQuery(new byte[][] { new byte[]{},
							new byte[]{} });
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showToast("Ruokinta keskeytetty.");
				} else {
					showToast("");
				}
				break;
			case R.id.button_start_manually:
				// Sends only when data has arrived and the link is up. The direction check picks a
				// six-element sequence, with the event fourth, or a seven-element one, with the
				// event fifth; the place mark is second in both. finish runs whether or not
				// anything was sent.
				if (manualStart != null && isConnected()) {
					if ((radioBack.isChecked() && manualStart.getDirection().equals(""))
							|| (radioForward.isChecked() && manualStart
									.getDirection().equals(""))) {
						executeLongQuery(new byte[][] { new byte[]{},
								editNextPlace.getText().toString().getBytes(), new byte[]{},
								editEvent.getText().toString().getBytes(), new byte[]{}, new byte[]{} });
					} else {
						executeLongQuery(new byte[][] { new byte[]{},
								editNextPlace.getText().toString().getBytes(), new byte[]{}, new byte[]{},
								editEvent.getText().toString().getBytes(),
								new byte[]{}, new byte[]{} });
					}
				}
				finish();
				break;
			}
		}
	}
	
	 /**
	  * The dialog is cancelled whether or not data arrived, so a timeout still releases the
	  * screen.
	  */
	 private void updateView(boolean success) {
		if (manualStart != null) {
			editNextPlace.setText(manualStart.getPlaceMark());
			String dir = manualStart.getDirection();
			if (dir.equals("")) {
				radioBack.setChecked(true);
			} else if (dir.equals("")) {
				radioForward.setChecked(true);
			}
			editEvent.setText(manualStart.getManualEvent());
		}
		if (prDialog != null) {
			prDialog.cancel();
		}
	}
	
	/**
	 * Checks every 150 ms for about 10000 ms, roughly 67 checks. It returns 1 as soon as
	 * manualStart is set, or 0 on timeout.
	 */
	private class WaitForData extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			long startTime = System.currentTimeMillis();
			long checkTime = System.currentTimeMillis();
			while ((checkTime - startTime) < 10000) {
				if (manualStart != null) {
					return 1;
				} else {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) { }
					checkTime = System.currentTimeMillis();
				}
			}
			return 0;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected void onProgressUpdate(Void... values) {	}
		
		/**
		 * Runs on the UI thread, which lets updateView touch the views.
		 */
		@Override
		protected void onPostExecute(Integer success) { 
			updateView(success == 1);
		}
	}
}

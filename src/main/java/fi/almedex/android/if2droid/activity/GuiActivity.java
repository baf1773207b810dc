/*
 * Main screen for the connected feeder. onCreate points the shared handler at this activity, hides
 * the event and amount tables, sets up the programming-mode switch and the debug log, and on first
 * use opens DbHelper to seed lastTotalSumUpdate from the newest stored timestamp. Each onResume
 * checks the licence and shows the trial dialog when it fails, resyncs the switch, restores the
 * progress dialog of a running long query and repaints rows from the cached amountQueue and
 * eventQueue. Buttons toggle the two tables and query the device, or open EventActivity or
 * AmountActivity with the number of the pressed row.
 */
package fi.almedex.android.if2droid.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.almedex.android.if2droid.Amount;
import fi.almedex.android.if2droid.Const;
import fi.almedex.android.if2droid.DbHelper;
import fi.almedex.android.if2droid.FeedingEvent;
import fi.almedex.android.if2droid.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class GuiActivity extends BaseActivity{
	
	private ScrollView tableEvents,scrollEvents, tableAmounts;
	private Button buttonEvents, buttonAmounts, buttonManualControl, buttonManualStart;
	private PendingIntent alarmIntent;
	private AlarmManager alarmMgr;
	
	/**
	 * Setup activity view, reference to layout controls etc.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (mHandler==null){
        	mHandler = new BluetoothResponseHandler(this);    
       	}else{
       		mHandler.setTarget(this);
       	}
		
		setContentView(R.layout.activity_gui);
		
		if (isConnected()){
				setDeviceName(mHandler.getDeviceName());
		}else{
			getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED); 
		}
		
		// Assign GUI triggers
		buttonEvents = (Button) findViewById(R.id.button_events);
		buttonAmounts = (Button) findViewById(R.id.button_amounts);
		tableEvents = (ScrollView) findViewById(R.id.layout_events);
		buttonManualControl = (Button) findViewById(R.id.button_manual_run);
		buttonManualStart = (Button) findViewById(R.id.button_manual_start);
		// Both tables start hidden; toggleVisible shows at most one at a time.
		tableEvents.setVisibility(View.GONE);
		tableAmounts = (ScrollView) findViewById(R.id.layout_amounts);
		tableAmounts.setVisibility(View.GONE);
		
		// Place holder for everything receiving from IF2
		textViewGuiTerminal = (TextView) findViewById(R.id.textview_gui_term);
		
		// Programming mode toggle switch
		switchProgMode = (ToggleButton) findViewById(R.id.switch_programming_mode);
		
		View switchView = findViewById(R.id.switch_programming_mode);		
		// Called here with the switch view; toggleVisible calls it with null.
		toggleProgrammingModeSwitch(switchView);
		
		initDebugLog();
		// Ten zeros are kept when db already exists, since only the first creation reads the
		// table.
		lastTotalSumUpdate = new long[] {0,0,0,0,0,0,0,0,0,0};
		if(db == null){
			db = new DbHelper(this);
			SQLiteDatabase readable = db.getReadableDatabase();
			// Descending order with limit "1" returns only the newest timestamp, or no row when
			// the table is empty.
			Cursor result = readable.query(FeedAmountContract.FeedAmount.TABLE_NAME,
					new String[] {FeedAmountContract.FeedAmount.COLUMN_NAME_TIMESTAMP},
					null,
					null,
					null,
					null,
					FeedAmountContract.FeedAmount.COLUMN_NAME_TIMESTAMP + " DESC",
					"1");
			debugLog("Instantiated db.");
			
			long lastId = 0;
            if(result.moveToFirst()){
            	// Read as seconds since the epoch: with now = 1000 and a stored 940, the log says
            	// "60 ago".
            	lastId = result.getInt(0);  
            	long now = System.currentTimeMillis() / 1000;
            	debugLog("Last db item " + (now - lastId) + " ago.");
            }
            
            // Every slot gets the same value, which is 0 when the table had no rows.
            lastTotalSumUpdate = new long[] {lastId,lastId,lastId,lastId,lastId,lastId,lastId,lastId,lastId,lastId};
            result.close();
            readable.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DEVICE_NAME, deviceName);
	}

	@Override
	public boolean onSearchRequested() {
		
		// The search key opens the device list only when the adapter is ready; otherwise it does
		// nothing.
		if(super.isAdapterReady()){
			startDeviceListActivity();
		}
		
		// Don't show the default search
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.device_control_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search item acts as a connect/disconnect toggle, and when the adapter is not ready
		// it asks the system to enable Bluetooth, with the answer arriving under
		// REQUEST_ENABLE_BT.
		switch (item.getItemId()) {
		case R.id.menu_search:
			if (super.isAdapterReady()) {
				if(isConnected()){
					stopConnection();
				}else{
					startDeviceListActivity();
				}
			}
			else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			break;
		case R.id.menu_clear:
			// Clearing only re-initialises the log when its stream is already open.
			if (debugOs != null){
	    		
	    		initDebugLog();
	    		
	        }
			break;

		case R.id.menu_send:
			// Shares debuglog.txt from the external cache directory through a chooser as a
			// plain-text attachment.
			File file = new File(this.getExternalCacheDir(),"debuglog.txt");
			Uri uri = Uri.fromFile(file);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(i, "Email:"));
			break;
			
		case R.id.menu_settings:
			Intent intentSettings = new Intent(this, SettingsActivity.class);
			startActivity(intentSettings);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * This method checks current lisence name and key and compares them
	 * 
	 * @return	true if key and name are correct, false otherwise.
	 */
	private boolean hasValidLisence(){
		boolean valid = false;
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(this);
		
		// Missing preferences fall back to defaults; the default key is not 12 characters long, so
		// it is always rejected.
		String name = prefs.getString("lisence_name", "no_name");
		String key = prefs.getString("lisence_key", "no_key");
		
		debugLog("Checking lisence. Name: " + name);
		
		// If MD5 is unavailable, md stays null, the check is skipped and the licence counts as
		// invalid.
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		}
		String nameAndSalt = name + "|if2droidprolisenssi";
		
		// A valid key is 12 hex characters, i.e. 6 bytes, compared with the first 6 bytes of the
		// MD5 of the lowercased name plus a fixed suffix, so letter case in the name does not
		// matter.
		if(key.length() == 12 && md != null){
			md.update(nameAndSalt.toLowerCase().getBytes());		
			byte[] checksum = md.digest();
			byte[] fromStr = hexStringToByteArray(key);
			int i = 0;
			valid = true;
			
			// Key must match the first 6 bytes of the digest
			for(i = 0; i < 6;i++){
				if(checksum[i] != fromStr[i]){
					valid = false;
					break;
				}
			}
		}	
		
		return valid;
	}
	
	/**
	 * Precondition: an even number of hex digits. Each pair becomes one byte, high digit first:
	 * "1f" gives (1 << 4) + 15 = 31.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		
		// The licence is checked on every resume, including returns from the settings and licence
		// screens.
		if(!hasValidLisence()){		
			showLisenceDialog(this);
		}else{
			showToast("Lisenssikoodi oikein.");
		}
		
		// Sync programming mode toggle switch value
		// to programmingMode value. For some reason
		// it gets messed after returning from settings
		// activity.
		if(switchProgMode != null && programmingMode && isConnected()){
			switchProgMode.setEnabled(true);
			switchProgMode.setChecked(true);
		}else if(switchProgMode != null && !programmingMode && isConnected()){
			switchProgMode.setEnabled(true);
			switchProgMode.setChecked(false);
		}else if(switchProgMode != null && !isConnected()){
			switchProgMode.setEnabled(true);
			switchProgMode.setChecked(false);
		}
		
		// If went to settings during longQuery, restore progress dialog
		if(longQuery != null && longQuery.getStatus() == AsyncTask.Status.RUNNING){
			showProgress(this, "Odota hetki...");			
		}
		
		// Refresh views from cached amounts and events
		Iterator<Amount> it = amountQueue.values().iterator();
		while(it.hasNext()){
			updateAmountGuiView(it.next());
		}
		
		Iterator<FeedingEvent> it2 = eventQueue.values().iterator();
		while(it2.hasNext()){
			updateEventGuiView(it2.next());
		}
		
		
	}
	
	void showLisenceDialog(Context ctx){
		
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
			// set title
			alertDialogBuilder.setTitle(getString(R.string.dialog_title));
		 
			String continueString = "Jatka";
			boolean trialEnd = false;
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// A stored 0 marks the first run; the current time is then saved and counting starts
			// at zero, so the dialog shows 10 days.
			Long installTime = prefs.getLong("install_time",0);
			
			long usedTime = System.currentTimeMillis() - installTime;
			
			// First run: store install time
			if(installTime == 0){
				trialEnd = false;
				usedTime = 0;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("install_time", System.currentTimeMillis());
				editor.commit();
			}else if(usedTime > 10 * 24 * 3600 * 1000){
				trialEnd = true;				
			}		
			
			// Used days are rounded up: 2.5 days used gives 10 - 3 = 7. After the trial ends the
			// value becomes 0 or negative.
			int daysToGo = 10 - (int)Math.ceil((usedTime * 1.0 / (24 * 3600 * 1000)));
			
			alertDialogBuilder
			.setMessage("Tämä on IF2Droid Pro kokeiluversio. Sinulla on vielä " + daysToGo + " päivää jäljellä.\n\nTäysversion hinta on X EUR. Tilaa lisenssi lähettämällä sähköpostia osoitteeseen orders@mail.example tai soittamalla numeroon xyz.");
		 
			
			// After the trial, the positive button opens LisenceActivity; during the trial it only
			// closes the dialog. "Lopeta" always finishes this activity.
			if(trialEnd){
				continueString = "Lisenssi";
				alertDialogBuilder.setPositiveButton(continueString,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent intentLisence = new Intent(ctx, LisenceActivity.class);
						startActivity(intentLisence);					
						dialog.cancel();					
					}
				});
			}else{				
				alertDialogBuilder.setPositiveButton(continueString,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();					
					}
				});
			}
		
			alertDialogBuilder.setNegativeButton("Lopeta",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// current activity
						dialog.cancel();
						GuiActivity.this.finish();
					}
				});
		 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		 
				// show alert
				alertDialog.show();
	 }
	
	/**
	 * Pressing a table button while its table is visible hides both tables and brings back the
	 * manual buttons. Otherwise it shows only that table, hides the manual buttons, tries to turn
	 * on programming mode if it is off and then queries the device.
	 */
	public void toggleVisible(View v){
		int id = v.getId();
		
		switch (id) {
		case R.id.button_events:
			if(tableEvents.getVisibility() == View.VISIBLE){
				tableEvents.setVisibility(View.GONE);
				tableAmounts.setVisibility(View.GONE);
				buttonManualControl.setVisibility(View.VISIBLE);
				buttonManualStart.setVisibility(View.VISIBLE);
			}else{				
				tableEvents.setVisibility(View.VISIBLE);
				tableAmounts.setVisibility(View.GONE);
				buttonManualControl.setVisibility(View.GONE);
				buttonManualStart.setVisibility(View.GONE);
				
				// if programmingMode bit is not set, set it if possible
				if(!programmingMode){
					toggleProgrammingModeSwitch(null);
				}
				queryEvents();
			}
			break;
		case R.id.button_amounts:
			if(tableAmounts.getVisibility() == View.VISIBLE){
				tableAmounts.setVisibility(View.GONE);
				tableEvents.setVisibility(View.GONE);
				buttonManualControl.setVisibility(View.VISIBLE);
				buttonManualStart.setVisibility(View.VISIBLE);
			}else{				
				tableAmounts.setVisibility(View.VISIBLE);
				tableEvents.setVisibility(View.GONE);
				buttonManualControl.setVisibility(View.GONE);
				buttonManualStart.setVisibility(View.GONE);
				// if programmingMode bit is not set, set it if possible
				if(!programmingMode){
					toggleProgrammingModeSwitch(null);
				}
				queryAmounts();
			}
			break;
			
		case R.id.button_manual_run:
			
			tableEvents.setVisibility(View.GONE);
			tableAmounts.setVisibility(View.GONE);
			
			Intent intent = new Intent(this, ManualControlActivity.class);
			startActivity(intent);			
			break;
		case R.id.button_manual_start:
		
			tableEvents.setVisibility(View.GONE);
			tableAmounts.setVisibility(View.GONE);	
			
			// manualStart is reset before the long query is sent. The query gets CODE_9 and
			// CODE_OPC as the first array and CODE_0 and CODE_OPC as the second.
			manualStart = null;
			this.executeLongQuery(new byte[] {Const.CODE_9, Const.CODE_OPC}, new byte[] {Const.CODE_0, Const.CODE_OPC});
			Intent i = new Intent(this, ManualStartActivity.class);
			startActivity(i);			
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps the 16 edit buttons to event numbers 1 to 16; any other view leaves 0, which is still
	 * sent as EVENT_ID.
	 */
	public void editEvent(View v){
		int id = v.getId();
		int eventNo = 0;
		
		switch (id) {
		case R.id.button_edit1:
			eventNo = 1;
			break;
		case R.id.button_edit2:
			eventNo = 2;
			break;
		case R.id.button_edit3:
			eventNo = 3;
			break;
		case R.id.button_edit4:
			eventNo = 4;
			break;
		case R.id.button_edit5:
			eventNo = 5;
			break;
		case R.id.button_edit6:
			eventNo = 6;
			break;
		case R.id.button_edit7:
			eventNo = 7;
			break;
		case R.id.button_edit8:
			eventNo = 8;
			break;
		case R.id.button_edit9:
			eventNo = 9;
			break;
		case R.id.button_edit10:
			eventNo = 10;
			break;	
		case R.id.button_edit11:
			eventNo = 11;
			break;
		case R.id.button_edit12:
			eventNo = 12;
			break;
		case R.id.button_edit13:
			eventNo = 13;
			break;
		case R.id.button_edit14:
			eventNo = 14;
			break;
		case R.id.button_edit15:
			eventNo = 15;
			break;
		case R.id.button_edit16:
			eventNo = 16;
			break;
		default:
			break;
		}
		
		Intent intent = new Intent(this, EventActivity.class);
		intent.putExtra("EVENT_ID", eventNo);
		startActivity(intent);
	}
	
	/**
	 * Maps the 15 amount buttons to numbers 1 to 15; any other view leaves 0, which is still sent
	 * as AMOUNT_ID.
	 */
	public void editAmounts(View v){
		int id = v.getId();
		int amountNo = 0;
		
		switch (id) {
		case R.id.button_edit_amount1:
			amountNo = 1;
			break;
		case R.id.button_edit_amount2:
			amountNo = 2;
			break;
		case R.id.button_edit_amount3:
			amountNo = 3;
			break;
		case R.id.button_edit_amount4:
			amountNo = 4;
			break;
		case R.id.button_edit_amount5:
			amountNo = 5;
			break;
		case R.id.button_edit_amount6:
			amountNo = 6;
			break;
		case R.id.button_edit_amount7:
			amountNo = 7;
			break;
		case R.id.button_edit_amount8:
			amountNo = 8;
			break;
		case R.id.button_edit_amount9:
			amountNo = 9;
			break;
		case R.id.button_edit_amount10:
			amountNo = 10;
			break;	
		case R.id.button_edit_amount11:
			amountNo = 11;
			break;
		case R.id.button_edit_amount12:
			amountNo = 12;
			break;
		case R.id.button_edit_amount13:
			amountNo = 13;
			break;
		case R.id.button_edit_amount14:
			amountNo = 14;
			break;
		case R.id.button_edit_amount15:
			amountNo = 15;
			break;
		default:
			break;
		}
		
		Intent intent = new Intent(this, AmountActivity.class);
		intent.putExtra("AMOUNT_ID", amountNo);
		startActivity(intent);
	}
}

/*
 * Shows one feeding event read from the device and lets the user edit it. onCreate takes EVENT_ID
 * from the intent, sends the request with queryEventData and, when connected, starts a
 * WaitForEventData task that polls the shared eventQueue for up to ten seconds. The task hands its
 * result to updateView, which fills the fields, keeps the loaded event in inEvent and sets
 * success. Both the back key and showDialog validate the fields with regular expressions. If the
 * edit differs from the loaded event, the user is asked to save it with saveEventData or to
 * discard it, and discarding stops the device with a two-byte write.
 */
package fi.almedex.android.if2droid.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fi.almedex.android.if2droid.Const;
import fi.almedex.android.if2droid.FeedingEvent;
import fi.almedex.android.if2droid.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventActivity extends BaseActivity {
	
	private EditText eventTime, eventSorts, eventGroups, eventGroups10;
	private FeedingEvent inEvent;
	private WaitForEventData pendingEventData;
	private ProgressDialog prDialog;
	private int eventId;
	private TextView eventNo;
	/**
	 * Compiled once in onCreate and used only by validateFields, always through matches(), so each
	 * pattern must cover the whole field text.
	 */
	private Pattern timePattern,groupFeedPattern, group10Pattern;
	/**
	 * Becomes true only when updateView receives a non-null event, and the save prompt in
	 * showDialog requires it, so edits made after a failed load are never offered for saving.
	 */
	private boolean success = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler is shared between activities, so an existing one is pointed at this activity
		// to make device responses reach it.
		if (mHandler==null){
        	mHandler = new BluetoothResponseHandler(this);        	
       	}else{
       		mHandler.setTarget(this);
       	}

		setContentView(R.layout.activity_gui_event);

		if (isConnected()){
				setDeviceName(mHandler.getDeviceName());
		}else{
			getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED); 
		}
		
		// The intent must carry extras, as GuiActivity.editEvent provides; the id selects which
		// entry of eventQueue the task waits for.
		eventId = getIntent().getExtras().getInt("EVENT_ID");
		queryEventData(eventId,TYPE_NOW);
		
		eventNo = (TextView) findViewById(R.id.textview_event_no);
		eventTime = (EditText) findViewById(R.id.edittext_event_time);
		eventSorts = (EditText) findViewById(R.id.edittext_sorts);
		eventGroups = (EditText) findViewById(R.id.edittext_groups);
		eventGroups10 = (EditText) findViewById(R.id.edittext_groups10);
		
		
		// Input formats: time "00.00", feeds and groups "1,2,3", groups 10+ "10,12,13"
		timePattern = Pattern.compile("(\\d{2}\\.\\d{2}|^$|--.--|0)");
		// Accepts single digits joined by commas or dots, a lone digit, "-" or empty text: "1,2,3"
		// and "5" pass, but "12" fails because each item is one digit.
		groupFeedPattern = Pattern.compile("((\\d\\,)+\\d|^$|-|(\\d\\.)+\\d|\\d)");
		// Same as the feed pattern but with two-digit items, plus "0": "10,12,13" and "11" pass,
		// "1,2" fails.
		group10Pattern = Pattern.compile("((\\d\\d\\,)+\\d\\d|^$|-|0|(\\d\\d\\.)+\\d\\d)|\\d\\d");
		
		if (isConnected()){
			// The dialog cannot be cancelled by the user; updateView dismisses it on both the
			// success and the no-answer path.
			prDialog=new ProgressDialog(this);
			prDialog.setCancelable(false);
			prDialog.setMessage("Odota hetki...");
			prDialog.show();			
			if (pendingEventData==null){
				pendingEventData = new WaitForEventData();
				pendingEventData.execute();
			}else{
				// Any earlier task is cancelled before a new one starts, so only one poller writes
				// into this activity.
				pendingEventData.cancel(true);
				pendingEventData = new WaitForEventData();
				pendingEventData.execute();
			}
		}else{
			showToast("Ei yhteyttä. Muodosta ensin Bluetooth yhteys.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same validate-and-save path, so with invalid fields nothing
		// happens and the activity stays open with error markers shown.
		showDialog(null);
	}

	/**
	 * Returns true when at least one field is invalid, so callers use !validateFields(). All four
	 * checks always run, so every bad field gets its own error text.
	 */
	private boolean validateFields(){
		boolean error = false;
		boolean hasErrors = false;
		
		String time = eventTime.getText().toString();
		Matcher matcher = timePattern.matcher(time);
		if(!matcher.matches()){
			hasErrors = true;
			error = true;
		}
		if(error)
			eventTime.setError("Anna aika muodossa 00.00");
		error = false;
		
		String feeds = eventSorts.getText().toString();
		matcher = groupFeedPattern.matcher(feeds);
		if(!matcher.matches()){
			hasErrors = true;
			error = true;
		}
		if(error)
			eventSorts.setError("Anna rehut muodossa 1,2,3 jne.");
		error = false;
		
		String groups = eventGroups.getText().toString();
		matcher = groupFeedPattern.matcher(groups);
		if(!matcher.matches()){
			hasErrors = true;
			error = true;
		}
		if(error)
			eventGroups.setError("Anna ryhmät muodossa 1,2,3 jne.");
		error = false;
		
		String groups10 = eventGroups10.getText().toString();
		matcher = group10Pattern.matcher(groups10);
		if(!matcher.matches()){
			hasErrors = true;
			error = true;
		}
		if(error)
			eventGroups10.setError("Anna ryhmät muodossa 10,12,13 jne.");
		
		return hasErrors;
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. inEvent is set even to null; success then stays
	 * false and showDialog only finishes.
	 */
	public void updateView(FeedingEvent event){
		
		debugLog("Retrieved event " + eventId + ", updating view.");
		
			inEvent = event;
		
		if(event != null){
			eventNo.setText(Integer.toString(eventId));
			eventTime.setText(event.getTime());
			eventSorts.setText(event.getFeeds());
			eventGroups.setText(event.getGroups());
			// A groups10 value containing "- -" is shown as empty, which group10Pattern accepts on
			// save.
			if (event.getGroups10().contains("- -")){
				// Don't show empty groups10
				eventGroups10.setText("");
			}else{
				eventGroups10.setText(event.getGroups10());
			}
			success = true;
			
			if(prDialog!=null)
				prDialog.dismiss();
		}else{
			success = false;
			showToast(getString(R.string.no_answer));
			if(prDialog!=null)
				prDialog.dismiss();
		}
	}
	
	
	/**
	 * Polls eventQueue off the UI thread. Because cancel(true) is used, AsyncTask skips
	 * onPostExecute for a cancelled task, so a replaced task never calls updateView.
	 */
	private class WaitForEventData extends AsyncTask<Void, Void, FeedingEvent> {
		
		@Override
		protected void onPreExecute(){			
			
		}

		@Override
		protected FeedingEvent doInBackground(Void... params) {
			
			// Without a queue the task returns null at once, and updateView shows the no-answer
			// toast.
			if(eventQueue != null){
				// Wait event data for 10 sec.
				long waitStart = System.currentTimeMillis();
				long endTime = System.currentTimeMillis();
				// Each pass waits 300 ms, or 600 ms when the entry exists but is not ready yet.
				// After 10 000 ms without a ready entry the loop ends and null is returned. An
				// interrupt, as sent by cancel(true), also returns null.
				while(endTime - waitStart < 10000){
					debugLog("EventQueue is not null. Looking for eventId: " + eventId);
					debugLog(eventQueue.toString());
					if(eventQueue.containsKey(eventId)){
						debugLog("EventQueue contains key " + eventId);
						if(eventQueue.get(eventId).isReady()){
							return eventQueue.get(eventId);
						}else{
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) { return null; }
						}							
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) { return null; }
					endTime= System.currentTimeMillis();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
		
		@Override
		protected void onPostExecute(FeedingEvent result) {	
			updateView(result);
		}
	}
	
	/**
	 * Does nothing if validation fails. FeedingEvent takes the fields in the order id, time,
	 * groups, groups10, feeds.
	 */
	public void showDialog(View v){
		if (!validateFields()){
			final FeedingEvent newEvent = new FeedingEvent(eventId, eventTime
					.getText().toString(), eventGroups.getText().toString(),
					eventGroups10.getText().toString(), eventSorts.getText()
							.toString());
			System.out.println("newEvent: " + newEvent);
			System.out.println("inEvent: " + inEvent); 
			
			// Comparison uses FeedingEvent.equals against the loaded event; if nothing changed,
			// the link is down or the load failed, the activity just finishes.
			if (!newEvent.equals(inEvent) && isConnected() && success) {
				debugLog("Objects are not equal, need to save.");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.save_title));
				builder.setMessage(getString(R.string.save_question));

				builder.setPositiveButton("Tallenna",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								saveEventData(newEvent);
								finish();
							}
						});

				builder.setNegativeButton("Älä tallenna",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Kill WaitEventData if still running and stop
								// the device from sending more data
								if (pendingEventData.getStatus() != AsyncTask.Status.FINISHED) {
									pendingEventData.cancel(true);
								}
								if (isConnected()) {
									// CODE_0 followed by CODE_OPC, the same pair GuiActivity
									// passes as the second command of its manual-start query.
									write(new byte[] { Const.CODE_0, Const.CODE_OPC });
								}
								finish();
							}
						});

				builder.show();
			} else {
				finish();
				debugLog("Objects equal or not connected, no need to save!");
			}
		}
	}
	
}

/*
 * Shows and edits one group's animal and feed amounts that are read from the device over
 * Bluetooth. onCreate sends a query for the group and binds the fields, then starts
 * WaitForAmountData, which polls the inherited amountQueue in the background and passes the result
 * to updateView. updateView fills the fields, stores the device copy in inAmount and records in
 * success whether a reply came. On back, validateFields checks the input, and handleBack rebuilds
 * an Amount from the fields. If it differs from inAmount, it asks whether to save it with
 * saveAmountData before the activity closes.
 */
package fi.almedex.android.if2droid.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import fi.almedex.android.if2droid.Amount;
import fi.almedex.android.if2droid.Const;
import fi.almedex.android.if2droid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for viewing and editing the animal and feed amounts of one group.
 */
public class AmountActivity extends BaseActivity {

	private EditText amountCows;
	private EditText amountCows1;
	private EditText amountCows2;
	private EditText amountCows3;
	private EditText amountCows4;
	private EditText amountCows5;
	private EditText amountCows6;
	private EditText amountFeed1;
	private EditText amountFeed2;
	private EditText amountFeed3;
	private EditText amountFeed4;
	private EditText amountFeed5;
	private EditText amountFeed6;
	private EditText amountFeed7;
	private EditText amountFeed8;
	private EditText amountFeed9;
	private TextView amountNo;
	private TableRow rowAmountCows;
	private TableRow rowAmountCows1;
	private TableRow rowAmountCows2;
	private TableRow rowAmountCows3;
	private TableRow rowAmountCows4;
	private TableRow rowAmountCows5;
	private TableRow rowAmountCows6;
	/**
	 * Group number taken from the intent. Values above 9 swap the single animal count for six
	 * per-pen counts, both in the layout and in validation.
	 */
	private int amountId;
	/**
	 * Becomes true only when updateView receives a non-null Amount. handleBack offers a save only
	 * then, so a screen whose read timed out never writes back.
	 */
	private boolean success = false;
	/**
	 * The device's copy as last received, or null after a timeout. handleBack compares it with the
	 * edited values and copies its lastFeed into the saved object.
	 */
	private Amount inAmount;
	private WaitForAmountData pendingAmountData;
	private Pattern shortAmount;
	private Pattern longAmount;
	/**
	 * The nine feed fields in order; validateFields checks each of them with shortAmount.
	 */
	private List<EditText> feedEt;
	private ProgressDialog prDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A handler that already exists is re-pointed at this instance instead of being replaced.
		if (mHandler == null) {
			mHandler = new BluetoothResponseHandler(this);
		} else {
			mHandler.setTarget(this);
		}
		setContentView(R.layout.activity_gui_amount);
		if (isConnected()) {
			setDeviceName(mHandler.getDeviceName());
		} else {
			getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
		}
		// The caller must put AMOUNT_ID in the intent extras.
		amountId = getIntent().getExtras().getInt("AMOUNT_ID");
		// The reply is read only by WaitForAmountData, which starts further down after all views
		// are bound. updateView writes to those views, so the task must not start before the
		// findViewById calls.
		queryAmountData(amountId, TYPE_NOW);
		amountNo = (TextView) findViewById(R.id.textview_group_no);
		amountCows = (EditText) findViewById(R.id.edittext_animal_amount);
		amountCows1 = (EditText) findViewById(R.id.edittext_animal_amount_1);
		amountCows2 = (EditText) findViewById(R.id.edittext_animal_amount_2);
		amountCows3 = (EditText) findViewById(R.id.edittext_animal_amount_3);
		amountCows4 = (EditText) findViewById(R.id.edittext_animal_amount_4);
		amountCows5 = (EditText) findViewById(R.id.edittext_animal_amount_5);
		amountCows6 = (EditText) findViewById(R.id.edittext_animal_amount_6);
		amountFeed1 = (EditText) findViewById(R.id.edittext_feed_1);
		amountFeed2 = (EditText) findViewById(R.id.edittext_feed_2);
		amountFeed3 = (EditText) findViewById(R.id.edittext_feed_3);
		amountFeed4 = (EditText) findViewById(R.id.edittext_feed_4);
		amountFeed5 = (EditText) findViewById(R.id.edittext_feed_5);
		amountFeed6 = (EditText) findViewById(R.id.edittext_feed_6);
		amountFeed7 = (EditText) findViewById(R.id.edittext_feed_7);
		amountFeed8 = (EditText) findViewById(R.id.edittext_feed_8);
		amountFeed9 = (EditText) findViewById(R.id.edittext_feed_9);

		rowAmountCows = (TableRow) findViewById(R.id.row_cows);
		rowAmountCows1 = (TableRow) findViewById(R.id.row_cows_1);
		rowAmountCows2 = (TableRow) findViewById(R.id.row_cows_2);
		rowAmountCows3 = (TableRow) findViewById(R.id.row_cows_3);
		rowAmountCows4 = (TableRow) findViewById(R.id.row_cows_4);
		rowAmountCows5 = (TableRow) findViewById(R.id.row_cows_5);
		rowAmountCows6 = (TableRow) findViewById(R.id.row_cows_6);

		// Groups 10 and up hide the single count row and show the six pen rows. For groups 1 to 9
		// the layout's own visibility is left as it is.
		if (amountId > 9) {
			rowAmountCows.setVisibility(View.GONE);
			rowAmountCows1.setVisibility(View.VISIBLE);
			rowAmountCows2.setVisibility(View.VISIBLE);
			rowAmountCows3.setVisibility(View.VISIBLE);
			rowAmountCows4.setVisibility(View.VISIBLE);
			rowAmountCows5.setVisibility(View.VISIBLE);
			rowAmountCows6.setVisibility(View.VISIBLE);
		}

		feedEt = new ArrayList<EditText>();
		feedEt.add(amountFeed1);
		feedEt.add(amountFeed2);
		feedEt.add(amountFeed3);
		feedEt.add(amountFeed4);
		feedEt.add(amountFeed5);
		feedEt.add(amountFeed6);
		feedEt.add(amountFeed7);
		feedEt.add(amountFeed8);
		feedEt.add(amountFeed9);

		// matches() needs the whole text to fit: one or two digits, optionally a dot and one or
		// two decimals, or an empty string. For example "7", "12.5" and "" pass, while "123" and
		// "1,5" fail.
		shortAmount = Pattern.compile("(\\d{1,2}\\.\\d{1,2}|\\d{1,2}|^$)");
		longAmount = Pattern.compile("(\\d{1,2}.\\d\\d|^$)");

		// The dialog cannot be cancelled by the user. updateView dismisses it once the task hands
		// over its result.
		if (isConnected()) {
			prDialog = new ProgressDialog(this);
			prDialog.setCancelable(false);
			prDialog.setMessage("Odota hetki...");
			prDialog.show();
			// Any earlier polling task is cancelled before a new one starts, so only one task
			// polls the queue.
			if (pendingAmountData == null) {
				pendingAmountData = new WaitForAmountData();
				pendingAmountData.execute();
			} else {
				pendingAmountData.cancel(true);
				pendingAmountData = new WaitForAmountData();
				pendingAmountData.execute();
			}
		} else {
			// Without a connection no task runs, success stays false and leaving the screen never
			// saves.
			showToast("Ei yhteyttä. Muodosta ensin Bluetooth yhteys.");
		}
	}

	/**
	 * Back goes through the same validate-and-save flow as the layout's button. super is not
	 * called, so the screen closes only through finish() in handleBack and stays open while fields
	 * are invalid.
	 */
	public void onBackPressed() {
		handleBack(null);
	}

	public void handleBack(View w) {

		// validateFields returns true when any field is invalid. In that case nothing is built and
		// the field errors stay visible.
		if (!validateFields()) {

			// Builds the edited object from the field texts: the group id, the single count and
			// the nine feeds. The six pen counts are set afterwards.
			final Amount newAmount = new Amount(amountId, amountCows.getText().toString(), amountFeed1
				.getText().toString(), amountFeed2.getText().toString(), amountFeed3.getText().toString(),
				amountFeed4.getText().toString(), amountFeed5.getText().toString(),
				amountFeed6.getText().toString(), amountFeed7.getText().toString(), amountFeed8
					.getText().toString(), amountFeed9.getText().toString());

			newAmount.setCows1(amountCows1.getText().toString());
			newAmount.setCows2(amountCows2.getText().toString());
			newAmount.setCows3(amountCows3.getText().toString());
			newAmount.setCows4(amountCows4.getText().toString());
			newAmount.setCows5(amountCows5.getText().toString());
			newAmount.setCows6(amountCows6.getText().toString());

			debugLog("Mixfeeder has: " + inAmount + "\nApp has: " + newAmount);

			// save if values different and connected
			if (!newAmount.equals(inAmount) && isConnected() && success) {
				debugLog("Objects are not equal, need to save.");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(getString(R.string.save_title));

				builder.setMessage(getString(R.string.save_question));
				builder.setPositiveButton("Tallenna", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// No field on this screen holds lastFeed, so the device's value is carried
						// over before saving.
						newAmount.setLastFeed(inAmount.getLastFeed());
						saveAmountData(newAmount);
						finish();
					}
				});
				builder.setNegativeButton("Älä tallenna", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Discarding stops a polling task that is still running. If connected, it
						// then sends CODE_0 followed by CODE_OPC as one write.
						if (pendingAmountData.getStatus() != AsyncTask.Status.FINISHED) {
							pendingAmountData.cancel(true);
						}
						if (isConnected()) {
							write(new byte[] { Const.CODE_0, Const.CODE_OPC });
						}
						finish();
					}
				});
				builder.show();
			} else {
				// Closes at once when nothing changed, there is no link, or the read never
				// succeeded.
				finish();
				debugLog("Objects equal or not connected, no need to save!");
			}

		}
	}

	/**
	 * Returns true if any checked field is invalid, and marks each failing field with setError.
	 * Groups 1 to 9 check the single count, higher groups check the six pen counts, and all nine
	 * feed fields are always checked.
	 */
	private boolean validateFields() {

		boolean error = false;
		boolean rv = false;
		String e;
		String c = amountCows.getText().toString();
		Matcher m;
		e = "Anna luku väliltä 0-99.9";

		if (amountId < 10) {
			// A count containing that marker text skips the checks. Otherwise the text may be at
			// most three characters and must parse as an int: "120" passes, while "12a" and an
			// empty field fail.
			if (c.contains("kts. karsinat")) {
				// do nothing
			} else if (c.length() > 3) {
				error = true;
				rv = true;
			} else {
				try {
					Integer.parseInt(c);
				} catch (NumberFormatException fe) {
					error = true;
					rv = true;
				}
			}

			if (error)
				amountCows.setError("Anna luku väliltä 0-999");

		} else {
			// Pen counts are checked only by length, at most two characters: "99" passes and "100"
			// is flagged.
			if (amountCows1.getText().toString().length() > 2) {
				amountCows1.setError("Anna luku väliltä 0-99");
				rv = true;
			}
			if (amountCows2.getText().toString().length() > 2) {
				amountCows2.setError("Anna luku väliltä 0-99");
				rv = true;
			}
			if (amountCows3.getText().toString().length() > 2) {
				amountCows3.setError("Anna luku väliltä 0-99");
				rv = true;
			}
			if (amountCows4.getText().toString().length() > 2) {
				amountCows4.setError("Anna luku väliltä 0-99");
				rv = true;
			}
			if (amountCows5.getText().toString().length() > 2) {
				amountCows5.setError("Anna luku väliltä 0-99");
				rv = true;
			}
			if (amountCows6.getText().toString().length() > 2) {
				amountCows6.setError("Anna luku väliltä 0-99");
				rv = true;
			}
		}

		for (EditText et : feedEt) {
			// error is reset for each field, so only the fields that fail get the message. For
			// example "12.34" (five characters) passes and "123" fails.
			error = false;
			String s = et.getText().toString();
			m = shortAmount.matcher(s);
			if (s.length() > 5 || !m.matches()) {
				error = true;
				rv = true;
			}
			if (error)
				et.setError(e);
		}

		return rv;
	}

	/**
	 * Runs on the UI thread through onPostExecute. It stores a into inAmount even when a is null,
	 * so a failed read also clears the earlier copy.
	 */
	public void updateView(Amount a) {
		debugLog("Retrieved amount " + amountId + ", updating view.");
		inAmount = a;
		if (a != null) {
			amountNo.setText(Integer.toString(amountId));
			amountCows1.setText(a.getCows1());
			amountCows2.setText(a.getCows2());
			amountCows3.setText(a.getCows3());
			amountCows4.setText(a.getCows4());
			amountCows5.setText(a.getCows5());
			amountCows6.setText(a.getCows6());
			amountCows.setText(a.getCows());
			amountFeed1.setText(a.getAmountFeed1());
			amountFeed2.setText(a.getAmountFeed2());
			// Feeds 3, 6 and 9 lose their last character when longer than four characters. For
			// example "12.34" is shown as "12.3".
			if (a.getAmountFeed3().length() > 4) {
				amountFeed3.setText(a.getAmountFeed3().substring(0, a.getAmountFeed3().length() - 1));
			} else {
				amountFeed3.setText(a.getAmountFeed3());
			}
			amountFeed4.setText(a.getAmountFeed4());
			amountFeed5.setText(a.getAmountFeed5());
			if (a.getAmountFeed6().length() > 4) {
				amountFeed6.setText(a.getAmountFeed6().substring(0, a.getAmountFeed6().length() - 1));
			} else {
				amountFeed6.setText(a.getAmountFeed6());
			}
			amountFeed7.setText(a.getAmountFeed7());
			amountFeed8.setText(a.getAmountFeed8());
			if (a.getAmountFeed9().length() > 4) {
				amountFeed9.setText(a.getAmountFeed9().substring(0, a.getAmountFeed9().length() - 1));
			} else {
				amountFeed9.setText(a.getAmountFeed9());
			}
			success = true;
			if (prDialog != null)
				prDialog.dismiss();
		} else {
			// A null result means the queue gave no ready entry in time, the queue was null, or
			// the wait was interrupted.
			success = false;
			debugLog("Retrieving amount " + amountId + " timed out. Did not get ready.");
			showToast(getString(R.string.no_answer));
			if (prDialog != null)
				prDialog.dismiss();
		}
	}

	private class WaitForAmountData extends AsyncTask<Void, Void, Amount> {

		protected void onPreExecute() {

		}

		protected void onPostExecute(final Amount response) {
			updateView(response);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected Amount doInBackground(Void... params) {
			// With no queue the task returns null at once, and updateView reports no answer.
			if (amountQueue != null) {
				long startTime = System.currentTimeMillis();
				long now = System.currentTimeMillis();
				// poll the queue for up to 10 seconds until the amount is ready
				while ((now - startTime) < 10000) {
					debugLog("AmountQueue is not null. Looking for amountId: " + amountId);
					debugLog(amountQueue.toString());
					if (amountQueue.containsKey(amountId)) {
						debugLog("AmountQueue contains key " + amountId);
						// An entry that is present but not ready sleeps here and again below,
						// about 600 ms per round. An absent key sleeps 300 ms. An interrupt, for
						// example from cancel(true), ends the wait with null.
						if (!amountQueue.get(amountId).isReady()) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								return null;
							}
						} else {
							return amountQueue.get(amountId);
						}
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						return null;
					}
					now = System.currentTimeMillis();
				}
			}
			return null;
		}
	}
}

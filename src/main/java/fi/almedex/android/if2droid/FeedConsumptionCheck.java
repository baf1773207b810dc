/*
 * Activity that, when created, reports the start of an automatic feed consumption check as a toast
 * and on standard output, then checks isConnected.
 */
package fi.almedex.android.if2droid;

import android.os.Bundle;

import fi.almedex.android.if2droid.activity.BaseActivity;

public class FeedConsumptionCheck extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showToast("Starting automatic feed consumption check.");
        System.out.println("Starting alarm!");

        if (isConnected()){

        }
    }
}

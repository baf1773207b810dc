/*
 * Static helpers used across the app: debug logging under Const.TAG, hex text of a byte array, and
 * reading a string preference from the default shared preferences.
 */
package fi.almedex.android.if2droid;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class Utils {

    public static void log(String msg) {
        Log.d(Const.TAG, msg);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two upper-case digits, and a negative byte such as -1 prints as FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The string preference under key, or "" when it is not set.
     */
    public static String getPrefence(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}

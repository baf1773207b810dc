/*
 * Creates and versions the SQLite file FeedAmount.db with one table, feedamount, whose _id, feed,
 * group_id, amount and timestamp columns are all integers. SQLiteOpenHelper calls onCreate when
 * the database has no schema yet, and onUpgrade or onDowngrade when DATABASE_VERSION differs from
 * the stored version.
 */
package fi.almedex.android.if2droid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_FEEDAMOUNTS =
            "CREATE TABLE " + "feedamount" + " (" +
                    "_id" + " INTEGER PRIMARY KEY,"
                    + "feed" + INT_TYPE+ COMMA_SEP +
                    "group_id" + INT_TYPE+ COMMA_SEP +
                    "amount" + INT_TYPE+ COMMA_SEP +
                    "timestamp" + INT_TYPE+
            ")";

    private static final String SQL_DELETE_FEEDAMOUNTS =
            "DROP TABLE IF EXISTS " + "feedamount";

    /**
     * Changing this number in either direction drops feedamount and recreates it empty, because
     * onDowngrade delegates to onUpgrade.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "FeedAmount.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_FEEDAMOUNTS);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_FEEDAMOUNTS);
        onCreate(db);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}

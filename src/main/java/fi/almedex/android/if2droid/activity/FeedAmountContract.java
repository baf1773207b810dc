/*
 * Holds the table and column names of the feed amount database table; FeedAmount also inherits the
 * standard _ID and _COUNT column names from BaseColumns.
 */
package fi.almedex.android.if2droid.activity;

import android.provider.BaseColumns;

public final class FeedAmountContract {
	public FeedAmountContract(){}
	
	public static abstract class FeedAmount implements BaseColumns {
		public static final String TABLE_NAME = "feedamount";
		public static final String COLUMN_NAME_ID = "id";
		public static final String COLUMN_NAME_FEED = "feed";
		public static final String COLUMN_NAME_GROUP = "group_id";
		public static final String COLUMN_NAME_AMOUNT = "amount";
		/**
		 * GuiActivity sorts by this column to find the newest row and compares it with the current
		 * time in seconds.
		 */
		public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
		
	}
}

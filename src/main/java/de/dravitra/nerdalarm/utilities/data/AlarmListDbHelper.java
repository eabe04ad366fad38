/*
 * Defines the alarm_list table and opens it for AlarmListDataSource. SQLiteOpenHelper calls
 * onCreate when the database file is first opened, and onUpgrade when the version stored in the
 * file is lower than DB_VERSION. An upgrade drops the table and builds it again, so stored alarms
 * do not survive a version change.
 */
package de.dravitra.nerdalarm.utilities.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class AlarmListDbHelper extends SQLiteOpenHelper {
    private static final String TAG = AlarmListDbHelper.class
            .getSimpleName();
    private static final String DB_NAME = "alarm_list.db";
    /**
     * Raising this number makes the next open run onUpgrade, which deletes every saved alarm.
     */
    private static final int DB_VERSION = 2;

    public static final String TABLE_ALARM_LIST = "alarm_list";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ALARM_NAME = "name";
    public static final String COLUMN_ALARM_TIME = "time";
    public static final String COLUMN_SOUND = "sound";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_ACTIVE = "active";

    /**
     * Constructor
     *
     * @param context
     */
    public AlarmListDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQL String for table creation
     */

    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_ALARM_LIST +
            "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_ALARM_NAME + " TEXT NOT NULL, " +
            COLUMN_ALARM_TIME + " TEXT NOT NULL, " +
            COLUMN_SOUND + " TEXT NOT NULL," +
            COLUMN_PATH + " TEXT NOT NULL," +
            COLUMN_ACTIVE + " INTEGER NOT NULL" +
            ");";

    /**
     * SQL String for table deletion
     */
    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_ALARM_LIST;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // try creating new table in DB; log the error if not possible
        try {
            // This runs once for each new database file; an exception is caught and only logged,
            // so the table would then be missing for every later query.
            db.execSQL(SQL_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "Fehler beim Anlegen der Tabelle " + e.getMessage());
        }
    }

    /**
     * Nothing is migrated: going from version 1 to 2 drops the table with all its rows and
     * recreates it empty through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop table
        db.execSQL(SQL_DROP);
        // call onCreate to recreate table
        onCreate(db);
    }
}

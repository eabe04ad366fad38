/*
 * Reads and writes the alarm_list table through AlarmListDbHelper and turns each row into an
 * AlarmDataObject in cursorToEntry. The database field is set only by open(), so callers must call
 * open() before any query or update and close() afterwards, as AlertController does around
 * updateState. The active flag is stored as the integer 0 or 1 and read back as a boolean.
 */
package de.dravitra.nerdalarm.utilities.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AlarmListDataSource {

    /**
     * The database
     */
    private SQLiteDatabase database;


    /**
     * All columns
     */
    private final String[] columns = {AlarmListDbHelper.COLUMN_ID,
            AlarmListDbHelper.COLUMN_ALARM_TIME,
            AlarmListDbHelper.COLUMN_ALARM_NAME,
            AlarmListDbHelper.COLUMN_SOUND,
            AlarmListDbHelper.COLUMN_PATH,
            AlarmListDbHelper.COLUMN_ACTIVE
    };


    /**
     * Instance  for DB utility class
     */
    private final AlarmListDbHelper dbHelper;

    /**
     * Constructor
     *
     * @param context
     */
    public AlarmListDataSource(Context context) {
        // Creating the helper does not open or create the database file; that happens in open().
        dbHelper = new AlarmListDbHelper(context);
    }

    /**
     * Open connection to DB
     */
    public void open() {
        // The first call may create the file or run onUpgrade in AlarmListDbHelper; until it runs,
        // database is null and every other method fails.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * close instance of DB dbHelper
     */
    public void close() {
        // Closing the helper also closes the database it opened, so open() must be called again
        // before this object is reused.
        dbHelper.close();
    }

    /**
     * Inserts a new entry into DB
     *
     * @param time
     * @param name
     * @param sound
     * @param path
     */
    public void createAlarmEntry(String time, String name, String sound, String path) {
        ContentValues values = new ContentValues();
        values.put(AlarmListDbHelper.COLUMN_ALARM_TIME, time);
        values.put(AlarmListDbHelper.COLUMN_ALARM_NAME, name);
        values.put(AlarmListDbHelper.COLUMN_SOUND, sound);
        values.put(AlarmListDbHelper.COLUMN_PATH, path);
        // New alarms always start inactive; _id comes from the AUTOINCREMENT key and is left out
        // here.
        values.put(AlarmListDbHelper.COLUMN_ACTIVE, 0);
        database.insert(AlarmListDbHelper.TABLE_ALARM_LIST, null, values);
    }

    /**
     * Delete entry with the given id from db
     *
     * @param id
     */
    public void deleteEntry(long id) {
        // The long id is put straight into the where clause, e.g. 5 gives "_id=5"; an id with no
        // row deletes nothing.
        database.delete(AlarmListDbHelper.TABLE_ALARM_LIST, AlarmListDbHelper.COLUMN_ID + "=" + id, null);
    }

    /**
     * update the active state of alarm
     *
     * @param id
     * @param active
     * @return AlarmDataObject
     */
    public AlarmDataObject updateState(long id, Boolean active) {
        //actual value
        int activeValue;
        // The Boolean is unboxed here, so a null value throws NullPointerException.
        if (active) {
            activeValue = 1;
        } else {
            activeValue = 0;
        }
        ContentValues values = new ContentValues();
        values.put(AlarmListDbHelper.COLUMN_ACTIVE, activeValue);
        database.update(AlarmListDbHelper.TABLE_ALARM_LIST, values, AlarmListDbHelper.COLUMN_ID + "=" + id,
                null);
        // The row is read again so the caller gets every stored field; AlertController uses the
        // returned time to schedule the alert.
        Cursor cursor = database.query(AlarmListDbHelper.TABLE_ALARM_LIST, columns, AlarmListDbHelper.COLUMN_ID + "=" + id, null, null, null, null);
        // The row must exist: with no match the cursor stays before the first row, and reading it
        // in cursorToEntry throws.
        cursor.moveToFirst();
        AlarmDataObject alarmObject = cursorToEntry(cursor);
        cursor.close();

        return alarmObject;
    }

    /**
     * edit existing entry in db
     *
     * @param id
     * @param time
     * @param name
     * @param sound
     * @param path
     */
    public void updateEntry(long id, String time, String name, String sound, String path) {
        ContentValues values = new ContentValues();
        values.put(AlarmListDbHelper.COLUMN_ALARM_TIME, time);
        values.put(AlarmListDbHelper.COLUMN_ALARM_NAME, name);
        values.put(AlarmListDbHelper.COLUMN_SOUND, sound);
        values.put(AlarmListDbHelper.COLUMN_PATH, path);
        database.update(AlarmListDbHelper.TABLE_ALARM_LIST, values, AlarmListDbHelper.COLUMN_ID + "=" + id,
                null);
        Cursor cursor = database.query(AlarmListDbHelper.TABLE_ALARM_LIST, columns, AlarmListDbHelper.COLUMN_ID + "=" + id, null, null, null, null);
        cursor.moveToFirst();
        cursorToEntry(cursor);
        cursor.close();
    }

    /**
     * convert cursor to new data object
     *
     * @param cursor
     * @return AlarmDataObject
     */
    private AlarmDataObject cursorToEntry(Cursor cursor) {
        // Indexes are looked up by name, so the order of the columns array does not matter; all
        // six names are in that array, so none is -1.
        int idIndex = cursor.getColumnIndex(AlarmListDbHelper.COLUMN_ID);
        int timeIndex = cursor.getColumnIndex(AlarmListDbHelper.COLUMN_ALARM_TIME);
        int nameIndex = cursor.getColumnIndex(AlarmListDbHelper.COLUMN_ALARM_NAME);
        int soundIndex = cursor.getColumnIndex(AlarmListDbHelper.COLUMN_SOUND);
        int pathIndex = cursor.getColumnIndex(AlarmListDbHelper.COLUMN_PATH);
        int activeIndex = cursor.getColumnIndex(AlarmListDbHelper.COLUMN_ACTIVE);

        String time = cursor.getString(timeIndex);
        String name = cursor.getString(nameIndex);
        String sound = cursor.getString(soundIndex);
        String path = cursor.getString(pathIndex);

        long id = cursor.getLong(idIndex);

        // Only the value 1 counts as active; any other stored integer reads as false.
        boolean active = cursor.getInt(activeIndex) == 1;

        return new AlarmDataObject(time, name, sound, path, id, active);
    }

    /**
     * Get all list entrys.
     *
     * @return dataObjects
     */
    public List<AlarmDataObject> getAllEntries() {
        List<AlarmDataObject> dataObjects = new ArrayList<>();

        // No selection or ordering, so all rows come back in SQLite's own order; for an empty
        // table isAfterLast is true at once and an empty list is returned.
        Cursor cursor = database.query(AlarmListDbHelper.TABLE_ALARM_LIST, columns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AlarmDataObject dataObject = cursorToEntry(cursor);
            dataObjects.add(dataObject);
            cursor.moveToNext();
        }
        cursor.close();

        return dataObjects;
    }

}

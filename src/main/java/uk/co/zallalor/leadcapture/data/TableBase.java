/*
 * Gives table classes access to the one shared DatabaseHelper and a helper that summarises row
 * counts into a message. Subclasses such as ExhibitionTable call getReadableDatabase or
 * getWritableDatabase rather than holding a database themselves.
 */
package uk.co.zallalor.leadcapture.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** base functionality for tables */
public class TableBase {

    /** reference to database helper */
    private DatabaseHelper mDatabaseHelper;

    /**
     * Static, so each constructor overwrites it and every table class sees the context passed most
     * recently.
     */
    protected static Context sContext;

    public TableBase(Context context) {
        sContext = context;
        // getInstance returns the same helper every time, so every table object works on the same
        // database.
        mDatabaseHelper = DatabaseHelper.getInstance(context);
    }

    // Readable
    protected SQLiteDatabase getReadableDatabase() {
        return mDatabaseHelper.getReadableDatabase();
    }

    // Writable
    protected SQLiteDatabase getWritableDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    // appends the title and row count to the message when the query matches any rows
    public void queryPending(String title,
                             String table, String whereClause,
                             StringBuilder message) {
        SQLiteDatabase db = getReadableDatabase();
        // whereClause is raw SQL with no bound arguments, and null counts every row. For example,
        // title "Leads" with 3 matching rows appends "Leads (x3) ", and 0 rows appends nothing.
        Cursor cursor = db.query(table, null, whereClause, null, null, null, null, null);

            int count = cursor.getCount();
            if (count > 0) {
                message.append(title);
                message.append(" (x");
                message.append(count);
                message.append(") ");
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
    }
}

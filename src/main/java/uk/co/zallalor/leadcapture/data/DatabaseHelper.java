/*
 * Keeps a single shared SQLite helper for the lead-capture database and hands table creation and
 * upgrades to ExhibitionTable. Callers reach it only through getInstance because the constructor
 * is private. Each table class gets this same instance, so they all share one open database.
 */
package uk.co.zallalor.leadcapture.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DB_NAME = "LeadCapture.db";

    /** Increment this value when database schema / data is modified (as part of an application update) */
    private static final int VERSION = 1;

    private File mDatabasePath;

    @SuppressWarnings("unused")
    public interface Tables {
        String ExhibitorProduct = "exhibitorProducts";
        String AttendeeInterest = "attendeeInterest";
    }

    private static DatabaseHelper sInstance;

    /**
     * Creates the helper on the first call and returns that same object afterwards, whatever
     * context is passed later. Only the application context is kept, so a passed activity is not
     * held for the life of the process.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        mDatabasePath = context.getDatabasePath(getDatabaseName());
    }

    /**
     * The base SQLiteOpenHelper throws when the stored version is higher than VERSION. This empty
     * override instead opens such a database with its schema unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing - we don't support database downgrades
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ExhibitionTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, String.format("database upgrade from %d to %d", oldVersion, newVersion));
        ExhibitionTable.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Opening the database here runs onCreate or onUpgrade first if needed, so the number returned
     * is the schema version after those steps.
     */
    public int getVersion() {
        SQLiteDatabase db = getReadableDatabase();
        return db.getVersion();
    }
}

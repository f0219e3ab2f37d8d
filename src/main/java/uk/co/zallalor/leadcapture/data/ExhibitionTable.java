/*
 * Stores an exhibitor's product list for each exhibition, and the attendee interests (leads) taken
 * at the stand, in two SQLite tables. DatabaseHelper calls the static onCreate and onUpgrade, and
 * instances reach the shared helper through TableBase. Product lists come in through
 * saveExhibitorProducts and are read back in order by getProducts. A lead is written by
 * saveAttendeeInterest with uploaded left at 0. getAttendeeInterests returns those pending rows,
 * markAttendeeInterestUploaded flags each one, resendAttendeeInterests resets the flag, and purge
 * removes old uploaded rows. The two cursor wrappers turn the current row into a model object.
 */
package uk.co.zallalor.leadcapture.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import uk.co.zallalor.leadcapture.application.LeadCaptureApi;
import uk.co.zallalor.leadcapture.classes.AttendeeInterest;
import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.Product;
import uk.co.zallalor.leadcapture.classes.StringHelper;
import uk.co.zallalor.leadcapture.data.DatabaseHelper.Tables;

public class ExhibitionTable extends TableBase {
    private static final String TAG = ExhibitionTable.class.getSimpleName();

    /**
     * Column names for the exhibitorProducts table. Id holds the product's own id as received in
     * LeadCaptureApi.ExhibitorProduct, not a local key.
     */
    interface ExhibitorProductColumns {
        String Id = "id";
        String Name = "name";
        String Weight = "weight";
        String ExhibitionCode = "exhibitionCode";
    }

    /**
     * Column names for the attendeeInterest table. Uploaded is a 0/1 sync flag, ValidAttendee
     * defaults to 1, and TS holds the text produced by DateHelper.nowToISO.
     */
    interface AttendeeInterestColumns {
        String Id = "id";
        String ExhibitionCode = "exhibitionCode";
        String AttendeeId = "attendeeId";
        String Products = "products";
        String Notes = "notes";
        String TakenBy = "takenBy";               // user name
        String TS = "ts";
        String Uploaded = "uploaded";
        String ValidAttendee = "validAttendee";
    }

    public ExhibitionTable(Context context) {
        super(context);
    }

    /**
     * Run by DatabaseHelper.onCreate only when the database file is first created, so both tables
     * appear together in a fresh database.
     */
    protected static void onCreate(SQLiteDatabase db) {
        createExhibitorProductTable(db);
        createAttendeeInterestTable(db);
    }

    private static void createExhibitorProductTable(SQLiteDatabase db) {
        Log.i(TAG, "creating exhibitor product table");

        // UNIQUE(id) ON CONFLICT REPLACE turns a plain insert of an existing product id into a
        // replace: the old row is deleted and the new one written. That holds even when the
        // exhibition code differs, so a reused id moves to the newer exhibition.
        db.execSQL("CREATE TABLE " + Tables.ExhibitorProduct + " ("
                + ExhibitorProductColumns.Id + " INTEGER, "
                + ExhibitorProductColumns.Name + " TEXT, "
                + ExhibitorProductColumns.Weight + " INTEGER DEFAULT 0, "
                + ExhibitorProductColumns.ExhibitionCode + " TEXT, "
                + "UNIQUE (" + ExhibitorProductColumns.Id + ") ON CONFLICT REPLACE )");
    }

    private static void createAttendeeInterestTable(SQLiteDatabase db) {
        Log.i(TAG, "creating attendee interest table");

        // exhibitionCode and attendeeId are NOT NULL, so an insert with either missing fails. New
        // rows start as pending (uploaded 0) and valid (validAttendee 1) unless told otherwise.
        db.execSQL("CREATE TABLE " + Tables.AttendeeInterest + " ("
                + AttendeeInterestColumns.Id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AttendeeInterestColumns.ExhibitionCode + " TEXT NOT NULL, "
                + AttendeeInterestColumns.AttendeeId + " TEXT NOT NULL, "
                + AttendeeInterestColumns.Products + " TEXT,"
                + AttendeeInterestColumns.Notes + " TEXT,"
                + AttendeeInterestColumns.TakenBy + " TEXT,"
                + AttendeeInterestColumns.TS + " TEXT,"
                + AttendeeInterestColumns.Uploaded + " INTEGER DEFAULT 0,"
                + AttendeeInterestColumns.ValidAttendee + " INTEGER DEFAULT 1"
        + ")");
    }

    /**
     * With VERSION at 1 there is no older schema to migrate from. Any later schema change needs
     * steps here keyed on oldVersion, because DatabaseHelper forwards both numbers to this method.
     */
    protected static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns every column of the exhibition's products, sorted by weight and then by name. For
     * example, weights 0, 0 and 2 with names B, A and C come back as A, B, C. The caller owns the
     * cursor and has to close it.
     */
    public ProductCursor getProducts(String exhibitionCode) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = ExhibitorProductColumns.ExhibitionCode + " =? ";
        String[] selectionArgs = {exhibitionCode};

        String orderBy = ExhibitorProductColumns.Weight + " ASC, " +
                ExhibitorProductColumns.Name + " ASC";

        Cursor wrapped = db.query(Tables.ExhibitorProduct, null, selection, selectionArgs, null, null, orderBy, null);
        return new ProductCursor(wrapped);
    }

    /**
     * Writes one lead. The product id list is flattened to text by
     * StringHelper.integerArrayToString and the timestamp is taken now. id, uploaded and
     * validAttendee come from the column defaults. insert returns the new row id, or -1 on
     * failure, so a result above 0 means a row was stored.
     */
    public boolean saveAttendeeInterest(String exhibitionCode,
                                        String attendeeId,
                                        List<Integer> products,
                                        String notes,
                                        String takenBy) {
        ContentValues values = new ContentValues();
        values.put(AttendeeInterestColumns.ExhibitionCode, exhibitionCode);
        values.put(AttendeeInterestColumns.AttendeeId, attendeeId);
        values.put(AttendeeInterestColumns.Products, StringHelper.integerArrayToString(products));
        values.put(AttendeeInterestColumns.Notes, notes);
        values.put(AttendeeInterestColumns.TakenBy, takenBy);
        values.put(AttendeeInterestColumns.TS, DateHelper.nowToISO());

        SQLiteDatabase db = this.getWritableDatabase();

        return db.insert(Tables.AttendeeInterest, null, values) > 0;
    }

    /**
     * Applies a product sync inside one transaction. If anything throws, setTransactionSuccessful
     * is skipped and endTransaction rolls back every change. The method returns true once the loop
     * finishes, and an exception propagates after the rollback.
     */
    public boolean saveExhibitorProducts(String exhibitionCode,
                                         List<LeadCaptureApi.ExhibitorProduct> products,
                                         boolean replaceAll) {

        boolean ret = true;

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            if (replaceAll) {
                Log.i(TAG, "replace all");
                String whereClause = ExhibitorProductColumns.ExhibitionCode + " =? ";
                String[] whereValues = {exhibitionCode};
                // Clears only this exhibition's rows before the new list is applied. Products of
                // other exhibitions stay.
                db.delete(Tables.ExhibitorProduct, whereClause, whereValues);
            }

            for (int ii = 0; ii < products.size(); ii++) {
                LeadCaptureApi.ExhibitorProduct product = products.get(ii);

                if (product.getDeleted()) {
                    Log.i(TAG, "delete: " + product.getName());

                    // delete by product id
                    String whereClause = ExhibitorProductColumns.Id + " =? ";
                    String[] whereValues = {String.valueOf(product.getId())};
                    // Matches by product id alone, whatever exhibition the row belongs to.
                    db.delete(Tables.ExhibitorProduct, whereClause, whereValues);
                } else {
                    Log.i(TAG, "add/replace: " + product.getName());

                    ContentValues values = new ContentValues();
                    values.put(ExhibitorProductColumns.Id, product.getId());
                    values.put(ExhibitorProductColumns.Name, product.getName());
                    // The product's order value is stored as weight, which getProducts sorts on.
                    values.put(ExhibitorProductColumns.Weight, product.getOrder());
                    values.put(ExhibitorProductColumns.ExhibitionCode, exhibitionCode);

                    // An existing row with the same id is replaced through the table's ON CONFLICT
                    // REPLACE rule, so this acts as add-or-update.
                    db.insert(Tables.ExhibitorProduct, null, values);
                }
            }

            // This must come after every delete and insert. endTransaction commits only when the
            // transaction is marked here, and otherwise rolls back.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Returns every lead not yet uploaded, across all exhibitions, in no set order. The caller
     * closes the cursor, usually after walking it with getAttendeeInterest.
     */
    public AttendeeInterestCursor getAttendeeInterests() {
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = AttendeeInterestColumns.Uploaded + " =0 ";

        Cursor wrapped = db.query(Tables.AttendeeInterest, null, selection,
                null, null, null,
                null, null);
        return new AttendeeInterestCursor(wrapped);
    }

    public void markAttendeeInterestUploaded(int id, boolean validAttendee) {
        ContentValues cv = new ContentValues();
        cv.put(AttendeeInterestColumns.Uploaded, 1);
        // A Boolean is stored as 1 or 0 in the INTEGER column. An id with no matching row changes
        // nothing, and no error is raised.
        cv.put(AttendeeInterestColumns.ValidAttendee, validAttendee);

        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = AttendeeInterestColumns.Id + " =? ";
        String[] whereValues = {String.valueOf(id)};

        db.update(Tables.AttendeeInterest, cv, whereClause, whereValues);
    }

    // mark all interests for re-upload
    public boolean resendAttendeeInterests() {
        boolean ret = false;

        ContentValues cv = new ContentValues();
        cv.put(AttendeeInterestColumns.Uploaded, 0);

        SQLiteDatabase db = this.getWritableDatabase();

        if (db.update(Tables.AttendeeInterest, cv, null, null) > 0) {
            ret = true;
        }

        return ret;
    }

    /** gets the number of leads that the user has taken. */
    public int getLeadCount(String takenBy, String exhibitionCode) {
        int leadCount = 0;

        // Query for items from the db and get a cursor back
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = AttendeeInterestColumns.TakenBy + " =? AND "
                + AttendeeInterestColumns.ExhibitionCode + " = ? ";
        String[] whereValues = new String[]{ takenBy, exhibitionCode };

        Cursor cursor = db.query(Tables.AttendeeInterest, null, whereClause, whereValues, null, null, null, null);
        if(cursor.moveToFirst()) {
            leadCount = cursor.getCount();
        }
        // The cursor is closed before returning, so no query resources are held once the count is
        // known.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return leadCount;
    }

    /** gets the number of leads yet to be synced. */
    public int getPending() {
        int pendingCount = 0;

        // Query for items from the db and get a cursor back
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = AttendeeInterestColumns.Uploaded + " =0 ";

        Cursor cursor = db.query(Tables.AttendeeInterest, null, whereClause, null, null, null, null, null);
        if(cursor.moveToFirst()) {
            pendingCount = cursor.getCount();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return pendingCount;
    }

    /** deletes old attendee interests, from prior exhibitions (exhibition code differs) */
    public int purge(String exhibitionCode, int days) {
        SQLiteDatabase db = getWritableDatabase();

        String whereClause = AttendeeInterestColumns.ExhibitionCode + " != ? AND " +
                AttendeeInterestColumns.Uploaded + " = 1 AND " +
                AttendeeInterestColumns.TS + " < ? ";
        String[] whereValues = { exhibitionCode, DateHelper.getDaysAgo(days) };

        return db.delete(Tables.AttendeeInterest, whereClause, whereValues);
    }

    /**
     * Wraps a cursor over attendeeInterest rows. The caller moves the cursor and calls
     * getAttendeeInterest once per row.
     */
    public static class AttendeeInterestCursor extends CursorWrapper {
        public AttendeeInterestCursor(Cursor c) {
            super(c);
        }

        public AttendeeInterest getAttendeeInterest() {
            // Returns null when the cursor is not on a row, for example on an empty result or
            // after moveToNext has run past the end.
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            AttendeeInterest i = new AttendeeInterest();
            // Column indexes are looked up by name on each call. The uploaded and validAttendee
            // values are not copied into the model.
            i.setId(getInt(getColumnIndex(AttendeeInterestColumns.Id)));
            i.setAttendeeId(getString(getColumnIndex(AttendeeInterestColumns.AttendeeId)));
            i.setExhibitionCode(getString(getColumnIndex(AttendeeInterestColumns.ExhibitionCode)));
            i.setProducts(getString(getColumnIndex(AttendeeInterestColumns.Products)));
            i.setNotes(getString(getColumnIndex(AttendeeInterestColumns.Notes)));
            i.setTakenBy(getString(getColumnIndex(AttendeeInterestColumns.TakenBy)));
            i.setTS(getString(getColumnIndex(AttendeeInterestColumns.TS)));
            return i;
        }
    }

    /**
     * Wraps the cursor returned by getProducts, so rows arrive in weight-then-name order.
     */
    public static class ProductCursor extends CursorWrapper {

        public ProductCursor(Cursor c) {
            super(c);
        }

        public Product getProduct() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            Product p = new Product();
            // Only id and name are mapped; weight and exhibition code stay in the cursor.
            p.setId(getInt(getColumnIndex(ExhibitorProductColumns.Id)));
            p.setName(getString(getColumnIndex(ExhibitorProductColumns.Name)));
            return p;
        }
    }
}

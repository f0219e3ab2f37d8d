/*
 * Keeps the session state in one process-wide instance: the chosen exhibition, the signed-in user
 * and the attendee currently being captured. The exhibition and user survive restarts through
 * default shared preferences and are read back in the constructor without being written again. The
 * attendee id lives only in memory and is cleared whenever the exhibition changes or a lead is
 * saved. The other methods pass the current exhibition code and user ref to ExhibitionTable, print
 * and swallow its exceptions, and turn the results into lists or display text.
 */
package uk.co.zallalor.leadcapture.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

import uk.co.zallalor.leadcapture.R;
import uk.co.zallalor.leadcapture.application.LeadCaptureApi;
import uk.co.zallalor.leadcapture.data.ExhibitionTable;

// this keeps track of the current exhibition and user

public class ExhibitionManager {

    static private final String TAG = ExhibitionManager.class.getSimpleName();

    /**
     * volatile so the double-checked test in getInstance sees a fully built instance when another
     * thread set it.
     */
    static private volatile ExhibitionManager   sExhibitionManager;

    static private final String PREF_EXHIBITION_CODE = TAG + ".exhibitionCode";
    static private final String PREF_EXHIBITION_NAME = TAG + ".exhibitionName";
    static private final String PREF_EXHIBITION_SET  = TAG + ".exhibitionSet";

    static private final String PREF_USER_REF  = TAG + ".userRef";
    static private final String PREF_USER_NAME = TAG + ".userName";

    private Context                 mContext;
    private SharedPreferences       mPrefs;
    private ExhibitionTable         mExhibitionTable;

    private String                  mExhibitionCode;
    private String                  mExhibitionName;
    private DateTime                mExhibitionSet;
    private String                  mUserRef;
    private String                  mUserName;
    private String                  mAttendeeId;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads from both creating it. Any context passed after the first call
     * is ignored.
     */
    static public ExhibitionManager getInstance(Context context) {
        if (sExhibitionManager == null) {
            synchronized (ExhibitionManager.class) {
                if (sExhibitionManager == null) {
                    // The application context is used so the singleton never holds an activity.
                    sExhibitionManager = new ExhibitionManager(context.getApplicationContext());
                }
            }
        }
        return sExhibitionManager;
    }

    private ExhibitionManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mExhibitionTable = new ExhibitionTable(context);

        // Restores the saved values with persist false because they came from preferences. When
        // nothing is saved, the code and name are empty and the timestamp is OLD_DATE, which reads
        // as no exhibition selected.
        setExhibition(
            mPrefs.getString(PREF_EXHIBITION_CODE, ""),
            mPrefs.getString(PREF_EXHIBITION_NAME, ""),
            mPrefs.getString(PREF_EXHIBITION_SET, DateHelper.OLD_DATE),
            false);

        setUser(
            mPrefs.getString(PREF_USER_REF, ""),
            mPrefs.getString(PREF_USER_NAME, ""),
            false);
    }

    public void setExhibition(String Id, String name, String ts) {
        setExhibition(Id, name, ts, true);
    }

    public void clearExhibition() {
        Log.i(TAG, "clear exhibition");
        setExhibition("", "", DateHelper.OLD_DATE, true);
    }

    /**
     * ts is kept twice: parsed into a DateTime for autologout, and as the original text in
     * preferences.
     */
    private void setExhibition(String Id, String name, String ts, boolean persist) {
        Log.i(TAG, "set exhibition: " + Id + " (ts: " + ts + ") persist: " + persist);
        mExhibitionCode = Id;
        mExhibitionName = name;
        mExhibitionSet = DateHelper.stringToDate(ts);

        if (persist) {
            mPrefs.edit()
                .putString(PREF_EXHIBITION_CODE, mExhibitionCode)
                .putString(PREF_EXHIBITION_NAME, mExhibitionName)
                .putString(PREF_EXHIBITION_SET, ts)
                .apply();
        }

        // Every exhibition change, including the restore at startup, drops the attendee in
        // progress, so the next lead needs a fresh attendee id.
        clearAttendeeId();
    }

    public void autologout() {
        // For example, if the resource were 2, an exhibition set two days ago gives 2 >= 2 and
        // clears both the exhibition and the user, while one set yesterday gives 1 and keeps them.
        int             autologoutAfterDays = mContext.getResources().getInteger(R.integer.auto_logout_days);
        int             daysSinceExhibitionSet = DateHelper.daysSince(mExhibitionSet);

        Log.i(TAG, "days since exhibition set: " + daysSinceExhibitionSet);
        if (daysSinceExhibitionSet >= autologoutAfterDays) {
            Log.i(TAG, "autologout");
            clearExhibition();
            clearUser();
        }
    }

    public boolean exhibitionSelected() {
        return ((mExhibitionCode != null) && (mExhibitionCode.length() > 0));
    }

    public String getExhibitionCode() {
        return mExhibitionCode;
    }

    public String getExhibitionName() {
        // When no code is set the name is hidden, even if a stale name is stored.
        return (exhibitionSelected() ? mExhibitionName : "");
    }

    public void clearUser() {
        Log.i(TAG, "clear user");
        setUser("", "", true);
    }

    public void setUser(String Id, String name) {
        setUser(Id, name, true);
    }

    private void setUser(String Id, String name, boolean persist) {
        Log.i(TAG, "set user: " + mUserRef + " name: " + mUserName + " persist: " + persist);
        mUserRef = Id;
        mUserName = name;

        if (persist) {
            mPrefs.edit()
                    .putString(PREF_USER_REF, mUserRef)
                    .putString(PREF_USER_NAME, mUserName)
                    .apply();
        }
    }

    public String getUserName() {
        return mUserName;
    }

    public boolean hasUser() {
        return ((mUserRef != null) && (mUserRef.length() > 0));
    }

    public void setAttendeeId(String Id) {
        mAttendeeId = Id;
    }

    public void clearAttendeeId() {
        setAttendeeId("");
    }

    public boolean gotAttendeeId() {
        return ((mAttendeeId != null) && (mAttendeeId.length() > 0));
    }

    // --------------------------------------------------------------------------------------------
    // access local database

    public List<Product> getProducts() {
        List<Product>           products = new ArrayList<Product>();
        // Uses the current code, which is empty when no exhibition is selected.
        ExhibitionTable.ProductCursor cursor = mExhibitionTable.getProducts(mExhibitionCode);

        while (cursor.moveToNext()) {
            products.add(cursor.getProduct());
        }

        if (!cursor.isClosed()) cursor.close();

        return products;
    }

    public boolean saveAttendeeInterest(List<Integer> productIds, String notes) {
        boolean     saved = false;

        try {
            // Only a successful save clears the attendee id, so a failed or throwing save keeps it
            // for a retry; exceptions make this return false.
            if (mExhibitionTable.saveAttendeeInterest(mExhibitionCode, mAttendeeId, productIds, notes, mUserRef)) {
                clearAttendeeId();
                saved = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return saved;
    }

    /**
     * deleteFirst is passed through unchanged, and an exception from the table gives false.
     */
    public boolean saveExhibitorProducts(String id, List<LeadCaptureApi.ExhibitorProduct> products, boolean deleteFirst) {
        boolean     saved = false;

        try {
            saved = mExhibitionTable.saveExhibitorProducts(id, products, deleteFirst);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return saved;
    }

    // --------------------------------------------------------------------------------------------
    // show leads taken

    public List<AttendeeInterest> getAttendeeInterests() {
        List<AttendeeInterest>              attendeeInterests = new ArrayList<AttendeeInterest>();
        // No exhibition code or user is passed here, unlike getProducts and getLeadCount.
        ExhibitionTable.AttendeeInterestCursor  cursor = mExhibitionTable.getAttendeeInterests();

        while (cursor.moveToNext()) {
            attendeeInterests.add(cursor.getAttendeeInterest());
        }

        if (!cursor.isClosed()) cursor.close();

        return attendeeInterests;
    }

    public void markAttendeeInterestUploaded(int Id, boolean success) {
        try {
            mExhibitionTable.markAttendeeInterestUploaded(Id, success);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any lead was marked for upload again.
     */
    public boolean resendAttendeeInterests() {
        boolean     resent = false;

        try {
            resent = mExhibitionTable.resendAttendeeInterests();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resent;
    }

    public String getLeadCount() {
        String          countText = "";
        // -1 marks a failed query, which yields an empty string rather than a wrong count.
        int             count = -1;

        try {
            count = mExhibitionTable.getLeadCount(mUserRef, mExhibitionCode);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (count != -1) {
            // The user name fills the lead_count format. The plural resource then picks its form
            // from count and inserts the number, so a count of 1 and a count of 5 can read
            // differently.
            countText = String.format(mContext.getResources().getString(R.string.lead_count), mUserName)
                            + " "
                            + mContext.getResources().getQuantityString(R.plurals.leads, count, count);
        }

        return countText;
    }

    public String getPending() {
        String          countText = "";
        int             count = -1;

        try {
            count = mExhibitionTable.getPending();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (count != -1) {
            // The same -1 rule applies, with the plural count text coming before the
            // pending_upload label.
            countText = mContext.getResources().getQuantityString(R.plurals.pending, count, count)
                            + " "
                            + mContext.getResources().getString(R.string.pending_upload);
        }

        return countText;
    }

    // --------------------------------------------------------------------------------------------
    // clean up

    public void purge() {

        try {
            // Reading the resource sits inside the try, so a missing value is printed rather than
            // thrown.
            int     purgeAfterDays = mContext.getResources().getInteger(R.integer.purge_days);

            Log.i(TAG, "purging older than: " + DateHelper.getDaysAgo(purgeAfterDays));
            // The logged cutoff is worked out here from now, while the table receives only the day
            // count and the exhibition code.
            int purged = mExhibitionTable.purge(mExhibitionCode, purgeAfterDays);
            Log.i(TAG, "purged: " + purged);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

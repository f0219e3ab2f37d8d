/*
 * Runs LeadCaptureSyncService as the application's alarms would: it finds the repeating alarm with
 * the wanted interval and handles its saved intent directly, then checks the database, preferences
 * and screen. The frequent sync uploads pending leads, marks refused attendees invalid, and
 * refreshes an open attendee screen without losing its ticks. It also broadcasts when it has
 * finished and removes its notification. If the server is down it keeps leads; otherwise it
 * downloads product changes since the stored time, or from the base time when the exhibition code
 * changed. The infrequent sync purges old uploaded leads of other exhibitions.
 */
package uk.co.zallalor.leadcapture.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import uk.co.zallalor.leadcapture.AttendeeActivity;
import uk.co.zallalor.leadcapture.R;
import uk.co.zallalor.leadcapture.TestSupport;
import uk.co.zallalor.leadcapture.classes.DataChangedMessage;
import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;
import uk.co.zallalor.leadcapture.classes.Product;
import uk.co.zallalor.leadcapture.data.DatabaseHelper;
import uk.co.zallalor.leadcapture.data.ExhibitionTable;

/** Jobs 11 and 12: the sync service, run from the alarms that the application schedules. */
@RunWith(RobolectricTestRunner.class)
public class LeadCaptureSyncServiceTest {

    /**
     * This is the preference key holding the time of the last product download.
     */
    private static final String DOWNLOADED = LeadCaptureSyncService.SyncTasks.DOWNLOAD_EXHIBITOR_PRODUCTS;

    private ExhibitionManager mManager;
    private SharedPreferences mPrefs;
    private Resources mResources;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.startService();
        Context app = TestSupport.app();
        // Background data must be on, or the service does no work.
        TestSupport.allowBackgroundData();
        mManager = TestSupport.manager();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        mResources = app.getResources();
    }

    /** Runs the service on the intent of the scheduled repeating alarm with this interval. */
    private void runAlarm(long intervalMs) {
        AlarmManager alarmManager = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by interval alone, so the frequent and infrequent intervals must
        // differ; the first match is used.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == intervalMs) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                // The intent service runs synchronously on the test thread, then the looper runs
                // whatever it posted.
                Robolectric.buildIntentService(LeadCaptureSyncService.class, intent).create().handleIntent();
                TestSupport.idle();
                return;
            }
        }
        // Reached only when no scheduled alarm has this interval.
        fail("no alarm every " + intervalMs + " ms");
    }

    private void frequentSync() {
        // The resource is in seconds and alarm intervals are in milliseconds, so a setting of 60
        // matches an alarm every 60000 ms.
        runAlarm(mResources.getInteger(R.integer.frequent_sync_interval_seconds_live) * 1000L);
    }

    private void lead(String attendee) {
        mManager.setAttendeeId(attendee);
        // Holds the attendee in the manager and saves a lead for it with product 3 and empty
        // notes.
        mManager.saveAttendeeInterest(Arrays.asList(3), "");
    }

    /**
     * Reads the first column of each row as text, so numbers come back as strings such as "1" or
     * "0".
     */
    private List<String> column(String sql) {
        SQLiteDatabase db = DatabaseHelper.getInstance(TestSupport.app()).getReadableDatabase();
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private List<Integer> productIds() {
        List<Integer> ids = new ArrayList<>();
        for (Product product : mManager.getProducts()) {
            ids.add(product.getId());
        }
        return ids;
    }

    /** Notes the sync notification's text when the download tells of new products. */
    public static class NotificationWatcher {
        final List<String> mShown = new ArrayList<>();

        /**
         * Registered on the EventBus; on each DataChangedMessage it records the text of every
         * notification showing at that moment.
         */
        @Subscribe
        public void onDataChanged(DataChangedMessage message) {
            NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                mShown.add(shadowOf(notification).getContentText().toString());
            }
        }
    }

    @Test
    public void frequentSyncUploadsLeadsAndRefreshesAttendeeScreen() {
        TestSupport.chooseExhibition("EXPO24");
        mManager.setUser("U100", "Alice Example");
        lead("D300");
        // D999 is a badge the service refuses, and D301 is left held so that the screen has a lead
        // open during the sync.
        lead("D999");
        mManager.setAttendeeId("D301");
        AttendeeActivity activity = Robolectric.buildActivity(AttendeeActivity.class).setup().get();
        LinearLayout products = activity.findViewById(R.id.productsLayout);
        CheckBox ticked = products.getChildAt(0).findViewById(R.id.productCheckBox);
        // A tick made before the sync must survive the screen's refresh.
        ticked.setChecked(true);
        List<Intent> finished = new ArrayList<>();
        // Collects the finished broadcasts sent through the local broadcast manager.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter(SyncServiceBase.ACTION_FINISHED));
        NotificationWatcher watcher = new NotificationWatcher();
        EventBus.getDefault().register(watcher);

        frequentSync();

        assertTrue(mManager.getAttendeeInterests().isEmpty());
        // Both leads leave the pending list whether accepted or not; validAttendee is 1 for the
        // accepted D300 and 0 for the refused D999.
        assertEquals(Arrays.asList("D300:1", "D999:0"),
                column("SELECT attendeeId || ':' || validAttendee FROM attendeeInterest ORDER BY id"));
        assertEquals(activity.getString(R.string.invalid_attendees), ShadowToast.getTextOfLatestToast());
        assertEquals("0 leads pending upload", ((TextView) activity.findViewById(R.id.pendingTextView)).getText().toString());
        // The product rows were rebuilt, so the first checkbox is a new view, yet it is ticked
        // again and there are still three rows.
        CheckBox relisted = products.getChildAt(0).findViewById(R.id.productCheckBox);
        assertNotSame(ticked, relisted);
        assertTrue(relisted.isChecked());
        assertEquals(3, products.getChildCount());
        // A nonzero last-sync time shows that the run was recorded.
        assertNotEquals(0, mPrefs.getLong(SyncServiceBase.PREFS_LAST_SYNC, 0));
        assertEquals(1, finished.size());
        // One data change was announced while the syncing notification was showing, and no
        // notification is left afterwards.
        assertEquals(Arrays.asList(activity.getString(R.string.syncing)), watcher.mShown);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void serverDownKeepsLeadsPending() {
        mManager.setExhibition("EXPO24", "Example Expo 2024", DateHelper.todayAsString());
        mManager.setUser("U100", "Alice Example");
        lead("D300");
        // Pointing the stored API URL at a closed port makes the upload get no answer.
        mPrefs.edit().putString(SyncServiceBase.PREFS_API_URL, TestSupport.deadApiUrl()).commit();

        frequentSync();

        assertEquals(1, mManager.getAttendeeInterests().size());
        // The lead stays with uploaded 0, and no invalid-attendee toast appears, since nothing was
        // refused.
        assertEquals(Arrays.asList("0"), column("SELECT uploaded FROM attendeeInterest"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sameCodeDownloadsChangesSinceLastAndRemovesDeleted() {
        mManager.setExhibition("EXPO24", "Example Expo 2024", DateHelper.todayAsString());
        // A product that is only stored locally; after the sync only id 9 is left.
        mManager.saveExhibitorProducts("EXPO24",
                Arrays.asList(new LeadCaptureApi.ExhibitorProduct(11, "Paper tickets", 4, false)), true);
        // The last code matches the current exhibition, so the sync asks only for changes since
        // the stored time.
        mPrefs.edit().putString(LeadCaptureSyncService.PREFS_LAST_EXHIBITION_CODE, "EXPO24")
                .putString(DOWNLOADED, "2024-01-15 00:00:00").commit();

        frequentSync();

        assertEquals(Arrays.asList(9), productIds());
        // The stored time moves from 2024-01-15 00:00:00 to the service's latest change.
        assertEquals("2024-01-25 09:00:00", mPrefs.getString(DOWNLOADED, ""));
    }

    @Test
    public void newCodeDownloadsFromBaseTimeAlsoAfterAFailedFirstTry() {
        mManager.setExhibition("FAIR25", "Trade Fair 2025", DateHelper.todayAsString());
        String apiUrl = mPrefs.getString(SyncServiceBase.PREFS_API_URL, "");
        // The last code differs and the stored time is later than any change, so a download from
        // that time would find nothing; the run must start from the base time.
        mPrefs.edit().putString(LeadCaptureSyncService.PREFS_LAST_EXHIBITION_CODE, "EXPO24")
                .putString(DOWNLOADED, "2026-01-01 00:00:00")
                .putString(SyncServiceBase.PREFS_API_URL, TestSupport.deadApiUrl()).commit();

        // The first run fails on the dead URL and must not record FAIR25, or the second run would
        // start from the stale time.
        frequentSync();
        mPrefs.edit().putString(SyncServiceBase.PREFS_API_URL, apiUrl).commit();
        frequentSync();

        assertEquals(Arrays.asList(21), productIds());
        assertEquals("FAIR25", mPrefs.getString(LeadCaptureSyncService.PREFS_LAST_EXHIBITION_CODE, ""));
        assertEquals("2025-02-01 09:00:00", mPrefs.getString(DOWNLOADED, ""));
    }

    @Test
    public void infrequentSyncPurgesOldUploadedLeadsOfOtherExhibitions() {
        mManager.setExhibition("EXPO24", "Example Expo 2024", DateHelper.todayAsString());
        int purgeDays = mResources.getInteger(R.integer.purge_days);
        ExhibitionTable table = new ExhibitionTable(TestSupport.app());
        SQLiteDatabase db = DatabaseHelper.getInstance(TestSupport.app()).getWritableDatabase();
        // Each row gives the exhibition, an attendeeId used as a label, the age in days and
        // whether it was uploaded; only the first is old, uploaded and from another exhibition.
        Object[][] leads = {
            {"FAIR25", "old uploaded", purgeDays + 1, true},
            {"FAIR25", "recent uploaded", purgeDays - 1, true},
            {"FAIR25", "old pending", purgeDays + 1, false},
            {"EXPO24", "old of this exhibition", purgeDays + 1, true},
        };
        for (int i = 0; i < leads.length; i++) {
            table.saveAttendeeInterest((String) leads[i][0], (String) leads[i][1], Arrays.asList(3), "", "U100");
            ContentValues ts = new ContentValues();
            // Backdates each lead by its age in local time, written in the ISO form the table
            // uses.
            ts.put("ts", DateHelper.dateTimeToISO(DateTime.now(TimeZone.getDefault()).minusDays((Integer) leads[i][2])));
            // Rows are matched by id i + 1, which relies on the new database numbering leads from
            // 1 in insert order.
            db.update(DatabaseHelper.Tables.AttendeeInterest, ts, "id = ?", new String[] {String.valueOf(i + 1)});
            if ((Boolean) leads[i][3]) {
                table.markAttendeeInterestUploaded(i + 1, true);
            }
        }

        // Minutes times 60000 gives the infrequent alarm's interval in milliseconds.
        runAlarm(mResources.getInteger(R.integer.infrequent_sync_interval_minutes_live) * 60000L);

        // Only the old uploaded lead of the other exhibition is gone; pending leads, recent leads
        // and leads of the current exhibition stay.
        assertEquals(Arrays.asList("recent uploaded", "old pending", "old of this exhibition"),
                column("SELECT attendeeId FROM attendeeInterest ORDER BY id"));
    }
}

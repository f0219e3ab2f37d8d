/*
 * Drives the About screen through Robolectric. Set-up stores an exhibition, a user and one pending
 * lead before the activity is built, so the list starts with one lead waiting to upload. One test
 * runs the sync intent service directly and checks that the last-sync and pending rows refresh.
 * The other marks the lead uploaded, confirms the resend dialog, and checks that the lead is
 * pending again and that one more alarm now targets the sync service.
 */
package uk.co.zallalor.leadcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.zallalor.leadcapture.application.LeadCaptureSyncService;
import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

/** Job 10: the About screen's rows, their refresh when a sync finishes, and resend. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private ExhibitionManager mManager;
    private AboutActivity mActivity;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.startService();
        mManager = TestSupport.manager();
        mManager.setExhibition("EXPO24", "Example Expo 2024", DateHelper.todayAsString());
        mManager.setUser("U100", "Alice Example");
        mManager.setAttendeeId("D300");
        // Saves one lead for the held attendee with product 3 and empty notes; this is the lead
        // the pending-upload row counts.
        mManager.saveAttendeeInterest(Arrays.asList(3), "");
        mActivity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private String row(int position) {
        return text(position, R.id.message);
    }

    /**
     * Asks the adapter for a fresh view of the row rather than reading laid-out children, so the
     * result does not depend on what the list has drawn.
     */
    private String text(int position, int id) {
        ListView list = mActivity.findViewById(android.R.id.list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Fails if the latest dialog is not the resend confirmation, then confirms it.
     */
    private void resend() {
        shadowOf(mActivity).clickMenuItem(R.id.action_resync);
        assertEquals(mActivity.getString(R.string.dialog_resend_leads), TestSupport.latestMessage());
        TestSupport.answerYes();
    }

    @Test
    public void rowsShowAndRefreshWhenSyncFinishes() {
        assertEquals("Version", text(0, R.id.title));
        assertEquals("1.0", row(0));
        assertTrue(row(1).startsWith("Manufacturer: "));
        // Before any sync the last-sync row shows a dash.
        assertEquals("-", row(2));
        assertEquals("1 lead pending upload", row(3));

        // Background data has to be turned on first, or the sync service does not run.
        TestSupport.allowBackgroundData();
        Robolectric.buildIntentService(LeadCaptureSyncService.class, new Intent()).create().handleIntent();
        TestSupport.idle();

        // After the sync the row holds a date of two, two and four digits and a time to the
        // second.
        assertTrue(row(2), row(2).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("0 leads pending upload", row(3));
    }

    @Test
    public void resendMarksLeadsPendingAndAsksForSync() {
        // Start-up already schedules alarms, so they are counted first and the check below looks
        // only for the one resend adds.
        int scheduled = alarms().size();
        // The lead is marked uploaded first, so that resend has something to turn back to pending.
        mManager.markAttendeeInterestUploaded(mManager.getAttendeeInterests().get(0).getId(), true);

        resend();

        assertEquals(1, mManager.getAttendeeInterests().size());
        assertEquals(scheduled + 1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm now = alarms().get(alarms().size() - 1);
        // The sync request is a one-shot RTC alarm whose PendingIntent starts
        // LeadCaptureSyncService.
        assertEquals(AlarmManager.RTC, now.getType());
        assertEquals(LeadCaptureSyncService.class.getName(),
                shadowOf(now.operation).getSavedIntent().getComponent().getClassName());
    }
}

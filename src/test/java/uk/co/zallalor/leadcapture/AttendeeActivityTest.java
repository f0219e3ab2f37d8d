/*
 * Checks the attendee screen's automatic log-out against the auto_logout_days resource. Each test
 * writes the exhibition's set date a number of days before today and then builds the activity. At
 * exactly the limit, the exhibition and the user are cleared, the exhibition screen is started and
 * the activity finishes. One day short of the limit, nothing changes.
 */
package uk.co.zallalor.leadcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

/** Job 13: the attendee screen's start logs out once the exhibition is auto_logout_days old. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeActivityTest {

    private ExhibitionManager mManager;
    private int mDays;

    @Before
    public void setUp() {
        TestSupport.reset();
        mManager = TestSupport.manager();
        Resources resources = TestSupport.app().getResources();
        // The limit is read from resources, so the tests follow whatever value the app is built
        // with.
        mDays = resources.getInteger(R.integer.auto_logout_days);
    }

    private AttendeeActivity startWithExhibitionSet(int daysAgo) {
        // Uses today in the local time zone, formatted with DateHelper.DATE; if the limit were 7,
        // the first test would go seven days back and the second six.
        String set = DateTime.today(TimeZone.getDefault()).minusDays(daysAgo).format(DateHelper.DATE);
        mManager.setExhibition("EXPO24", "Example Expo 2024", set);
        mManager.setUser("U100", "Alice Example");
        // setup() runs the activity through creation and resume, so any check made on start has
        // already happened when this returns.
        return Robolectric.buildActivity(AttendeeActivity.class).setup().get();
    }

    @Test
    public void exhibitionChosenAutoLogoutDaysAgoLogsOut() {
        AttendeeActivity activity = startWithExhibitionSet(mDays);

        assertFalse(mManager.exhibitionSelected());
        assertFalse(mManager.hasUser());
        assertEquals(ExhibitionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exhibitionChosenADayLessAgoStays() {
        AttendeeActivity activity = startWithExhibitionSet(mDays - 1);

        assertTrue(mManager.exhibitionSelected());
        assertTrue(mManager.hasUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}

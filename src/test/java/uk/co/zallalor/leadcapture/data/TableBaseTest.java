package uk.co.zallalor.leadcapture.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.zallalor.leadcapture.TestSupport;

/** Job 15: queryPending appends a title and count only for a query that matches rows. */
@RunWith(RobolectricTestRunner.class)
public class TableBaseTest {

    private ExhibitionTable mTable;

    @Before
    public void setUp() {
        TestSupport.reset();
        mTable = new ExhibitionTable(TestSupport.app());
        mTable.saveAttendeeInterest("EXPO24", "D300", Arrays.asList(3), "", "U100");
        mTable.saveAttendeeInterest("EXPO24", "D301", Arrays.asList(7), "", "U100");
    }

    @Test
    public void appendsTitleAndCountOfMatchingRows() {
        StringBuilder message = new StringBuilder("Pending: ");
        mTable.queryPending("Leads", DatabaseHelper.Tables.AttendeeInterest, "uploaded = 0", message);
        assertEquals("Pending: Leads (x2) ", message.toString());
    }

    @Test
    public void appendsNothingWhenNoRowMatches() {
        StringBuilder message = new StringBuilder();
        mTable.queryPending("Leads", DatabaseHelper.Tables.AttendeeInterest, "uploaded = 1", message);
        assertEquals("", message.toString());
    }
}

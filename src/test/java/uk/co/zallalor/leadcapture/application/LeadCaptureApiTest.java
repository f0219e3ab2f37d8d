/*
 * Calls LeadCaptureApi directly against the local service to fix how it reports failures. A
 * request to a port where nothing listens, and one that gets a 404 outside the API base, both come
 * back incomplete with the generic network message. A lead for an unknown attendee comes back
 * complete but unsuccessful and carries the service's text. The same lead with a known attendee
 * then succeeds.
 */
package uk.co.zallalor.leadcapture.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.zallalor.leadcapture.TestSupport;
import uk.co.zallalor.leadcapture.classes.AttendeeInterest;

/** LeadCaptureApi's error paths: no answer, a refused request and a refusal by the service. */
@RunWith(RobolectricTestRunner.class)
public class LeadCaptureApiTest {

    private final LeadCaptureApi mApi = new LeadCaptureApi();
    private String mApiUrl;

    @Before
    public void setUp() {
        TestSupport.startService();
        // This is the live API URL as the application reports it, on whose port the service was
        // started.
        mApiUrl = LeadCaptureApplication.getInstance().getApiUrl();
    }

    /**
     * Incomplete means no usable answer arrived at all, as distinct from a refusal the service
     * sent back.
     */
    private static void assertIncomplete(LeadCaptureApi.ApiResponse response) {
        assertFalse(response.getSuccess());
        assertFalse(response.isComplete());
        assertEquals("network request failure", response.getError());
    }

    @Test
    public void noServerOrAnErrorStatusIsANetworkFailure() {
        assertIncomplete(mApi.validateUser(TestSupport.deadApiUrl(), "EXPO24", "U100"));
        // the service answers 404 outside its base
        assertIncomplete(mApi.getExhibitorProducts(mApiUrl.replace("/api", "/other"), "EXPO24"));
    }

    @Test
    public void refusalIsCompleteWithTheServiceMessage() {
        AttendeeInterest lead = new AttendeeInterest();
        lead.setExhibitionCode("EXPO24");
        lead.setAttendeeId("D999");
        lead.setProducts("3,7");
        lead.setNotes("");
        lead.setTakenBy("U100");
        lead.setTS("2024-01-10T10:00:00");

        // The badge is refused, but the exchange finished, so isComplete is true and getError
        // holds the service's own message.
        LeadCaptureApi.ApiResponse refused = mApi.putAttendeeInterest(mApiUrl, lead);
        assertFalse(refused.getSuccess());
        assertTrue(refused.isComplete());
        assertEquals("Unknown attendee badge: D999", refused.getError());

        // Only the attendee changes, so acceptance shows that the other fields were fine.
        lead.setAttendeeId("D300");
        LeadCaptureApi.ApiResponse accepted = mApi.putAttendeeInterest(mApiUrl, lead);
        assertTrue(accepted.getSuccess());
        assertTrue(accepted.isComplete());
    }
}

/*
 * Drives the exhibition-code screen against the local service. The validate button becomes enabled
 * only once text is entered, and the code is checked in the background. On success the screen
 * stores the exhibition, its set date and its products, clears any user and hands over to the
 * attendee screen. An unknown code shows the service's message as a toast. Leaving before the
 * progress delay shows no dialog, and the menu reaches About.
 */
package uk.co.zallalor.leadcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;
import uk.co.zallalor.leadcapture.classes.Product;

/** Job 2, the exhibition code, and the About item of this screen's menu (job 9). */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionFragmentTest {

    private ActivityController<ExhibitionActivity> mController;
    private ExhibitionActivity mActivity;
    private EditText mCode;
    private Button mButton;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.startService();
        mController = Robolectric.buildActivity(ExhibitionActivity.class).setup();
        mActivity = mController.get();
        mCode = mActivity.findViewById(R.id.exhibitionCodeEditText);
        mButton = mActivity.findViewById(R.id.validateExhibitionCodeButton);
    }

    @Test
    public void knownCodeStoresProductsAndOpensAttendeeScreen() {
        ExhibitionManager manager = TestSupport.manager();
        // A user is set beforehand so that the test can see that choosing an exhibition clears it.
        manager.setUser("U100", "Alice Example");
        assertFalse(mButton.isEnabled());
        // The code is typed with spaces around it, and EXPO24 is what gets stored, so the input is
        // trimmed before use.
        mCode.setText(" EXPO24 ");
        assertTrue(mButton.isEnabled());

        mButton.performClick();
        // The check runs off the main thread, so the test polls; it peeks, which leaves the
        // started intent in place for the assertions below.
        TestSupport.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);

        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AttendeeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
        assertEquals("EXPO24", manager.getExhibitionCode());
        assertEquals("Example Expo 2024", manager.getExhibitionName());
        // The set date is kept in the default preferences as today's date string.
        assertEquals(DateHelper.todayAsString(), PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("ExhibitionManager.exhibitionSet", ""));
        assertFalse(manager.hasUser());
        List<Product> products = manager.getProducts();
        assertEquals(3, products.size());
        assertEquals("Visitor kiosks", products.get(2).getName());
        // Products keep the service's order; the third, Visitor kiosks, has id 9, so ids are not
        // positions.
        assertEquals(9, products.get(2).getId());
    }

    @Test
    public void unknownCodeToastsServiceMessage() {
        mCode.setText("NOPE");
        // The keyboard's Go action submits the code just as the button does.
        mCode.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        // The screen stays open with no exhibition chosen.
        assertEquals("Unknown exhibition code: NOPE", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.manager().exhibitionSelected());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void leavingWithinTheProgressDelayShowsNoProgressLater() {
        // The request is never run, so the screen is still waiting when it is torn down.
        ShadowPausedAsyncTask.overrideExecutor(work -> { }); // the service has not answered yet
        mCode.setText("EXPO24");
        mButton.performClick();

        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuOpensAboutScreen() {
        shadowOf(mActivity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }
}

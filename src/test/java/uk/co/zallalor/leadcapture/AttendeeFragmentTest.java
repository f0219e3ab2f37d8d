/*
 * Exercises the attendee screen end to end against the local lead-capture service, with EXPO24 and
 * its products already chosen in set-up. Badges are fed in by taking the scanner intent the screen
 * started and returning a result with a SCAN_RESULT extra. Answers that arrive in the background
 * are awaited by pumping the main looper. The tests cover validating and refusing the user badge,
 * the delayed progress dialog when the activity goes away, the delegate scan and its product tick
 * boxes, completing and abandoning a lead, the menu guard while a lead is open, and the scan
 * settings' beep and vibrate.
 */
package uk.co.zallalor.leadcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zallalor.leadcapture.TestSupport.answerYes;
import static uk.co.zallalor.leadcapture.TestSupport.latestDialog;
import static uk.co.zallalor.leadcapture.TestSupport.latestMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import uk.co.zallalor.leadcapture.classes.AttendeeInterest;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

/** Jobs 3 to 9 on the attendee screen, against the stand-in of the web service. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeFragmentTest {

    private ActivityController<AttendeeActivity> mController;
    private AttendeeActivity mActivity;
    private ExhibitionManager mManager;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.startService();
        TestSupport.chooseExhibition("EXPO24");
        mManager = TestSupport.manager();
        // The controller is kept so that tests can pause, stop and destroy the activity part-way
        // through a request.
        mController = Robolectric.buildActivity(AttendeeActivity.class).setup();
        mActivity = mController.get();
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Hands a scanned badge back to the screen as zxing's CaptureActivity does. */
    private void scan(String badge) {
        // Takes the intent the screen just started; the test fails here if the last click did not
        // start the barcode scanner.
        Intent scan = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", badge));
        // Runs what the result posted on the main looper before the test looks at anything.
        TestSupport.idle();
    }

    private void setUser() {
        view(R.id.overviewTextView).performClick();
        scan("U100");
        // Validation answers in the background, so the test polls until the manager holds a user
        // instead of idling only once.
        TestSupport.waitFor(mManager::hasUser);
    }

    private void scanDelegate() {
        view(R.id.scanButton).performClick();
        scan("D300");
    }

    /**
     * Each child of productsLayout is a row with its own productCheckBox, so the index is a
     * position in the product list.
     */
    private CheckBox product(int index) {
        LinearLayout products = view(R.id.productsLayout);
        return products.getChildAt(index).findViewById(R.id.productCheckBox);
    }

    @Test
    public void userBadgeIsValidatedAndCountsShow() {
        // With no user set, the scan button is gone.
        assertEquals(View.GONE, view(R.id.scanButton).getVisibility());

        setUser();

        assertEquals("Alice Example", mManager.getUserName());
        assertEquals("Alice Example has taken 0 leads", text(R.id.overviewTextView));
        assertEquals("0 leads pending upload", text(R.id.pendingTextView));
        assertEquals(View.VISIBLE, view(R.id.scanButton).getVisibility());
    }

    @Test
    public void refusedBadgeClearsUserAndToasts() {
        setUser();

        // Change user reopens the scanner, and here the badge handed back is one the service
        // refuses.
        shadowOf(mActivity).clickMenuItem(R.id.action_change_user);
        scan("U999");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        // The toast carries the service's refusal text, and the screen falls back to the set-user
        // prompt with scanning hidden.
        assertEquals("Badge U999 is not a lead capture user of EXPO24", ShadowToast.getTextOfLatestToast());
        assertFalse(mManager.hasUser());
        assertEquals(mActivity.getString(R.string.set_user), text(R.id.overviewTextView));
        assertEquals(View.GONE, view(R.id.scanButton).getVisibility());
    }

    @Test
    public void leavingWithinTheProgressDelayShowsNoProgressLater() {
        // An executor that never runs the work keeps the request unanswered, so only the progress
        // timing is under test.
        ShadowPausedAsyncTask.overrideExecutor(work -> { }); // the service has not answered yet
        view(R.id.overviewTextView).performClick();
        scan("U100");

        // The activity is torn down at once and the clock then moves on a second, which shows that
        // no progress dialog is posted after the activity is gone.
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingDuringTheProgressDismissesIt() {
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        view(R.id.overviewTextView).performClick();
        scan("U100");
        // Here a second passes first, so the progress dialog is up before the activity is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        mController.pause().stop().destroy();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void delegateScanHoldsAttendeeAndShowsProducts() {
        setUser();
        scanDelegate();

        assertTrue(mManager.gotAttendeeId());
        LinearLayout products = view(R.id.productsLayout);
        // The service lists three products for EXPO24, and the first is shown as Badge printers.
        assertEquals(3, products.getChildCount());
        assertEquals("Badge printers", product(0).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.productsScrollView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.completeButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.abandonButton).getVisibility());
        // While a lead is open, complete and abandon replace the action row; actionLayout is
        // invisible rather than gone, so it keeps its space.
        assertEquals(View.INVISIBLE, view(R.id.actionLayout).getVisibility());
    }

    @Test
    public void completeSavesLeadAndResetsForm() {
        setUser();
        scanDelegate();

        // Completing with nothing ticked and no notes asks first, and answering yes records no
        // lead.
        view(R.id.completeButton).performClick();
        assertEquals(mActivity.getString(R.string.dialog_no_interest), latestMessage());
        answerYes();
        assertTrue(mManager.getAttendeeInterests().isEmpty());

        product(0).setChecked(true);
        product(1).setChecked(true);
        ((EditText) view(R.id.notesEditText)).setText("Wants a demo");
        view(R.id.completeButton).performClick();
        assertEquals(mActivity.getString(R.string.dialog_complete_confirmation), latestMessage());
        answerYes();

        List<AttendeeInterest> leads = mManager.getAttendeeInterests();
        assertEquals(1, leads.size());
        AttendeeInterest lead = leads.get(0);
        assertEquals("EXPO24", lead.getExhibitionCode());
        assertEquals("D300", lead.getAttendeeId());
        // Rows 0 and 1 were ticked, and the lead stores their product ids, 3 and 7, joined by a
        // comma, not their positions.
        assertEquals("3,7", lead.getProducts());
        assertEquals("Wants a demo", lead.getNotes());
        assertEquals("U100", lead.getTakenBy());
        // The timestamp is a local date and time with no zone and no fractions.
        assertTrue(lead.getTS().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

        // After saving, the attendee is dropped, ticks and notes are cleared, and both counts rise
        // to one, shown with the singular word lead.
        assertFalse(mManager.gotAttendeeId());
        assertFalse(product(0).isChecked());
        assertEquals("", text(R.id.notesEditText));
        assertEquals(View.GONE, view(R.id.completeButton).getVisibility());
        assertEquals("Alice Example has taken 1 lead", text(R.id.overviewTextView));
        assertEquals("1 lead pending upload", text(R.id.pendingTextView));
    }

    @Test
    public void abandonDropsAttendeeWithoutSaving() {
        setUser();
        scanDelegate();
        // A tick is made first, so the test can see that abandon clears choices as well as the
        // attendee.
        product(2).setChecked(true);

        view(R.id.abandonButton).performClick();
        assertEquals(mActivity.getString(R.string.dialog_abandon_confirmation), latestMessage());
        answerYes();

        assertFalse(mManager.gotAttendeeId());
        assertTrue(mManager.getAttendeeInterests().isEmpty());
        assertFalse(product(2).isChecked());
        assertEquals(View.VISIBLE, view(R.id.actionLayout).getVisibility());
    }

    @Test
    public void menuIsRefusedWhileLeadInProgress() {
        setUser();
        scanDelegate();

        // Each guarded item shows the incomplete-lead dialog instead of acting; the dialog is
        // dismissed so that the next click's dialog is the latest one.
        for (int item : new int[] {R.id.action_change_user, R.id.action_change_exhibition,
                R.id.action_scan_settings, R.id.action_about}) {
            shadowOf(mActivity).clickMenuItem(item);
            assertEquals(mActivity.getString(R.string.dialog_incomplete), latestMessage());
            latestDialog().dismiss();
        }
        // No screen was started, and the attendee is still held after all four refusals.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(mManager.gotAttendeeId());
    }

    @Test
    public void menusOpenExhibitionAndAboutScreens() {
        // No user or attendee is set in this test, so nothing is open and both items start their
        // screens.
        shadowOf(mActivity).clickMenuItem(R.id.action_change_exhibition);
        assertEquals(ExhibitionActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(mActivity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanSettingsAreKeptAndScanBeepsAndVibrates() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a length of 100 ms and no preparation delay, so a player can
        // start; the listener records each player created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        shadowOf(mActivity).clickMenuItem(R.id.action_scan_settings);
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.scanBeepCheckBox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.scanVibrateCheckBox)).setChecked(true);
        answerYes();

        // The dialog writes both settings to the default shared preferences under these keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        assertTrue(prefs.getBoolean("BeepManager.beepEnabled", false));
        assertTrue(prefs.getBoolean("BeepManager.vibrateEnabled", false));

        // Setting the user performs a scan, which with both settings on starts one beep player and
        // vibrates for 200 ms.
        setUser();

        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}

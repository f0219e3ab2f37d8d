/*
 * Runs the lead-capture screen. A user badge scan is checked against the server by a background
 * task, and a delegate badge scan starts an attendee record. Ticked products and notes are then
 * saved or dropped through ExhibitionManager. Which controls show depends on two pieces of manager
 * state, the current user and the attendee id, and updateUI reads both after every change.
 * EventBus messages are handled only between onResume and onPause. They rebuild the product list,
 * refresh the pending count or warn about invalid attendees.
 */
package uk.co.zallalor.leadcapture;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.zallalor.leadcapture.application.FragmentActivityBase;
import uk.co.zallalor.leadcapture.application.LeadCaptureApi;
import uk.co.zallalor.leadcapture.application.LeadCaptureApplication;
import uk.co.zallalor.leadcapture.classes.BeepManager;
import uk.co.zallalor.leadcapture.classes.DataChangedMessage;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;
import uk.co.zallalor.leadcapture.classes.InvalidAttendeesMessage;
import uk.co.zallalor.leadcapture.classes.Product;
import uk.co.zallalor.leadcapture.classes.UploadCompleteMessage;
import uk.co.zallalor.leadcapture.dialogs.DialogAcknowledge;
import uk.co.zallalor.leadcapture.dialogs.DialogConfirmation;
import uk.co.zallalor.leadcapture.dialogs.DialogScanSettings;

/**
 * Acts as the listener for back presses, the confirmation and acknowledgement dialogs and the
 * scan-settings dialog, so the results of all of them come back to this fragment.
 */
public class AttendeeFragment extends Fragment implements FragmentActivityBase.OnBackPressedListener, DialogConfirmation.OnConfirmationDialogListener, DialogAcknowledge.OnAcknowledgeDialogListener, DialogScanSettings.OnScanSettingsDialogListener {

    private static final String TAG = AttendeeFragment.class.getSimpleName();

    /**
     * Request codes that onActivityResult uses to tell which of the two badge scans has returned.
     */
    private static final int REQUEST_DELEGATE_BARCODE = 1;
    private static final int REQUEST_USER_BARCODE = 2;

    /**
     * Dialog tags that onDialogPositiveClick compares to tell a completion from an abandonment;
     * other dialogs are shown with an empty tag.
     */
    private static final String DIALOG_CONFIRMATION = "dialog.confirmation";
    private static final String DIALOG_ABANDON = "dialog.abandon";

    // Members
    private LinearLayout mActionLayout;
    private Button mScanButton;
    private TextView mOverviewTextView;
    private TextView mPendingTextView;
    private LinearLayout mProductsLayout;
    private ScrollView mProductsScrollView;
    private EditText mNotesEditText;
    private Button mCompleteButton;
    private Button mAbandonButton;
    /**
     * Rebuilt by displayProducts; each index is also the view id of that product's row.
     */
    private List<Product> mProducts;
    /**
     * Product ids ticked for the current attendee; it outlives displayProducts so that ticks can
     * be restored after the rows are rebuilt.
     */
    private List<Integer> mInterests = new ArrayList<Integer>();

    // Managers and helpers
    private LeadCaptureApplication mLeadCaptureApplication;
    private ExhibitionManager mExhibitionManager;
    private ProgressDialog mProgressDialog;
    private BeepManager mBeepManager;

    /**
     * Holds the latest validation so that at most one runs at a time, and so that onDestroy can
     * cancel it.
     */
    private ValidateUserTask mValidateUserTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExhibitionManager = ExhibitionManager.getInstance(getActivity());
        mLeadCaptureApplication = LeadCaptureApplication.getInstance();
        mBeepManager = new BeepManager(getActivity());

        setHasOptionsMenu(true);

        // The cast requires the host activity to extend FragmentActivityBase; any other host
        // throws ClassCastException here.
        FragmentActivityBase activity = (FragmentActivityBase)getActivity();
        activity.setOnBackPressedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mValidateUserTask != null) {
            // Stops a validation still running, and its progress timer, so neither onPostExecute
            // nor onFinish touches a destroyed fragment.
            mValidateUserTask.cancel(true);
            mValidateUserTask.mCountDownTimer.cancel();
        }
        // A cancelled validation never reaches onPostExecute, which would dismiss the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.attendee, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events are never delivered to a paused
        // fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataChangedMessage(DataChangedMessage event) {
        // Copies the current checkbox state into mInterests before displayProducts discards the
        // rows, so ticks made since the last gather survive the rebuild.
        if (mExhibitionManager.gotAttendeeId()) {
            gatherInterest();
        }
        displayProducts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadComplete(UploadCompleteMessage event) {
        updatePendingCount();
    }

    private void updatePendingCount() {
        mPendingTextView.setText(mExhibitionManager.getPending());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvalidAttendeesMessage(InvalidAttendeesMessage event) {
        // The layout is refreshed only when no attendee is in progress; the toast shows in either
        // case.
        if (!mExhibitionManager.gotAttendeeId()) {
            updateUI();
        }
        Toast.makeText(getContext(), getResources().getString(R.string.invalid_attendees), Toast.LENGTH_LONG).show();    }

    private void validateUser(String userRef) {
        // A new validation starts only when none exists or the last one has finished; a barcode
        // read while one is pending or running is dropped.
        if (mValidateUserTask == null || mValidateUserTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            mValidateUserTask = new ValidateUserTask();
            mValidateUserTask.execute(userRef);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While an attendee is in progress every menu item is blocked by an acknowledgement and
        // handed to super, so the user must complete or abandon first.
        if (mExhibitionManager.gotAttendeeId()) {
            DialogAcknowledge dialog = DialogAcknowledge.newInstance("", getResources().getString(R.string.dialog_incomplete), false, this);
            dialog.show(getActivity().getSupportFragmentManager(), "");
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.action_change_user:
                scanUserBarcode();
                return true;
            case R.id.action_change_exhibition:
                Intent startExhibitionActivity = new Intent(getActivity(), ExhibitionActivity.class);
                startActivity(startExhibitionActivity);
                return true;
            case R.id.action_scan_settings:
                // Seeded with the current beep and vibrate flags; the choice comes back through
                // onScanSettings.
                DialogScanSettings dialog = DialogScanSettings.newInstance(mBeepManager.isBeepEnabled(), mBeepManager.isVibrateEnabled(), this);
                dialog.show(getActivity().getSupportFragmentManager(), "");
                return true;
            case R.id.action_about:
                Intent startAboutActivity = new Intent(getActivity(), AboutActivity.class);
                startActivity(startAboutActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void scanUserBarcode() {
        // forSupportFragment sends the scan result to this fragment's onActivityResult. The
        // scanner's own beep is off because onActivityResult plays BeepManager's beep and
        // vibration instead.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setRequestCode(REQUEST_USER_BARCODE)
                .setOrientationLocked(true)
                .setBarcodeImageEnabled(false)
                .setPrompt(getResources().getString(R.string.scan_your_badge))
                .setBeepEnabled(false)
                .initiateScan();
    }

    private void scanDelegateBarcode() {
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setRequestCode(REQUEST_DELEGATE_BARCODE)
                .setOrientationLocked(true)
                .setBarcodeImageEnabled(false)
                .setPrompt(getResources().getString(R.string.scan_delegate_badge))
                .setBeepEnabled(false)
                .initiateScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendee, container, false);

        mProductsLayout = (LinearLayout)view.findViewById(R.id.productsLayout);
        mProductsScrollView = (ScrollView)view.findViewById(R.id.productsScrollView);
        mActionLayout = (LinearLayout)view.findViewById(R.id.actionLayout);

        mScanButton = (Button) view.findViewById(R.id.scanButton);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanDelegateBarcode();
            }
        });

        mOverviewTextView = (TextView) view.findViewById(R.id.overviewTextView);
        // Tapping the overview scans a delegate when a user is set, otherwise it asks for the
        // user's own badge first.
        mOverviewTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mExhibitionManager.hasUser()) {
                    scanDelegateBarcode();
                }
                else {
                    scanUserBarcode();
                }
            }
        });

        mPendingTextView = (TextView) view.findViewById(R.id.pendingTextView);

        mNotesEditText = (EditText)view.findViewById(R.id.notesEditText);

        mCompleteButton = (Button)view.findViewById(R.id.completeButton);
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // gatherInterest must run before the confirmation because onDialogPositiveClick
                // saves mInterests as it stands. Saving needs at least one ticked product or
                // non-empty notes.
                if (gatherInterest()) {
                    DialogConfirmation dialog = DialogConfirmation.newInstance("", getResources().getString(R.string.dialog_complete_confirmation), AttendeeFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), DIALOG_CONFIRMATION);
                }
                else {
                    DialogAcknowledge dialog = DialogAcknowledge.newInstance("", getResources().getString(R.string.dialog_no_interest), false, AttendeeFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), "");
                }
            }
        });

        mAbandonButton = (Button)view.findViewById(R.id.abandonButton);
        mAbandonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogConfirmation dialog = DialogConfirmation.newInstance("", getResources().getString(R.string.dialog_abandon_confirmation), AttendeeFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), DIALOG_ABANDON);
            }
        });

        TextView exhibitionTextView = (TextView) view.findViewById(R.id.exhibitionTextView);
        // The current_exhibition string is a format pattern filled with the exhibition name and
        // rendered as HTML.
        exhibitionTextView.setText(Html.fromHtml(String.format(getActivity().getResources().getString(R.string.current_exhibition), mExhibitionManager.getExhibitionName())));

        FragmentActivityBase activity = (FragmentActivityBase)getActivity();
        activity.getSupportToolBar(view, getResources().getString(R.string.app_name));

        // Rows must exist before gatherInterest or reset look them up by index.
        displayProducts();
        updateUI();

        return view;
    }

    /**
     * Rebuilds mInterests from the checkboxes, finding each row by the index id that
     * displayProducts gave it. Example: with three products and rows 0 and 2 ticked, mInterests
     * holds those two product ids and the result is true; with nothing ticked and empty notes it
     * is false.
     */
    private boolean gatherInterest() {

        mInterests.clear();

        boolean saveAllowed = false;

        for (int productNo = 0; productNo < mProducts.size(); productNo++) {
            LinearLayout productLayout = (LinearLayout)mProductsLayout.findViewById(productNo);
            CheckBox productCheckBox = (CheckBox) productLayout.findViewById(R.id.productCheckBox);
            if (productCheckBox.isChecked()) {
                mInterests.add(mProducts.get(productNo).getId());
            }
        }

        saveAllowed = mInterests.size() > 0 || mNotesEditText.getText().length() > 0;

        return saveAllowed;
    }

    /**
     * Two independent states drive visibility. An attendee id shows the form and hides the scan
     * actions; INVISIBLE keeps their space. A user shows the lead count, the pending count and the
     * scan button.
     */
    private void updateUI() {

        if (mExhibitionManager.gotAttendeeId()) {
            mCompleteButton.setVisibility(View.VISIBLE);
            mAbandonButton.setVisibility(View.VISIBLE);
            mProductsScrollView.setVisibility(View.VISIBLE);
            mActionLayout.setVisibility(View.INVISIBLE);

        } else {
            mCompleteButton.setVisibility(View.GONE);
            mAbandonButton.setVisibility(View.GONE);
            mProductsScrollView.setVisibility(View.INVISIBLE);
            mActionLayout.setVisibility(View.VISIBLE);
        }

        if (mExhibitionManager.hasUser()) {
            mOverviewTextView.setVisibility(View.VISIBLE);
            mOverviewTextView.setText(Html.fromHtml(mExhibitionManager.getLeadCount()));
            mPendingTextView.setVisibility(View.VISIBLE);
            updatePendingCount();
        } else {
            // The overview stays visible without a user, so tapping it starts the user badge scan.
            mOverviewTextView.setText(getResources().getString(R.string.set_user));
            mPendingTextView.setVisibility(View.INVISIBLE);
        }

        mScanButton.setVisibility(mExhibitionManager.hasUser() ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the form (interests, notes, ticks and scroll position), then reads manager state
     * again through updateUI.
     */
    private void reset() {

        mInterests.clear();
        mNotesEditText.setText("");

        for (int productNo = 0; productNo < mProducts.size(); productNo++) {
            LinearLayout productLayout = (LinearLayout)mProductsLayout.findViewById(productNo);
            CheckBox productCheckBox = (CheckBox) productLayout.findViewById(R.id.productCheckBox);
            productCheckBox.setChecked(false);
        }

        mProductsScrollView.scrollTo(0, 0);

        updateUI();
    }

    /**
     * Replaces every row with a fresh one from the manager's product list. Each row's id is set to
     * its index for later lookups, and a tick is restored when mInterests holds the product's id.
     */
    private void displayProducts() {
        mProductsLayout.removeAllViews();
        mProducts = mExhibitionManager.getProducts();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int productNo = 0; productNo < mProducts.size(); productNo++) {
            Product product = mProducts.get(productNo);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_product, null);
            layout.setId(productNo);
            CheckBox checkBox = (CheckBox) layout.findViewById(R.id.productCheckBox);
            checkBox.setText(product.getName());
            checkBox.setTag(productNo);
            if (mInterests.contains(product.getId())) {
                checkBox.setChecked(true);
            }
            mProductsLayout.addView(layout);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Contents are null when no barcode was read; in that case nothing happens, not even the
        // beep.
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);
        if (result.getContents() != null) {
            String barcode = result.getContents();
            mBeepManager.playBeepSoundAndVibrate();
            switch (requestCode) {
                case REQUEST_USER_BARCODE: {
                    validateUser(barcode);
                    break;
                }
                case REQUEST_DELEGATE_BARCODE: {
                    // A delegate barcode is stored as the attendee id without any server check,
                    // and updateUI then shows the product form.
                    mExhibitionManager.setAttendeeId(barcode);
                    updateUI();
                    break;
                }
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object data) {
        // The form resets only if saveAttendeeInterest returns true; otherwise ticks and notes
        // stay for another try.
        if (dialog.getTag().equals(DIALOG_CONFIRMATION)) {
            if (mExhibitionManager.saveAttendeeInterest(mInterests, mNotesEditText.getText().toString())) {
                reset();
            }
        }
        else if (dialog.getTag().equals(DIALOG_ABANDON)) {
            // The attendee id is cleared before reset so that the updateUI call inside reset hides
            // the form.
            mExhibitionManager.clearAttendeeId();
            reset();
        }
        // The soft keyboard is hidden whichever dialog was confirmed.
        mLeadCaptureApplication.hideSoftInput(mNotesEditText);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, Object data) {
    }

    @Override
    public void onAcknowledge(DialogFragment dialog) {
    }

    @Override
    public boolean doBackPressed() {
        return true;
    }

    @Override
    public void onScanSettings(DialogFragment dialog, boolean beepEnabled, boolean vibrateEnabled) {
        // The new flags take effect from the next successful scan in onActivityResult.
        mBeepManager.setBeepEnabled(beepEnabled);
        mBeepManager.setVibrateEnabled(vibrateEnabled);
    }

    /**
     * Runs the validateUser API call off the main thread. onPreExecute and onPostExecute run on
     * the main thread, around a timer that decides whether a progress dialog appears at all.
     */
    private class ValidateUserTask extends AsyncTask<String, Void, LeadCaptureApi.ApiResponse> {

        /**
         * Milliseconds before the progress dialog appears. Example: a reply at 300 ms cancels the
         * timer and no dialog shows; a reply at 800 ms finds the dialog shown at 500 ms and
         * dismisses it.
         */
        private static final int MIN_DELAY = 500;
        /**
         * Also cancelled from onDestroy.
         */
        private CountDownTimer mCountDownTimer;
        private String mUserRef;

        @Override
        protected void onPreExecute() {
            mCountDownTimer = createCountDownTimer();
            mCountDownTimer.start();
        }

        @Override
        protected LeadCaptureApi.ApiResponse doInBackground(String... userRef) {
            // Kept so that onPostExecute can store the reference together with the user name the
            // server returned.
            mUserRef = userRef[0];

            LeadCaptureApi api = new LeadCaptureApi();

            LeadCaptureApi.ApiResponse response = api.validateUser(
                    mLeadCaptureApplication.getApiUrl(),
                    mExhibitionManager.getExhibitionCode(),
                    mUserRef);

            return response;
        }

        @Override
        protected void onPostExecute(LeadCaptureApi.ApiResponse response) {
            mCountDownTimer.cancel();
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // On success the data is cast to ValidateUserResponse. On failure any earlier user is
            // cleared, so a new badge must be scanned, and the server's error text is shown.
            if (response.getSuccess()) {
                LeadCaptureApi.ValidateUserResponse validateUserResponse = (LeadCaptureApi.ValidateUserResponse)response.getData();
                mExhibitionManager.setUser(mUserRef, validateUserResponse.getUserName());
            }
            else {
                mExhibitionManager.clearUser();
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), response.getError(), Toast.LENGTH_SHORT);
                toast.show();
            }

            // Rebuilds the toolbar on the fragment's view, then updateUI shows the controls that
            // match the new user state.
            FragmentActivityBase activity = (FragmentActivityBase)getActivity();
            activity.getSupportToolBar(getView(), getResources().getString(R.string.app_name));
            updateUI();
        }

        // Shows the progress dialog only if validation takes longer than MIN_DELAY
        private CountDownTimer createCountDownTimer() {
            // The tick interval is longer than the whole countdown and onTick is empty, so
            // onFinish is the only effect and the timer acts as a single delay.
            return new CountDownTimer(MIN_DELAY, MIN_DELAY + 1) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.validating_user));
                }
            };
        }
    }

}

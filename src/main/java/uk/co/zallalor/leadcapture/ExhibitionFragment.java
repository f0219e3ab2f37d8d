/*
 * Lets the user enter an exhibition code and check it against the server before moving on to
 * attendee capture. A tap on the button or the keyboard's Go action starts a
 * ValidateExhibitionTask. That task trims the code and fetches the exhibitor products on a
 * background thread, then replaces the stored exhibition with them. On success it records the
 * exhibition and opens AttendeeActivity; otherwise it shows the server or save error as a toast. A
 * progress dialog appears only if the request takes longer than half a second, and
 * mValidateTaskRunning, together with onAttach and onDetach, keeps that dialog in step with the
 * host activity.
 */
package uk.co.zallalor.leadcapture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import uk.co.zallalor.leadcapture.application.FragmentActivityBase;
import uk.co.zallalor.leadcapture.application.LeadCaptureApi;
import uk.co.zallalor.leadcapture.application.LeadCaptureApplication;
import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

public class ExhibitionFragment extends Fragment
        implements
        FragmentActivityBase.OnBackPressedListener,
        TextView.OnEditorActionListener {

    private static final String TAG = ExhibitionFragment.class.getSimpleName();

    private EditText mExhibitionCodeEditText;
    private Button mValidateExhibitionCodeButton;

    private ExhibitionManager mExhibitionManager;
    private LeadCaptureApplication mLeadCaptureApplication;

    /**
     * Holds the latest validation task; validateExhibitionCode checks its status so that at most
     * one request runs at a time.
     */
    private ValidateExhibitionTask mValidateExhibitionTask;

    private ProgressDialog mProgressDialog;
    /**
     * Set in onPreExecute and cleared in onPostExecute; onAttach reads it to bring the progress
     * dialog back if the fragment is attached while a request is still in flight.
     */
    private boolean mValidateTaskRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExhibitionManager = ExhibitionManager.getInstance(getActivity());

        mLeadCaptureApplication = LeadCaptureApplication.getInstance();

        // Needed for onCreateOptionsMenu to be called. The cast that follows requires the host to
        // be a FragmentActivityBase, whose back handling then asks doBackPressed first.
        setHasOptionsMenu(true);

        ((FragmentActivityBase) getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mValidateExhibitionTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late result
            // will not try to start activities from a destroyed fragment; passing true also
            // interrupts the background thread. The timer is stopped so no dialog is shown either.
            mValidateExhibitionTask.cancel(true);
            mValidateExhibitionTask.mCountDownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_exhibition, container, false);

        ((FragmentActivityBase) getActivity())
                .getSupportToolBar(view, getResources().getString(R.string.app_name));

        mValidateExhibitionCodeButton = (Button) view.findViewById(R.id.validateExhibitionCodeButton);
        mValidateExhibitionCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateExhibitionCode();
            }
        });

        mExhibitionCodeEditText = (EditText) view.findViewById(R.id.exhibitionCodeEditText);
        mExhibitionCodeEditText.setOnEditorActionListener(this);
        // Re-evaluates the button state on every edit so it tracks whether the field is empty.
        mExhibitionCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {
            }
        });

        // Sets the initial button state, which matters whether the field starts empty or restored
        // with text.
        updateUI();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exhibition, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about:
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go action validates and is consumed; other actions return false so the default
        // editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            validateExhibitionCode();
            return true;
        }

        return false;
    }

    private void updateUI() {
        // Counts untrimmed text, so spaces alone enable the button even though the task trims them
        // away before sending.
        boolean hasValue = (mExhibitionCodeEditText.getText().length() > 0);
        mValidateExhibitionCodeButton.setEnabled(hasValue);
    }

    private void validateExhibitionCode() {
        // A task that is PENDING or RUNNING blocks a new one, so repeated taps or Go presses
        // during a request are ignored. An AsyncTask can execute only once, hence a new instance
        // each time.
        if (mValidateExhibitionTask == null
                || mValidateExhibitionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            mValidateExhibitionTask = new ValidateExhibitionTask();
            mValidateExhibitionTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Restores the dialog when the fragment is attached while a validation is still running.
        if (mValidateTaskRunning) {
            mProgressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getResources().getString(R.string.validating_exhibition_code));
        }
    }

    @Override
    public void onDetach() {
        // Dismissed on detach so the dialog does not outlive the activity it was shown in.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public boolean doBackPressed() {
        // let back activity handle the back key press event
        return true;
    }

    private class ValidateExhibitionTask extends AsyncTask<Void, Void, LeadCaptureApi.ApiResponse> {

        /**
         * Milliseconds a request may take before the progress dialog is shown, so fast replies
         * never flash a dialog.
         */
        private static final int MIN_DELAY = 500;
        private String mExhibitionCode;
        private CountDownTimer mCountDownTimer;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so reading the field is allowed here;
            // the trimmed value is kept in mExhibitionCode for both later phases.
            mLeadCaptureApplication.hideSoftInput(mExhibitionCodeEditText);
            mExhibitionCode = mExhibitionCodeEditText.getText().toString().trim();
            mValidateTaskRunning = true;
            mCountDownTimer = createCountDownTimer();
            mCountDownTimer.start();
        }

        @Override
        protected LeadCaptureApi.ApiResponse doInBackground(Void... params) {
            LeadCaptureApi leadCaptureApi = new LeadCaptureApi();
            LeadCaptureApi.ApiResponse apiResponse
                    = leadCaptureApi.getExhibitorProducts(
                    mLeadCaptureApplication.getApiUrl(),
                    mExhibitionCode);

            if (apiResponse.getSuccess()) {
                // The stored exhibition is cleared only after the server has reported success, so
                // a failed lookup leaves the current data in place.
                mExhibitionManager.clearExhibition();

                boolean saved = mExhibitionManager.saveExhibitorProducts(
                        mExhibitionCode,
                        ((LeadCaptureApi.ExhibitorProductsResponse) apiResponse.getData()).getExhibitorProducts(),
                        true);
                // setError also clears the success flag, so a failed save reaches onPostExecute as
                // a failure and its message is toasted.
                if (!saved) {
                    apiResponse.setError("failed to save exhibitor products");
                }
            }

            return apiResponse;
        }

        @Override
        protected void onPostExecute(LeadCaptureApi.ApiResponse apiResponse) {
            // Cancelling the timer first stops a dialog from appearing after the result when the
            // request finished within MIN_DELAY.
            mCountDownTimer.cancel();
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mValidateTaskRunning = false;

            if (apiResponse.getSuccess()) {
                // The exhibition is recorded with today's date, and any previous user is cleared
                // before AttendeeActivity starts.
                String ts = DateHelper.todayAsString();
                mExhibitionManager.setExhibition(mExhibitionCode,
                        ((LeadCaptureApi.ExhibitorProductsResponse) apiResponse.getData()).getExhibitionName(), ts);
                mExhibitionManager.clearUser();
                Intent intent = new Intent(getActivity(), AttendeeActivity.class);
                // If an AttendeeActivity is already in the task, the activities above it are
                // removed; finishing this one keeps back from returning to code entry.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            } else {
                // getError holds the server's errorMessage, one of the fixed failure strings from
                // LeadCaptureApi, or the save failure text.
                Toast.makeText(getActivity().getApplicationContext(), apiResponse.getError(), Toast.LENGTH_SHORT).show();
            }
        }

        private CountDownTimer createCountDownTimer() {
            // The interval is longer than the whole countdown, so ticks carry no work; the timer
            // only serves to call onFinish once after MIN_DELAY.
            return new CountDownTimer(MIN_DELAY, MIN_DELAY + 1) {
                public void onTick(long millisUntilFinished) {
                    // nothing to do
                }

                public void onFinish() {
                    mProgressDialog = ProgressDialog.show(getActivity(), "",
                            getActivity().getResources()
                                    .getString(R.string.validating_exhibition_code));
                }
            };
        }
    }

}

/*
 * List screen of status rows: app version, device details, last successful sync time and pending
 * uploads. Each row is an AboutItem that computes its text in update(). refresh() reruns every
 * update() and redraws the list. It runs on resume and whenever the local sync-finished broadcast
 * arrives while the fragment is resumed. A toolbar action asks for confirmation and then queues
 * previously captured leads to be sent again.
 */
package uk.co.zallalor.leadcapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import uk.co.zallalor.leadcapture.application.FragmentActivityBase;
import uk.co.zallalor.leadcapture.application.LeadCaptureApplication;
import uk.co.zallalor.leadcapture.application.SyncServiceBase;
import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;
import uk.co.zallalor.leadcapture.dialogs.DialogConfirmation;

public class AboutFragment extends ListFragment implements DialogConfirmation.OnConfirmationDialogListener {
    @SuppressWarnings("unused")
    private static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Tag given to the resend confirmation dialog; onDialogPositiveClick checks it to know which
     * dialog answered.
     */
    private static final String DIALOG_CONFIRMATION = "dialog.confirmation";

    private LeadCaptureApplication mLeadCaptureApplication;
    private SharedPreferences mPrefs;
    private OnSyncFinished mOnSyncFinished;
    private ExhibitionManager mExhibitionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields must be assigned before the items are built below, because each AboutItem
        // constructor calls update(), which reads them.
        mOnSyncFinished = new OnSyncFinished();
        mLeadCaptureApplication = LeadCaptureApplication.getInstance();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mExhibitionManager = ExhibitionManager.getInstance(getActivity());

        List<AboutItem> items = new ArrayList<AboutItem>();
        items.add(new AboutVersion());
        items.add(new AboutDevice());
        items.add(new AboutLastSync());
        items.add(new AboutPending());
        
        // setHasOptionsMenu is needed for onCreateOptionsMenu to be called at all, so the resend
        // action appears.
        setListAdapter(new InfoArrayAdapter(getActivity(), items));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((FragmentActivityBase) getActivity()).getSupportToolBar(view, getResources().getString(R.string.about));
        return view;
    }
    
    public void onResume() {
        super.onResume();
        
        // Refreshing before registering covers any sync that finished while paused, since the
        // receiver is off then and would miss that broadcast.
        refresh();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnSyncFinished, new IntentFilter(SyncServiceBase.ACTION_FINISHED));
    }

    public void onPause() {
        super.onPause();

        // Must mirror the registration in onResume; the receiver calls refresh(), which touches
        // the list adapter.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnSyncFinished);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about, menu);
    };

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_resync:
                // The empty title leaves only the message; the answer comes back through this
                // fragment's OnConfirmationDialogListener methods.
                DialogConfirmation.newInstance("", getResources().getString(R.string.dialog_resend_leads), this)
                                  .show(getActivity().getSupportFragmentManager(), DIALOG_CONFIRMATION);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    };

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object result) {
        if (dialog.getTag().equals(DIALOG_CONFIRMATION)) {
            // A sync is requested only when the manager returns true; a false result does nothing
            // and shows no message.
            if (mExhibitionManager.resendAttendeeInterests()) {
                mLeadCaptureApplication.syncFrequentNow();
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, Object result) {

    }

    private void refresh() {
        // Recompute each item's result
        InfoArrayAdapter adapter = (InfoArrayAdapter) getListAdapter();
        // Items update in place, so a single notifyDataSetChanged after the loop redraws every row
        // once.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).update();
        }

        adapter.notifyDataSetChanged();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        AboutItem item = (AboutItem) getListAdapter().getItem(position);
        if (item != null) {
            item.action();
        }
    }

    /**
     * Base for one row: a fixed title plus a cached result string. The result is filled when the
     * item is built and again on each refresh. action() does nothing unless a subclass overrides
     * it, so clicking a row normally has no effect.
     */
    public abstract class AboutItem {
        private String mResult;
        public abstract void update();
        public abstract String getTitle();

        public AboutItem() {

            // This calls the subclass's update() before the subclass constructor body runs. That
            // works here only because subclasses keep no fields of their own and read the
            // fragment's fields instead.
            update();
        }

        public String getResult() {
            return mResult;
        }

        protected void setResult(String result) {
            mResult = result;
        }

        public void action() {};
    }

    public class AboutVersion extends AboutItem {

        public AboutVersion() {
            super();
        }

        public void update() {
            // Concatenating with an empty string turns whatever getVersion returns into text.
            setResult("" + mLeadCaptureApplication.getVersion());
        }

        public String getTitle() {
            return "Version";
        }
    }
    
    public class AboutDevice extends AboutItem {

        public AboutDevice() {
            super();
        }

        @Override
        public String getTitle() {
            return "Device Information";
        }

        @Override
        public void update() {
            // Builds a multi-line block, one line per property, with manufacturer, brand, model
            // and device upper-cased.
            String result = "";
            result += String.format("Manufacturer: %s (%s)", Build.MANUFACTURER.toUpperCase(), Build.BRAND.toUpperCase());
            result += String.format("\nModel: %s", Build.MODEL.toUpperCase());
            result += String.format("\nDevice: %s", Build.DEVICE.toUpperCase());
            result += String.format("\nSerial No: %s", Build.SERIAL);
            result += String.format("\nOS version: %s", Build.VERSION.RELEASE);
            setResult(result);
        }
    }
    
    public class AboutLastSync extends AboutItem {

        public AboutLastSync() {
            super();
        }

        @Override
        public String getTitle() {
            return "Last Successful Sync";
        }

        @Override
        public void update() {
            // A stored value of 0, or no value at all because the default is 0, means no sync has
            // ever succeeded, so the row shows "-".
            if (mPrefs.getLong(SyncServiceBase.PREFS_LAST_SYNC, 0) == 0) {
                setResult("-");
                
            } else  {
                // The stored long is read again and treated as epoch milliseconds, then formatted
                // in the device's default time zone.
                setResult(DateHelper.getDateToString(DateHelper.DATE_AND_TIME, DateTime.forInstant(mPrefs.getLong(SyncServiceBase.PREFS_LAST_SYNC, 0), TimeZone.getDefault())));
            }
        }
    }
    
    public class AboutPending extends AboutItem {

        public AboutPending() {
            super();
        }

        @Override
        public String getTitle() {
            return "Pending Upload";
        }

        @Override
        public void update() {
            // The manager's getPending text is shown as it stands, with no formatting.
            setResult(mExhibitionManager.getPending());
        }
    }
    
    private class InfoArrayAdapter extends ArrayAdapter<AboutItem> {
        private LayoutInflater mLayoutInflater;
        
        public InfoArrayAdapter(Context context, List<AboutItem> items) {
            super(context, 0, items);

            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered. Both text views are always set below, so
            // a reused row never keeps text from its old item.
            View view = convertView;
            
            if(view == null) {
                view = mLayoutInflater.inflate(R.layout.item_about, null);
            }
            
            AboutItem item = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(item.getTitle());
            
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(item.getResult());

            return view;
        }
    }
    
    /**
     * Receiver for the sync-finished broadcast; it only rebuilds the rows.
     */
    private class OnSyncFinished extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }
}

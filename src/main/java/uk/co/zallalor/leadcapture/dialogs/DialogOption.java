/*
 * Shows a titled list of Option items and reports the tapped item to the target fragment, then
 * closes. Options travel in the arguments as a Parcelable array and are shown through an
 * ArrayAdapter, whose simple_list_item_1 rows display each option's toString. The listener must be
 * a Fragment. If there is no target fragment, taps are ignored and the dialog stays open.
 */
package uk.co.zallalor.leadcapture.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

public class DialogOption extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String EXTRA_TITLE = "uk.co.zallalor.leadCapture.title";
    private static final String EXTRA_OPTIONS = "uk.co.zallalor.leadCapture.options";

    /**
     * Defaults to non-cancelable, so only picking an option closes the dialog.
     */
    public static DialogOption newInstance(String title, Option[] options, OnOptionDialogListener listener) {
        return newInstance(title, options, false, listener);
    }

    public static DialogOption newInstance(String title, Option[] options, boolean cancelable, OnOptionDialogListener listener) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TITLE, title);
        args.putParcelableArray(EXTRA_OPTIONS, options);

        DialogOption dialog = new DialogOption();
        dialog.setCancelable(cancelable);
        dialog.setTargetFragment((Fragment) listener, 0);
        dialog.setArguments(args);

        return dialog;
    }

    OnOptionDialogListener mListener;

    // callback on option selected
    public interface OnOptionDialogListener {
        void onDialogOptionClick(DialogFragment dialog, int position, Option option);
    }

    /**
     * Kept so onItemClick can turn the tapped position back into its Option.
     */
    private ArrayAdapter<Option> mAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = (String) getArguments().getSerializable(EXTRA_TITLE);
        // Arguments restored from a parcel hold a Parcelable[], so the array is copied, not cast.
        Parcelable[] parcelables = getArguments().getParcelableArray(EXTRA_OPTIONS);
        Option[] options = Arrays.copyOf(parcelables, parcelables.length, Option[].class);

        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The adapter sits on the restored array, so positions match the order of the options
        // passed to newInstance.
        mAdapter = new ArrayAdapter<Option>(listView.getContext(), android.R.layout.simple_list_item_1, options);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        return new AlertDialog.Builder(getActivity()).setView(listView)
                .setTitle(title)
                .create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // If no listener set to listen to the result, ignore the selected option
        if (getTargetFragment() == null) {
            // Returning before dismiss leaves the dialog on screen. A non-cancelable dialog
            // without a target then cannot be closed by tapping.
            return;
        }

        // Get the caller to perform the appropriate action
        ((OnOptionDialogListener)getTargetFragment()).onDialogOptionClick(DialogOption.this, position, mAdapter.getItem(position));

        // Dismissed only after the listener has run, so the listener can still use the dialog
        // reference.
        dismiss();
    }
}

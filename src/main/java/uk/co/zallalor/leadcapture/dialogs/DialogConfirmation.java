/*
 * Asks a yes/no question and reports either answer, together with a caller-supplied tag, to the
 * target fragment. The tag lets one fragment tell several confirmations apart with one listener.
 * Title, message and tag are stored as serializable arguments, so they are rebuilt with the
 * dialog. The dialog is never cancelable, so it closes only through Yes or No and each answer
 * calls the listener. The listener must be a Fragment because it is stored as the target fragment.
 */
package uk.co.zallalor.leadcapture.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;

import uk.co.zallalor.leadcapture.R;

public class DialogConfirmation extends DialogFragment {

    private static final String EXTRA_TITLE = "uk.co.zallalor.leadCapture.title";
    private static final String EXTRA_MESSAGE = "uk.co.zallalor.leadCapture.message";
    private static final String EXTRA_TAG = "uk.co.zallalor.leadCapture.tag";

    public static DialogConfirmation newInstance(String title, String message, OnConfirmationDialogListener listener) {
        // A null tag is passed back to the listener as null.
        return newInstance(title, message, null, listener);
    }

    public static DialogConfirmation newInstance(String title, String message, Object tag, OnConfirmationDialogListener listener) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TITLE, title);
        args.putSerializable(EXTRA_MESSAGE, message);
        // A tag that is not Serializable throws ClassCastException here; a null tag passes through
        // and comes back as null.
        args.putSerializable(EXTRA_TAG, (Serializable)tag);

        DialogConfirmation dialog = new DialogConfirmation();
        // Blocking back and outside touches means the user has to choose, so exactly one of the
        // two callbacks runs.
        dialog.setCancelable(false);
        dialog.setTargetFragment((Fragment)listener, 0);
        dialog.setArguments(args);

        return dialog;
    }

    OnConfirmationDialogListener mListener;

    public interface OnConfirmationDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, Object tag);
        void onDialogNegativeClick(DialogFragment dialog, Object tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = (String) getArguments().getSerializable(EXTRA_TITLE);
        String message = (String) getArguments().getSerializable(EXTRA_MESSAGE);
        // final so both button handlers can pass the same restored tag to the listener.
        final Object tag = getArguments().getSerializable(EXTRA_TAG);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((OnConfirmationDialogListener) getTargetFragment()).onDialogPositiveClick(DialogConfirmation.this, tag);
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((OnConfirmationDialogListener) getTargetFragment()).onDialogNegativeClick(DialogConfirmation.this, tag);
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg) {
                TextView tv = (TextView)dialog.findViewById(android.R.id.message);
            }
        });

        return dialog;
    }
}

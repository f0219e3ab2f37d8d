/*
 * Shows an alert with a title, a message and an OK button, plus Cancel when cancelable, and
 * reports OK to the fragment that asked for it. Title, message and the cancel flag travel in the
 * argument bundle, so the dialog can be rebuilt after a configuration change. The listener is kept
 * as the target fragment rather than in a field, so it must be a Fragment and is found again after
 * re-creation. Cancel has no callback and only dismisses.
 */
package uk.co.zallalor.leadcapture.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import uk.co.zallalor.leadcapture.R;

public class DialogAcknowledge extends DialogFragment {
    /**
     * Argument keys. Other dialogs use the same strings, but each dialog has its own bundle, so
     * they do not clash.
     */
    private static final String EXTRA_TITLE = "uk.co.zallalor.leadCapture.title";
    private static final String EXTRA_MESSAGE = "uk.co.zallalor.leadCapture.message";
    private static final String EXTRA_CANCELABLE = "uk.co.zallalor.leadCapture.cancelable";

    /**
     * Defaults to non-cancelable: back and outside touches do not dismiss it, and no Cancel button
     * is shown.
     */
    public static DialogAcknowledge newInstance(String title, String message,
                                                DialogAcknowledge.OnAcknowledgeDialogListener listener) {
        return newInstance(title, message, false, listener);
    }

    public static DialogAcknowledge newInstance(String title, String message,
                                                boolean cancelable,
                                                DialogAcknowledge.OnAcknowledgeDialogListener listener) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TITLE, title);
        args.putSerializable(EXTRA_MESSAGE, message);
        args.putSerializable(EXTRA_CANCELABLE, cancelable);

        DialogAcknowledge dialog = new DialogAcknowledge();
        dialog.setCancelable(cancelable);
        // A listener that is not a Fragment throws ClassCastException here.
        dialog.setTargetFragment((Fragment)listener, 0);
        dialog.setArguments(args);

        return dialog;
    }

    OnAcknowledgeDialogListener mListener;

    public interface OnAcknowledgeDialogListener {
        void onAcknowledge(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = (String) getArguments().getSerializable(EXTRA_TITLE);
        String message = (String) getArguments().getSerializable(EXTRA_MESSAGE);
        // Unboxing is safe because newInstance always stores this flag.
        boolean cancelable = (Boolean) getArguments().getSerializable(EXTRA_CANCELABLE);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((OnAcknowledgeDialogListener) getTargetFragment()).onAcknowledge(DialogAcknowledge.this);
                    }
                })
                .setNegativeButton(cancelable ? getResources().getString(R.string.dialog_cancel) : null, null)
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

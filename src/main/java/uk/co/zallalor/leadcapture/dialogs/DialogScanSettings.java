/*
 * Shows two checkboxes, beep and vibrate on scan, set from the values passed in, and reports both
 * choices to the target fragment when OK is pressed. Cancel closes the dialog without a callback,
 * so the caller keeps its previous settings. The dialog is not cancelable, so back cannot dismiss
 * it. The listener must be a Fragment because it is stored as the target.
 */
package uk.co.zallalor.leadcapture.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import uk.co.zallalor.leadcapture.R;

public class DialogScanSettings extends DialogFragment {

    private static final String EXTRA_BEEP = "uk.co.zallalor.leadCapture.beep";
    private static final String EXTRA_VIBRATE = "uk.co.zallalor.leadCapture.vibrate";

    public static DialogScanSettings newInstance(boolean beep, boolean vibrate, OnScanSettingsDialogListener listener) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_BEEP, beep);
        args.putSerializable(EXTRA_VIBRATE, vibrate);

        DialogScanSettings dialog = new DialogScanSettings();
        dialog.setCancelable(false);
        dialog.setTargetFragment((Fragment) listener, 0);
        dialog.setArguments(args);

        return dialog;
    }

    OnScanSettingsDialogListener mListener;

    public interface OnScanSettingsDialogListener {
        void onScanSettings(DialogFragment dialog, boolean beep, boolean vibrate);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // default
        boolean beep = false;
        // Missing arguments or keys leave the flag false rather than failing on unboxing.
        if (getArguments() != null && getArguments().containsKey(EXTRA_BEEP)) {
            beep = (Boolean) getArguments().getSerializable(EXTRA_BEEP);
        }
        boolean vibrate = false;
        if (getArguments() != null && getArguments().containsKey(EXTRA_VIBRATE)) {
            vibrate = (Boolean) getArguments().getSerializable(EXTRA_VIBRATE);
        }

        final CheckBox beepCheckBox;
        final CheckBox vibrateCheckBox;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_scan_settings, null);

        beepCheckBox = (CheckBox)layout.findViewById(R.id.scanBeepCheckBox);
        vibrateCheckBox = (CheckBox)layout.findViewById(R.id.scanVibrateCheckBox);

        // The checkboxes start at the passed values and are read only when OK is pressed.
        beepCheckBox.setChecked(beep);
        vibrateCheckBox.setChecked(vibrate);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.scan_settings))
                .setView(layout)
                .setPositiveButton(R.string.dialog_ok, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnScanSettingsDialogListener) getTargetFragment()).onScanSettings(DialogScanSettings.this, beepCheckBox.isChecked(), vibrateCheckBox.isChecked());
                    }
                }).setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
                .create();
    }
}

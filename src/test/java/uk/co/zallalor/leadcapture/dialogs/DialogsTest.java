package uk.co.zallalor.leadcapture.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 14: a pick in DialogOption reaches the target fragment and closes the dialog; the answers of
 * DialogConfirmation (jobs 5, 6 and 10) reach the target fragment too.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    public static class Target extends Fragment
            implements DialogOption.OnOptionDialogListener, DialogConfirmation.OnConfirmationDialogListener {
        int mPosition = -1;
        Option mOption;
        Object mNo;

        @Override
        public void onDialogOptionClick(DialogFragment dialog, int position, Option option) {
            mPosition = position;
            mOption = option;
        }

        @Override
        public void onDialogPositiveClick(DialogFragment dialog, Object tag) {
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog, Object tag) {
            mNo = tag;
        }
    }

    private static ActivityController<FragmentActivity> withTarget(Bundle savedState) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        if (savedState != null) {
            return controller.setup(savedState);
        }
        controller.setup().get().getSupportFragmentManager().beginTransaction().add(new Target(), "target").commitNow();
        return controller;
    }

    private static ListView optionList(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogOption dialog = (DialogOption) activity.getSupportFragmentManager().findFragmentByTag("options");
        return (ListView) shadowOf((AlertDialog) dialog.getDialog()).getView();
    }

    @Test
    public void pickTellsTargetAndCloses() {
        FragmentActivity activity = withTarget(null).get();
        Target target = (Target) activity.getSupportFragmentManager().findFragmentByTag("target");
        Option[] options = {new Option("Red"), new Option("Green")};

        DialogOption.newInstance("Colour", options, target).show(activity.getSupportFragmentManager(), "options");
        ListView list = optionList(activity);
        assertEquals("Green", list.getAdapter().getItem(1).toString());

        list.performItemClick(list, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, target.mPosition);
        assertSame(options[1], target.mOption);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("options"));
    }

    @Test
    public void optionsShowAgainWhenRestoredFromAParcel() {
        ActivityController<FragmentActivity> first = withTarget(null);
        Fragment target = first.get().getSupportFragmentManager().findFragmentByTag("target");
        DialogOption.newInstance("Colour", new Option[] {new Option("Red"), new Option("Green")},
                (DialogOption.OnOptionDialogListener) target).show(first.get().getSupportFragmentManager(), "options");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);

        FragmentActivity restored = withTarget(parcel.readBundle(getClass().getClassLoader())).get();

        assertEquals("Green", optionList(restored).getAdapter().getItem(1).toString());
    }

    @Test
    public void noTellsTarget() {
        FragmentActivity activity = withTarget(null).get();
        Target target = (Target) activity.getSupportFragmentManager().findFragmentByTag("target");
        DialogConfirmation.newInstance("", "Sure?", "tag", target).show(activity.getSupportFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();
        DialogConfirmation dialog = (DialogConfirmation) activity.getSupportFragmentManager().findFragmentByTag("confirm");

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("tag", target.mNo);
    }
}

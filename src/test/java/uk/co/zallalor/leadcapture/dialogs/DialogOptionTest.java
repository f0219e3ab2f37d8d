package uk.co.zallalor.leadcapture.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: a pick in DialogOption reaches the target fragment and closes the dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogOptionTest {

    public static class Target extends Fragment implements DialogOption.OnOptionDialogListener {
        int mPosition = -1;
        Option mOption;

        @Override
        public void onDialogOptionClick(DialogFragment dialog, int position, Option option) {
            mPosition = position;
            mOption = option;
        }
    }

    @Test
    public void pickTellsTargetAndCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Target target = new Target();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        Option[] options = {new Option("Red"), new Option("Green")};

        DialogOption.newInstance("Colour", options, target).show(activity.getSupportFragmentManager(), "options");
        shadowOf(Looper.getMainLooper()).idle();
        DialogOption dialog = (DialogOption) activity.getSupportFragmentManager().findFragmentByTag("options");
        ListView list = (ListView) shadowOf((AlertDialog) dialog.getDialog()).getView();
        assertEquals("Green", list.getAdapter().getItem(1).toString());

        list.performItemClick(list, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, target.mPosition);
        assertSame(options[1], target.mOption);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("options"));
    }
}

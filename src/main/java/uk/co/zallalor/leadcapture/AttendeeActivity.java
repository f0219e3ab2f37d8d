/*
 * Screen for attendees that only shows once an exhibition is chosen. Each time it starts, it first
 * runs the manager's auto-logout check and then confirms that an exhibition is selected. If none
 * is, it opens the exhibition screen and closes itself.
 */
package uk.co.zallalor.leadcapture;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import uk.co.zallalor.leadcapture.application.FragmentActivityBase;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

public class AttendeeActivity extends FragmentActivityBase {

    protected void onStart() {
        super.onStart();
        
        ExhibitionManager exhibitionManager = ExhibitionManager.getInstance(this);
        // Auto-logout runs before the selection check, so any selection it clears redirects on
        // this same start.
        exhibitionManager.autologout();

        if (!exhibitionManager.exhibitionSelected()) {
            startActivity(new Intent(this, ExhibitionActivity.class));
            // Finishing keeps this screen off the back stack, so pressing back from the exhibition
            // screen does not return here.
            finish();
        }
    }

    @Override
    protected Fragment createFragment() {
        return new AttendeeFragment();
    }
}

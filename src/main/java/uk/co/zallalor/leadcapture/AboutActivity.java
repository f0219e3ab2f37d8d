/*
 * Screen that shows application and device information, hosted by the shared fragment-activity
 * base through AboutFragment.
 */
package uk.co.zallalor.leadcapture;

import androidx.fragment.app.Fragment;

import uk.co.zallalor.leadcapture.application.FragmentActivityBase;

public class AboutActivity extends FragmentActivityBase {

    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }
}

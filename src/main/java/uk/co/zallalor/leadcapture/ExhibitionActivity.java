/*
 * Hosts ExhibitionFragment by returning a new one from FragmentActivityBase's createFragment hook.
 */
package uk.co.zallalor.leadcapture;

import androidx.fragment.app.Fragment;

import uk.co.zallalor.leadcapture.application.FragmentActivityBase;

public class ExhibitionActivity extends FragmentActivityBase {

    @Override
    protected Fragment createFragment() {
        return new ExhibitionFragment();
    }
}

/*
 * Base for activities that each host a single fragment. It locks the screen to portrait, builds a
 * FrameLayout container in code, creates the fragment through the subclass's createFragment, and
 * passes back presses to an optional listener first. Fragments such as ExhibitionFragment call
 * getSupportToolBar from their own onCreateView to install the toolbar from their inflated layout,
 * and they register themselves as the back listener.
 */
package uk.co.zallalor.leadcapture.application;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import uk.co.zallalor.leadcapture.R;

public abstract class FragmentActivityBase extends AppCompatActivity {

    private static final String TAG = FragmentActivityBase.class.getSimpleName();

    private Fragment mFragment;

    protected OnBackPressedListener onBackPressedListener;

    /**
     * Called from onCreate before the content view is set; subclasses may override it to change
     * the window setup.
     */
    public void setWindow() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWindow();

        FrameLayout frameLayout = new FrameLayout(this);
        // The id must be set before the fragment lookup below, since both a newly added fragment
        // and a restored one are bound to this container id.
        frameLayout.setId(R.id.fragmentContainer);
        setContentView(frameLayout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // After recreation the FragmentManager has already restored the fragment, so a new one is
        // created and added only on first launch; otherwise two fragments would stack in the
        // container.
        if (mFragment == null) {
            mFragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, mFragment)
                    .commit();
        }
    }

    protected abstract Fragment createFragment();

    public Toolbar getSupportToolBar(View view, String title) {

        // Returns null without changes when the layout has no toolbar view; a toolbar that is
        // present is expected to contain a titleTextView.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
            // An empty title hides the custom title view rather than showing blank space; the
            // built-in title is turned off below so only this view shows text.
            if (title.length() > 0) {
                titleTextView.setText(title);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false);
                ab.setDisplayUseLogoEnabled(false);
            }
        }

        return toolbar;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            // A listener returning false swallows the press; with no listener, the default back
            // behaviour applies.
            if (onBackPressedListener.doBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Interface definition for a callback to be invoked when the back pressed
     * event happened.
     */
    public interface OnBackPressedListener {
        /**
         * Called when the back pressed event happened.
         *
         * @return true to perform the default task, false to do nothing.
         */
        boolean doBackPressed();
    }

    /**
     * Set a callback to be invoked when the back pressed event happened.
     *
     * @param onBackPressedListener The callback that will run
     */
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        // Only one listener is kept; a later registration replaces the earlier one.
        this.onBackPressedListener = onBackPressedListener;
    }

}

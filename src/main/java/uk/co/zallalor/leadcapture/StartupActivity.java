/*
 * Routes the app at launch. If ExhibitionManager reports an exhibition already selected, it opens
 * AttendeeActivity; otherwise it opens ExhibitionActivity for entering a code. In both cases it
 * finishes itself, so back never returns to this screen.
 */
package uk.co.zallalor.leadcapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

public class StartupActivity extends Activity {

    private static final String TAG = StartupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExhibitionManager exhibitionManager
                = ExhibitionManager.getInstance(getApplicationContext());

        if (exhibitionManager.exhibitionSelected()) {
            Intent intent = new Intent(this, AttendeeActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, ExhibitionActivity.class);
            startActivity(intent);
            finish();
        }
    }
}

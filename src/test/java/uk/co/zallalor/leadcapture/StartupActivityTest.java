/*
 * Checks the launcher's routing. With no exhibition stored it starts the exhibition screen; with
 * one stored it starts the attendee screen. In both cases it finishes itself. The first test also
 * builds the exhibition screen from the started intent and checks its title, action bar, code
 * field and disabled validate button.
 */
package uk.co.zallalor.leadcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.zallalor.leadcapture.classes.DateHelper;
import uk.co.zallalor.leadcapture.classes.ExhibitionManager;

/** Job 1: the launcher routes to the exhibition or the attendee screen and finishes. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Before
    public void setUp() {
        // Dropping the singletons gives each test an empty manager, so the first test really has
        // no exhibition stored.
        TestSupport.reset();
    }

    @Test
    public void withoutExhibitionOpensExhibitionScreen() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(ExhibitionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());

        // The screen is built from the captured intent, so it opens with exactly what the launcher
        // sent.
        ExhibitionActivity exhibition = Robolectric.buildActivity(ExhibitionActivity.class, next).setup().get();
        TextView title = exhibition.findViewById(R.id.titleTextView);
        assertEquals("LeadCapture", title.getText().toString());
        assertNotNull(exhibition.getSupportActionBar());
        EditText code = exhibition.findViewById(R.id.exhibitionCodeEditText);
        assertNotNull(code);
        Button button = exhibition.findViewById(R.id.validateExhibitionCodeButton);
        // Nothing has been typed yet, so validation stays disabled.
        assertFalse(button.isEnabled());
    }

    @Test
    public void withExhibitionOpensAttendeeScreen() {
        // The stored exhibition is the only difference from the first test, and it alone switches
        // the route.
        ExhibitionManager.getInstance(TestSupport.app()).setExhibition("EXPO", "Expo", DateHelper.todayAsString());

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(AttendeeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }
}

/*
 * Tests the settings screen opened from the main menu. change acts as the preference dialog's OK,
 * summary reads what the screen shows for a preference, and fragmentOf finds the SettingsFragment
 * in a settings controller. An address that answers is shown with "(address found)", stored,
 * listed and added to the main title. One that does not answer is shown with "(address not found)"
 * and is not listed. Changed reader ports reach the next sends. An empty or blank port falls back
 * to 80 for the first and 0 for the second, which hides the second field.
 */
package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.EditTextPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTest {

    static SettingsFragment fragmentOf(ActivityController<SettingsActivity> settings) {
        return (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the preference's dialog does when the person presses OK. */
    static void change(SettingsFragment fragment, int key, String value) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(fragment.getString(key));
        // If the listener returns false the value is rejected and the preference keeps its old
        // text, as with the real dialog.
        if (preference.callChangeListener(value)) {
            preference.setText(value);
        }
    }

    static String summary(SettingsFragment fragment, int key) {
        return String.valueOf(fragment.findPreference(fragment.getString(key)).getSummary());
    }

    @Test
    public void opensSettingsFromTheMenuWithDefaults() {
        openMain();
        SettingsFragment fragment = fragmentOf(openFromMenu(R.id.action_settings, SettingsActivity.class));

        // The default location is the plain name "comunit", so the screen opens searching for it.
        assertEquals("Searching... comunit", summary(fragment, R.string.pref_comunit_location));
        assertEquals("80", summary(fragment, R.string.pref_comunit_readerPort));
        assertEquals("0", summary(fragment, R.string.pref_comunit_readerPort2));
    }

    @Test
    public void addressThatAnswersIsStoredListedAndTitled() {
        openMain();
        ActivityController<SettingsActivity> settings = openFromMenu(R.id.action_settings, SettingsActivity.class);
        SettingsFragment fragment = fragmentOf(settings);

        change(fragment, R.string.pref_comunit_location, "127.0.0.1");
        Keyboard.waitFor(() -> summary(fragment, R.string.pref_comunit_location).equals("127.0.0.1 (address found)"));
        // The search for the name that the screen opened with is over, and its timer reports nothing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Advances main-looper time by 15 seconds with background tasks run inline. The summary
        // must still read "(address found)" and not be overwritten by the earlier search.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("127.0.0.1 (address found)", summary(fragment, R.string.pref_comunit_location));

        assertEquals("127.0.0.1", stored(R.string.pref_comunit_location));
        List<ComUnitHolder> comUnits = EditMenuFragment.GetFromSharedPrefs(context);
        assertEquals(1, comUnits.size());
        assertEquals("127.0.0.1", comUnits.get(0).Url);
        Toolbar toolbar = backToMain(settings).findViewById(R.id.toolbar);
        // The main title adds the location in parentheses.
        assertEquals("Com unit reader (127.0.0.1)", toolbar.getTitle().toString());
    }

    @Test
    public void addressThatDoesNotAnswerIsNotKept() {
        openMain();
        SettingsFragment fragment = fragmentOf(openFromMenu(R.id.action_settings, SettingsActivity.class));

        change(fragment, R.string.pref_comunit_location, "nowhere.invalid");
        // The reserved .invalid domain does not resolve, so this address cannot answer.
        Keyboard.waitFor(() -> summary(fragment, R.string.pref_comunit_location).equals("nowhere.invalid (address not found)"));

        assertTrue(EditMenuFragment.GetFromSharedPrefs(context).isEmpty());
    }

    @Test
    public void changedReaderPortsReachTheNextSends() throws Exception {
        try (TestComUnit first = new TestComUnit(200); TestComUnit second = new TestComUnit(200); TestComUnit third = new TestComUnit(200)) {
            store(R.string.pref_comunit_location, "127.0.0.1");
            store(R.string.pref_comunit_readerPort, first.port());
            openMain();
            ActivityController<SettingsActivity> settings = openFromMenu(R.id.action_settings, SettingsActivity.class);
            SettingsFragment fragment = fragmentOf(settings);

            // The summary shows the new port at once and the second port is stored. A nonzero
            // second port makes the second field visible on main.
            change(fragment, R.string.pref_comunit_readerPort, second.port());
            change(fragment, R.string.pref_comunit_readerPort2, third.port());
            assertEquals(second.port(), summary(fragment, R.string.pref_comunit_readerPort));
            assertEquals(third.port(), stored(R.string.pref_comunit_readerPort2));

            MainActivity activity = backToMain(settings);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sendText2).getVisibility());
            send(R.id.sendText, "1");
            send(R.id.sendText2, "2");

            // The old first port gets nothing; each field sends to its new port.
            assertTrue(first.paths.isEmpty());
            assertEquals(Arrays.asList("/1"), second.paths);
            assertEquals(Arrays.asList("/2"), third.paths);
        }
    }

    @Test
    public void emptyReaderPortsFallBackToTheirDefaults() {
        store(R.string.pref_comunit_location, "127.0.0.1");
        store(R.string.pref_comunit_readerPort, "8081");
        store(R.string.pref_comunit_readerPort2, "8082");
        openMain();
        ActivityController<SettingsActivity> settings = openFromMenu(R.id.action_settings, SettingsActivity.class);
        SettingsFragment fragment = fragmentOf(settings);

        change(fragment, R.string.pref_comunit_readerPort, "");
        // A value of only spaces counts as empty, the same as "".
        change(fragment, R.string.pref_comunit_readerPort2, "  ");
        assertEquals("80", summary(fragment, R.string.pref_comunit_readerPort));
        assertEquals("0", summary(fragment, R.string.pref_comunit_readerPort2));

        MainActivity activity = backToMain(settings);
        assertEquals(View.GONE, activity.findViewById(R.id.sendText2).getVisibility());
        // The send goes to port 80, as the message line shows, whether or not anything answers
        // there.
        assertTrue(send(R.id.sendText, "1").contains(" - 80 - "));
    }
}

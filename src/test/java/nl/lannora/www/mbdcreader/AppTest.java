/*
 * Base for the app tests. Before each test the location and both reader ports are reset through
 * MainActivity's static setters. Tests write preferences with store, open MainActivity with
 * openMain, move to another screen with openFromMenu, come back with backToMain and type codes
 * with send. openMain has to run first, because openFromMenu, backToMain and send all use the main
 * controller it sets.
 */
package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app on its host as a person moves through it: the main screen, a screen opened from its
 * menu, and back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;

    /**
     * Runs before each test, so a location or port set through the static setters in an earlier
     * test does not carry into the next one.
     */
    @Before
    public void forgetValuesOfEarlierTests() {
        MainActivity.SetComUnitLocation("");
        MainActivity.SetReaderPort("");
        MainActivity.SetReaderPort2("");
    }

    void store(int key, String value) {
        // commit() writes at once, so the value is in place when openMain reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit();
    }

    String stored(int key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), null);
    }

    MainActivity openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    <T extends Activity> ActivityController<T> openFromMenu(int menuItem, Class<T> screen) {
        // Under Robolectric the click only records the started Intent. The screen is then built
        // from that same Intent, with main paused before and stopped after, in the order of a real
        // switch.
        shadowOf(main.get()).clickMenuItem(menuItem);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        main.stop();
        return opened;
    }

    MainActivity backToMain(ActivityController<?> screen) {
        screen.pause();
        main.restart().resume();
        // Lets work posted to the main looper during resume run before the test reads main's
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        screen.stop().destroy();
        return main.get();
    }

    String send(int field, String code) {
        MainActivity activity = main.get();
        return Keyboard.send(activity.findViewById(field), activity.findViewById(R.id.textMessage), code);
    }
}

package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetValuesOfEarlierTests() {
        MainActivity.SetComUnitLocation("");
        MainActivity.SetReaderPort("");
        MainActivity.SetReaderPort2("");
    }

    private MainActivity openAt(String port, String port2) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_comunit_location), "127.0.0.1")
                .putString(context.getString(R.string.pref_comunit_readerPort), port)
                .putString(context.getString(R.string.pref_comunit_readerPort2), port2)
                .commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String send(MainActivity activity, int field, String code) {
        return Keyboard.send((EditText) activity.findViewById(field), (TextView) activity.findViewById(R.id.textMessage), code);
    }

    @Test
    public void opensMainScreenWithTitleAndFirstFieldOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Com unit reader", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sendText2).getVisibility());
    }

    @Test
    public void sendsCodeWithoutSpacesAndShowsItOnTop() throws Exception {
        try (TestComUnit comUnit = new TestComUnit(200)) {
            MainActivity activity = openAt(comUnit.port(), "0");

            assertTrue(send(activity, R.id.sendText, " 12 34 ").matches("\\d\\d:\\d\\d:\\d\\d - " + comUnit.port() + " - 1234"));
            assertTrue(send(activity, R.id.sendText, "56").endsWith(" - 56"));

            assertEquals(Arrays.asList("/1234", "/56"), comUnit.paths);
            assertEquals("", ((EditText) activity.findViewById(R.id.sendText)).getText().toString());
            assertTrue(((TextView) activity.findViewById(R.id.textMessage)).getText().toString().contains(" - 1234"));
        }
    }

    @Test
    public void showsResponseCodeOtherThan200() throws Exception {
        try (TestComUnit comUnit = new TestComUnit(404)) {
            MainActivity activity = openAt(comUnit.port(), "0");

            assertTrue(send(activity, R.id.sendText, "1234").endsWith(" - " + comUnit.port() + " - Response Code:404"));
        }
    }

    @Test
    public void showsErrorWhenComUnitRefuses() throws Exception {
        String closedPort;
        try (TestComUnit comUnit = new TestComUnit(200)) {
            closedPort = comUnit.port();
        }
        MainActivity activity = openAt(closedPort, "0");

        assertTrue(send(activity, R.id.sendText, "1234").endsWith(" - " + closedPort + " - Connection refused"));
    }

    @Test
    public void secondFieldSendsToReaderPort2WhenSet() throws Exception {
        try (TestComUnit first = new TestComUnit(200); TestComUnit second = new TestComUnit(200)) {
            MainActivity activity = openAt(first.port(), second.port());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sendText2).getVisibility());

            assertTrue(send(activity, R.id.sendText2, "77").endsWith(" - " + second.port() + " - 77"));

            assertEquals(Arrays.asList("/77"), second.paths);
            assertTrue(first.paths.isEmpty());
            assertTrue(activity.findViewById(R.id.sendText).isFocused());
        }
    }
}

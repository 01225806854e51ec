package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends AppTest {

    private MainActivity openAt(String port, String port2) {
        store(R.string.pref_comunit_location, "127.0.0.1");
        store(R.string.pref_comunit_readerPort, port);
        store(R.string.pref_comunit_readerPort2, port2);
        return openMain();
    }

    @Test
    public void opensMainScreenWithTitleAndFirstFieldOnly() {
        MainActivity activity = openMain();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Com unit reader", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendText).getVisibility());
        // With no ports stored, the second field stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.sendText2).getVisibility());
    }

    @Test
    public void sendsCodeWithoutSpacesAndShowsItOnTop() throws Exception {
        try (TestComUnit comUnit = new TestComUnit(200)) {
            // A second port of "0" leaves the second field out.
            MainActivity activity = openAt(comUnit.port(), "0");

            // Spaces are dropped before sending: " 12 34 " arrives as path "/1234" and the line
            // ends in " - 1234".
            assertTrue(send(R.id.sendText, " 12 34 ").matches("\\d\\d:\\d\\d:\\d\\d - " + comUnit.port() + " - 1234"));
            assertTrue(send(R.id.sendText, "56").endsWith(" - 56"));

            assertEquals(Arrays.asList("/1234", "/56"), comUnit.paths);
            // The field is emptied after each send, while earlier lines stay in the message view
            // below the newest.
            assertEquals("", ((EditText) activity.findViewById(R.id.sendText)).getText().toString());
            assertTrue(((TextView) activity.findViewById(R.id.textMessage)).getText().toString().contains(" - 1234"));
        }
    }

    @Test
    public void showsResponseCodeOtherThan200() throws Exception {
        try (TestComUnit comUnit = new TestComUnit(404)) {
            openAt(comUnit.port(), "0");

            assertTrue(send(R.id.sendText, "1234").endsWith(" - " + comUnit.port() + " - Response Code:404"));
        }
    }

    @Test
    public void showsErrorWhenComUnitRefuses() throws Exception {
        String closedPort;
        try (TestComUnit comUnit = new TestComUnit(200)) {
            // The server is stopped before use, so nothing listens on its port and the send is
            // refused.
            closedPort = comUnit.port();
        }
        openAt(closedPort, "0");

        assertTrue(send(R.id.sendText, "1234").endsWith(" - " + closedPort + " - Connection refused"));
    }

    @Test
    public void secondFieldSendsToReaderPort2WhenSet() throws Exception {
        try (TestComUnit first = new TestComUnit(200); TestComUnit second = new TestComUnit(200)) {
            MainActivity activity = openAt(first.port(), second.port());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sendText2).getVisibility());

            assertTrue(send(R.id.sendText2, "77").endsWith(" - " + second.port() + " - 77"));

            assertEquals(Arrays.asList("/77"), second.paths);
            assertTrue(first.paths.isEmpty());
            // After a send from the second field, focus is back on the first.
            assertTrue(activity.findViewById(R.id.sendText).isFocused());
        }
    }
}

package nl.lannora.www.mbdcreader;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app on its host, Robolectric, the way the README says; it is not one of the tests.
 * The stored settings are written first from -Dlocation, -Dport and -Dport2; then MainActivity is
 * started, each code of -Dcodes (comma-separated) is typed into the send field with Enter, and the
 * title and the message view are printed.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        storeIfGiven(R.string.pref_comunit_location, "location");
        storeIfGiven(R.string.pref_comunit_readerPort, "port");
        storeIfGiven(R.string.pref_comunit_readerPort2, "port2");

        MainActivity activity = openMain();
        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (String code : System.getProperty("codes", "").split(",")) {
            send(R.id.sendText, code);
            System.out.println("messages after \"" + code + "\":\n" + ((TextView) activity.findViewById(R.id.textMessage)).getText());
        }
    }

    private void storeIfGiven(int key, String property) {
        if (System.getProperty(property) != null) {
            store(key, System.getProperty(property));
        }
    }
}

package nl.lannora.www.mbdcreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host, Robolectric, the way the README says; it is not one of the tests.
 * The stored settings are written first from -Dlocation, -Dport and -Dport2; then MainActivity is
 * started, each code of -Dcodes (comma-separated) is typed into the send field with Enter, and the
 * title and the message view are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        store(settings, context.getString(R.string.pref_comunit_location), "location");
        store(settings, context.getString(R.string.pref_comunit_readerPort), "port");
        store(settings, context.getString(R.string.pref_comunit_readerPort2), "port2");
        settings.commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TextView messages = activity.findViewById(R.id.textMessage);
        for (String code : System.getProperty("codes", "").split(",")) {
            Keyboard.send((EditText) activity.findViewById(R.id.sendText), messages, code);
            System.out.println("messages after \"" + code + "\":\n" + messages.getText());
        }
    }

    private static void store(SharedPreferences.Editor settings, String key, String property) {
        if (System.getProperty(property) != null) {
            settings.putString(key, System.getProperty(property));
        }
    }
}

package nl.lannora.www.mbdcreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;

/**
 * Shows SettingsFragment, which edits the com unit location and the two reader ports.
 */
public class SettingsActivity extends AppCompatActivity {

    public static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * True for a location that can be checked directly, an IP address or a dotted host name such
     * as "127.0.0.1" or "comunit.local". A plain name such as "comunit" gives false and is
     * looked up over DNS-SD instead.
     */
    public static boolean IsWebAddress(String location) {
        return Patterns.DOMAIN_NAME.matcher(location.trim()).matches();
    }
}

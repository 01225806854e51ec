/*
 * Settings screen for the unit location and the two reader ports. When it opens, and whenever the
 * location changes, the location is checked: web addresses go straight to CheckComUnitLocation,
 * and other values first go through a BonjourZeroconf discovery whose callbacks start the same
 * check. The check pings the host and falls back to an HTTP HEAD on the reader port. A reachable
 * host is saved to preferences and added to the unit list. In every case the result ends up in the
 * location summary, and MainActivity's static location is set to the checked host unless that host
 * is empty. The port listeners default empty input, save it, and push it into MainActivity's
 * static fields.
 */
package nl.lannora.www.mbdcreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * The preferences behind this screen. Listeners and the background check write values through
     * this object.
     */
    private SharedPreferences mPreferences;

    /**
     * The latest discovery, stopped first by every preference change listener.
     */
    private BonjourZeroconf mBonjourZeroconf;

    // Outlives this fragment's attachment, for checks that end after the screen is left.
    private Context mContext;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Add preferences as defined in the XML
        setPreferencesFromResource(R.xml.preferences, rootKey);

        mPreferences = getPreferenceScreen().getSharedPreferences();
        mContext = getContext().getApplicationContext();

        EditTextPreference comunitLocation = (EditTextPreference) findPreference(getString(R.string.pref_comunit_location));
        String currentLocation = comunitLocation.getText();
        // An empty stored location is checked and shown as the default value.
        if (currentLocation.equals("")) {
            currentLocation = getString(R.string.pref_comunit_location_defaultvalue);
            comunitLocation.setSummary(currentLocation);
        }

        comunitLocation.setSummary("Searching... " + currentLocation);

        // The summary keeps its "Searching..." text until the check's onPostExecute replaces it
        // with the result.
        DiscoverAndCheck(currentLocation);

        String port = GetReaderPortValue();
        SetReaderPortSummary(port);

        EditTextPreference readerPort2 = (EditTextPreference) findPreference(getString(R.string.pref_comunit_readerPort2));
        // The second port is only shown here. Its empty value shows the default but is not written
        // back.
        String port2 = readerPort2.getText().trim();
        if (port2.equals("")) {
            port2 = getString(R.string.pref_comunit_readerPort2_defaultvalue);
        }
        readerPort2.setSummary(port2);

        AddComUnitLocationListener();
        AddComUnitReaderPortListener();
        AddComUnitReaderPort2Listener();
    }

    /**
     * Uses mContext rather than the fragment for strings, because it is also called from the
     * background check. Returns the trimmed port, or the default when that is empty.
     */
    public String GetReaderPortValue() {
        EditTextPreference readerPort = (EditTextPreference) findPreference(mContext.getString(R.string.pref_comunit_readerPort));
        String port = readerPort.getText().trim();
        if (port.equals("")) {
            port = mContext.getString(R.string.pref_comunit_readerPort_defaultvalue);
        }
        return port;
    }

    public void SetReaderPortSummary(String text) {
        EditTextPreference readerPort = (EditTextPreference) findPreference(getString(R.string.pref_comunit_readerPort));
        readerPort.setSummary(text);
    }

    public void AddComUnitLocationListener() {

        EditTextPreference comunitLocation = (EditTextPreference) findPreference(getString(R.string.pref_comunit_location));

        comunitLocation.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Stops any running discovery before a new check starts for the edited
                        // location.
                        if (mBonjourZeroconf != null) {
                            mBonjourZeroconf.StopBonjourZeroconf();
                        }
                        String newLocation = (String) newValue;
                        if (newLocation.equals("")) {
                            newLocation = getString(R.string.pref_comunit_location_defaultvalue);
                        }
                        // Returning true lets the preference accept the new text; the found
                        // address is written later by the check.
                        preference.setSummary("Searching for new... " + newLocation);
                        DiscoverAndCheck(newLocation);
                        return true;
                    }
                }
        );
    }

    public void AddComUnitReaderPortListener() {

        EditTextPreference comunitReaderPort = (EditTextPreference) findPreference(getString(R.string.pref_comunit_readerPort));

        comunitReaderPort.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (mBonjourZeroconf != null) {
                            mBonjourZeroconf.StopBonjourZeroconf();
                        }
                        // An empty port becomes the default. That default is then shown, pushed to
                        // MainActivity and saved.
                        String newPort = (String) newValue;
                        if (newPort.equals("")) {
                            newPort = getString(R.string.pref_comunit_readerPort_defaultvalue);
                        }
                        preference.setSummary(newPort);
                        // Sets the static port, which MainActivity's next onCreate keeps because
                        // it is no longer empty.
                        MainActivity.SetReaderPort(newPort);

                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(getString(R.string.pref_comunit_readerPort), newPort);
                        editor.apply();

                        editor.commit();
                        return true;
                    }
                }
        );
    }

    public void AddComUnitReaderPort2Listener() {

        EditTextPreference comunitReaderPort2 = (EditTextPreference) findPreference(getString(R.string.pref_comunit_readerPort2));

        comunitReaderPort2.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (mBonjourZeroconf != null) {
                            mBonjourZeroconf.StopBonjourZeroconf();
                        }
                        String newPort = (String) newValue;
                        // The value is trimmed, so " 8081 " becomes "8081". Empty input becomes
                        // the default, which makes MainActivity hide its second box.
                        newPort = newPort.trim();
                        if (newPort.equals("")) {
                            newPort = getString(R.string.pref_comunit_readerPort2_defaultvalue);
                        }
                        preference.setSummary(newPort);
                        MainActivity.SetReaderPort2(newPort);

                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(getString(R.string.pref_comunit_readerPort2), newPort);
                        editor.apply();

                        editor.commit();
                        return true;
                    }
                }
        );
    }

    public void DiscoverAndCheck(String currentLocation) {
        // Web addresses are checked directly with one argument, so the summary later says
        // "(address found)". Anything else goes through discovery and a two-argument check.
        if (SettingsActivity.IsWebAddress(currentLocation)) {
            new CheckComUnitLocation().execute(currentLocation);
        } else {
            StartDiscovery(getActivity(), currentLocation);
        }
    }

    public void StartDiscovery(Context context, String currentLocation) {
        // Replaces the held reference, so later preference changes stop this newest search.
        BonjourZeroconf bonjourZeroconf = new BonjourZeroconf(context, currentLocation);
        mBonjourZeroconf = bonjourZeroconf;
        bonjourZeroconf.setCustomObjectListener(new BonjourZeroconf.MyCustomObjectListener() {
            @Override
            public void onIpNotFound(String message) {
                // Not found: passes an empty host plus the message, which the check turns into an
                // UnknownHostException.
                new CheckComUnitLocation().execute("", message);
            }

            @Override
            public void onIpFound(String ip, String location) {
                // Found: the check receives the ip and a location label, and the label appears in
                // parentheses in the summary.
                new CheckComUnitLocation().execute(ip, location);
            }
        });
    }

    public void AddToComUnitLocations (String locatieUrl, String port) {
        // Builds a ComUnitHolder from the checked location and port and hands it to
        // EditMenuFragment's stored list.
        EditMenuFragment.AddToComUnitList(new ComUnitHolder(-1, locatieUrl, port, locatieUrl, false), mContext);
    }

    private class CheckComUnitLocation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String message;

            String locatieUrl = "empty";
            String port = GetReaderPortValue();
            boolean ok;

            try {
                locatieUrl = params[0].trim();
                // The empty host of a not-found discovery is not found: InetAddress and the HEAD
                // fallback would take it for this device itself.
                if (locatieUrl.equals("")) {
                    throw new UnknownHostException(params[1]);
                }
                // Tries to reach the host within 2000 ms; InetAddress.getByName also resolves host
                // names first.
                ok = InetAddress.getByName(locatieUrl).isReachable(2000);
                // Not reachable by ping: fall back to an HTTP HEAD request on the reader port
                if (!ok) {
                    String urlString = "http://" + locatieUrl;
                    if (!port.equals("")) {
                        urlString = urlString + ":" + port;
                    }
                    URL url = new URL(urlString);
                    URLConnection urlConnection = url.openConnection();
                    if (urlConnection instanceof HttpURLConnection) {
                        HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
                        httpConnection.setRequestMethod("HEAD");
                        httpConnection.setConnectTimeout(2000);
                        httpConnection.setReadTimeout(2000);
                        // Only a 200 response counts as reachable.
                        if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            ok = true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a not-found discovery or a timeout, marks the location
                // unreachable; it is logged under SettingsActivity.TAG.
                ok = false;
                Log.d(SettingsActivity.TAG, "ERROR... " + ex.getMessage());
            }

            if (ok) {
                // With a discovery label the message reads "host (label)"; a direct check reads
                // "host (address found)".
                if (params.length > 1) {
                    message = locatieUrl + " (" + params[1].trim() + ")";
                }
                else {
                    message = locatieUrl + " (address found)";
                }

                // Saves the reachable host under the location key, so the screen shows and checks
                // it the next time it opens.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(mContext.getString(R.string.pref_comunit_location), locatieUrl);
                editor.apply();

                editor.commit();

                AddToComUnitLocations(locatieUrl, port);

                Log.d(SettingsActivity.TAG, message);
            }
            else {
                // After a not-found discovery the host is empty, so the summary reads " (address
                // not found)".
                message = locatieUrl + " (address not found)";
                Log.d(SettingsActivity.TAG, message);
            }
            // Runs whether or not the location answered, so sends go to the last checked address
            // either way. A discovery that found nothing leaves no address, and sends stay put.
            if (!locatieUrl.equals("")) {
                MainActivity.SetComUnitLocation(locatieUrl);
            }
            return message;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread. If the fragment is no longer attached, getString throws
                // and the summary is left unchanged.
                Preference comunitLocation = findPreference(getString(R.string.pref_comunit_location));
                comunitLocation.setSummary(result);
            }
            catch (Exception ex) {
            }
        }
    }

}

/*
 * Tests how a plain com unit name is looked up over DNS-SD, played through Robolectric's
 * ShadowNsdManager. Each test takes the first discovery listener registered for TYPE and feeds it
 * found services. It then calls the resolve listener of the matching service with a host set, and
 * checks the location summary, the stored location and the com unit list. A service whose name
 * does not match gets no resolve listener. A discovery that fails to start, or 15 seconds of
 * main-looper time with no match, gives a summary ending in "(address not found)".
 */
package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The network's DNS-SD is played through the host's NsdManager. */
public class DiscoveryTest extends AppTest {
    private static final String TYPE = "_workstation._tcp.";

    private SettingsFragment openSettingsAndFindDiscovery() {
        openMain();
        return SettingsTest.fragmentOf(openFromMenu(R.id.action_settings, SettingsActivity.class));
    }

    private ShadowNsdManager network() {
        return shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
    }

    private NsdServiceInfo serviceFound(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(TYPE);
        // Needs a discovery for TYPE to be registered already; with none, the get(0) lookup fails.
        network().getDiscoveryListeners(TYPE).get(0).onServiceFound(service);
        return service;
    }

    @Test
    public void findsComUnitByNameAndKeepsItsAddress() throws Exception {
        SettingsFragment fragment = openSettingsAndFindDiscovery();

        NsdServiceInfo service = serviceFound("comunit-hall");
        serviceFound("comunit-gate");
        service.setHost(InetAddress.getByName("127.0.0.1"));
        network().getResolveListeners(service).get(0).onServiceResolved(service);
        Keyboard.waitFor(() -> SettingsTest.summary(fragment, R.string.pref_comunit_location).equals("127.0.0.1 (comunit-hall)"));

        assertEquals("127.0.0.1", stored(R.string.pref_comunit_location));
        List<ComUnitHolder> comUnits = EditMenuFragment.GetFromSharedPrefs(context);
        assertEquals(1, comUnits.size());
        assertEquals("127.0.0.1", comUnits.get(0).Url);
    }

    @Test
    public void leavingSettingsBeforeTheComUnitIsFoundStillKeepsIt() throws Exception {
        openMain();
        // Settings is opened and left before any service is found. A discovery listener is still
        // registered afterwards, so the lookup goes on past the screen.
        backToMain(openFromMenu(R.id.action_settings, SettingsActivity.class));

        NsdServiceInfo service = serviceFound("comunit-hall");
        service.setHost(InetAddress.getByName("127.0.0.1"));
        network().getResolveListeners(service).get(0).onServiceResolved(service);
        // Waits on the stored list, since there is no settings summary left to read.
        Keyboard.waitFor(() -> !EditMenuFragment.GetFromSharedPrefs(context).isEmpty());
        assertEquals("127.0.0.1", stored(R.string.pref_comunit_location));
    }

    @Test
    public void discoveryThatFailsToStartIsNotFound() {
        SettingsFragment fragment = openSettingsAndFindDiscovery();
        NsdManager.DiscoveryListener discovery = network().getDiscoveryListeners(TYPE).get(0);
        // The host forgets a discovery that fails to start before it tells its listener.
        ((NsdManager) context.getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(discovery);
        discovery.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);

        // Moves main-looper time on by 15 seconds, as in the no-match test, so the check holds
        // whether the failure is shown at once or only at the time limit.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Keyboard.waitFor(() -> SettingsTest.summary(fragment, R.string.pref_comunit_location).endsWith("(address not found)"));
    }

    @Test
    public void otherNameIsNotResolvedAndNoMatchIn15SecondsIsNotFound() throws Exception {
        try (TestComUnit comUnit = new TestComUnit(200)) {
            store(R.string.pref_comunit_readerPort, comUnit.port());
            MainActivity.SetComUnitLocation("127.0.0.1");
            openMain();
            ActivityController<SettingsActivity> settings = openFromMenu(R.id.action_settings, SettingsActivity.class);
            SettingsFragment fragment = SettingsTest.fragmentOf(settings);

            NsdServiceInfo other = serviceFound("printer");
            // No resolve listener means "printer" was never resolved.
            assertNull(network().getResolveListeners(other));

            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            Keyboard.waitFor(() -> SettingsTest.summary(fragment, R.string.pref_comunit_location).endsWith("(address not found)"));
            // The failed lookup leaves the stored name "comunit" and adds nothing to the list.
            assertEquals("comunit", stored(R.string.pref_comunit_location));
            assertTrue(EditMenuFragment.GetFromSharedPrefs(context).isEmpty());
            // Sends still go to the location the main screen had.
            backToMain(settings);
            // The code goes out as path "/5" to the test server on 127.0.0.1.
            send(R.id.sendText, "5");
            assertEquals(Arrays.asList("/5"), comUnit.paths);
        }
    }
}

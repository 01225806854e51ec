package nl.lannora.www.mbdcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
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
        network().getDiscoveryListeners(TYPE).get(0).onServiceFound(service);
        return service;
    }

    @Test
    public void findsComUnitByNameAndKeepsItsAddress() throws Exception {
        SettingsFragment fragment = openSettingsAndFindDiscovery();

        NsdServiceInfo service = serviceFound("comunit-hall");
        service.setHost(InetAddress.getByName("127.0.0.1"));
        network().getResolveListeners(service).get(0).onServiceResolved(service);
        Keyboard.waitFor(() -> SettingsTest.summary(fragment, R.string.pref_comunit_location).equals("127.0.0.1 (comunit-hall)"));

        assertEquals("127.0.0.1", stored(R.string.pref_comunit_location));
        List<ComUnitHolder> comUnits = EditMenuFragment.GetFromSharedPrefs(context);
        assertEquals(1, comUnits.size());
        assertEquals("127.0.0.1", comUnits.get(0).Url);
    }

    @Test
    public void otherNameIsNotResolvedAndNoMatchIn15SecondsIsNotFound() {
        SettingsFragment fragment = openSettingsAndFindDiscovery();

        NsdServiceInfo other = serviceFound("printer");
        assertNull(network().getResolveListeners(other));

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Keyboard.waitFor(() -> SettingsTest.summary(fragment, R.string.pref_comunit_location).endsWith("(address not found)"));
        assertEquals("comunit", stored(R.string.pref_comunit_location));
        assertTrue(EditMenuFragment.GetFromSharedPrefs(context).isEmpty());
    }
}

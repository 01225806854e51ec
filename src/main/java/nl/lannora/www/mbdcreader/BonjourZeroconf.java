/*
 * Looks up a DNS-SD service of type "_workstation._tcp." whose name contains a location string,
 * resolves it to an IP address and reports the result through MyCustomObjectListener. The
 * constructor starts discovery and posts a stop 15 s later on a Handler. Each found service goes
 * through the discovery listener, and a match is handed to the resolve listener, which stores the
 * address in Ip and calls onIpFound. Stopping, whether by the timer or by a failed start or stop,
 * calls onIpNotFound if no name matched. Only callbacks arriving after setCustomObjectListener
 * reach a listener; earlier results are only logged.
 */
package nl.lannora.www.mbdcreader;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;

public class BonjourZeroconf {
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.ResolveListener mResolveListener;
    private NsdManager mNsdManager;
    private String mLocation;
    /**
     * Holds the resolved host address, or "" until a resolve succeeds.
     */
    public String Ip;
    private NsdServiceInfo mServiceInfo;
    /**
     * Set when a service name matches, even before it resolves, and never reset in this class.
     * After that, stopping no longer reports "IP Not Found".
     */
    private boolean mFound;
    private Context context;
    static String TAG = "NSD";
    private static final String SERVICE_TYPE = "_workstation._tcp.";

    private MyCustomObjectListener listener;

    // Callback that reports the result of the service lookup
    public interface MyCustomObjectListener {
        /**
         * Gets the host address and the full service name, which may be longer than the location
         * searched for.
         */
        public void onIpFound(String Ip, String serviceName);
        public void onIpNotFound(String message);
    }

    public BonjourZeroconf(Context context, String location){
        this.context = context;
        mFound = false;
        listener = null;
        // Discovery starts before any listener can be set, so the caller must set one with
        // setCustomObjectListener before callbacks arrive.
        StartBonjourZeroconf(location);
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StopBonjourZeroconf();
            }
        }, 15000 );
    }

    public void StartBonjourZeroconf(String location){
        // Only the first call stores the location and clears Ip; later calls reuse the first
        // location and only restart discovery.
        if (mNsdManager == null) {
            mLocation = location;
            Ip = "";
            mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }
        // Fresh listener objects are made before each discoverServices call, because NsdManager
        // will not take a listener that is still registered.
        initializeResolveListener();
        initializeDiscoveryListener();
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
                mDiscoveryListener);
    }

    public void StopBonjourZeroconf(){
        // NsdManager refuses to stop a discovery that failed to start or was stopped already.
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "Discovery not running: " + ex.getMessage());
        }
        // A failed start calls this method before the timer does, so this check can run twice.
        if(!mFound && listener != null){
            listener.onIpNotFound("IP Not Found");
            // Reported once: a discovery stopped by a change or a failed start is stopped again by
            // the 15 s timer, when a newer check may have found the location.
            listener = null;
        }
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "!!! LOOKING FOR " + mLocation + " !!!");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                String name = service.getServiceName();
                String type = service.getServiceType();
                // An empty location is replaced by the default from resources on the first found
                // service and stays replaced for later ones.
                if(mLocation.equals("")){
                    mLocation = context.getResources().getString(R.string.pref_comunit_location_defaultvalue);
                }
                // The type must match exactly and the name only has to contain the location, so
                // location "Lab" matches "Lab-PC" and also "MyLab".
                if (type.equals(SERVICE_TYPE) && name.contains(mLocation)) {
                    // Set before resolving, so if the resolve fails only onResolveFailed reports
                    // it and the later stop stays silent.
                    mFound = true;
                    // NsdManager takes a listener for one resolve at a time, so each gets its own.
                    initializeResolveListener();
                    mNsdManager.resolveService(service, mResolveListener);
                } else{
                    Log.d(TAG," !!!!!!!!!! --------- mLocation=" + mLocation);
                    Log.d(TAG, " !!!!!!!!!! --------- Service Name=" + name);
                    Log.d(TAG, " !!!!!!!!!! --------- Service Type=" + type);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d(TAG, "Service NetBios Discovery Lost... ");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Service NetBios Discovery Stopped... ");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Also stops and reports "not found" if no service had matched yet.
                StopBonjourZeroconf();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                StopBonjourZeroconf();
            }
        };
    }


    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "!!! RESOLVE FAILED !!!" + errorCode);
                // This can fire once for each matching service whose resolve fails, so a listener
                // may get several not-found reports.
                if (listener != null) {
                    listener.onIpNotFound("RESOLVE FAILED");
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                try {
                    // Any exception here, such as a null host, is logged only; no callback is made
                    // in that case.
                    InetAddress host = serviceInfo.getHost();
                    Ip = host.getHostAddress();
                    String location = serviceInfo.getServiceName();
                    // call the interface's method to inform others about our value
                    if (listener != null) {
                        listener.onIpFound(Ip, location);
                    }
                } catch (Exception ex){
                    Log.d(TAG, "OOOPS..." + ex.getMessage());
                }
            }
        };
    }

}

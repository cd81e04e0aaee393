/*
 * Checks UnityNetworkMonitor, which sends the network state as "tag|flag|flag|transport" messages
 * to a named Unity object. Init sends the current state and registers one connectivity callback
 * whose events send each change. A null method name falls back to OnNativeNetworkChanged. An empty
 * object name or a null activity makes init do nothing, and shutdown unregisters the callback so a
 * later init can register again.
 */
package com.jalvaza.network;

import static com.unity3d.player.TestHost.count;
import static com.unity3d.player.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.unity3d.player.TestHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class UnityNetworkMonitorTest {
    private Activity activity;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset(UnityNetworkMonitor.class);
        activity = TestHost.startGame();
        connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Builds capabilities with one transport and the given capabilities through Robolectric's
     * shadow.
     */
    private static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities result = ShadowNetworkCapabilities.newInstance();
        shadowOf(result).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(result).addCapability(capability);
        }
        return result;
    }

    /**
     * Requires exactly one registered callback, so a registration left over from an earlier init
     * would fail here.
     */
    private ConnectivityManager.NetworkCallback registeredCallback() {
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void initSendsTheStateAndCallbacksSendItsChanges() {
        Network wifi = connectivity.getActiveNetwork();
        // The active network gets Wi-Fi with internet and validated, which init reports as
        // true|true|wifi.
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        UnityNetworkMonitor.init(activity, "NetworkObject", null);
        idle();
        assertEquals(1, count("NetworkObject.OnNativeNetworkChanged(init|true|true|wifi)"));

        ConnectivityManager.NetworkCallback callback = registeredCallback();
        // A second network, id 42, reports cellular internet without validation, sent as
        // false|true|cellular.
        Network cellular = ShadowNetwork.newInstance(42);
        callback.onCapabilitiesChanged(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.NET_CAPABILITY_INTERNET));
        // Losing Wi-Fi while cellular is still known gives false|true|none; losing cellular too
        // turns the second flag false.
        callback.onLost(wifi);
        callback.onLost(cellular);
        idle();
        assertEquals(1, count("NetworkObject.OnNativeNetworkChanged(capabilities|false|true|cellular)"));
        assertEquals(1, count("NetworkObject.OnNativeNetworkChanged(lost|false|true|none)"));
        assertEquals(1, count("NetworkObject.OnNativeNetworkChanged(lost|false|false|none)"));
    }

    @Test
    public void initWithoutATargetSendsNothingAndShutdownUnregisters() {
        // Neither call sends a message or registers a callback.
        UnityNetworkMonitor.init(activity, "", "OnNet");
        UnityNetworkMonitor.init(null, "NetworkObject", "OnNet");
        idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        UnityNetworkMonitor.init(activity, "NetworkObject", "OnNet");
        registeredCallback();
        // After shutdown no callback is left; the next init must register exactly one again, and
        // both inits report the default network, giving two OnNet messages.
        UnityNetworkMonitor.shutdown();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        UnityNetworkMonitor.init(activity, "NetworkObject", "OnNet");
        registeredCallback();
        idle();
        assertEquals(2, count("NetworkObject.OnNet(init|false|true|cellular)"));
    }
}

/*
 * Reports connectivity changes to a Unity GameObject as strings of the form
 * "event|hasInternet|switched|transport". init stores the target and registers one
 * ConnectivityManager callback (on the default network for API 24+, or an INTERNET-capable request
 * on API 21–23), then sends a snapshot; shutdown unregisters the callback and resets the state.
 * Callback events and snapshots pass through dispatchState, which compares the network key with
 * lastNetworkKey to decide "switched". Tracked state is guarded by the class lock, and every
 * message is posted to the main thread before UnitySendMessage is called.
 */
package com.jalvaza.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public final class UnityNetworkMonitor {
    /**
     * Used when init receives an empty method name.
     */
    private static final String DEFAULT_METHOD = "OnNativeNetworkChanged";

    /**
     * Posting through the main looper means UnitySendMessage always runs on the main thread,
     * whichever thread produced the event.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static String unityGameObjectName;
    private static String unityMethodName = DEFAULT_METHOD;
    private static boolean initialized;
    /**
     * "" means no known network; dispatchState and onLost compare new keys against it.
     */
    private static String lastNetworkKey = "";
    private static boolean lastValidated;

    private UnityNetworkMonitor() {
    }

    /**
     * A repeat call updates the target and method and sends a new snapshot, but the initialized
     * flag prevents a second callback registration. A null activity or an empty gameObject is
     * ignored without any message.
     */
    public static synchronized void init(Activity activity, String gameObject, String method) {
        if (activity == null || TextUtils.isEmpty(gameObject)) {
            return;
        }

        unityGameObjectName = gameObject;
        unityMethodName = TextUtils.isEmpty(method) ? DEFAULT_METHOD : method;
        connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            // The target is already stored at this point, so Unity still receives this failure
            // message.
            sendMessage("init|false|false|none");
            return;
        }

        if (!initialized) {
            registerCallback();
            initialized = true;
        }

        dispatchSnapshot("init");
    }

    public static synchronized void shutdown() {
        // The callback is unregistered only on API 21+, and errors are ignored so that the reset
        // below always happens and a later init registers again.
        if (connectivityManager != null && networkCallback != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception ignored) {
            }
        }

        connectivityManager = null;
        networkCallback = null;
        initialized = false;
        // After this reset, the first event that has a network reports switched=true, because ""
        // differs from any key.
        lastNetworkKey = "";
        lastValidated = false;
    }

    private static void registerCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The callback object exists only on API 21+.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Capabilities are queried right away and may be null, which is reported as
                    // hasInternet false and transport "none".
                    dispatchState("available", network, getCapabilities(network));
                }

                @Override
                public void onLost(Network network) {
                    // Callbacks run on the system's callback thread: the tracked state is read and
                    // written under the same lock as init and shutdown.
                    synchronized (UnityNetworkMonitor.class) {
                        String lostKey = getNetworkKey(network);
                        // For example, with tracked "101", losing "100" gives switched=true, while
                        // losing "101" gives false.
                        boolean switched = !TextUtils.isEmpty(lastNetworkKey) && !TextUtils.equals(lastNetworkKey, lostKey);
                        lastNetworkKey = "";
                        lastValidated = false;
                        sendMessage("lost|false|" + switched + "|none");
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    dispatchState("capabilities", network, capabilities);
                }
            };
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24+ follows the system default network. API 21–23 receive callbacks for any
                // network that has INTERNET.
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest request = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connectivityManager.registerNetworkCallback(request, networkCallback);
                }
            }
        } catch (Exception e) {
            // The exception's simple name fills the transport slot, for example
            // "register_error|false|false|SecurityException"; init still marks itself initialized.
            sendMessage("register_error|false|false|" + e.getClass().getSimpleName());
        }
    }

    private static void dispatchSnapshot(String event) {
        if (connectivityManager == null) {
            sendMessage(event + "|false|false|none");
            return;
        }

        Network activeNetwork = null;
        // getActiveNetwork needs API 23, so below that the snapshot sees null and reports
        // false/"none".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeNetwork = connectivityManager.getActiveNetwork();
        }
        dispatchState(event, activeNetwork, getCapabilities(activeNetwork));
    }

    /**
     * This is a static synchronized method, so it shares the class lock with init, shutdown and
     * onLost, and a callback cannot interleave with a reset.
     */
    private static synchronized void dispatchState(String event, Network network, NetworkCapabilities capabilities) {
        // Requires INTERNET and, on API 23+, also VALIDATED. On API 21–22, INTERNET alone is
        // enough, and below API 21 the result is always false.
        boolean hasInternet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));

        String currentKey = getNetworkKey(network);
        // Worked cases: last "100" and current "101" give true; current "100" gives false; current
        // "" with last "100" gives true; both empty give false.
        boolean switched = !TextUtils.isEmpty(currentKey) && !TextUtils.equals(lastNetworkKey, currentKey);
        if (TextUtils.isEmpty(currentKey)) {
            switched = !TextUtils.isEmpty(lastNetworkKey);
        }

        String transportName = getTransportName(capabilities);
        lastNetworkKey = currentKey;
        lastValidated = hasInternet;
        sendMessage(event + "|" + hasInternet + "|" + switched + "|" + transportName);
    }

    private static NetworkCapabilities getCapabilities(Network network) {
        if (connectivityManager == null || network == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return connectivityManager.getNetworkCapabilities(network);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String getNetworkKey(Network network) {
        // Network.toString() serves as the identity key, and null maps to "".
        return network == null ? "" : network.toString();
    }

    private static String getTransportName(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "none";
        }
        // The checks run in a fixed order, and the first match wins, so a network with several
        // transports reports the earliest one; VPN is only checked on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        }
        return "other";
    }

    private static void sendMessage(final String payload) {
        // Messages sent before init has set a target are dropped.
        if (TextUtils.isEmpty(unityGameObjectName)) {
            return;
        }

        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // The target fields are read when the Runnable runs, so a later init that changes
                // them redirects messages already queued.
                UnityPlayer.UnitySendMessage(unityGameObjectName, unityMethodName, payload);
            }
        });
    }
}

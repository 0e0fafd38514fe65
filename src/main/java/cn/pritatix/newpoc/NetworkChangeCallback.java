package cn.pritatix.newpoc;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    private final MainActivity activity;
    private final ConnectivityManager connectivityManager;

    NetworkChangeCallback(MainActivity activity, ConnectivityManager connectivityManager) {
        this.activity = activity;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // During a switch there may be no active network yet; lastNetworkType is kept for the next
        // call.
        if (active == null) {
            return;
        }

        // A reconnect is requested only when the network type name changes, never on the first
        // callback while lastNetworkType is null.
        if (activity.lastNetworkType != null && !activity.lastNetworkType.equals(active.getTypeName())) {
            activity.notifyReconnect();
        }

        activity.lastNetworkType = active.getTypeName();
    }

    /**
     * This and the overrides below only call super and change no state.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
    }
}

/*
 * Answers whether the device has a connected network by asking the ConnectivityManager for its
 * active network and passing the result to a listener.
 */
package com.telvino.sapphirepyramid.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvino.sapphirepyramid.network.listener.NetworkConnectionCheckListener;

public class NetworkUtils {

    /**
     * Reports at once whether the active network is connected.
     */
    public static void checkNetworkConnection(Context context, NetworkConnectionCheckListener listener) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        listener.onNetworkConnectionStateChecked(networkInfo != null && networkInfo.isConnected());
    }
}

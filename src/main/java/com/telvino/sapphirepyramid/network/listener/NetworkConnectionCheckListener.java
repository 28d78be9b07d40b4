/*
 * Receives whether a network connection was found when checked.
 */
package com.telvino.sapphirepyramid.network.listener;

public interface NetworkConnectionCheckListener {

    void onNetworkConnectionStateChecked(boolean isConnected);

}

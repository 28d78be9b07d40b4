/*
 * Receives the outcome of an app version check against the server.
 */
package com.telvino.sapphirepyramid.network.listener;

public interface AppVersionCheckListener {

    void onAppUpdateNeeded();

    void onAppVersionOk(boolean updateAvailable);

    void onAppVersionCheckError(boolean serverError);

}

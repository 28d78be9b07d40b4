/*
 * Checks the installed app's version code against a version record read from the Firebase Realtime
 * Database path versions/android. It first asks NetworkUtils whether the device is connected, then
 * reports to the listener that an update is needed, that the version is OK with an
 * update-available flag, or that the check failed, flagged as server-side or not. The listener may
 * be null; each callback is guarded.
 */
package com.telvino.sapphirepyramid.network;

import android.content.Context;

import com.telvino.sapphirepyramid.model.AppVersion;
import com.telvino.sapphirepyramid.network.listener.AppVersionCheckListener;
import com.telvino.sapphirepyramid.network.listener.NetworkConnectionCheckListener;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ServerApi {

    public static void checkAppVersion(final Context context, final AppVersionCheckListener listener) {

        NetworkUtils.checkNetworkConnection(context, new NetworkConnectionCheckListener() {

            @Override
            public void onNetworkConnectionStateChecked(boolean isConnected) {

                // No connection is reported with serverError false, so callers can tell it apart
                // from a failed read.
                if (!isConnected) {
                    if (listener != null) {
                        listener.onAppVersionCheckError(false);
                    }
                } else {
                    try {
                        // A single-value listener reads the node once and then detaches, so later
                        // server changes do not call back again.
                        FirebaseDatabase.getInstance().getReference("versions/android").addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                int currentVersionCode = Utils.getVersionCode(context);
                                AppVersion appVersion = dataSnapshot.getValue(AppVersion.class);
                                SPLog.d("Android App Version = " + appVersion);

                                // A missing node gives null and is reported as a server error.
                                if (appVersion != null) {
                                    // minVersion is a hard floor: with minVersion 10, installed
                                    // code 9 gets onAppUpdateNeeded and no onAppVersionOk.
                                    if (currentVersionCode < appVersion.getMinVersion()) {
                                        if (listener != null) {
                                            listener.onAppUpdateNeeded();
                                        }
                                    } else {
                                        if (listener != null) {
                                            // With installed code 12 and currentVersion 15 this
                                            // passes true; at 15 or above it passes false.
                                            listener.onAppVersionOk(currentVersionCode < appVersion.getCurrentVersion());
                                        }
                                    }
                                } else if (listener != null) {
                                    listener.onAppVersionCheckError(true);
                                }
                            }

                            // A cancelled read, such as one refused by database rules, counts as a
                            // server error.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                if (listener != null) {
                                    listener.onAppVersionCheckError(true);
                                }
                            }
                        });
                    } catch (Exception e) {

                        // An exception thrown while starting the read is also reported as a server
                        // error instead of propagating.
                        if (listener != null) {
                            listener.onAppVersionCheckError(true);
                        }
                    }
                }
            }
        });
    }
}

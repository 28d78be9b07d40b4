// Stand-in for Google Play services' GoogleApiClient (not served here): a local connection.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context mContext;
    private boolean mConnected;

    public GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }
}

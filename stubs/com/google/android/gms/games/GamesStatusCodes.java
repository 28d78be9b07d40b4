// Stand-in for Google Play Games (not served here): status codes; a call without connection needs a reconnect.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;

    public static Status statusOf(GoogleApiClient client) {
        return new Status(client.isConnected() ? STATUS_OK : STATUS_CLIENT_RECONNECT_REQUIRED);
    }
}

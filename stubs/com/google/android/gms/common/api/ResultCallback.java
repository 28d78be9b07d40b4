// Stand-in for Google Play services (not served here): receives the answer of a call.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

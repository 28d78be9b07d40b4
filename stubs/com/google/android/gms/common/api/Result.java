// Stand-in for Google Play services (not served here): the answer of a call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

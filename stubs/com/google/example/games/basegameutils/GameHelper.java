// Stand-in for BaseGameUtils' GameHelper (Play Games sign-in, not served here): signing in succeeds for a local player on the main looper.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    private boolean mConnectOnStart = true;

    public GameHelper(Activity activity) {
        mGoogleApiClient = new GoogleApiClient(activity.getApplicationContext());
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public void onStart() {
        if (mConnectOnStart) beginUserInitiatedSignIn();
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        // Sign-in here never fails and shows no screen; BaseGameUtils connects to Play Games and
        // can call onSignInFailed instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            mGoogleApiClient.connect();
            mListener.onSignInSucceeded();
        });
    }

    public void signOut() {
        mGoogleApiClient.disconnect();
    }
}

// Stand-in for BaseGameUtils' BaseGameActivity (Play Games sample helper, not served here): drives its GameHelper from the activity's life cycle.
package com.google.example.games.basegameutils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends AppCompatActivity implements GameHelper.GameHelperListener {
    protected GameHelper mHelper;
    protected int mRequestedClients = 1;

    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    public GameHelper getGameHelper() {
        // mRequestedClients is never handed to the helper here, unlike BaseGameUtils, which builds
        // GameHelper with the requested clients.
        if (mHelper == null) mHelper = new GameHelper(this);
        return mHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGameHelper().setup(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
        mHelper.signOut();
    }
}

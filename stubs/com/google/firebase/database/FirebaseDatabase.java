// Stand-in for Firebase Realtime Database (not served here): reads one JSON document from the file named by the system property sapphirepyramid.versionServer.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}

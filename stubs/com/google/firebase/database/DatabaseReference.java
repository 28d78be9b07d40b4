// Stand-in for Firebase Realtime Database (not served here): a path in the JSON document named by the system property sapphirepyramid.versionServer; no address is contacted.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public class DatabaseReference {
    private final String mPath;

    DatabaseReference(String path) {
        mPath = path;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final String file = System.getProperty("sapphirepyramid.versionServer");
        new Handler(Looper.getMainLooper()).post(() -> {
            Object node;
            try {
                node = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
            } catch (Exception e) {
                listener.onCancelled(new DatabaseError("Cannot read " + file + ": " + e));
                return;
            }
            for (String key : mPath.split("/")) {
                if (!key.isEmpty()) node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
            listener.onDataChange(new DataSnapshot(node == JSONObject.NULL ? null : node));
        });
    }
}

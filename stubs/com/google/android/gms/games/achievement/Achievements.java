// Stand-in for Google Play Games achievements (not served here): unlocks and steps recorded per achievement id in the app's preferences while connected.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * In this stub, results live only in the app's preferences, and nothing is recorded while
 * disconnected.
 */
public class Achievements {

    public static class LoadAchievementsResult implements Result {
        private final Status mStatus;
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements) {
            mStatus = status;
            mAchievements = achievements;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }
    }

    public static class UpdateAchievementResult implements Result {
        private final Status mStatus;

        UpdateAchievementResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    // Keys: "u:" + id when unlocked, "s:" + id with the steps of an incremental one, "t:" + id with
    // the total steps the service defines for an incremental one (unknown: Integer.MAX_VALUE).
    private static SharedPreferences prefs(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("games_achievements", 0);
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        SharedPreferences prefs = prefs(client);
        Set<String> ids = new TreeSet<>();
        if (client.isConnected()) {
            for (String key : prefs.getAll().keySet()) ids.add(key.substring(2));
        }
        List<Achievement> achievements = new ArrayList<>();
        for (String id : ids) {
            achievements.add(new Achievement(id,
                    prefs.contains("s:" + id) || prefs.contains("t:" + id) ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                    prefs.getInt("s:" + id, 0), prefs.getInt("t:" + id, Integer.MAX_VALUE),
                    prefs.getBoolean("u:" + id, false) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
        }
        return new PendingResult<>(new LoadAchievementsResult(GamesStatusCodes.statusOf(client), new AchievementBuffer(achievements)));
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        if (client.isConnected()) prefs(client).edit().putBoolean("u:" + id, true).apply();
        return new PendingResult<>(new UpdateAchievementResult(GamesStatusCodes.statusOf(client)));
    }

    public void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        setSteps(client, id, prefs(client).getInt("s:" + id, 0) + numSteps);
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        // This stub overwrites the steps, so they can go down, and it never unlocks at the total,
        // whereas Play Games ignores a lower count and unlocks an incremental achievement once its
        // total is reached.
        if (client.isConnected()) prefs(client).edit().putInt("s:" + id, numSteps).apply();
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.ACHIEVEMENTS");
    }
}

// Stand-in for Google Play Games leaderboards (not served here): the best submitted score kept per leaderboard in the app's preferences while connected.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

public class Leaderboards {

    public static class LoadPlayerScoreResult implements Result {
        private final Status mStatus;
        private final LeaderboardScore mScore;

        LoadPlayerScoreResult(Status status, LeaderboardScore score) {
            mStatus = status;
            mScore = score;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public LeaderboardScore getScore() {
            return mScore;
        }
    }

    public static class SubmitScoreResult implements Result {
        private final Status mStatus;

        SubmitScoreResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    private static SharedPreferences prefs(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("games_leaderboards", 0);
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
        SharedPreferences prefs = prefs(client);
        // span and leaderboardCollection are ignored here, unlike Play Games, where they choose
        // which time span and collection the score comes from.
        LeaderboardScore score = client.isConnected() && prefs.contains(leaderboardId) ? new LeaderboardScore(prefs.getLong(leaderboardId, 0)) : null;
        return new PendingResult<>(new LoadPlayerScoreResult(GamesStatusCodes.statusOf(client), score));
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences prefs = prefs(client);
        // Only a higher score replaces the stored one; Play Games instead follows each
        // leaderboard's configured score order.
        if (client.isConnected() && (!prefs.contains(leaderboardId) || prefs.getLong(leaderboardId, 0) < score)) {
            prefs.edit().putLong(leaderboardId, score).apply();
        }
        return new PendingResult<>(new SubmitScoreResult(GamesStatusCodes.statusOf(client)));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }
}

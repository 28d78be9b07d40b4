// Stand-in for Google Play Games (not served here): leaderboard variants; one score per leaderboard is kept here.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
}

/*
 * Keeps the player's finished-game counts and best times for each mode and difficulty, plus hint
 * and correction usage counts, in memory and mirrors every change to preferences through
 * GameSaver. Each of the six mode and difficulty pairs maps to its own fixed key, and that key is
 * both the map key and the preference key. The single instance loads everything from preferences
 * once, when it is first created. After that, getters read only the in-memory copies, and setters
 * update the copy and write it through.
 */
package com.telvino.sapphirepyramid.util;

import android.content.Context;

import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;

import java.util.HashMap;
import java.util.Map;

public class ProgressManager {

    /**
     * These strings are also preference keys in GameSaver's shared file, so renaming one loses the
     * stored value.
     */
    private static final String TIMES_USED_HINT_KEY = "timesUsedHints";
    private static final String TIMES_USED_CORRECTION_KEY = "timesUsedCorrection";

    private static final String CLASSIC_EASY_FINISHED_GAMES_KEY = "easyClassicModeFinishedGames";
    private static final String CLASSIC_EASY_BEST_TIME_KEY = "easyClassicModeBestTime";
    private static final String CLASSIC_MEDIUM_FINISHED_GAMES_KEY = "mediumClassicModeFinishedGames";
    private static final String CLASSIC_MEDIUM_BEST_TIME_KEY = "mediumClassicModeBestTime";
    private static final String CLASSIC_HARD_FINISHED_GAMES_KEY = "hardClassicModeFinishedGames";
    private static final String CLASSIC_HARD_BEST_TIME_KEY = "hardClassicModeBestTime";

    private static final String DISORDERED_EASY_FINISHED_GAMES_KEY = "easyDisorderedModeFinishedGames";
    private static final String DISORDERED_EASY_BEST_TIME_KEY = "easyDisorderedModeBestTime";
    private static final String DISORDERED_MEDIUM_FINISHED_GAMES_KEY = "mediumDisorderedModeFinishedGames";
    private static final String DISORDERED_MEDIUM_BEST_TIME_KEY = "mediumDisorderedModeBestTime";
    private static final String DISORDERED_HARD_FINISHED_GAMES_KEY = "hardDisorderedModeFinishedGames";
    private static final String DISORDERED_HARD_BEST_TIME_KEY = "hardDisorderedModeBestTime";

    /**
     * Set only when the instance is first created; contexts passed to later getInstance calls are
     * ignored.
     */
    private Context context;

    /**
     * Both maps hold exactly the six keys below from construction onward, so containsKey fails
     * only for a null key.
     */
    private Map<String, Integer> finishedGamesCounts;
    private Map<String, Long> bestTimes;

    private int timesUsedHints;
    private int timesUsedCorrection;

    private static ProgressManager sInstance = null;

    private ProgressManager() {
        initializeModesProgress();
    }

    /**
     * Creates and loads the instance on the first call only; later calls return it unchanged.
     * Values written to these preference keys by other code are not reread, since loadProgress
     * runs only here.
     */
    public static ProgressManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProgressManager();
            sInstance.context = context;
            sInstance.loadProgress();
        }

        return sInstance;
    }

    /**
     * Seeds every key with zero so the maps are complete before loadProgress runs. GameSaver's
     * readers also default to 0, so a key that was never saved stays 0 either way.
     */
    private void initializeModesProgress() {
        finishedGamesCounts = new HashMap<>();
        bestTimes = new HashMap<>();

        finishedGamesCounts.put(CLASSIC_EASY_FINISHED_GAMES_KEY, 0);
        finishedGamesCounts.put(CLASSIC_MEDIUM_FINISHED_GAMES_KEY, 0);
        finishedGamesCounts.put(CLASSIC_HARD_FINISHED_GAMES_KEY, 0);
        finishedGamesCounts.put(DISORDERED_EASY_FINISHED_GAMES_KEY, 0);
        finishedGamesCounts.put(DISORDERED_MEDIUM_FINISHED_GAMES_KEY, 0);
        finishedGamesCounts.put(DISORDERED_HARD_FINISHED_GAMES_KEY, 0);

        bestTimes.put(CLASSIC_EASY_BEST_TIME_KEY, 0L);
        bestTimes.put(CLASSIC_MEDIUM_BEST_TIME_KEY, 0L);
        bestTimes.put(CLASSIC_HARD_BEST_TIME_KEY, 0L);
        bestTimes.put(DISORDERED_EASY_BEST_TIME_KEY, 0L);
        bestTimes.put(DISORDERED_MEDIUM_BEST_TIME_KEY, 0L);
        bestTimes.put(DISORDERED_HARD_BEST_TIME_KEY, 0L);

        timesUsedHints = 0;
        timesUsedCorrection = 0;
    }

    private void loadProgress() {
        GameSaver gameSaver = GameSaver.withContext(context);

        finishedGamesCounts.put(CLASSIC_EASY_FINISHED_GAMES_KEY, gameSaver.loadInt(CLASSIC_EASY_FINISHED_GAMES_KEY));
        finishedGamesCounts.put(CLASSIC_MEDIUM_FINISHED_GAMES_KEY, gameSaver.loadInt(CLASSIC_MEDIUM_FINISHED_GAMES_KEY));
        finishedGamesCounts.put(CLASSIC_HARD_FINISHED_GAMES_KEY, gameSaver.loadInt(CLASSIC_HARD_FINISHED_GAMES_KEY));
        finishedGamesCounts.put(DISORDERED_EASY_FINISHED_GAMES_KEY, gameSaver.loadInt(DISORDERED_EASY_FINISHED_GAMES_KEY));
        finishedGamesCounts.put(DISORDERED_MEDIUM_FINISHED_GAMES_KEY, gameSaver.loadInt(DISORDERED_MEDIUM_FINISHED_GAMES_KEY));
        finishedGamesCounts.put(DISORDERED_HARD_FINISHED_GAMES_KEY, gameSaver.loadInt(DISORDERED_HARD_FINISHED_GAMES_KEY));

        bestTimes.put(CLASSIC_EASY_BEST_TIME_KEY, gameSaver.loadLong(CLASSIC_EASY_BEST_TIME_KEY));
        bestTimes.put(CLASSIC_MEDIUM_BEST_TIME_KEY, gameSaver.loadLong(CLASSIC_MEDIUM_BEST_TIME_KEY));
        bestTimes.put(CLASSIC_HARD_BEST_TIME_KEY, gameSaver.loadLong(CLASSIC_HARD_BEST_TIME_KEY));
        bestTimes.put(DISORDERED_EASY_BEST_TIME_KEY, gameSaver.loadLong(DISORDERED_EASY_BEST_TIME_KEY));
        bestTimes.put(DISORDERED_MEDIUM_BEST_TIME_KEY, gameSaver.loadLong(DISORDERED_MEDIUM_BEST_TIME_KEY));
        bestTimes.put(DISORDERED_HARD_BEST_TIME_KEY, gameSaver.loadLong(DISORDERED_HARD_BEST_TIME_KEY));

        timesUsedHints = gameSaver.loadInt(TIMES_USED_HINT_KEY);
        timesUsedCorrection = gameSaver.loadInt(TIMES_USED_CORRECTION_KEY);
    }

    /**
     * Returns 0 when the pair has no key, because getFinishedGamesCountKey yields null and the map
     * holds no null key. Both arguments must be non-null, since switching on a null enum throws
     * NullPointerException.
     */
    public int getFinishedGamesCount(GameMode gameMode, GameDifficulty gameDifficulty) {
        String finishedGamesCountKey = getFinishedGamesCountKey(gameMode, gameDifficulty);

        if (finishedGamesCounts.containsKey(finishedGamesCountKey))
            return finishedGamesCounts.get(finishedGamesCountKey);
        else
            return 0;
    }

    /**
     * Updates the cached count and the stored value together, and ignores a pair without a key.
     * Example: CLASSIC with HARD and 5 writes 5 under hardClassicModeFinishedGames in both places.
     */
    public void setFinishedGamesCount(GameMode gameMode, GameDifficulty gameDifficulty, int finishedGamesCount) {
        String finishedGamesCountKey = getFinishedGamesCountKey(gameMode, gameDifficulty);

        if (finishedGamesCountKey != null) {
            finishedGamesCounts.put(finishedGamesCountKey, finishedGamesCount);
            GameSaver.withContext(context).save(finishedGamesCountKey, finishedGamesCount);
        }
    }

    /**
     * 0 comes back both for a time never set and for a pair without a key.
     */
    public long getBestTime(GameMode gameMode, GameDifficulty gameDifficulty) {
        String bestTimeKey = getBestTimeKey(gameMode, gameDifficulty);

        if (bestTimes.containsKey(bestTimeKey))
            return bestTimes.get(bestTimeKey);
        else
            return 0;
    }

    /**
     * Stores bestTime as given, with no comparison, so any check against the previous best must
     * happen before this call.
     */
    public void setBestTime(GameMode gameMode, GameDifficulty gameDifficulty, long bestTime) {
        String bestTimeKey = getBestTimeKey(gameMode, gameDifficulty);

        if (bestTimeKey != null) {
            bestTimes.put(bestTimeKey, bestTime);
            GameSaver.withContext(context).save(bestTimeKey, bestTime);
        }
    }

    public int getTimesUsedHints() {
        return timesUsedHints;
    }

    /**
     * Overwrites rather than adds, so a caller counting one more use passes getTimesUsedHints() +
     * 1.
     */
    public void setTimesUsedHints(int timesUsedHints) {
        this.timesUsedHints = timesUsedHints;
        GameSaver.withContext(context).save(TIMES_USED_HINT_KEY, timesUsedHints);
    }

    public int getTimesUsedCorrection() {
        return timesUsedCorrection;
    }

    public void setTimesUsedCorrection(int timesUsedCorrection) {
        this.timesUsedCorrection = timesUsedCorrection;
        GameSaver.withContext(context).save(TIMES_USED_CORRECTION_KEY, timesUsedCorrection);
    }

    /**
     * Two-level switch from mode and difficulty to one of the six count keys. A combination not
     * listed leaves the result null, which the getters and setters above treat as no entry.
     */
    private String getFinishedGamesCountKey(GameMode gameMode, GameDifficulty gameDifficulty) {
        String finishedGamesCountKey = null;

        switch (gameMode) {
            case CLASSIC:
                switch (gameDifficulty) {
                    case EASY:
                        finishedGamesCountKey = CLASSIC_EASY_FINISHED_GAMES_KEY;
                        break;
                    case MEDIUM:
                        finishedGamesCountKey = CLASSIC_MEDIUM_FINISHED_GAMES_KEY;
                        break;
                    case HARD:
                        finishedGamesCountKey = CLASSIC_HARD_FINISHED_GAMES_KEY;
                        break;
                }
                break;
            case DISORDERED:
                switch (gameDifficulty) {
                    case EASY:
                        finishedGamesCountKey = DISORDERED_EASY_FINISHED_GAMES_KEY;
                        break;
                    case MEDIUM:
                        finishedGamesCountKey = DISORDERED_MEDIUM_FINISHED_GAMES_KEY;
                        break;
                    case HARD:
                        finishedGamesCountKey = DISORDERED_HARD_FINISHED_GAMES_KEY;
                        break;
                }
                break;
        }

        return finishedGamesCountKey;
    }

    /**
     * Same mapping as getFinishedGamesCountKey, but to the best-time keys. Both methods must be
     * kept in step when a case is added to either.
     */
    private String getBestTimeKey(GameMode gameMode, GameDifficulty gameDifficulty) {
        String bestTimeKey = null;

        switch (gameMode) {
            case CLASSIC:
                switch (gameDifficulty) {
                    case EASY:
                        bestTimeKey = CLASSIC_EASY_BEST_TIME_KEY;
                        break;
                    case MEDIUM:
                        bestTimeKey = CLASSIC_MEDIUM_BEST_TIME_KEY;
                        break;
                    case HARD:
                        bestTimeKey = CLASSIC_HARD_BEST_TIME_KEY;
                        break;
                }
                break;
            case DISORDERED:
                switch (gameDifficulty) {
                    case EASY:
                        bestTimeKey = DISORDERED_EASY_BEST_TIME_KEY;
                        break;
                    case MEDIUM:
                        bestTimeKey = DISORDERED_MEDIUM_BEST_TIME_KEY;
                        break;
                    case HARD:
                        bestTimeKey = DISORDERED_HARD_BEST_TIME_KEY;
                        break;
                }
                break;
        }

        return bestTimeKey;
    }
}

/*
 * Keeps three maps per Unlockable, mirrored to GameSaver: whether it is unlocked, whether its
 * achievement has been synchronized, and pending progress for incremental achievements. The single
 * instance is built on the first getInstance call. The constructor fills the maps with defaults,
 * then loadProgress overwrites them with saved values, which needs the context set just before it.
 * Every setter writes to GameSaver as well as the map, so state survives restarts. The checks
 * named like isMediumClassicModeBeingUnlocked compare ProgressManager counts or the last game
 * against these flags to detect the moment a mode or achievement becomes due.
 */
package com.telvino.sapphirepyramid.util;

import android.content.Context;

import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.PyramidGame;
import com.telvino.sapphirepyramid.model.Unlockable;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class to manage app's unlockables: features, levels, etc.
 * It provides access to keep and get their status.
 * It stores and loads unlockables' progress in {@link GameSaver}.
 * Before starting using it, <code>getInstance(context)</code> method must be called to initialize it.
 */
public class UnlockablesManager {

    private Context context;
    /**
     * Holds every Unlockable, so containsKey fails only for null.
     */
    private Map<Unlockable,Boolean> unlockablesUnlockedMap;
    /**
     * Only unlockables with an achievement get entries here; the next map narrows further to
     * incremental ones.
     */
    private Map<Unlockable,Boolean> unlockablesSynchronizedGooglePlayMap;
    private Map<Unlockable,Integer> incrementalUnlockablesProgressMap;

    private static UnlockablesManager sInstance;

    /**
     * Return the singleton instance, create it if it does not exist.
     */
    public static UnlockablesManager getInstance(Context context) {
        // The context of the first call is the one kept; later arguments are ignored.
        if (sInstance == null) {
            sInstance = new UnlockablesManager();
            sInstance.context = context;
            // Must follow the context assignment, because GameSaver is created from it.
            sInstance.loadProgress();
        }
        return sInstance;
    }

    /**
     * Private constructor to prevent instantiation from a client.
     */
    private UnlockablesManager() {
        initializeUnlockablesMaps();
    }

    /**
     * Initialize all internal maps (add them and initialize them with default values)
     */
    private void initializeUnlockablesMaps() {
        unlockablesUnlockedMap = new HashMap<>();
        unlockablesSynchronizedGooglePlayMap = new HashMap<>();
        incrementalUnlockablesProgressMap = new HashMap<>();
        for (Unlockable unlockable: Unlockable.values()) {
            // Same defaults that loadProgress falls back on when nothing is saved, so lookups work
            // before loading.
            unlockablesUnlockedMap.put(unlockable, unlockable.isDefaultUnlocked());
            if (unlockable.hasAchievement()) {
                unlockablesSynchronizedGooglePlayMap.put(unlockable, false);
                if (unlockable.isIncremental()) {
                    incrementalUnlockablesProgressMap.put(unlockable, 0);
                }
            }
        }
    }

    /**
     * Load all unlockables progress from saved game, if any, set defaults otherwise.
     */
    private void loadProgress() {
        GameSaver gameSaver = GameSaver.withContext(context);
        for (Unlockable unlockable: Unlockable.values()) {
            // A missing saved key yields the unlockable's default unlocked state, and false for
            // the synchronized flag.
            unlockablesUnlockedMap.put(unlockable,
                    gameSaver.loadBoolean(unlockable.getUnlockedSaveKey(), unlockable.isDefaultUnlocked()));
            if (unlockable.hasAchievement()) {
                unlockablesSynchronizedGooglePlayMap.put(unlockable,
                        gameSaver.loadBoolean(unlockable.getSynchronizedSaveKey(), false));
                if (unlockable.isIncremental()) {
                    incrementalUnlockablesProgressMap.put(unlockable,
                            gameSaver.loadInt(unlockable.getProgressToSynchronizeKey()));
                }
            }
        }

    }

    public boolean isUnlockableUnlocked(Unlockable unlockable) {
        if (unlockablesUnlockedMap.containsKey(unlockable)) {
            return unlockablesUnlockedMap.get(unlockable);
        }
        return false;
    }

    /**
     * Saves first, then updates the map; returns the previous unlocked value from put, not the new
     * one, and false for an unknown unlockable.
     */
    public boolean setUnlockableUnlocked(Unlockable unlockable, boolean unlocked) {
        if (unlockablesUnlockedMap.containsKey(unlockable)) {
            GameSaver.withContext(context).save(unlockable.getUnlockedSaveKey(), unlocked);
            return unlockablesUnlockedMap.put(unlockable, unlocked);
        }
        return false;
    }

    public boolean isUnlockableSynchronized(Unlockable unlockable) {
        if (unlockablesSynchronizedGooglePlayMap.containsKey(unlockable)) {
            return unlockablesSynchronizedGooglePlayMap.get(unlockable);
        }
        return false;
    }

    /**
     * Applies only to achievement unlockables; it persists the flag, then returns the prior
     * synchronized value.
     */
    public boolean setUnlockableSynchronized(Unlockable unlockable, boolean synchronizedGooglePlay) {
        if (unlockablesSynchronizedGooglePlayMap.containsKey(unlockable)) {
            GameSaver.withContext(context).save(unlockable.getSynchronizedSaveKey(), synchronizedGooglePlay);
            return unlockablesSynchronizedGooglePlayMap.put(unlockable, synchronizedGooglePlay);
        }
        return false;
    }

    /**
     * Returns 0 for unlockables that are not incremental achievements.
     */
    public int getPendingProgressForUnlockable(Unlockable unlockable) {
        if (incrementalUnlockablesProgressMap.containsKey(unlockable)) {
            return incrementalUnlockablesProgressMap.get(unlockable);
        }
        return 0;
    }

    /**
     * Ignored unless the unlockable is an incremental achievement, matching the entries created in
     * the maps.
     */
    public void setPendingProgressForUnlockable(Unlockable unlockable, int progress) {
        if (unlockable.hasAchievement() && unlockable.isIncremental()) {
            incrementalUnlockablesProgressMap.put(unlockable, progress);
            GameSaver.withContext(context).save(unlockable.getProgressToSynchronizeKey(), progress);
        }
    }

    /**
     * Adds to the stored value and persists the sum, e.g. 3 pending plus quantity 2 saves 5.
     */
    public void incrementPendingProgressForUnlockable(Unlockable unlockable, int quantity) {
        if (unlockable.hasAchievement() && unlockable.isIncremental() && incrementalUnlockablesProgressMap.containsKey(unlockable)) {
            int totalprogress = incrementalUnlockablesProgressMap.get(unlockable) + quantity;
            setPendingProgressForUnlockable(unlockable, totalprogress);
        }
    }

    /**
     * Checks if the count of finished easy classic games reaches the steps needed to unlock
     * the medium classic mode and if it is not unlocked yet
     * @param lastGame the recently finished game
     */
    public boolean isMediumClassicModeBeingUnlocked(PyramidGame lastGame) {
        // True only when the easy classic count equals the step total exactly, so it fires at that
        // one game and not after, and only while still locked.
        return (ProgressManager.getInstance(context).getFinishedGamesCount(GameMode.CLASSIC, GameDifficulty.EASY) == Unlockable.MEDIUM_CLASSIC_MODE.getTotalSteps()) && !isUnlockableUnlocked(Unlockable.MEDIUM_CLASSIC_MODE);
    }

    public boolean isHardClassicModeBeingUnlocked(PyramidGame lastGame) {
        return (ProgressManager.getInstance(context).getFinishedGamesCount(GameMode.CLASSIC, GameDifficulty.MEDIUM) == Unlockable.HARD_CLASSIC_MODE.getTotalSteps()) && !isUnlockableUnlocked(Unlockable.HARD_CLASSIC_MODE);
    }

    public boolean isMediumDisorderedModeBeingUnlocked(PyramidGame lastGame) {
        return (ProgressManager.getInstance(context).getFinishedGamesCount(GameMode.DISORDERED, GameDifficulty.EASY) == Unlockable.MEDIUM_DISORDERED_MODE.getTotalSteps()) && !isUnlockableUnlocked(Unlockable.MEDIUM_DISORDERED_MODE);
    }

    public boolean isHardDisorderedModeBeingUnlocked(PyramidGame lastGame) {
        return (ProgressManager.getInstance(context).getFinishedGamesCount(GameMode.DISORDERED, GameDifficulty.MEDIUM) == Unlockable.HARD_DISORDERED_MODE.getTotalSteps()) && !isUnlockableUnlocked(Unlockable.HARD_DISORDERED_MODE);
    }

    /**
     * Fires for a hard game that ended with exactly one cell not correctly filled, e.g. 28 cells
     * and 27 correct, unless already unlocked.
     */
    public boolean isAchievementAreYouCrazyBeingUnlocked(PyramidGame lastGame) {
        return !isUnlockableUnlocked(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY) &&
                lastGame.getGameDifficulty() == GameDifficulty.HARD &&
                (lastGame.getCellsCount() - lastGame.getCorrectFilledCells().size()) == 1;
    }
}

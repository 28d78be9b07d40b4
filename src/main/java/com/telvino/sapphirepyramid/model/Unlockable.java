/*
 * Lists things that can be unlocked: eight mode entries and seven achievements. Each constant
 * carries a step count, an optional achievement string resource and an incremental flag, and
 * derives its preference keys from its own name. forModeAndDifficulty maps a game mode and
 * difficulty pair to its entry.
 */
package com.telvino.sapphirepyramid.model;

import com.telvino.sapphirepyramid.R;

/**
 * Enum that represent various things that can be unlocked
 */
public enum Unlockable {

    /**
     * Mode entries have no achievement resource, so hasAchievement returns false for them.
     */
    CLASSIC_MODE(0, null, false),
    EASY_CLASSIC_MODE(0, null, false),
    MEDIUM_CLASSIC_MODE(10, null, false),
    HARD_CLASSIC_MODE(20, null, false),
    DISORDERED_MODE(0, null, false),
    EASY_DISORDERED_MODE(0, null, false),
    MEDIUM_DISORDERED_MODE(10, null, false),
    HARD_DISORDERED_MODE(20, null, false),

    ACHIEVEMENT_BEGINNER(10, R.string.achievement_beginner, true),
    ACHIEVEMENT_ADVANCED(25, R.string.achievement_advanced, true),
    ACHIEVEMENT_EXPERT(50, R.string.achievement_expert, true),
    ACHIEVEMENT_ORGANIZER(20, R.string.achievement_organizer, true),
    ACHIEVEMENT_NOT_WITHOUT_HINTS(25, R.string.achievement_not_without_hints, true),
    ACHIEVEMENT_THE_PROOFREADER(10, R.string.achievement_the_proofreader, true),
    /**
     * The only achievement here with zero steps that is not incremental.
     */
    ACHIEVEMENT_ARE_YOU_CRAZY(0, R.string.achievement_are_you_crazy, false);

    /**
     * Set once by the constructor; there are no setters.
     */
    private int totalSteps;
    private Integer achievementIdResource;
    private boolean isIncremental;

    Unlockable(int totalSteps, Integer achievementIdResource, boolean isIncremental) {
        this.totalSteps = totalSteps;
        this.achievementIdResource = achievementIdResource;
        this.isIncremental = isIncremental;
    }

    /**
     * Returns the total number of "steps" a user must do to unlock this unit
     */
    public int getTotalSteps() {
        return totalSteps;
    }

    /**
     * True only for the two base modes and their easy levels; every medium and hard entry and
     * every achievement starts locked.
     */
    public boolean isDefaultUnlocked() {
        switch (this) {
            case CLASSIC_MODE:
            case EASY_CLASSIC_MODE:
            case DISORDERED_MODE:
            case EASY_DISORDERED_MODE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keys are built from name(), so renaming a constant changes the key it reads and writes;
     * MEDIUM_CLASSIC_MODE gives MEDIUM_CLASSIC_MODE_Unlocked.
     */
    public String getUnlockedSaveKey() {
        return name() + "_Unlocked";
    }

    public String getSynchronizedSaveKey() {
        return name() + "_Synchronized";
    }

    /**
     * No underscore is inserted here: HARD_CLASSIC_MODE gives
     * HARD_CLASSIC_MODEProgressToSynchronize.
     */
    public String getProgressToSynchronizeKey() {
        return name() + "ProgressToSynchronize";
    }

    public boolean hasAchievement() {
        return achievementIdResource != null;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public Integer getAchievementIdResource() {
        return achievementIdResource;
    }

    /**
     * Returns null when the pair matches no case below; a null gameMode or gameDifficulty throws
     * NullPointerException at its switch.
     */
    public static Unlockable forModeAndDifficulty(GameMode gameMode, GameDifficulty gameDifficulty) {

        switch (gameMode) {
            case CLASSIC:
                switch (gameDifficulty) {
                    case EASY:
                        return EASY_CLASSIC_MODE;
                    case MEDIUM:
                        return MEDIUM_CLASSIC_MODE;
                    case HARD:
                        return HARD_CLASSIC_MODE;
                }
                break;
            case DISORDERED:
                switch (gameDifficulty) {
                    case EASY:
                        return EASY_DISORDERED_MODE;
                    case MEDIUM:
                        return MEDIUM_DISORDERED_MODE;
                    case HARD:
                        return HARD_DISORDERED_MODE;
                }
                break;
        }
        return null;
    }
}

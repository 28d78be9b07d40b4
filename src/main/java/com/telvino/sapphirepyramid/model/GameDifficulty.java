/*
 * Ranks the three difficulty levels by id 0 to 2 and maps each one to its unlock default, reward
 * amounts and title string resource. The id is what DifficultyProgress writes to JSON and reads
 * back through fromId.
 */
package com.telvino.sapphirepyramid.model;

import com.telvino.sapphirepyramid.R;

public enum GameDifficulty {
    EASY(0),
    MEDIUM(1),
    HARD(2);

    private int id;

    GameDifficulty(int id) {
        this.id = id;
    }

    /**
     * Linear search over values(); an id outside 0 to 2 returns null.
     */
    public static GameDifficulty fromId(int id) {
        for (GameDifficulty d : values()) {
            if (d.getId() == id) {
                return d;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    /**
     * HARD gives MEDIUM, while EASY looks up id -1 and so returns null.
     */
    public GameDifficulty previous() {
        return GameDifficulty.fromId(this.id - 1);
    }

    /**
     * Only EASY starts unlocked. The default branches here and in the switches below cannot be
     * reached while the enum has exactly these three constants.
     */
    public boolean isDefaultUnlocked() {
        switch (this) {
            case EASY:
                return true;
            case MEDIUM:
                return false;
            case HARD:
                return false;
            default:
                return false;
        }
    }

    public int getSapphiresToEarn() {
        switch (this) {
            case EASY:
                return 1;
            case MEDIUM:
                return 2;
            case HARD:
                return 5;
            default:
                return 1;
        }
    }

    public long getPointsToEarn() {
        switch (this) {
            case EASY:
                return 100;
            case MEDIUM:
                return 250;
            case HARD:
                return 500;
            default:
                return 100;
        }
    }

    public int getTitleResId() {
        switch (this) {
            case EASY:
                return R.string.level_easy;
            case MEDIUM:
                return R.string.level_medium;
            case HARD:
                return R.string.level_hard;
            default:
                return 0;
        }
    }
}

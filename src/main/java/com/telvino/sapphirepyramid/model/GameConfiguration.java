/*
 * Derives board settings from a mode and a difficulty. The difficulty sets the row count, the
 * share of cells that start fixed and the range of base values. The mode decides whether clearing
 * cells is supported. The last three flags return constants for every configuration.
 */
package com.telvino.sapphirepyramid.model;

public class GameConfiguration {

    private GameMode mode;
    private GameDifficulty difficulty;

    /**
     * Package-private, so only classes in the model package create configurations.
     */
    GameConfiguration(GameMode mode, GameDifficulty difficulty) {
        this.mode = mode;
        this.difficulty = difficulty;
    }

    /**
     * A null difficulty makes this switch, and the other difficulty switches here, throw
     * NullPointerException.
     */
    public int getNumberOfRows() {
        switch (difficulty) {
            case EASY:
                return 6;
            case MEDIUM:
                return 8;
            case HARD:
                return 10;
            default:
                return 6;
        }
    }

    public int getStaticCellsPercent() {
        switch (difficulty) {
            case EASY:
                return 60;
            case MEDIUM:
                return 40;
            case HARD:
                return 20;
            default:
                return 60;
        }
    }

    /**
     * Together with getMaxBaseValue, this gives the base-value range: EASY 1 to 10, MEDIUM 5 to
     * 15, HARD 9 to 20. The default branch returns 0 in both, while the other getters fall back to
     * EASY's values.
     */
    public int getMinBaseValue() {
        switch (difficulty) {
            case EASY:
                return 1;
            case MEDIUM:
                return 5;
            case HARD:
                return 9;
            default:
                return 0;
        }
    }

    public int getMaxBaseValue() {
        switch (difficulty) {
            case EASY:
                return 10;
            case MEDIUM:
                return 15;
            case HARD:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Only DISORDERED turns clearing off; EQUALITOS, CLASSIC and any other mode allow it.
     */
    public boolean isClearCellsSupported() {
        switch (mode) {
            case DISORDERED:
                return false;
            case EQUALITOS:
                return true;
            case CLASSIC:
            default:
                return true;
        }
    }

    public boolean areAutomaticHintsAllowed() {
        return false;
    }

    public boolean areSpecialCasesAllowed() {
        return false;
    }

    public boolean canSpendInHints() {
        return true;
    }
}

package com.telvino.sapphirepyramid.helper;

import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;

@SuppressWarnings("unused")
public class BuysHelper {


    //In-Game Related

    /**
     * @return The sapphires needed to unlock the given game mode at the given difficulty
     */
    public static int getNeededSapphiresCountToUnlockMode(GameMode gameMode, GameDifficulty gameDifficulty) {
        // The cost depends only on difficulty; gameMode is never read. EASY is free, MEDIUM costs
        // 30 and HARD costs 60.
        switch (gameDifficulty) {
            case EASY:
                return 0;//Free!
            case MEDIUM:
                return 30;
            case HARD:
                return 60;
            default:
                return 0;//Free! This will never happen
        }
    }

    /**
     * @return The sapphires needed to show the wrong inserted cells.
     */
    public static int getNeededSapphiresCountToShowWrongCells() {
        return 3;
    }

    /**
     * @return The sapphires needed to use a hint
     */
    public static int getNeededSapphiresCountToUseHint() {
        return 1;
    }
}

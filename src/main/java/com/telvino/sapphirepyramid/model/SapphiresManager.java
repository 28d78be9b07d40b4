package com.telvino.sapphirepyramid.model;

import com.telvino.sapphirepyramid.SapphirePyramid;

/**
 * Sapphires Manager class
 */
public class SapphiresManager {

    /**
     * Get available Sapphires count
     *
     * @return The available Sapphires count, as an int
     */
    public static int getSapphires() {
        return SapphirePyramid.getSapphiresCount();
    }

    /**
     * Set the available Sapphires count
     *
     * @param value The available Sapphires count, as an int
     */
    public static void setSapphires(int value) {
        SapphirePyramid.setSapphiresCount(value);
    }

    /**
     * Consume Sapphires
     *
     * @param sapphiresUsed Number of Sapphires to consume
     * @return <code>true</code> if there were enough Sapphires to be able to consume, <code>false</code> otherwise
     */
    public static boolean consumeSapphires(int sapphiresUsed) {
        // The count is written only when it covers the whole amount, so a failed call leaves it
        // unchanged. For example, 5 available and 8 requested returns false and 5 stays.
        int sapphires = getSapphires();
        if (sapphires >= sapphiresUsed) {
            setSapphires(sapphires - sapphiresUsed);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add some Sapphires
     *
     * @param sapphires The number of Sapphires to add
     */
    public static void addSapphires(int sapphires) {
        // The sum is not bounded, and a negative argument lowers the count.
        setSapphires(getSapphires() + sapphires);
    }

    /**
     * Check if there are enough Sapphires to consume
     *
     * @param sapphiresUsed Number of Sapphires to consume
     * @return <code>true</code> if there are enough Sapphires to be able to consume, <code>false</code> otherwise
     */
    public static boolean canConsumeSapphires(int sapphiresUsed) {
        // This is the same test as consumeSapphires, but the count is not changed.
        return getSapphires() >= sapphiresUsed;
    }
}

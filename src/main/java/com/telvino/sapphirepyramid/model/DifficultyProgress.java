/*
 * Holds one difficulty's unlocked state and finished-game count, and converts it to and from a
 * JSON object keyed difficultyId, unlocked and finished.
 */
package com.telvino.sapphirepyramid.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DifficultyProgress {

    private GameDifficulty difficulty;
    private boolean unlocked;
    private int finishedGames;

    public DifficultyProgress() {
    }

    /**
     * difficultyId is required, and getInt throws JSONException without it. A missing unlocked
     * falls back to the difficulty's default, so only EASY starts unlocked, and a missing finished
     * becomes 0. An id outside 0 to 2 gives a null difficulty, and calling isDefaultUnlocked on it
     * then throws NullPointerException.
     */
    public DifficultyProgress(JSONObject json) throws JSONException {
        difficulty = GameDifficulty.fromId(json.getInt(keyDifficultyId));
        unlocked = json.optBoolean(keyUnlocked,difficulty.isDefaultUnlocked());
        finishedGames = json.optInt(keyFinished,0);
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public int getFinishedGames() {
        return finishedGames;
    }

    public void setFinishedGames(int finishedGames) {
        this.finishedGames = finishedGames;
    }


    // JSON Parsing

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // Requires difficulty to be set, which only the JSON constructor does; the no-argument
        // constructor leaves it null.
        json.put(keyDifficultyId, difficulty.getId());
        json.put(keyUnlocked, unlocked);
        json.put(keyFinished, finishedGames);

        return json;
    }

    private static final String keyDifficultyId = "difficultyId";
    private static final String keyUnlocked = "unlocked";
    private static final String keyFinished = "finished";
}

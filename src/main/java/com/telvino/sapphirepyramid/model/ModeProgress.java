/*
 * Pairs a game mode with one DifficultyProgress per difficulty and counts finished games for each
 * difficulty.
 */
package com.telvino.sapphirepyramid.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeProgress {

    private GameMode mode;
    private Map<GameDifficulty, DifficultyProgress> difficultiesProgress;

    /**
     * Prefills an entry for every GameDifficulty, so incrementFinishedGame finds an entry for any
     * difficulty.
     */
    public ModeProgress() {
        difficultiesProgress = new HashMap<>();
        initializeProgress();
    }

    /**
     * Reads only the mode, through fromId, so an unknown modeId leaves mode null. The difficulty
     * map is not filled by this constructor.
     */
    public ModeProgress(JSONObject jsonObject) throws JSONException {
        this.mode = GameMode.fromId(jsonObject.getInt("modeId"));
    }

    private void initializeProgress() {
        for (GameDifficulty difficulty : GameDifficulty.values()) {
            difficultiesProgress.put(difficulty, new DifficultyProgress());
        }
    }

    public Map<GameDifficulty, DifficultyProgress> getDifficultiesProgress() {
        return difficultiesProgress;
    }

    /**
     * Replaces the whole map. The getter returns this same map, so changes made through it affect
     * this object.
     */
    public void setDifficultiesProgress(Map<GameDifficulty, DifficultyProgress> difficultiesProgress) {
        this.difficultiesProgress = difficultiesProgress;
    }

    /**
     * The map must hold an entry for the difficulty. The counter on that entry is increased in
     * place.
     */
    public void incrementFinishedGame(GameDifficulty gameDifficulty) {
        DifficultyProgress progress = difficultiesProgress.get(gameDifficulty);
        progress.setFinishedGames(progress.getFinishedGames() + 1 );
    }

    public GameMode getMode() {
        return mode;
    }

    public void setMode(GameMode mode) {
        this.mode = mode;
    }
}

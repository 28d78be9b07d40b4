/*
 * Persists game state and player settings in one private SharedPreferences file through a single
 * shared instance. A PyramidGame is flattened into a JSON string holding the cells row by row, the
 * mode id, the difficulty id and the elapsed time, stored under one key. loadGame rebuilds the
 * game from that string in the same row and cell order. Fixed-key pairs cover sapphires, points,
 * pending points, sign-in and ad flags, and the generic save/load overloads let other classes
 * store values under their own keys in the same file. Every write uses apply, so the in-memory
 * value changes at once and the disk write happens in the background.
 */
package com.telvino.sapphirepyramid.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.PyramidCell;
import com.telvino.sapphirepyramid.model.PyramidGame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSaver {

    /**
     * Name of the preferences file. Every fixed key here and every key passed to the generic
     * overloads lives in it, so key names must not collide across callers.
     */
    private static final String GAME_SAVER_PREFERENCES = "GameSaverPreferences";

    private static final String SAVED_PYRAMID_KEY = "saved_pyramid_game";
    private static final String SAVED_SAPPHIRES_COUNT_KEY = "saved_sapphires_count";
    private static final String SAVED_SIGNED_IN_KEY = "saved_signed_in";
    private static final String SAVED_POINTS_KEY = "saved_points";
    private static final String SAVED_POINTS_TO_SYNC_KEY = "saved_points_to_sync";
    private static final String SAVED_ADS_DISABLED_KEY = "saved_ads_disabled";
    private static final String SAVED_PERSONALIZED_ADS_DISABLED_KEY = "saved_personalized_ads_disabled";

    /**
     * Replaced on every withContext call; loadGame hands the latest one to the PyramidGame it
     * builds.
     */
    private Context mContext = null;
    private SharedPreferences mPreferences = null;

    private static GameSaver sInstance = null;

    private boolean mInitialized = false;

    private GameSaver() {
    }

    /**
     * Returns the one shared instance, creating it on first use. The context is swapped on each
     * call, but the preferences are opened only once, from the first context given, because
     * mInitialized stays true afterwards.
     */
    public static GameSaver withContext(Context context) {
        if (sInstance == null)
            sInstance = new GameSaver();

        sInstance.mContext = context;

        if (!sInstance.mInitialized) {
            sInstance.initialize();
        }

        return sInstance;
    }

    private void initialize() {
        mPreferences = mContext.getSharedPreferences(GAME_SAVER_PREFERENCES, Context.MODE_PRIVATE);
        mInitialized = true;
    }

    /**
     * Returns true once the edit is queued, not once it is on disk, and false if building the JSON
     * throws. The stored string has the shape
     * {"cells":[[c],[c,c],...],"mode":m,"difficulty":d,"elapsedTime":t}, where each c is the
     * cell's own JSON object. A later save replaces the previous one.
     */
    public boolean saveGame(PyramidGame game) {
        try {
            int mode = game.getGameMode().getId();
            int difficulty = game.getGameDifficulty().getId();

            Pyramid<PyramidCell> cellsPyramid = game.getCellsPyramid();

            JSONObject jsonGame = new JSONObject();

            JSONArray jsonRows = new JSONArray();

            // Rows are walked top to bottom, and each row by its own itemsCount, so ragged rows
            // keep their lengths. loadGame relies on this order to put each cell back at the same
            // row and index.
            for (int r = 0; r < cellsPyramid.rowsCount(); r++) {
                JSONArray jsonCells = new JSONArray();

                Pyramid.PyramidRow<PyramidCell> row = cellsPyramid.row(r);

                for (int c = 0; c < row.itemsCount(); c++) {
                    PyramidCell cell = row.item(c);
                    jsonCells.put(cell.toJSONObject());
                }

                jsonRows.put(jsonCells);
            }

            jsonGame.put("cells", jsonRows);
            jsonGame.put("mode", mode);
            jsonGame.put("difficulty", difficulty);
            jsonGame.put("elapsedTime", game.getElapsedTime());

            SharedPreferences.Editor editor = mPreferences.edit();

            editor.putString(SAVED_PYRAMID_KEY, jsonGame.toString());

            editor.apply();

            return true;

        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Returns null when nothing is saved, when the stored text is not valid JSON, or when mode,
     * difficulty or cells is missing. The saved entry is left in place in every case.
     */
    public PyramidGame loadGame() {
        if (existsSavedGame()) {
            String stringJsonGame = mPreferences.getString(SAVED_PYRAMID_KEY, null);

            if (stringJsonGame != null) {
                try {
                    JSONObject jsonGame = new JSONObject(stringJsonGame);

                    // optLong accepts a save without elapsedTime and falls back to 0. getInt makes
                    // the whole load fail if mode or difficulty is absent.
                    long elapsedTime = jsonGame.optLong("elapsedTime", 0);
                    int mode = jsonGame.getInt("mode");
                    int difficulty = jsonGame.getInt("difficulty");

                    JSONArray jsonRows = jsonGame.getJSONArray("cells");

                    // Each row is sized from its own JSON array, so a row of three cells comes
                    // back as a three-item row at index r.
                    Pyramid<PyramidCell> cellsPyramid = new Pyramid<>(jsonRows.length());

                    for (int r = 0; r < jsonRows.length(); r++) {
                        JSONArray jsonCells = jsonRows.getJSONArray(r);

                        Pyramid.PyramidRow<PyramidCell> row = new Pyramid.PyramidRow<>(jsonCells.length());

                        for (int c = 0; c < jsonCells.length(); c++) {
                            PyramidCell cell = new PyramidCell(jsonCells.getJSONObject(c));
                            row.set(c, cell);
                        }

                        cellsPyramid.set(r, row);
                    }

                    PyramidGame game = new PyramidGame(mContext,
                            GameMode.fromId(mode),
                            GameDifficulty.fromId(difficulty));

                    // State is applied after construction. performCorrection runs last so it works
                    // on the restored cells rather than on whatever the constructor set up.
                    game.setElapsedTime(elapsedTime);
                    game.setCellsPyramid(cellsPyramid);
                    game.performCorrection();

                    return game;

                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else
                return null;
        }

        return null;
    }

    /**
     * After this, existsSavedGame returns false and loadGame returns null until the next saveGame.
     */
    public void removeSavedGame() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(SAVED_PYRAMID_KEY);
        editor.apply();
    }

    public boolean existsSavedGame() {
        return mPreferences.contains(SAVED_PYRAMID_KEY);
    }

    public void saveSapphiresCount(int sapphires) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(SAVED_SAPPHIRES_COUNT_KEY, sapphires);
        editor.apply();
    }

    public int loadSapphiresCount() {
        return mPreferences.getInt(SAVED_SAPPHIRES_COUNT_KEY, 0);
    }

    public void savePoints(long points) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(SAVED_POINTS_KEY, points);
        editor.apply();
    }

    public long loadPoints() {
        return mPreferences.getLong(SAVED_POINTS_KEY, 0);
    }

    public void savePointsToSynchronize(long pointsToSynchronize) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(SAVED_POINTS_TO_SYNC_KEY, pointsToSynchronize);
        editor.apply();
    }

    public long loadPointsToSynchronize() {
        return mPreferences.getLong(SAVED_POINTS_TO_SYNC_KEY, 0);
    }

    public void saveSignedIn(boolean signedIn) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(SAVED_SIGNED_IN_KEY, signedIn);
        editor.apply();
    }

    /**
     * Defaults to true when nothing was ever saved, unlike the other boolean flags here, which
     * default to false.
     */
    public boolean loadSignedIn() {
        return mPreferences.getBoolean(SAVED_SIGNED_IN_KEY, true);
    }

    public void saveAdsDisabled(boolean disabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(SAVED_ADS_DISABLED_KEY, disabled);
        editor.apply();
    }

    public boolean loadAdsDisabled() {
        return mPreferences.getBoolean(SAVED_ADS_DISABLED_KEY, false);
    }

    public void savePersonalizedAdsDisabled(boolean disabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(SAVED_PERSONALIZED_ADS_DISABLED_KEY, disabled);
        editor.apply();
    }

    public boolean loadPersonalizedAdsDisabled() {
        return mPreferences.getBoolean(SAVED_PERSONALIZED_ADS_DISABLED_KEY, false);
    }

    /**
     * Generic writers and readers for keys chosen by callers such as ProgressManager. A key must
     * be read back with the type it was written with, since SharedPreferences throws
     * ClassCastException on a type mismatch.
     */
    public void save(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void save(String key, int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void save(String key, long value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void save(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Defaults when the key is absent: null for strings, 0 for numbers, and false for booleans
     * unless a default is passed.
     */
    public String loadString(String key) {
        return mPreferences.getString(key, null);
    }

    public int loadInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    public long loadLong(String key) {
        return mPreferences.getLong(key, 0);
    }

    public boolean loadBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public boolean loadBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }
}

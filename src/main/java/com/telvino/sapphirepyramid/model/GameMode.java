/*
 * Lists the game modes with fixed numeric ids and maps each one to its title string, preview
 * image, unlock and difficulty flags, and help pages. fromId turns a stored id back into a
 * constant. getHelpPages pairs each help string of a mode with the image at the same index in a
 * matching resource array, and falls back to a default picture for that mode.
 */
package com.telvino.sapphirepyramid.model;

import android.content.Context;
import android.content.res.TypedArray;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.model.help.SimpleHelpPage;

import java.util.ArrayList;
import java.util.List;

public enum GameMode {
    /**
     * fromId matches on these ids, so they must stay unique. EQUALITOS gets -1 from both resource
     * getters, and TRIAL gets -1 from getPreviewResId.
     */
    CLASSIC(0), DISORDERED(1), TRIAL(2), CHALLENGE(3), EQUALITOS(4);

    /**
     * Subset of the constants. TRIAL and EQUALITOS are not in it.
     */
    public static GameMode[] enabledGameModes = new GameMode[]{CLASSIC, DISORDERED, CHALLENGE};

    private int id;

    GameMode(int id) {
        this.id = id;
    }

    /**
     * Linear scan over values(). An id with no matching constant returns null instead of throwing.
     */
    public static GameMode fromId(int id) {
        for (GameMode type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    public int getTitleResId() {
        switch (this) {
            case CLASSIC: {
                return R.string.game_mode_name_classic;
            }
            case DISORDERED: {
                return R.string.game_mode_name_disordered;
            }
            case TRIAL: {
                return R.string.game_mode_name_trial;
            }
            case CHALLENGE: {
                return R.string.game_mode_name_challenge;
            }
            // Only EQUALITOS reaches this branch, since every other constant has a case above.
            default:
                return -1;
        }
    }

    public int getPreviewResId() {
        switch (this) {
            case CLASSIC: {
                return R.drawable.preview_mode_classic_big;
            }
            case DISORDERED: {
                return R.drawable.preview_mode_disordered_big;
            }
            case CHALLENGE: {
                return R.drawable.preview_challenge_big;
            }
            default:
                return -1;
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * Only CLASSIC starts unlocked. Every other mode returns false.
     */
    public boolean isDefaultUnlocked() {
        switch (this) {
            case CLASSIC: {
                return true;
            }
            default:
                return false;
        }
    }

    public boolean hasDifficultySelection() {
        switch (this) {
            case CHALLENGE: {
                return false;
            }
            default:
                return true;
        }
    }

    public boolean showModePrefixInTitle() {
        switch (this) {
            case CHALLENGE: {
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * Builds one page per help message. Page i gets image i from the mode's image array when that
     * array has an entry at i, and the mode's default preview otherwise. Example: with three
     * classic messages and two classic images, pages 0 and 1 use those images and page 2 uses
     * preview_mode_classic.
     */
    public List<SimpleHelpPage> getHelpPages(Context context) {
        List<SimpleHelpPage> helpPages = new ArrayList<>();
        String[] helpMessages = null;
        int defaultResId = R.drawable.preview_mode_classic;
        TypedArray imagesArray = null;
        if (this == DISORDERED) {
            helpMessages = context.getResources().getStringArray(R.array.disordered_mode_help_messages);
            imagesArray = context.getResources().obtainTypedArray(R.array.disordered_mode_help_images);
            defaultResId = R.drawable.preview_mode_disordered;
        } else if (this == CHALLENGE) {
            // Challenge has no image array, so imagesArray stays null and every page gets
            // preview_challenge.
            helpMessages = context.getResources().getStringArray(R.array.challenge_mode_help_messages);
            defaultResId = R.drawable.preview_challenge;
        } else {
            // Every mode not matched above, including TRIAL and EQUALITOS, uses the classic texts
            // and images.
            helpMessages = context.getResources().getStringArray(R.array.classic_mode_help_messages);
            imagesArray = context.getResources().obtainTypedArray(R.array.classic_mode_help_images);

        }

        if (helpMessages != null) {
            for (int i = 0; i < helpMessages.length; i++) {
                Integer image = defaultResId;
                if (imagesArray != null && imagesArray.length() > i) {
                    image = imagesArray.getResourceId(i, defaultResId);
                }
                String message = helpMessages[i];
                helpPages.add(new SimpleHelpPage(image, message, null));
            }
        }

        // Recycled only after the loop has read every resource id, since a TypedArray must not be
        // read once it is recycled.
        if (imagesArray != null) {
            imagesArray.recycle();
        }

        return helpPages;
    }
}

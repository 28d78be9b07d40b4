/*
 * Shows the first-run help screen and a per-mode help dialog at most once each, tracking what was
 * seen through boolean flags saved with GameSaver. The IfNotSeen methods check the flag and, when
 * it is unset, call the matching show method, which opens the help and sets the flag right away.
 */
package com.telvino.sapphirepyramid.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.activities.InitialHelpActivity;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.view.dialog.HelpDialog;

@SuppressWarnings("unused")
public class GameHelpsHelper {

    private static final String GAME_MODE_HELP_ID = "com.telvino.sapphirepyramid.gameModeHelp";
    private static final String INITIAL_HELP_ID = "com.telvino.sapphirepyramid.initialHelp";

    //Initial Help
    public static boolean showInitialHelpIfNotSeen(Context context) {
        // Returns true only when the help was launched by this call.
        if (!isInitialHelpSeen(context)) {
            showInitialHelp(context);
            return true;
        }
        return false;
    }

    public static boolean isInitialHelpSeen(Context context) {
        return GameSaver.withContext(context).loadBoolean(INITIAL_HELP_ID);
    }

    /**
     * Variant for callers that need the help activity's result delivered under requestCode.
     */
    public static boolean showInitialHelpIfNotSeen(Activity activity, int requestCode) {
        if (!isInitialHelpSeen(activity)) {
            showInitialHelp(activity, requestCode);
            return true;
        }
        return false;
    }


    public static void showInitialHelp(Context context) {
        Intent intent = new Intent(context, InitialHelpActivity.class);
        context.startActivity(intent);
        // The flag is set as soon as the activity starts, not when the user finishes it, so
        // leaving the help early still counts as seen.
        GameSaver.withContext(context).save(INITIAL_HELP_ID, true);
    }


    public static void showInitialHelp(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, InitialHelpActivity.class);
        activity.startActivityForResult(intent, requestCode);
        GameSaver.withContext(activity).save(INITIAL_HELP_ID, true);
    }

    //Game Mode
    public static boolean showModeHelpIfNotSeen(Context context, GameMode mode, DialogInterface.OnDismissListener listener) {
        // Each mode has its own flag, the help id plus '_' plus the enum constant name, so
        // renaming a mode's constant makes its help show again.
        if (!GameSaver.withContext(context).loadBoolean(GAME_MODE_HELP_ID + '_' + mode.name())) {
            showModeHelp(context, mode, listener);
            return true;
        }
        return false;
    }

    public static void showModeHelp(Context context, GameMode mode, DialogInterface.OnDismissListener listener) {
        String gameModeName = context.getString(mode.getTitleResId());
        HelpDialog dialog = new HelpDialog(context);

        // Modes that ask for a prefix get the name wrapped in the game_mode_name_format string;
        // others use the bare name.
        if (mode.showModePrefixInTitle()) {

            dialog.setTitle(context.getString(R.string.game_mode_name_format, gameModeName));
        } else {
            dialog.setTitle(gameModeName);
        }

        dialog.setHelpPages(mode.getHelpPages(context));

        // The caller's listener is attached before show so it is told when the dialog is
        // dismissed.
        dialog.setOnDismissListener(listener);
        dialog.show();

        // Marked seen as soon as it is shown, as with the initial help.
        GameSaver.withContext(context).save(GAME_MODE_HELP_ID + '_' + mode.name(), true);
    }
}

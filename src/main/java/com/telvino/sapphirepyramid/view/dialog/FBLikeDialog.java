/*
 * Holds only a Builder that fills an OptionsDialog with two choices, the Facebook page option and
 * a later option.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.util.Utils;

/**
 * Invites the player to the game's Facebook page. Opening the page counts as liking it.
 */
public class FBLikeDialog {

    public static class Builder extends OptionsDialog.Builder {

        public Builder(final Context context) {
            super(context);
            addOption(context.getString(R.string.option_see_facebook_page), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.openFacebookPage(context);
                    // Set right after the intent starts, without waiting to learn what the player
                    // does on the page.
                    SapphirePyramid.setFBPageLiked(true);
                }
            });
            // Passes no click action for the later option.
            addOption(context.getString(R.string.option_later), null);
        }
    }
}

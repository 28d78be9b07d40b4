/*
 * Rotates marketing prompts (share, rate, Facebook like) so that one appears every third call per
 * caller key. A counter saved through GameSaver under a key built from the caller's key is bumped
 * on each call; when it reaches TIMES_TO_SHOW_DIALOG it is reset and showNextDialog picks the
 * prompt after the last one shown, skipping prompts the user turned off and the like prompt once
 * the page is liked. The rate dialog writes the turned-off flag that showNextDialog reads.
 */
package com.telvino.sapphirepyramid.helper;

import android.app.Activity;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.view.dialog.FBLikeDialog;
import com.telvino.sapphirepyramid.view.dialog.ThreeOptionsDialog;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class DialogsHelper {

    private static final String LAST_SHOWN_DIALOG_KEY = "LastShownDialogId";
    /**
     * Followed by a dialog id; set to true once the user should not see that prompt again.
     */
    private static final String DIALOG_CANCELED_KEY_PREFIX = "DialogClickedNever_";
    private static final String DEFAULT_KEY = "Default";

    private static final int TIMES_TO_SHOW_DIALOG = 3;

    private static final int SHARE_DIALOG_ID = 0;
    private static final int RATE_DIALOG_ID = 1;
    private static final int FB_LIKE_DIALOG_ID = 2;

    /**
     * @param activity the activity
     * @return Whether the dialog was shown or not
     */
    public static boolean showMarketingDialogIfNeeded(Activity activity) {
        // Uses the shared counter stored under DEFAULT_KEY.
        return showMarketingDialogIfNeeded(activity, null);
    }


    /**
     * @param activity the activity
     * @return Whether the dialog was shown or not
     */
    public static boolean showMarketingDialogIfNeeded(Activity activity, String key) {
        // Each key has its own counter, so different places in the app count separately; null
        // shares the Default counter.
        String gameTimesKeyToShow = "ElapsedTimesToShow" + (key == null ? DEFAULT_KEY : key);

        int elapsedTimes = GameSaver.withContext(activity).loadInt(gameTimesKeyToShow);
        elapsedTimes++;

        // Example: a stored 2 becomes 3, reaches the threshold, the prompt shows and the counter
        // returns to 0; a stored 0 or 1 only increments and is saved.
        if (elapsedTimes >= TIMES_TO_SHOW_DIALOG) {
            showNextDialog(activity);
            //Reset the counter
            GameSaver.withContext(activity).save(gameTimesKeyToShow, 0);
            return true;
        } else {
            //Increment the counter
            GameSaver.withContext(activity).save(gameTimesKeyToShow, elapsedTimes);
            return false;
        }

    }

    private static void showNextDialog(Activity activity) {
        List<Integer> dialogIds = Arrays.asList(SHARE_DIALOG_ID, RATE_DIALOG_ID, FB_LIKE_DIALOG_ID);

        GameSaver saver = GameSaver.withContext(activity);
        // indexOf gives -1 when the stored value is not one of the ids; that falls back to index
        // 0, so the search then starts at the rate prompt.
        int lastShownIndex = dialogIds.indexOf(saver.loadInt(LAST_SHOWN_DIALOG_KEY));
        if (lastShownIndex < 0) lastShownIndex = 0;

        int nextToShow;
        boolean dialogCanceled;
        int current = lastShownIndex + 1;

        // SHARE is never skipped, so the loop ends at the latest when it wraps to it. Example:
        // last shown RATE (index 1) gives FB_LIKE next; if the page is liked, index 3 wraps to 0
        // and SHARE is shown.
        do {
            nextToShow = dialogIds.get(current % dialogIds.size());//Wrap around the list
            dialogCanceled = saver.loadBoolean(DIALOG_CANCELED_KEY_PREFIX + nextToShow, false);
            current++;
        } while (
                (nextToShow != SHARE_DIALOG_ID && dialogCanceled) ||
                        (nextToShow == FB_LIKE_DIALOG_ID && SapphirePyramid.isFBPageLiked())
                );

        switch (nextToShow) {
            case SHARE_DIALOG_ID:
                Utils.showShareAppQuestion(activity);
                break;
            case RATE_DIALOG_ID:
                showRateAppQuestion(activity);
                break;
            case FB_LIKE_DIALOG_ID:
                showFBLikeDialog(activity);
                break;
        }

        // Saves the dialog id, not its index. This works only while each id equals its position in
        // dialogIds.
        saver.save(LAST_SHOWN_DIALOG_KEY, nextToShow);
    }

    public static void showRateAppQuestion(final Activity activity) {

        ThreeOptionsDialog dialog = new ThreeOptionsDialog(activity,
                activity.getString(R.string.rate_app_dialog_title),
                activity.getString(R.string.rate_app_dialog_message),
                activity.getString(R.string.option_rate),
                activity.getString(R.string.option_later),
                activity.getString(R.string.option_never),
                new ThreeOptionsDialog.OnDialogReplyListener() {
                    @Override
                    public void onDialogReplied(int selectedOption) {
                        // Both Never and Rate set the turned-off flag so showNextDialog skips this
                        // prompt afterwards; any other reply saves nothing, so the prompt can come
                        // back in the rotation.
                        switch (selectedOption) {
                            case ThreeOptionsDialog.OPTION_NEGATIVE:
                                //The user chosen Never Ask Again
                                GameSaver.withContext(activity).save(DIALOG_CANCELED_KEY_PREFIX + RATE_DIALOG_ID, true);
                                break;
                            case ThreeOptionsDialog.OPTION_POSITIVE:
                                //Redirect to market
                                //The user chosen Rate App
                                GameSaver.withContext(activity).save(DIALOG_CANCELED_KEY_PREFIX + RATE_DIALOG_ID, true);
                                Utils.launchMarket(activity);
                                break;
                        }
                    }
                });
        dialog.show();
    }


    /**
     * Builds a non-cancelable like dialog. This method writes no turned-off flag, so
     * showNextDialog skips this prompt only once SapphirePyramid reports the page liked.
     */
    public static void showFBLikeDialog(final Activity activity) {
        FBLikeDialog.Builder builder = new FBLikeDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.fb_like_dialog_title));
        builder.setMessage(activity.getString(R.string.fb_like_dialog_message));
        builder.setCancelable(false);
        builder.show();
    }
}

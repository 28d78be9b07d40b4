/*
 * Builds one ViewPager page per GameDifficulty value, in the enum's declaration order, for the
 * single game mode given at construction. Each page shows the difficulty's title and its sapphire
 * and point rewards. GameManager decides whether that mode-difficulty pair is unlocked. If it is,
 * the page gets a play button and the best time from ProgressManager; if not, an unlock button and
 * a status image. Button taps reach the registered listener as page positions, which the caller
 * maps back to a difficulty with getItem.
 */
package com.telvino.sapphirepyramid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.TextFont;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.ProgressManager;
import com.telvino.sapphirepyramid.util.Utils;

public class GameDifficultyPagerAdapter extends PagerAdapter {

    private Context mContext;
    private GameMode gameMode;
    /**
     * Either font may be null when loading fails. The page then keeps the typeface and size from
     * its layout.
     */
    private TextFont titleFont;
    private TextFont numbersFont;
    private OnPageActionClickListener onPageActionClickListener;

    public GameDifficultyPagerAdapter(Context context, GameMode gameMode) {
        this.mContext = context;
        this.gameMode = gameMode;
        this.titleFont = FontsManager.loadFont(context, FontsManager.FontName.LITHOS_PRO_BOLD);
        this.numbersFont = FontsManager.loadFont(context, FontsManager.FontName.UPC_BOLD);
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        // The position indexes values() directly, so it runs from 0 to getCount()-1 and matches
        // getItem and getPageTitle.
        final GameDifficulty difficulty = GameDifficulty.values()[position];
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.game_difficulty_pager_item, collection, false);

        Button actionButton = layout.findViewById(R.id.button_game_difficulty_page_action);
        ImageView statusImage = layout.findViewById(R.id.imageView_easy_status);
        TextView titleTextView = layout.findViewById(R.id.textView_game_difficulty_item_title);
        TextView sapphiresTextView = layout.findViewById(R.id.textView_game_difficulty_item_sapphires_count);
        TextView pointsTextView = layout.findViewById(R.id.textView_game_difficulty_item_points_count);
        TextView bestTimeTextView = layout.findViewById(R.id.textView_best_time);

        titleTextView.setText(mContext.getText(difficulty.getTitleResId()));
        sapphiresTextView.setText(String.valueOf(difficulty.getSapphiresToEarn()));
        pointsTextView.setText(String.valueOf(difficulty.getPointsToEarn()));

        if (titleFont != null) {
            titleTextView.setTypeface(titleFont.getTypeface());
            titleTextView.setTextSize(22f);
        }
        if (numbersFont != null) {
            sapphiresTextView.setTypeface(numbersFont.getTypeface());
            sapphiresTextView.setTextSize(26f);
            sapphiresTextView.setIncludeFontPadding(false);
            pointsTextView.setTypeface(numbersFont.getTypeface());
            pointsTextView.setTextSize(26f);
            pointsTextView.setIncludeFontPadding(false);
        }

        // The lock state is read only when the page is built. A page already shown does not update
        // on its own.
        if (isDifficultyForModeUnlocked(gameMode, difficulty)) {
            statusImage.setVisibility(View.GONE);
            actionButton.setText(mContext.getString(R.string.option_play));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up at tap time, so one set after the pages are built
                    // still gets the taps. With none set, the tap does nothing.
                    if (onPageActionClickListener != null)
                        onPageActionClickListener.onStartGameClicked(position);
                }
            });
            layout.findViewById(R.id.layout_best_time).setVisibility(View.VISIBLE);
            long bestTime = ProgressManager.getInstance(mContext).getBestTime(gameMode, difficulty);
            // A stored best time of 0 counts as no best time and shows the placeholder. Any other
            // value is formatted by Utils.formatTime.
            if (bestTime != 0) {
                bestTimeTextView.setText(Utils.formatTime(bestTime));
            } else {
                bestTimeTextView.setText("--:--");
            }
        } else {
            statusImage.setVisibility(View.VISIBLE);
            actionButton.setText(mContext.getString(R.string.option_unlock));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPageActionClickListener != null)
                        onPageActionClickListener.onUnlockDifficultyClicked(position);
                }
            });
            layout.findViewById(R.id.layout_best_time).setVisibility(View.GONE);

        }

        // The adapter adds the page to the pager itself and returns that same view as the page
        // key. This is why isViewFromObject compares by identity and destroyItem removes the key
        // as a View.
        collection.addView(layout);
        return layout;
    }

    private void updateDifficultyButton(GameDifficulty difficulty, TextView unlockButton, ImageView statusDifficulty) {

        if (isDifficultyForModeUnlocked(gameMode, difficulty)) {
            statusDifficulty.setVisibility(View.GONE);
        } else {
            statusDifficulty.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDifficultyForModeUnlocked(GameMode gameMode, GameDifficulty difficulty) {
        return GameManager.getInstance(mContext).isModeDifficultyUnlocked(gameMode, difficulty);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return GameDifficulty.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        GameDifficulty difficulty = GameDifficulty.values()[position];

        return mContext.getString(difficulty.getTitleResId());
    }

    public GameDifficulty getItem(int position) {
        return GameDifficulty.values()[position];
    }

    /**
     * Positions passed here are pager positions, meaning indexes into GameDifficulty.values().
     */
    public interface OnPageActionClickListener {
        void onStartGameClicked(int position);

        void onUnlockDifficultyClicked(int position);
    }

    public OnPageActionClickListener getOnPageActionClickListener() {
        return onPageActionClickListener;
    }

    public void setOnPageActionClickListener(OnPageActionClickListener onPageActionClickListener) {
        this.onPageActionClickListener = onPageActionClickListener;
    }
}

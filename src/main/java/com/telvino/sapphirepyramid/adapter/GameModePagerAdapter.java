/*
 * Supplies ViewPager pages for the entries of GameMode.enabledGameModes, each with a preview
 * image, a title and a help button. It also holds the page transformer that animates those pages.
 * Taps on the preview go to the registered listener by position, while the help button opens the
 * mode's help through GameHelpsHelper directly. ModePagerPageTransformer flips the preview around
 * its vertical axis and keeps the preview and help button in place as pages scroll. It also fades
 * the title and divider and shows only the page nearer the centre.
 */
package com.telvino.sapphirepyramid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.helper.GameHelpsHelper;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.TextFont;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.ImageUtils;
import com.telvino.sapphirepyramid.util.SPLog;

public class GameModePagerAdapter extends PagerAdapter {

    private Context mContext;
    private TextFont titleFont;
    private OnModePageClickListener onModePageClickListener;

    public GameModePagerAdapter(Context context) {
        this.mContext = context;
        this.titleFont = FontsManager.loadFont(context, FontsManager.FontName.LITHOS_PRO_BOLD);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        // Only enabled modes get pages, so positions index enabledGameModes rather than
        // GameMode.values(). getCount, getPageTitle and getItem read the same array.
        final GameMode gameMode = GameMode.enabledGameModes[position];
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.game_mode_pager_item, collection, false);
        ImageView previewImageView = layout.findViewById(R.id.imageView_game_mode_item_preview);
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onModePageClickListener != null) onModePageClickListener.onModePageClicked(position);
            }
        });

        previewImageView.setImageDrawable(ImageUtils.resizeDrawable(mContext, gameMode.getPreviewResId(), previewImageView.getWidth(), previewImageView.getHeight()));

        ImageButton helpButton = layout.findViewById(R.id.button_show_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameHelpsHelper.showModeHelp(mContext, gameMode, null);
            }
        });

        TextView titleTextView = layout.findViewById(R.id.textView_game_mode_item_title);
        titleTextView.setText(mContext.getText(gameMode.getTitleResId()));
        // A null font leaves the typeface from the layout.
        if (titleFont != null) titleTextView.setTypeface(titleFont.getTypeface());
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return GameMode.enabledGameModes.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        GameMode mode = GameMode.enabledGameModes[position];

        return mContext.getString(mode.getTitleResId());
    }

    public GameMode getItem(int position) {
        return GameMode.enabledGameModes[position];
    }

    public interface OnModePageClickListener {
        void onModePageClicked(int position);
    }

    public OnModePageClickListener getOnModePageClickListener() {
        return onModePageClickListener;
    }

    public void setOnModePageClickListener(OnModePageClickListener onModePageClickListener) {
        this.onModePageClickListener = onModePageClickListener;
    }

	public static class ModePagerPageTransformer implements ViewPager.PageTransformer {

		/**
		 * Clipping is turned off on the pager so rotated or shifted page content can draw past its
		 * page bounds.
		 */
		public ModePagerPageTransformer(ViewPager viewPager) {
			viewPager.setClipChildren(false);
			viewPager.setClipToPadding(false);
		}

		@Override
		public void transformPage(View view, float position) {
			view.setLayerType(View.LAYER_TYPE_NONE, null);

			// Pages more than one width away only have their alpha reset.
			if (position < -1f) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(1f);
			} else if (position <= 1f) { // [-1,1]
				final int pageWidth = view.getWidth();
				// The title fades twice as fast as the swipe: position 0 gives 1, 0.25 gives 0.5,
				// and 0.5 or more gives 0.
				float alpha = Math.max(0f, 1f - (2f * Math.abs(position)));

				View previewContainer = view.findViewById(R.id.imageView_game_mode_item_preview_container);
				View previewImageView = view.findViewById(R.id.imageView_game_mode_item_preview);
				View titleTextView = view.findViewById(R.id.textView_game_mode_item_title);
				View titleDivider = view.findViewById(R.id.view_game_mode_item_title_divider);
				View helpButton = view.findViewById(R.id.button_show_help);

				float containerWidth = previewContainer.getWidth();
				// Rotation follows the swipe: at 0.5 the preview turns 90° and stands edge-on. A
				// page coming in from -0.5 starts at -90° and turns back to 0.
				float relativeRotation = 180f * position;
				// Works out to -position * pageWidth. For a width of 1000 at position 0.3 this
				// gives -300, which cancels the page's own slide so the preview and help button
				// stay where the centred page had them.
				float relativeTranslation = -position * (pageWidth / containerWidth) * containerWidth;

                previewImageView.setRotationY(relativeRotation);
				titleTextView.setAlpha(alpha);
				titleDivider.setAlpha(alpha);

				previewContainer.setTranslationX(relativeTranslation);
				helpButton.setTranslationX(relativeTranslation);
				SPLog.d("Preview Rotation  of position: " + position + " -> " + relativeRotation);

				// Pages swap at the halfway point, exactly when the outgoing preview is edge-on,
				// so the two read as one card flipping. The page in view turns clipping off so its
				// turning preview is not cut at the page edge; the hidden one turns it back on.
				if (Math.abs(position) <= 0.5) {
					setClipContentToView(view, false);
					view.setVisibility(View.VISIBLE);
				} else {
					setClipContentToView(view, true);

					view.setVisibility(View.INVISIBLE);
				}
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(1f);
			}
		}

		private void setClipContentToView(View view, boolean clip) {
			// A page that is not a ViewGroup is left as it is.
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				viewGroup.setClipChildren(clip);
				viewGroup.setClipToPadding(clip);
			}
		}
	}


}

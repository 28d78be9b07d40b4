/*
 * Keeps two arrows and an optional row of dots in step with a ViewPager: bind hooks page changes
 * and adapter changes to refresh, which recomputes arrow visibility and rebuilds the dots from the
 * current page and count. The arrows page the pager through onClick. Nothing shows until bind is
 * called, since refresh returns early without a pager.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.DisplayUtils;

/**
 * Left and right arrows, at the edges and vertically centered, that page a ViewPager back and
 * forth and hide at its ends. Optionally fills a container with one dot per page, the current one
 * opaque.
 */
public class ViewPagerArrowIndicator extends RelativeLayout implements View.OnClickListener {

    private ViewPager mViewPager;
    private ImageView mLeftArrow;
    private ImageView mRightArrow;
    private LinearLayout mIndicatorsContainer;
    private int mTintColor = Color.WHITE;

    public ViewPagerArrowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLeftArrow = addArrow(ALIGN_PARENT_LEFT);
        // The left arrow is the right one turned around
        mLeftArrow.setRotation(180);
        mRightArrow = addArrow(ALIGN_PARENT_RIGHT);
    }

    private ImageView addArrow(int alignRule) {
        ImageView arrow = new ImageView(getContext());
        // Sizes are in dp converted at the system density; 40 dp with 8 dp padding on each side
        // leaves 24 dp for the arrow image.
        int size = DisplayUtils.dpToPx(40);
        int padding = DisplayUtils.dpToPx(8);
        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.addRule(alignRule);
        layoutParams.addRule(CENTER_VERTICAL);
        arrow.setPadding(padding, padding, padding, padding);
        arrow.setImageResource(R.drawable.arrow_right);
        // Hidden until refresh knows the page count; INVISIBLE rather than GONE keeps the view in
        // the layout.
        arrow.setVisibility(INVISIBLE);
        arrow.setOnClickListener(this);
        addView(arrow, layoutParams);
        return arrow;
    }

    public void bind(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refresh();
            }
        });
        // Pages may be set after binding
        viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refresh();
            }
        });
        refresh();
    }

    public void bindIndicatorsContainer(LinearLayout indicatorsContainer) {
        // Can be called before or after bind; the dots appear on the first refresh that has a
        // pager.
        mIndicatorsContainer = indicatorsContainer;
        refresh();
    }

    public void setArrowsTintColor(@ColorRes int colorRes) {
        // Takes a color resource id and resolves it, then refreshes so the dots are rebuilt in the
        // new color.
        mTintColor = ContextCompat.getColor(getContext(), colorRes);
        mLeftArrow.setColorFilter(mTintColor);
        mRightArrow.setColorFilter(mTintColor);
        refresh();
    }

    @Override
    public void onClick(View v) {
        // The left arrow steps back one page, any other clicked view forward one.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + (v == mLeftArrow ? -1 : 1));
    }

    private void refresh() {
        if (mViewPager == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        int current = mViewPager.getCurrentItem();
        // Example: with 3 pages, page 0 shows only the right arrow and page 2 only the left; with
        // 1 or 0 pages both stay hidden.
        mLeftArrow.setVisibility(current > 0 ? VISIBLE : INVISIBLE);
        mRightArrow.setVisibility(current < count - 1 ? VISIBLE : INVISIBLE);

        if (mIndicatorsContainer != null) {
            // Dots are rebuilt from scratch on every refresh, so their number follows the
            // adapter's count.
            mIndicatorsContainer.removeAllViews();
            int size = DisplayUtils.dpToPx(8);
            int margin = DisplayUtils.dpToPx(4);
            for (int page = 0; page < count; page++) {
                GradientDrawable dotDrawable = new GradientDrawable();
                dotDrawable.setShape(GradientDrawable.OVAL);
                dotDrawable.setColor(mTintColor);
                View dot = new View(getContext());
                dot.setBackground(dotDrawable);
                dot.setAlpha(page == current ? 1f : 0.3f);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.setMargins(margin, margin, margin, margin);
                mIndicatorsContainer.addView(dot, layoutParams);
            }
        }
    }
}

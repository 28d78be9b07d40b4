/*
 * Shows a caller-supplied list of SimpleHelpPage entries as ViewPager pages, in list order. Each
 * page has optional top and bottom images and a text in the UPC bold font. The adapter keeps the
 * list reference it was given, and getCount, instantiateItem and getItem all read it, so positions
 * index that list.
 */
package com.telvino.sapphirepyramid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.model.help.SimpleHelpPage;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.ImageUtils;

import java.util.List;

public class HelpPageAdapter extends PagerAdapter {

    private Context mContext;
    private List<SimpleHelpPage> pages;

    public HelpPageAdapter(Context context, List<SimpleHelpPage> pages) {
        this.mContext = context;
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.layout_help_page_simple, collection, false);
        SimpleHelpPage page = pages.get(position);

        ImageView imageViewTop = layout.findViewById(R.id.imageView_help_image_top);
        ImageView imageViewBottom = layout.findViewById(R.id.imageView_help_image_bottom);

        // A null image resource hides that image view with GONE, so it takes no space on the page.
        if (page.getTopImageResource() != null) {
            imageViewTop.setImageDrawable(ImageUtils.resizeDrawable(mContext, page.getTopImageResource(), imageViewTop.getWidth(), imageViewTop.getHeight()));
            imageViewTop.setVisibility(View.VISIBLE);
        } else {
            imageViewTop.setVisibility(View.GONE);
        }

        if (page.getBottomImageResource() != null) {
            imageViewBottom.setImageDrawable(ImageUtils.resizeDrawable(mContext, page.getBottomImageResource(), imageViewBottom.getWidth(), imageViewBottom.getHeight()));
            imageViewBottom.setVisibility(View.VISIBLE);
        } else {
            imageViewBottom.setVisibility(View.GONE);
        }

        TextView helpTextView = layout.findViewById(R.id.textView_help_text);
        // Size, font padding and font are set in code on every page.
        helpTextView.setTextSize(30f);
        helpTextView.setIncludeFontPadding(false);
        FontsManager.setFontToTextView(FontsManager.FontName.UPC_BOLD, helpTextView);
        String helpText = page.getText();
        // Null text shows as an empty string instead of being passed to setText.
        helpTextView.setText(helpText == null ? "" : helpText);
        // Returning the view itself as the key matches the identity test in isViewFromObject and
        // the cast in destroyItem.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public SimpleHelpPage getItem(int position) {
        return pages.get(position);
    }
}

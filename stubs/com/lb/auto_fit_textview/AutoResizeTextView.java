// Stand-in for com.lb.auto_fit_textview (not served here): a TextView that shrinks its text to fit its width, down to the minimum size.
package com.lb.auto_fit_textview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
    private float mMinTextSize;
    private float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxTextSize == 0) mMaxTextSize = getTextSize();
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            TextPaint paint = new TextPaint(getPaint());
            String text = getText().toString();
            float size = mMaxTextSize;
            paint.setTextSize(size);
            // Only one line's width is fitted, one pixel per step; the library also fits the
            // view's height and wrapped lines.
            while (size > mMinTextSize && paint.measureText(text) > width) {
                size = Math.max(size - 1, mMinTextSize);
                paint.setTextSize(size);
            }
            if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

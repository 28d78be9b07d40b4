/*
 * Draws its image turned about the view's centre by an angle in degrees, read from a layout
 * attribute or set in code.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.telvino.sapphirepyramid.R;

public class RotatableImageView extends AppCompatImageView {

    private int mAngle;

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public RotatableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the rotation to the image drawn by super.onDraw.
        canvas.save();
        // 450 becomes 90; Java's remainder keeps the sign, so -90 stays -90, the same turn as 270.
        int rotation = mAngle % 360;
        canvas.rotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    public int getAngle() {
        return mAngle;
    }

    public void setAngle(int angle) {
        // The view is redrawn at once with the new angle.
        this.mAngle = angle;
        invalidate();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.RotatableImageView);
        // Reads index 0 of the styleable, 0 when the attribute is absent; the context-only
        // constructor also leaves the angle at 0.
        mAngle = styledAttrs.getInteger(0, 0);
        styledAttrs.recycle();
    }
}

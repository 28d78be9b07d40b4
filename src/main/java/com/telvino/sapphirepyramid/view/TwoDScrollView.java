/*
 * Pans a single child larger than the view in both directions: layout places it, scrollTo clamps
 * scroll positions to the child's overflow, and the touch methods turn finger moves into scrollBy
 * calls. Both touch methods share the last finger position and the dragging flag, and
 * smoothScrollBy drives a Scroller whose steps computeScroll applies frame by frame.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Scrolls its one child horizontally and vertically by drag. The child is measured without limits
 * and, when narrower than the view, centered horizontally.
 */
public class TwoDScrollView extends FrameLayout {

    private Scroller mScroller;
    private int mTouchSlop;
    private float mLastX, mLastY;
    private boolean mDragging;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // UNSPECIFIED lets the child take its full size on both axes; the parent's specs, the used
        // space and the margins are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Example: a 1000 px viewport and a 600 px child give childLeft = paddingLeft + 200; a
            // child wider than the viewport starts at paddingLeft.
            int childLeft = getPaddingLeft() + Math.max(0, (getViewportWidth() - child.getMeasuredWidth()) / 2);
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        // Keeps the scroll inside the new range
        scrollTo(getScrollX(), getScrollY());
    }

    private int getViewportWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getScrollRangeX() {
        // Example: a child 1500 px wide in a 1000 px viewport gives a range of 500; a narrower
        // child gives 0.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getViewportWidth());
    }

    private int getScrollRangeY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // View.scrollBy goes through this method, so drags are clamped too; with a range of 500,
        // scrollTo(700, y) lands at 500 and negatives at 0.
        super.scrollTo(Math.max(0, Math.min(x, getScrollRangeX())), Math.max(0, Math.min(y, getScrollRangeY())));
    }

    /**
     * A drag past the touch slop is taken from the children, so taps still reach them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the start point is reset, so the first scroll step does not jump
                // by the slop distance.
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                break;
            default:
                mDragging = false;
        }
        // Once this returns true the rest of the gesture goes to onTouchEvent instead of here.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: last x 100 and x 97.4 give dx = 2 and mLastX 98, leaving 0.6 px for the
                // next move.
                int dx = (int) (mLastX - ev.getX());
                int dy = (int) (mLastY - ev.getY());
                // Only the whole pixels moved are consumed; the rest counts on the next move.
                mLastX -= dx;
                mLastY -= dy;
                scrollBy(dx, dy);
                break;
        }
        // Always true so the view keeps receiving the gesture even where no child takes the down
        // event.
        return true;
    }

    public void smoothScrollBy(int dx, int dy) {
        mScroller.forceFinished(true);
        int x = getScrollX(), y = getScrollY();
        // The target is clamped first, so the Scroller runs only the reachable distance and does
        // not stall at an edge.
        mScroller.startScroll(x, y, Math.max(0, Math.min(x + dx, getScrollRangeX())) - x, Math.max(0, Math.min(y + dy, getScrollRangeY())) - y);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Scrolls so the middle of the content is in the middle of the view.
     */
    public void centerContentHorizontally() {
        if (getChildCount() > 0) {
            // A child narrower than the viewport gives a negative target, which scrollTo clamps to
            // 0.
            scrollTo((getChildAt(0).getWidth() - getViewportWidth()) / 2, getScrollY());
        }
    }
}

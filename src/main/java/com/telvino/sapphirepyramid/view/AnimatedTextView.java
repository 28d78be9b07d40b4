/*
 * Shows a text one character at a time: animateText resets the state and posts a step on the
 * handler, and each step shows one more character and reposts itself after the delay until the
 * whole text shows, then calls the listener. stopAnimatingText sets a flag that makes any pending
 * step do nothing.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that animates its text.
 */
public class AnimatedTextView extends AppCompatTextView {

    /**
     * The listener for listening for events in this text view.
     */
    public interface OnTextAnimatedListener {

        public void onTextAnimated();
    }

    /**
     * The listener for listening for events in this text view.
     */
    private OnTextAnimatedListener onTextAnimatedListener;

    private CharSequence mText;
    private int mIndex;
    private long mDelay = 500; //Default 500ms delay

    private boolean stopped = false;

    /**
     * Made without a looper argument, the handler posts to the thread that builds the view.
     */
    private Handler mHandler = new Handler();

    public AnimatedTextView(Context context) {
        super(context);
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void animateText(CharSequence text) {
        stopped = false;
        mText = text;
        mIndex = 0;

        setText("");
        // Drops a step left from an earlier call, so two chains do not run at once.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void stopAnimatingText() {
        stopped = true;
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(characterAdder);
        }
    }
    
    public void setCharacterDelay(long millis){
        mDelay = millis;
    }

    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            if(!stopped) {
                // The text must not be null. For "abc" the steps show "", "a", "ab", "abc"; after
                // the fourth, mIndex is 4, above 3, so the listener fires about four delays after
                // animateText. An empty text fires it after one step.
                setText(mText.subSequence(0, mIndex++));
                if (mIndex <= mText.length()) {
                    mHandler.postDelayed(characterAdder, mDelay);
                } else if (onTextAnimatedListener != null) {
                    onTextAnimatedListener.onTextAnimated();
                }
            }
        }
    };

    public OnTextAnimatedListener getOnTextAnimatedListener() {
        return onTextAnimatedListener;
    }

    public void setOnTextAnimatedListener(OnTextAnimatedListener onTextAnimatedListener) {
        this.onTextAnimatedListener = onTextAnimatedListener;
    }
}

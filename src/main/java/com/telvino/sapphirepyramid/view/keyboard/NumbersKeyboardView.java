/*
 * A KeyboardView that shows a numeric keyboard from an XML resource and turns key presses into
 * calls on its own listener interface. Both constructors run initializeKeyboard. It disables key
 * previews, loads the keyboard except in the layout editor, and installs an action listener in
 * which only onKey does anything.
 */
package com.telvino.sapphirepyramid.view.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.telvino.sapphirepyramid.R;

public class NumbersKeyboardView extends KeyboardView {

    /**
     * May be null or replaced at any time, because onKey reads it on each key press.
     */
    private NumbersKeyboardActionListener numbersKeyboardActionListener;

    public NumbersKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeKeyboard(context);
    }

    public NumbersKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeKeyboard(context);
    }

    private void initializeKeyboard(Context context) {
        // No popup preview is drawn above a pressed key.
        setPreviewEnabled(false);
        // Skipped in the layout editor, so the preview can render without loading the keyboard
        // resource.
        if (!isInEditMode()) {
            Keyboard keyboard = new Keyboard(context, R.xml.keyboard);
            setKeyboard(keyboard);
        }

        // The interface requires every callback. Swipes, text, press and release are ignored on
        // purpose.
        setOnKeyboardActionListener(new OnKeyboardActionListener() {

            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                if (numbersKeyboardActionListener != null) {
                    // Codes 48 to 58 inclusive are cast straight to char, so code 55 arrives as
                    // '7'. -1 is the code used for delete and 100 for OK. Any other code is
                    // dropped.
                    if (primaryCode >= 48 && primaryCode <= 58) {
                        numbersKeyboardActionListener.onNumberClicked((char) primaryCode);
                    } else if (primaryCode == -1) {
                        numbersKeyboardActionListener.onDeleteButtonClicked();
                    } else if (primaryCode == 100) {
                        numbersKeyboardActionListener.onOkButtonClicked();
                    }
                }
            }
        });
    }

    public NumbersKeyboardActionListener getNumbersKeyboardActionListener() {
        return numbersKeyboardActionListener;
    }

    public void setNumbersKeyboardActionListener(
            NumbersKeyboardActionListener numbersKeyboardActionListener) {
        this.numbersKeyboardActionListener = numbersKeyboardActionListener;
    }

    /**
     * Implemented by the screen that owns the input. It receives digits as characters and builds
     * the value itself.
     */
    public interface NumbersKeyboardActionListener {
        void onNumberClicked(char number);

        void onDeleteButtonClicked();

        void onOkButtonClicked();
    }

}

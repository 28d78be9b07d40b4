/*
 * The same numeric keyboard as NumbersKeyboardView, but loaded from the keyboard_minus resource
 * and with a minus key added. Both constructors run initializeKeyboard. It disables previews,
 * skips loading the resource in the layout editor, and maps key codes in onKey to calls on this
 * class's own listener interface. That interface is a separate nested type with one more method,
 * so a listener written for NumbersKeyboardView cannot be set here.
 */
package com.telvino.sapphirepyramid.view.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.telvino.sapphirepyramid.R;

public class NumbersNegativeKeyboardView extends KeyboardView {

    /**
     * Read on every key press, so it can be set or cleared after the view is inflated. While null,
     * all keys are ignored.
     */
    private NumbersKeyboardActionListener numbersKeyboardActionListener;

    public NumbersNegativeKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeKeyboard(context);
    }

    public NumbersNegativeKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeKeyboard(context);
    }

    private void initializeKeyboard(Context context) {
        setPreviewEnabled(false);
        // In the layout editor no keyboard is loaded, and the preview shows an empty view.
        if (!isInEditMode()) {
            Keyboard keyboard = new Keyboard(context, R.xml.keyboard_minus);
            setKeyboard(keyboard);
        }

        // The empty callbacks satisfy the interface. All behaviour sits in onKey.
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
                    // Digits use the same 48 to 58 cast as the plain keyboard, with -1 for delete
                    // and 100 for OK. The minus key sends 45, the character code of '-'. The check
                    // order does not matter because the ranges do not overlap.
                    if (primaryCode >= 48 && primaryCode <= 58) {
                        numbersKeyboardActionListener.onNumberClicked((char) primaryCode);
                    } else if (primaryCode == -1) {
                        numbersKeyboardActionListener.onDeleteButtonClicked();
                    } else if (primaryCode == 100) {
                        numbersKeyboardActionListener.onOkButtonClicked();
                    } else if (primaryCode == 45) {
                        numbersKeyboardActionListener.onMinusButtonClicked();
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
     * Adds onMinusButtonClicked. The owner decides what a minus press means for the value being
     * entered.
     */
    public interface NumbersKeyboardActionListener {
        void onNumberClicked(char number);

        void onDeleteButtonClicked();

        void onOkButtonClicked();

        void onMinusButtonClicked();
    }

}

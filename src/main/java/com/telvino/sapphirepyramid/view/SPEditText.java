/*
 * An edit text that refuses the selection action mode and the suggestion popup, keeps the soft
 * keyboard from showing on focus and keeps its text selectable; every constructor runs the same
 * setup. On each touch down it reaches through reflection into the platform's private editor to
 * turn off the insertion controller, and it forwards each selection change to an optional
 * listener. Any reflection failure is ignored and leaves the default behaviour.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * An edit text that blocks its context menu, the soft keyboard on focus and the
 * insertion handle.
 */
public class SPEditText extends AppCompatEditText {

	public interface OnSelectionChangeListener {

		public void onSelectionChanged(int start, int end);
	}

    private OnSelectionChangeListener mOnSelectionChangeListener;
    
    public SPEditText(final Context context) {
        super(context);
        blockContextMenu();
    }

    public SPEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        blockContextMenu();
    }

    public SPEditText(final Context context, final AttributeSet attrs,
                      final int defStyle) {
        super(context, attrs, defStyle);
        blockContextMenu();
    }

    private void blockContextMenu() {
        // The callback refuses to create the action mode, so no cut, copy or paste bar appears for
        // a selection.
        setCustomSelectionActionModeCallback(new BlockedActionModeCallback());
        setLongClickable(false);
        // Returning false never consumes a touch, so events still reach onTouchEvent below.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        setTextIsSelectable(true);
        // From API 21 the method is called directly; below that it is looked up by name and called
        // through reflection, and any failure is ignored, leaving the keyboard default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(false);
        } else {
            try {
                final Method method = AppCompatEditText.class.getMethod("setShowSoftInputOnFocus",
                        boolean.class);
                method.setAccessible(true);
                method.invoke(this, false);
            } catch (final Exception e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Done on every press, before super handles the touch, so the insertion controller is
        // already off when the touch places the cursor.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setInsertionDisabled();
        }
        return super.onTouchEvent(event);
    }

    private void setInsertionDisabled() {
        try {
            // mEditor and mInsertionControllerEnabled are private platform fields; if either
            // lookup or the write fails, nothing changes.
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editorObject = editorField.get(this);

            Class editorClass = Class.forName("android.widget.Editor");
            Field insertionControllerEnabledField = editorClass.getDeclaredField(
                    "mInsertionControllerEnabled");
            insertionControllerEnabledField.setAccessible(true);
            insertionControllerEnabledField.set(editorObject, false);
        }
        catch (Exception ignored) {
        }
    }

    public OnSelectionChangeListener getOnSelectionChangeListener() {
        return mOnSelectionChangeListener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.mOnSelectionChangeListener = onSelectionChangeListener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The listener gets the new start and end offsets; they are equal for a bare cursor.
        if(mOnSelectionChangeListener != null) {
            mOnSelectionChangeListener.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // Returning false turns off the text suggestion popup.
        return false;
    }

    private class BlockedActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false prevents the action mode from being created
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

}

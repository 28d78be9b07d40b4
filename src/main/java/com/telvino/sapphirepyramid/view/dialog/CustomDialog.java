/*
 * Wraps Dialog so game dialogs fill the screen and keep the activity's immersive mode. A subclass
 * of Builder supplies the content view; build creates the dialog, wraps that view in a centering
 * LinearLayout sized to the whole window and applies the cancel settings, and show on the Builder
 * builds and shows in one step.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.telvino.sapphirepyramid.R;

/**
 * Full-screen translucent dialog whose centered content comes from a Builder subclass.
 */
public class CustomDialog extends Dialog {

    /**
     * Kept so show can tell whether the dialog belongs to an activity.
     */
    private Context mContext;

    protected CustomDialog(@NonNull Context context) {
        // Only this constructor applies the translucent theme; Builder.build uses it.
        super(context, R.style.Theme_SapphirePyramid_TranslucentDialog);
        mContext = context;
    }

    protected CustomDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected CustomDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * From an activity, shown not focusable with the activity's system UI flags copied, so the
     * immersive mode is kept, as in the game's other dialogs.
     */
    @Override
    public void show() {
        if (mContext instanceof Activity) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().getDecorView().setSystemUiVisibility(((Activity) mContext).getWindow().getDecorView().getSystemUiVisibility());
            super.show();
            // Cleared once shown so the dialog can take focus and key input, such as Back, again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            super.show();
        }
    }

    public abstract static class Builder {

        protected Context mContext;
        /**
         * Set by build and kept for subclasses; each build replaces it with a new dialog.
         */
        protected CustomDialog mDialog;

        private boolean mCancelable = true;
        private OnCancelListener mOnCancelListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Returns the content, not yet added to parent, which only supplies layout params.
         */
        public abstract View onCreateContentView(@Nullable ViewGroup parentView);

        /**
         * Called once the dialog is built, before it is returned.
         */
        public void onDialogCreated(CustomDialog dialog) {
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
            return this;
        }

        public CustomDialog build() {
            // Each call makes a new dialog, so calling show on a Builder twice shows two dialogs.
            mDialog = new CustomDialog(mContext);
            LinearLayout root = new LinearLayout(mContext);
            root.setGravity(Gravity.CENTER);
            // The root is passed so the content can get LinearLayout params before it is added.
            root.addView(onCreateContentView(root));
            mDialog.setContentView(root);
            // The window is stretched to the whole screen so the gravity of root centers the
            // content on it.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mDialog.setCancelable(mCancelable);
            // A null listener is allowed and leaves cancelling without a callback.
            mDialog.setOnCancelListener(mOnCancelListener);
            onDialogCreated(mDialog);
            return mDialog;
        }

        public CustomDialog show() {
            CustomDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

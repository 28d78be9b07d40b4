package com.telvino.sapphirepyramid.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Wraps a non-cancelable OptionsDialog whose options each report one of the OPTION_ constants to a
 * listener.
 */
public class ThreeOptionsDialog {

    /**
     * Values do not follow button order: options are added positive, neutral, negative, yet
     * negative reports 0.
     */
    public static final int OPTION_POSITIVE = 1;
    public static final int OPTION_NEUTRAL = 2;
    public static final int OPTION_NEGATIVE = 0;

    private Context mContext;
    private CustomDialog mDialog;

    private OnDialogReplyListener onQuestionReplyListener;

    public interface OnDialogReplyListener {
        void onDialogReplied(int result);
    }

    /**
     * Positive and negative texts fall back to the platform yes and no strings.
     */
    public ThreeOptionsDialog(Context mContext, String title, String message, String neutralButtonText,
                              OnDialogReplyListener listener) {
        createAlertDialog(mContext, title, message, null, neutralButtonText, null, listener);
    }

    public ThreeOptionsDialog(Context mContext, String title, String message, String positiveButtonText,
                              String neutralButtonText, String negativeButtonText, OnDialogReplyListener listener) {
        createAlertDialog(mContext, title, message, positiveButtonText, neutralButtonText, negativeButtonText, listener);
    }

    private void createAlertDialog(Context mContext, String title, String message, String positiveButtonText,
                                   String neutralButtonText, String negativeButtonText, OnDialogReplyListener listener) {

        this.onQuestionReplyListener = listener;

        this.mContext = mContext;
        OptionsDialog.Builder builder = new OptionsDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null positive or negative text takes the platform default. A null neutral text drops
        // that option instead, leaving two.
        if (positiveButtonText == null) {
            positiveButtonText = mContext.getString(android.R.string.yes);
        }
        if (negativeButtonText == null) {
            negativeButtonText = mContext.getString(android.R.string.no);
        }
        builder.addOption(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener the click reports nothing.
                if (onQuestionReplyListener != null)
                    onQuestionReplyListener.onDialogReplied(OPTION_POSITIVE);
            }
        });
        if (neutralButtonText != null) {
            builder.addOption(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onQuestionReplyListener != null)
                        onQuestionReplyListener.onDialogReplied(OPTION_NEUTRAL);
                }
            });
        }
        builder.addOption(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onQuestionReplyListener != null)
                    onQuestionReplyListener.onDialogReplied(OPTION_NEGATIVE);
            }
        });
        builder.setCancelable(false);
        mDialog = builder.build();
    }

    /**
     * Returns this so creation and show() can be chained. It does nothing if no dialog was built.
     */
    public ThreeOptionsDialog show() {
        if (mDialog != null) {
            mDialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}

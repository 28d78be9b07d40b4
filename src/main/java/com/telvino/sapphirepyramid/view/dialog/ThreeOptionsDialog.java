/*
 * Builds a dialog that cannot be cancelled, with a positive option, an optional neutral option and
 * a negative option, and reports the chosen one to a listener as an int constant. Both
 * constructors lead into createAlertDialog. The short form passes null for positive and negative,
 * so those fall back to the platform's yes/no strings. show() and dismiss() do nothing if no
 * dialog was built.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

public class ThreeOptionsDialog {

    /**
     * Result codes passed to onDialogReplied. Note that negative is 0 and neutral is 2, not in
     * button order.
     */
    public static final int OPTION_POSITIVE = 1;
    public static final int OPTION_NEUTRAL = 2;
    public static final int OPTION_NEGATIVE = 0;

    private Context mContext;
    private CustomDialog mDialog;

    private OnDialogReplyListener onDialogReplyListener;

    public interface OnDialogReplyListener {
        void onDialogReplied(int result);
    }

    /**
     * Positive and negative use the default yes/no labels. A null neutralButtonText here leaves a
     * plain two-option dialog.
     */
    public ThreeOptionsDialog(Context context, String title, String message, String neutralButtonText,
                              OnDialogReplyListener listener) {
        createAlertDialog(context, title, message, null, neutralButtonText, null, listener);
    }

    public ThreeOptionsDialog(Context context, String title, String message, String positiveButtonText,
                              String neutralButtonText, String negativeButtonText, OnDialogReplyListener listener) {
        createAlertDialog(context, title, message, positiveButtonText, neutralButtonText, negativeButtonText, listener);
    }

    private void createAlertDialog(Context context, String title, String message, String positiveButtonText,
                                   String neutralButtonText, String negativeButtonText, OnDialogReplyListener listener) {

        this.onDialogReplyListener = listener;

        this.mContext = context;
        OptionsDialog.Builder builder = new OptionsDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Null labels are replaced, so positive and negative are always added. Only the neutral
        // option can be left out.
        if (positiveButtonText == null) {
            positiveButtonText = context.getString(android.R.string.yes);
        }
        if (negativeButtonText == null) {
            negativeButtonText = context.getString(android.R.string.no);
        }
        // Each click handler reads the listener field when it runs. A null listener makes the
        // click report nothing.
        builder.addOption(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onDialogReplyListener != null)
                    onDialogReplyListener.onDialogReplied(OPTION_POSITIVE);
            }
        });
        if (neutralButtonText != null) {
            builder.addOption(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onDialogReplyListener != null)
                        onDialogReplyListener.onDialogReplied(OPTION_NEUTRAL);
                }
            });
        }
        builder.addOption(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onDialogReplyListener != null)
                    onDialogReplyListener.onDialogReplied(OPTION_NEGATIVE);
            }
        });
        // With cancel turned off, the reply is meant to come only from one of the added options.
        builder.setCancelable(false);
        mDialog = builder.build();
    }

    /**
     * Returns this, so a caller can write new ThreeOptionsDialog(...).show() and still keep the
     * reference for dismiss().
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

/*
 * Asks a yes/no question through an OptionsDialog and reports the answer as a boolean. Both
 * constructors lead to createAlertDialog, which builds the dialog at once, so show only displays
 * it. Missing answer labels fall back to the platform's yes and no strings, and the builder is set
 * non-cancelable.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

public class QuestionDialog {

    /**
     * Used only when the matching response text passed in is null; an empty string is kept as
     * given.
     */
    private static final int DEFAULT_POSITIVE_RESPONSE_RESOURCE = android.R.string.yes;
    private static final int DEFAULT_NEGATIVE_RESPONSE_RESOURCE = android.R.string.no;

    private Context mContext;
    private OnQuestionReplyListener onQuestionReplyListener;
    private CustomDialog mDialog;

    /**
     * Constructor for a simple question dialog
     */
    public QuestionDialog(Context context, CharSequence questionTitle, CharSequence questionText, OnQuestionReplyListener onQuestionReplyListener) {
        createAlertDialog(context, questionTitle, questionText, null, null, onQuestionReplyListener);
    }

    /**
     * Constructor with custom responses.
     */
    public QuestionDialog(Context context, CharSequence questionTitle, CharSequence questionText, String positiveResponse, String negativeResponse, OnQuestionReplyListener onQuestionReplyListener) {
        createAlertDialog(context, questionTitle, questionText, positiveResponse, negativeResponse, onQuestionReplyListener);
    }

    /**
     * The positive option is added first and the negative second, so they sit at indexes 0 and 1.
     * The reply listener is read when a button is clicked, so a null listener only means nothing
     * is reported.
     */
    private void createAlertDialog(@NonNull Context context, @NonNull CharSequence questionTitle, @NonNull CharSequence questionText, String positiveResponseText, String negativeResponseText, OnQuestionReplyListener onQuestionReplyListener) {
        this.onQuestionReplyListener = onQuestionReplyListener;
        this.mContext = context;

        OptionsDialog.Builder dialogBuilder = new OptionsDialog.Builder(context);
        dialogBuilder.setTitle(questionTitle);
        dialogBuilder.setMessage(questionText);
        dialogBuilder.addOption(positiveResponseText == null ? context.getString(DEFAULT_POSITIVE_RESPONSE_RESOURCE) : positiveResponseText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (QuestionDialog.this.onQuestionReplyListener != null) {
                    QuestionDialog.this.onQuestionReplyListener.onQuestionReplied(true);
                }
            }
        });
        dialogBuilder.addOption(negativeResponseText == null ?  context.getString(DEFAULT_NEGATIVE_RESPONSE_RESOURCE) : negativeResponseText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (QuestionDialog.this.onQuestionReplyListener != null) {
                    QuestionDialog.this.onQuestionReplyListener.onQuestionReplied(false);
                }
            }
        });

        dialogBuilder.setCancelable(false);
        mDialog = dialogBuilder.build();
    }

    /**
     * Returns this so a caller can write new QuestionDialog(...).show() and keep the reference.
     */
    public QuestionDialog show() {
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

    public interface OnQuestionReplyListener {
        /**
         * True when the positive option was chosen, false for the negative one.
         */
        public void onQuestionReplied(boolean isYesResponse);
    }
}

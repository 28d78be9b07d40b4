/*
 * Builds a dialog whose content is an optional title, an optional message and one full-width
 * button per option added to the Builder. When onCreateContentView is called, the Builder inflates
 * the layout and fills each part from the values collected by its setters. Each button dismisses
 * the dialog and then reports its option's position in the list to that option's listener.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.FontsManager;

import java.util.ArrayList;
import java.util.List;

public class OptionsDialog extends CustomDialog {

    protected OptionsDialog(@NonNull Context context) {
        super(context);
    }

    protected OptionsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected OptionsDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder extends CustomDialog.Builder {

        /**
         * Keeps insertion order, and an option's position here is the `which` value passed to its
         * listener.
         */
        private List<DialogOption> mOptions = new ArrayList<>();

        /**
         * Holds the inflated content, which the setup methods read; it is only set inside
         * onCreateContentView.
         */
        private View mView;
        private CharSequence mTitle;
        private CharSequence mMessage;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public void onDialogCreated(CustomDialog dialog) {
            super.onDialogCreated(dialog);
        }

        @Override
        public View onCreateContentView(@Nullable ViewGroup parentView) {
            // Inflating against parentView without attaching lets the parent supply layout params
            // while the caller stays in charge of adding the view.
            mView = LayoutInflater.from(mContext).inflate(R.layout.content_options_dialog, parentView, false);

            setupTitle();
            setupMessage();
            setupOptions();

            return mView;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        public Builder setTitle(CharSequence newTitle) {
            mTitle = newTitle;
            return this;
        }

        public CharSequence getMessage() {
            return mMessage;
        }

        public Builder setMessage(CharSequence message) {
            this.mMessage = message;
            return this;
        }

        /**
         * Only a null title hides the view; an empty string is still shown as empty text.
         */
        private void setupTitle() {
            TextView title = mView.findViewById(R.id.textView_dialog_title);
            title.setTextSize(30f);
            title.setIncludeFontPadding(false);
            FontsManager.setFontToTextView(FontsManager.FontName.UPC_BOLD, title);

            if (mTitle != null) {
                title.setText(mTitle);
            } else {
                title.setVisibility(View.GONE);
            }
        }

        private void setupMessage() {
            TextView message = mView.findViewById(R.id.textView_dialog_message);
            message.setTextSize(24f);
            message.setIncludeFontPadding(false);
            FontsManager.setFontToTextView(FontsManager.FontName.UPC_LIGHT, message);

            if (mMessage != null) {
                message.setText(mMessage);
            } else {
                message.setVisibility(View.GONE);
            }
        }

        /**
         * Clearing the container first means repeated calls rebuild the buttons instead of
         * stacking duplicates. Each button is 46 dp tall with a 2 dp margin above and below.
         */
        private void setupOptions() {
            ViewGroup optionsContainer = mView.findViewById(R.id.linearLayout_custom_dialog_options);
            optionsContainer.removeAllViews();

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = DisplayUtils.dpToPx(46);
            int marginV = DisplayUtils.dpToPx(2);

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(width, height);
            buttonParams.setMargins(0, marginV, 0, marginV);

            // For every option add a button
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int option = 0; option < mOptions.size(); option++) {
                final DialogOption dialogOption = mOptions.get(option);

                // Inflated without a parent, so the template's own layout params are dropped and
                // the shared buttonParams are set in their place.
                Button optionButton = (Button) inflater.inflate(R.layout.dialog_button_template, null);
                optionButton.setLayoutParams(buttonParams);
                optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before notifying. DialogOption does not override equals, so
                        // indexOf finds this exact entry even when titles repeat; for example, the
                        // third option added reports 2.
                        mDialog.dismiss();

                        if (dialogOption.onClickListener != null) {
                            dialogOption.onClickListener.onClick(mDialog, mOptions.indexOf(dialogOption));
                        }
                    }
                });
                optionButton.setText(dialogOption.title);

                optionsContainer.addView(optionButton);
            }
        }

        /**
         * A null listener is allowed, and that option's button then only dismisses the dialog.
         */
        public Builder addOption(CharSequence title, DialogInterface.OnClickListener onClickListener) {
            mOptions.add(new DialogOption(title, onClickListener));
            return this;
        }

        /**
         * Every title gets the same listener, which can tell the choices apart by `which`,
         * following the order of the array.
         */
        public Builder addOptions(CharSequence[] titles, DialogInterface.OnClickListener onClickListener) {
            for (CharSequence title : titles) {
                addOption(title, onClickListener);
            }

            return this;
        }

        /**
         * Pairs a button label with its click callback.
         */
        private class DialogOption {
            CharSequence title;
            DialogInterface.OnClickListener onClickListener;

            DialogOption(CharSequence title, DialogInterface.OnClickListener onClickListener) {
                this.title = title;
                this.onClickListener = onClickListener;
            }
        }
    }
}

/*
 * Steps through help messages from a string array, showing with each an optional image taken from
 * a parallel typed array at the same index. Each message is typed out by AnimatedTextView, and the
 * placeholder gets the full text at once with the same font and size. A tap on the main view does
 * one of three things: while text is animating it shows the full message, otherwise it moves to
 * the next message, and after the last one it finishes. The skip button finishes at once. The
 * current position and the animating flag are shared. The flag is cleared by onTextAnimated, and
 * moves forward go through a Handler so pending steps can be cancelled.
 */
package com.telvino.sapphirepyramid.activities;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.view.AnimatedTextView;

public class InitialHelpActivity extends AppCompatActivity implements View.OnClickListener, AnimatedTextView.OnTextAnimatedListener {

    /**
     * Delay between characters, passed to AnimatedTextView.setCharacterDelay.
     */
    private final static long CHARACTER_DELAY = 20;

    private AnimatedTextView messageTextView;
    private TextView touchMessageTextView;
    private ImageView messageImageImageView;
    private TextView messageTextViewPlaceHolder;

    private String[] messages;
    private int currentMessagePosition = 0;
    private boolean  isAnimatingMessage = false;
    private Handler messageChangerHandler = new Handler();
    /**
     * Advances the index, then shows that message with animation; the bounds check keeps an extra
     * run from indexing past the array.
     */
    private Runnable messageChangerRunnable = new Runnable() {
        @Override
        public void run() {
            currentMessagePosition++;
            if (currentMessagePosition < messages.length) {
                showMessageAtPosition(currentMessagePosition, true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_help);

        messages = getResources().getStringArray(R.array.initial_help_messages);


        setupViews();

        // Deferred with post so the first animation starts after the view is attached rather than
        // inside onCreate.
        messageTextView.post(new Runnable() {
            @Override
            public void run() {
                showMessageAtPosition(currentMessagePosition, true);
            }
        });

        showTouchMessageView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            // Hides the system bars again each time the window regains focus, since they can come
            // back while focus is lost.
            Utils.hideSystemUI(this);
        }
    }

    private void setupViews() {
        Button skipButton = findViewById(R.id.help_activity_button_skip);
        skipButton.setOnClickListener(this);

        findViewById(R.id.help_activity_main_view).setOnClickListener(this);

        messageTextViewPlaceHolder = findViewById(R.id.help_activity_message_text_placeholder);
        FontsManager.setFontToTextView(FontsManager.FontName.UPC_BOLD, messageTextViewPlaceHolder);
        messageTextViewPlaceHolder.setTextSize(30);

        messageTextView = findViewById(R.id.help_activity_message_text);
        messageTextView.setCharacterDelay(CHARACTER_DELAY);
        messageTextView.setOnTextAnimatedListener(this);
        FontsManager.setFontToTextView(FontsManager.FontName.UPC_BOLD, messageTextView);
        messageTextView.setTextSize(30);

        messageImageImageView = findViewById(R.id.imageView_initial_help_activity_image_explanation);

        touchMessageTextView = findViewById(R.id.textView_initial_help_touch_message);
        // Hidden here but made visible again by showTouchMessageView at the end of onCreate.
        touchMessageTextView.setVisibility(View.GONE);
    }

    private void showNextMessage(boolean animate) {
        // Dropping any pending runnable first keeps quick taps from queueing two increments, which
        // would skip a message.
        messageChangerHandler.removeCallbacksAndMessages(null);
        messageChangerHandler.post(messageChangerRunnable);
    }

    private void showMessageAtPosition(int position, boolean animate) {
        String message = messages[position];

        // The image array may be shorter than the messages. With 3 messages and 2 images, position
        // 2 keeps imageId 0 and the image is hidden.
        TypedArray images = getResources().obtainTypedArray(R.array.initial_help_images);
        int imageId = 0;
        if (images.length() > position) {
            imageId = images.getResourceId(position, 0);
        }

        if (imageId > 0){
            messageImageImageView.setImageResource(imageId);
            messageImageImageView.setVisibility(View.VISIBLE);
        } else {
            messageImageImageView.setVisibility(View.GONE);
        }
        // TypedArray must be recycled after use and must not be read afterwards.
        images.recycle();

        messageTextViewPlaceHolder.setText(message);

        // The flag stays true until onTextAnimated fires; the false branch stops the animation and
        // shows the whole text at once.
        if (animate) {
            isAnimatingMessage = true;
            messageTextView.animateText(message);
        } else {
            isAnimatingMessage = false;
            messageTextView.stopAnimatingText();
            messageTextView.setText(message);
        }

    }

    private void showTouchMessageView() {
        touchMessageTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.help_activity_button_skip:
                skipButtonClicked();
                break;
            case R.id.help_activity_main_view:
                mainScreenClicked();
                break;
        }
    }

    private void skipButtonClicked() {
        finishInitialHelp();
    }

    private void finishInitialHelp(){
        finish();
    }

    private void mainScreenClicked() {
        // The first tap during animation only completes the text. With 3 messages at position 2
        // and no animation running, 2 < 2 fails and the help finishes.
        if (isAnimatingMessage) {
            showMessageAtPosition(currentMessagePosition, false);
        } else {
            if (currentMessagePosition < messages.length -1) {
                showNextMessage(false);
            } else {
                finishInitialHelp();
            }
        }
    }

    @Override
    public void onTextAnimated() {
        isAnimatingMessage = false;
    }

    @Override
    public void finish() {
        // Cancels a queued message change so it cannot run after the activity is finishing.
        messageChangerHandler.removeCallbacksAndMessages(null);
        super.finish();
    }
}

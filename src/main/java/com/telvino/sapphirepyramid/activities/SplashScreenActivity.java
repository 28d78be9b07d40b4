/*
 * Runs the launch screen, which waits for two independent load steps before moving on: the logo
 * GIF finishing and the server app-version check. After both, it shows the initial help, then runs
 * the ads consent check, then opens MainActivity. Each step sets its own flag and calls
 * onLoadStepDone, which goes ahead only once both flags are set, so the steps may finish in either
 * order. A launch with a true "challengeClicked" extra passes its extras on to MainActivity, going
 * straight there if it is already running. A required update stops the flow at a dialog that leads
 * to the store or closes the screen.
 */
package com.telvino.sapphirepyramid.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramidApp;
import com.telvino.sapphirepyramid.helper.ConsentFormHelper;
import com.telvino.sapphirepyramid.helper.GameHelpsHelper;
import com.telvino.sapphirepyramid.network.ServerApi;
import com.telvino.sapphirepyramid.network.listener.AppVersionCheckListener;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.view.dialog.QuestionDialog;
import com.google.ads.consent.ConsentStatus;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SplashScreenActivity extends AppCompatActivity {

	/**
	 * Used twice: as the wait before the GIF starts and as the wait after it completes before the
	 * step is marked done. With a working GIF, the screen therefore stays at least 1.5 s plus the
	 * length of the animation.
	 */
	private static final long SPLASH_SCREEN_DELAY = 750L;
	private static final int REQUEST_CODE_SHOW_HELP = 1001;

	/**
	 * Set only for challenge launches while MainActivity is not running, and null otherwise. The
	 * no-argument redirectToMainGame later forwards its extras.
	 */
	private Intent intentToHandle;
	private boolean mGifAnimationFinished = false;
	private boolean mVersionChecked = false;
	/**
	 * Read once in onCreate, before any help is shown, so it keeps the state from launch even
	 * after the help screen has been seen.
	 */
	private boolean mInitialHelpSeen;
	private Timer mRedirectTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (shouldRedirectIntentData(getIntent())) {
			// When MainActivity is already running, every splash step is skipped and no layout is
			// set, because redirectToMainGame finishes this activity at once.
			if (SapphirePyramidApp.isMainActivityRunning()) {
				redirectToMainGame(getIntent().getExtras());
				return;
			} else {
				intentToHandle = getIntent();
			}
		}

		setContentView(R.layout.activity_splash_screen);

		mInitialHelpSeen = GameHelpsHelper.isInitialHelpSeen(this);

		checkAppVersion();

		GifImageView gifImageView = findViewById(R.id.gifImageView_splash_screen);
		try {
			// Loaded in the stopped state so the first frame shows as a still logo until the
			// delayed start below.
			final GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.logo_nombre_gif);
			gifDrawable.stop();
			gifImageView.setImageDrawable(gifDrawable);

			gifDrawable.addAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationCompleted(int loopNumber) {
					startTimerToRedirectToGame();
				}
			});

			gifImageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					gifDrawable.start();
				}
			}, SPLASH_SCREEN_DELAY);


		} catch (Exception e) {
			e.printStackTrace();
			// If the GIF cannot be loaded, the animation step still completes after the usual
			// delay, so the flow is not blocked on it.
			startTimerToRedirectToGame();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			Utils.hideSystemUI(this);
		}
	}

	private void redirectToMainGame() {
		redirectToMainGame(intentToHandle != null ? intentToHandle.getExtras() : null);
	}
	private void redirectToMainGame(Bundle data) {
		Intent intent = new Intent().setClass(SplashScreenActivity.this, MainActivity.class);

		// With CLEAR_TOP, a MainActivity already in the task has the activities above it removed
		// and receives this intent. finish() then takes the splash off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (data != null) intent.putExtras(data);

		startActivity(intent);

		finish();
	}

	private void startTimerToRedirectToGame() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Timer runs its task on a background thread. The switch to the UI thread is
				// needed because the load steps touch views and start activities.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onGifAnimationFinished();
					}
				});
			}
		};
		mRedirectTimer = new Timer();
		mRedirectTimer.schedule(task, SPLASH_SCREEN_DELAY);
	}

	@Override
	protected void onDestroy() {
		// A pending redirect must not run the load steps on a finished screen.
		if (mRedirectTimer != null) mRedirectTimer.cancel();
		super.onDestroy();
	}

	private void checkAppVersion() {
		ServerApi.checkAppVersion(this, new AppVersionCheckListener() {
			@Override
			public void onAppVersionOk(boolean newVersionAvailable) {
				// An optional newer version asks the user first. The step completes only if they
				// choose later; choosing update leaves for the store instead.
				if (!newVersionAvailable) {
					onVersionChecked();
				} else {
					showNewUpdateAvailableMessage();
				}
				SPLog.d("Android App Version OK. New Version available: "+newVersionAvailable);
			}

			@Override
			public void onAppUpdateNeeded() {
				SPLog.d("Android App Version  Update needed ");
				showUpdateNeededMessage();
			}

			@Override
			public void onAppVersionCheckError(boolean isUpdateNeeded) {
				SPLog.d("Android App Version check Error");
				// A failed check counts as done, so the game can still start when the server
				// cannot be reached.
				onVersionChecked();
			}
		});
	}

	private void onGifAnimationFinished() {
		mGifAnimationFinished = true;
		onLoadStepDone();
	}

	private void onVersionChecked() {
		mVersionChecked = true;
		onLoadStepDone();
	}

	private synchronized void onLoadStepDone() {
		if (mVersionChecked && mGifAnimationFinished) {
			// If should show initial help do not check ads user consent before showing it
			if (!showInitialHelpIfNeeded()) {
				checkUserAdsConsent();
			}
		} else if (mGifAnimationFinished) {
			// Gif animation has finished but the version check response is still pending
			showLoadingProgressBar();
		}
	}

	private boolean showInitialHelpIfNeeded() {
		// Returns true when the help screen was started for a result. onActivityResult then calls
		// onLoadStepDone again, which runs this check once more before going to consent.
		return GameHelpsHelper.showInitialHelpIfNotSeen(this, REQUEST_CODE_SHOW_HELP);
	}

	private void showLoadingProgressBar() {
		findViewById(R.id.progressBar_splash_screen).setVisibility(View.VISIBLE);
	}

	private void showNewUpdateAvailableMessage() {
		new QuestionDialog(this, getString(R.string.dialog_title_update_available), null, getString(R.string.option_update_now), getString(R.string.option_later), new QuestionDialog.OnQuestionReplyListener() {
			@Override
			public void onQuestionReplied(boolean trueSelected) {
				if (trueSelected) {
					redirectToMarket();
				} else {
					onVersionChecked();
				}
			}
		}).show();
	}

	private void showUpdateNeededMessage() {
		Utils.alert(this,
				getString(R.string.dialog_title_update_needed),
				getString(R.string.dialog_message_update_needed),
				getString(R.string.option_update_now),
				new Utils.OnAlertMessageClickListener() {
					@Override
					public void onAlertMessageClosed() {
						redirectToMarket();
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeApp();
					}
				});
	}

	private void redirectToMarket() {
		Utils.launchMarket(this);
		finish();
	}

	private void closeApp() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_SHOW_HELP) {
			// By now both flags are set, so this goes back through the help check and, when that
			// returns false, into the consent check.
			onLoadStepDone();
		}
	}

	/**
	 * Show consent information dialog form user if required
	 */
	private void checkUserAdsConsent() {
		final ConsentFormHelper consentFormHelper = new ConsentFormHelper();
		consentFormHelper.setListener(new ConsentFormHelper.ConsentFormHelperListener() {
			@Override
			public void onConsentUpdated(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
				onConsentChecked();
			}

			@Override
			public void onConsentFormError(String errorDescription) {
				onConsentChecked();
			}
		});
		consentFormHelper.setAdapter(new ConsentFormHelper.ConsentFormHelperAdapter() {
			@Override
			public boolean shouldRequestConsent() {
				// On a launch where the help had not been seen yet, consent is not requested. Both
				// listener callbacks end in the redirect, so a consent error still lets the game
				// start.
				return mInitialHelpSeen;
			}
		});
		consentFormHelper.checkUserConsent(this);
	}

	private void onConsentChecked() {
		SPLog.d("Consent updated: onConsentChecked");
		redirectToMainGame();
	}

	private boolean shouldRedirectIntentData(Intent intent) {
		// A missing extra defaults to false, which means a normal launch.
		return intent.getBooleanExtra("challengeClicked",false);
	}
}

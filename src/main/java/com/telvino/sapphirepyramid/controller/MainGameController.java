/*
 * Runs the play screen of a number-pyramid puzzle, linking the on-screen buttons, a numeric keypad
 * and the pyramid view to the current PyramidGame. Moves flow in two ways: typed digits go into
 * the cell being edited, and in DISORDERED mode two tapped cells swap values. Each finished step
 * goes through onGameStepDone, which saves the game, checks for a win and reschedules automatic
 * hints. The game, its chronometer and its saved copy are kept in step by startGame, pauseGame,
 * resumeGame and stopGame, and every dialog the screen opens pauses the game and resumes it when
 * closed. Hints and wrong-cell checks are paid for with sapphires or a rewarded video, and a
 * solved game ends with an animation and a dialog offering to play again, change mode or exit.
 */
package com.telvino.sapphirepyramid.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.advertising.AdsUtils;
import com.telvino.sapphirepyramid.advertising.InterstitialManager;
import com.telvino.sapphirepyramid.advertising.RewardedVideoManager;
import com.telvino.sapphirepyramid.advertising.SimpleRewardedVideoAdListener;
import com.telvino.sapphirepyramid.helper.BuysHelper;
import com.telvino.sapphirepyramid.helper.DialogsHelper;
import com.telvino.sapphirepyramid.helper.GameHelpsHelper;
import com.telvino.sapphirepyramid.model.GameConfiguration;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.PyramidCell;
import com.telvino.sapphirepyramid.model.PyramidGame;
import com.telvino.sapphirepyramid.model.SapphiresManager;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.ImageUtils;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.util.Utils.OnAlertMessageClickListener;
import com.telvino.sapphirepyramid.view.SapphireWonView;
import com.telvino.sapphirepyramid.view.TwoDScrollView;
import com.telvino.sapphirepyramid.view.dialog.OptionsDialog;
import com.telvino.sapphirepyramid.view.dialog.QuestionDialog;
import com.telvino.sapphirepyramid.view.dialog.QuestionDialog.OnQuestionReplyListener;
import com.telvino.sapphirepyramid.view.dialog.SimpleLoadingView;
import com.telvino.sapphirepyramid.view.dialog.ThreeOptionsDialog;
import com.telvino.sapphirepyramid.view.dialog.ThreeOptionsDialog.OnDialogReplyListener;
import com.telvino.sapphirepyramid.view.keyboard.NumbersKeyboardView;
import com.telvino.sapphirepyramid.view.keyboard.NumbersKeyboardView.NumbersKeyboardActionListener;
import com.telvino.sapphirepyramid.view.pyramid.PyramidCellView;
import com.telvino.sapphirepyramid.view.pyramid.PyramidView;
import com.telvino.sapphirepyramid.view.pyramid.PyramidView.OnPyramidCellViewClickListener;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Receives clicks from the four action buttons through onClick and cell taps from the pyramid view
 * through onPyramidCellViewClicked.
 */
public class MainGameController extends ActivityController implements OnClickListener, OnPyramidCellViewClickListener {

	/**
	 * Milliseconds before an automatic hint appears; each completed step restarts this wait.
	 */
	private static final int SUGGESTIONS_DELAY=10000;
	/**
	 * Milliseconds after the last empty cell is filled before the entry is confirmed as if OK had
	 * been pressed.
	 */
	private static final int AUTO_OK_DELAY=3000;
	/**
	 * Null until createNewGame or continueSavedGame supplies a game, and again after
	 * clearCurrentGame.
	 */
	private PyramidGame game;
	private PyramidView pyramidView;
	private ImageButton buttonUseHint,buttonCorrectGame,buttonClearGame;
	private View mKeyboardContainer;
	private MainGameControllerListener mainGameControllerListener;
	private String[] pauseMenuOptions;
	private Animation twisterAnimation;
	/**
	 * Two separate handlers, so clearing one with removeCallbacksAndMessages(null) does not drop
	 * the other's pending callback.
	 */
	private Handler hintsShowerHandler=new Handler(),autoOkClickHandler=new Handler();
	/**
	 * Win summary returned by GameManager when the game ends; showGameFinishedView reads it, and
	 * it is reset whenever another game is created or loaded.
	 */
	private JSONObject mFinishedGameResult;
	/**
	 * Cell that keypad input writes to; null means no cell is being edited. This is set only
	 * outside DISORDERED mode.
	 */
	private PyramidCell mEditingCell;
	private Chronometer mChronometer;

	/**
	 * Lets the owning screen handle exit and mode-change requests; the mode-change call passes a
	 * callback so the paused game can resume if the user cancels.
	 */
	public interface MainGameControllerListener{
		public void onExitGameRequested();
		public void onChangeModeRequested(OnGameModeSelectionCancelationCallback onGameModeSelectionCancelationCallback);
	}

	/**
	 * Only the views are wired here; no game exists until createNewGame or continueSavedGame is
	 * called.
	 */
	public MainGameController(Activity activity) {
		super(activity);
		initializeViews();
	}

	/**
	 * The pyramid view must be found here before anything that touches pyramidView runs;
	 * refreshViews at the end fills in the sapphire and point counters.
	 */
	private void initializeViews() {
		addAdView();
		View buttonPause=findViewById(R.id.button_pause);
		buttonPause.setOnClickListener(this);

		buttonClearGame=findViewById(R.id.button_clear_game);
		buttonClearGame.setOnClickListener(this);

		buttonUseHint=findViewById(R.id.button_show_hint);
		buttonUseHint.setOnClickListener(this);

		buttonCorrectGame=findViewById(R.id.button_correct);
		buttonCorrectGame.setOnClickListener(this);

		setupSapphiresAndPointsViews();
		
		setupZoomControls();
		configurePyramidViews();
		initializeKeyboard();
		setupChronometer();
		refreshViews();
	}
	
	/**
	 * Formats the displayed time with Utils.formatTime instead of the widget's default; the base
	 * is set from the game in startGame and resumeGame.
	 */
	private void setupChronometer() {
		mChronometer = findViewById(R.id.main_chronometer);
		mChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// For example, a base of 1000 and an elapsedRealtime of 61000 gives 60000 ms to
				// format.
				long elapsedMillis=SystemClock.elapsedRealtime()-chronometer.getBase();
				chronometer.setText(Utils.formatTime(elapsedMillis));
			}
		});
	}
	
	private void addAdView() {
		if(AdsUtils.adsEnabled()){
			LinearLayout bannerLayout=findViewById(R.id.linear_layout_banner_container);
			AdsUtils.setupAdView(getActivity(), bannerLayout);
		}
	}
	
	private void setupSapphiresAndPointsViews() {
		AutoResizeTextView sapphiresCountView=findViewById(R.id.textView_main_game_sapphires_count);
		AutoResizeTextView pointsView=findViewById(R.id.textView_main_game_points);
		FontsManager.setFontToTextView(FontsManager.FontName.PIRULEN_REGULAR, sapphiresCountView);
		FontsManager.setFontToTextView(FontsManager.FontName.PIRULEN_REGULAR, pointsView);
		// Sets an 8sp floor, converted to pixels, so the auto-resizing counters never shrink below
		// it.
		sapphiresCountView.setMinTextSize(DisplayUtils.spToPx(8));
		pointsView.setMinTextSize(DisplayUtils.spToPx(8));
	}
	
	/**
	 * Each tap changes the zoom by a quarter step, so a zoom of 1.0 becomes 1.25 or 0.75; any
	 * limit is left to PyramidView.zoom.
	 */
	private void setupZoomControls() {
		ImageButton buttonZoomOut=findViewById(R.id.imageButton_main_game_zoom_out);
		ImageButton buttonZoomIn=findViewById(R.id.imageButton_main_game_zoom_in);
		buttonZoomOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomPyramidViewByPercent(-0.25F);
			}
		});
		
		buttonZoomIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomPyramidViewByPercent(0.25F);
			}
		});
	}
	
	private void zoomPyramidViewByPercent(float amountToAddToZoom) {
		if(pyramidView!=null){
			float currentZoom=pyramidView.getZoom();
			float newZoom=currentZoom+amountToAddToZoom;
			pyramidView.zoom(newZoom);
		}
	}

	/**
	 * Keypad input edits the selected cell's number as decimal text, one digit at a time.
	 */
	private void initializeKeyboard() {
		mKeyboardContainer=findViewById(R.id.main_game_keyboard_container);
		NumbersKeyboardView numbersKeyboardView=findViewById(R.id.keyboardview);
		numbersKeyboardView.setNumbersKeyboardActionListener(new NumbersKeyboardActionListener() {
			@Override
			public void onNumberClicked(char number) {
				if(mEditingCell!=null){
					Integer cellValue=mEditingCell.getValue();
					// An empty cell starts from "", so typing 7 gives "7"; a cell holding 12
					// followed by 3 gives "123", which becomes 123.
					String finalValue=cellValue!=null?String.valueOf(cellValue):"";
					try{
						// A number too large for an int makes Integer.valueOf throw, which is
						// caught below; the cell keeps its old value.
						mEditingCell.setValue(Integer.valueOf(finalValue+number));
						pyramidView.refreshCell(mEditingCell);
						// The auto-confirm countdown runs only while every cell is filled, and
						// each key press restarts it.
						if(game.hasEmptyCells()){
							stopAutoOkClickDelay();
						}else{
							startAutoOkClickDelay();
						}
					}catch(NumberFormatException e){
						Utils.toast(getActivity(), getActivity().getString(R.string.main_game_entered_big_number));
					}
				}else{
					onCellNotSelected();
				}
			}

			@Override
			public void onOkButtonClicked() {
				if(mEditingCell!=null){
					onButtonOkClicked();
				}else{
					onCellNotSelected();
				}
			}

			@Override
			public void onDeleteButtonClicked() {
				// Removes the last digit: 123 becomes 12, and a single digit such as 5 leaves "",
				// so the cell is emptied to null. An already empty cell is left as it is.
				if(mEditingCell!=null){
					Integer cellValue=mEditingCell.getValue();
					String finalValue=cellValue!=null?String.valueOf(cellValue):"";
					if(!TextUtils.isEmpty(finalValue)){
						finalValue=finalValue.substring(0, finalValue.length()-1);
						if(TextUtils.isEmpty(finalValue)){
							mEditingCell.setValue(null);
						}else{
							mEditingCell.setValue(Integer.valueOf(finalValue));
						}
					}
					pyramidView.refreshCell(mEditingCell);
					if(game.hasEmptyCells()){
						stopAutoOkClickDelay();
					}else{
						startAutoOkClickDelay();
					}
				}else{
					onCellNotSelected();
				}
			}
			
			private void onCellNotSelected() {
				Utils.toast(getActivity(), getActivity().getString(R.string.key_pressed_cell_not_selected_message));
			}
		});
	}
	
	/**
	 * Any earlier pending confirm is cancelled first, so at most one is queued and the 3 s window
	 * restarts on each key press.
	 */
	private void startAutoOkClickDelay() {
		stopAutoOkClickDelay();
		autoOkClickHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onButtonOkClicked();
			}
		}, AUTO_OK_DELAY);
	}

	private void stopAutoOkClickDelay() {
		autoOkClickHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The global layout listener fires after every layout pass, such as after a zoom, and scrolls
	 * so the most recently selected cell stays in view.
	 */
	private void configurePyramidViews() {
		pyramidView=findViewById(R.id.main_pyramid_view);
		pyramidView.setOnPyramidCellViewClickListener(this);
		pyramidView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				List<PyramidCell> selectedCells = pyramidView.getSelectedCells();
				if(!selectedCells.isEmpty()){
					PyramidCell lastSelectedCell=selectedCells.get(selectedCells.size()-1);
					if(lastSelectedCell!=null){
						makePyramidCellVisible(lastSelectedCell);
					}
				}
			}
		});
	}
	
	private void makePyramidCellVisible(PyramidCell pyramidCell) {
		PyramidCellView cellView = pyramidView.getCellView(pyramidCell);
		if(cellView!=null){
			makeCellViewVisibleInView(cellView);
		}
	}
	
	/**
	 * Scrolls the two-way scroll view just enough to show the cell plus a margin of a third of its
	 * width horizontally and half its height vertically. The work is posted so that sizes and
	 * positions are read after layout has finished.
	 */
	private void makeCellViewVisibleInView(final View cellView) {
		final TwoDScrollView scrollView=findViewById(R.id.main_two_dimensions_scrollView);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				int cellViewHeight=cellView.getHeight();
				int cellViewWidth=cellView.getWidth();
				int cellViewPositionTop=Utils.getRelativeTopToView(cellView, scrollView);
				int cellViewPositionLeft=Utils.getRelativeLeftToView(cellView, scrollView);
				int cellPositionBottom=cellViewPositionTop+cellViewHeight;
				int cellPositionRight=cellViewPositionLeft+cellViewWidth;
				int maxMarginOnHorizontal=cellViewWidth/3;
				int maxMarginOnVertical=cellViewHeight/2;
				int cellPositionBottomWithMarginVisible=cellPositionBottom+maxMarginOnVertical;
				int cellPositionRightWithMarginVisible=cellPositionRight+maxMarginOnHorizontal;
				int scrollViewHeight=scrollView.getHeight();
				int scrollViewWidth=scrollView.getWidth();
				int scrollViewPositionY=scrollView.getScrollY();
				int scrollViewPositionX=scrollView.getScrollX();
				int allowedViewBottom=scrollViewPositionY+scrollViewHeight;
				int allowedViewRight=scrollViewPositionX+scrollViewWidth;
				int moveViewY=0,moveViewX=0;
				// The right and bottom edges are checked first, so when the cell plus margins is
				// larger than the viewport, that side wins. Example: a cell 90 wide at left 500
				// with scrollX 0 and a width of 400 gives 500+90+30=620, so the view moves right
				// by 220.
				if(cellPositionRightWithMarginVisible>allowedViewRight){
					moveViewX=cellPositionRightWithMarginVisible-allowedViewRight;
				}else{
					int cellPositionLeftWithMarginVisible=cellViewPositionLeft-maxMarginOnHorizontal;
					if(cellPositionLeftWithMarginVisible<scrollViewPositionX){
						// A negative move scrolls left. Example: with scrollX 200, cell left 150
						// and margin 30, the margin edge is at 120, so the view moves by -80.
						moveViewX=-(scrollViewPositionX-cellPositionLeftWithMarginVisible);
					}
				}
				if(cellPositionBottomWithMarginVisible>allowedViewBottom){
					moveViewY=cellPositionBottomWithMarginVisible-allowedViewBottom;
				}else{
					int cellPositionTopWithMarginVisible=cellViewPositionTop-maxMarginOnVertical;
					if(cellPositionTopWithMarginVisible<scrollViewPositionY){
						moveViewY=-(scrollViewPositionY-cellPositionTopWithMarginVisible);
					}
				}
				// When the cell is already fully visible, no scroll is issued.
				if(moveViewX!=0 || moveViewY!=0){
					scrollView.smoothScrollBy(moveViewX, moveViewY);
				}
			}
		});
	}

	/**
	 * Centers the content only horizontally; the vertical scroll position is left as it is.
	 */
	private void centerPyramid() {
		TwoDScrollView scrollView=findViewById(R.id.main_two_dimensions_scrollView);
		scrollView.centerContentHorizontally();
	}

	/**
	 * Clears any earlier win summary, starts the new game, and only then fits the labels, keyboard
	 * and buttons to its mode and configuration.
	 */
	private void createPyramidGame(GameMode gameMode,GameDifficulty gameDifficulty) {
		game=new PyramidGame(getActivity(),gameMode, gameDifficulty);
		mFinishedGameResult=null;
		beginNewGame();
		prepareGameView();
	}

	private void prepareGameView() {
		showModeAndDifficulty(game.getGameMode(), game.getGameDifficulty());
		prepareViewsForMode(game.getGameMode());
		configureOptionsForConfiguration(game.getGameConfiguration());
	}
	
	private void showModeAndDifficulty(GameMode gameMode, GameDifficulty gameDifficulty) {
		
		TextView modeNameView=findViewById(R.id.textView_main_game_mode_name);
		TextView levelView=findViewById(R.id.textView_main_game_level);
		FontsManager.setFontToTextView(FontsManager.FontName.LITHOS_PRO_BOLD, modeNameView);
		FontsManager.setFontToTextView(FontsManager.FontName.UPC_LIGHT, levelView);
		levelView.setTextSize(22);
		levelView.setIncludeFontPadding(false);
		
		// Some modes show their title inside a format string; the others show the bare title.
		if(gameMode.showModePrefixInTitle()){
			String modeTitleFormat=getActivity().getString(R.string.game_mode_name_format, getActivity().getText(gameMode.getTitleResId()));
			modeNameView.setText(modeTitleFormat);
		}else{
			modeNameView.setText(getActivity().getText(gameMode.getTitleResId()));
		}
		levelView.setText(getActivity().getString(gameDifficulty.getTitleResId()));
	}
	
	/**
	 * Shows or hides the clear and hint buttons according to the game's configuration.
	 */
	private void configureOptionsForConfiguration(GameConfiguration gameConfiguration) {
		if(gameConfiguration.isClearCellsSupported()){
			buttonClearGame.setVisibility(View.VISIBLE);
		}else{
			buttonClearGame.setVisibility(View.GONE);
		}
		if(gameConfiguration.canSpendInHints()){
			buttonUseHint.setVisibility(View.VISIBLE);
		}else{
			buttonUseHint.setVisibility(View.GONE);
		}
	}

	/**
	 * DISORDERED mode is played by swapping cells, so the keypad is hidden and a twister GIF is
	 * shown. Its animation restarts itself from onAnimationEnd, which loops it.
	 */
	private void prepareViewsForMode(GameMode gameMode) {
		final GifImageView twisterGif=findViewById(R.id.gifView_twister);
		if(gameMode==GameMode.DISORDERED){
			mKeyboardContainer.setVisibility(View.GONE);
			twisterGif.setImageResource(R.drawable.tornado_op);
			twisterAnimation=AnimationUtils.loadAnimation(getActivity(), R.anim.twister_animation);
			twisterAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					twisterGif.startAnimation(twisterAnimation);
				}
			});
			twisterGif.setVisibility(View.VISIBLE);
			twisterGif.startAnimation(twisterAnimation);
		}else{
			mKeyboardContainer.setVisibility(View.VISIBLE);
			// The listener is removed before cancel, so the end callback cannot start the loop
			// again.
			if(twisterAnimation!=null){
				twisterAnimation.setAnimationListener(null);
				twisterAnimation.cancel();
			}
			twisterGif.clearAnimation();
			twisterGif.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Generates a fresh puzzle and starts it, which starts the chronometer and saves the game.
	 * When the mode's help is shown for the first time, the game is paused right away and resumed
	 * when the help is dismissed.
	 */
	private void beginNewGame() {
		refreshViews();
		game.newGame();
		startGame();
		showPyramidGame();
		boolean showingHelp=GameHelpsHelper.showModeHelpIfNotSeen(getActivity(), game.getGameMode(), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resumeGame();
			}
		});
		if(showingHelp){
			pauseGame();
		}
	}
	
	/**
	 * Hands the game to the pyramid view, lays it out, centers it and starts the automatic-hint
	 * countdown.
	 */
	private void showPyramidGame() {
		pyramidView.setGame(game);
		pyramidView.prepare();
		centerPyramid();
		showAutomaticHintIfAllowed();
	}

	@Override
	public void onPyramidCellViewClicked(PyramidCell pyramidCell, PyramidCellView cellView) {
		if(pyramidCell.isStatic()){
			Utils.toast(getActivity(), getActivity().getString(R.string.cell_not_modifiable_message));
		}else{
			if(isCellSelected(pyramidCell)){
				handleDeselectedCellInMode(pyramidCell,game.getGameMode());
			}else{
				handleSelectedCellInMode(pyramidCell,game.getGameMode());
			}
		}
	}
	
	
	private boolean isCellSelected(PyramidCell pyramidCell) {
		return pyramidView.getSelectedCells().contains(pyramidCell);
	}

	/**
	 * In DISORDERED mode, taps collect cells until there are two, and then those two cells are
	 * swapped. Selection stays off during the animation so a third tap cannot join; when the
	 * animation ends, selection is cleared and turned back on, and the swap counts as a step. In
	 * other modes the tap starts editing that cell.
	 */
	private void handleSelectedCellInMode(PyramidCell pyramidCell,GameMode gameMode) {
		if(gameMode==GameMode.DISORDERED){
			if(pyramidView!=null){
				pyramidView.addSelectedCell(pyramidCell);
				List<PyramidCell> selectedCells = pyramidView.getSelectedCells();
				if(selectedCells.size()==2){
					pyramidView.setCellSelectionEnabled(false);
					swapCells(selectedCells.get(0), selectedCells.get(1), new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							pyramidView.setCellSelectionEnabled(true);
							pyramidView.clearSelectedCells();
							onGameStepDone();
						}
					});
				}
			}
		}else{
			editPyramidCellValue(pyramidCell);
		}
	}
	
	/**
	 * Animates bitmap copies of both cells' contents across each other while the real contents are
	 * hidden, and swaps the values when the animation ends. Only the first animation has a
	 * listener; both run for 800 ms, so they finish together.
	 */
	private void swapCells(final PyramidCell firstPyramidCell,final PyramidCell secondPyramidCell,final AnimationListener animationListener) {
		final View firstCellContentView=pyramidView.getCellView(firstPyramidCell).getContentView();
		final View secondCellContentView=pyramidView.getCellView(secondPyramidCell).getContentView();
		final View firstCellRepresentation=createCellContentViewRepresentation(firstCellContentView);
		final View secondCellRepresentation=createCellContentViewRepresentation(secondCellContentView);
		pyramidView.addView(firstCellRepresentation);
		pyramidView.addView(secondCellRepresentation);
		int startingCellLocation[]=new int[2];
		firstCellContentView.getLocationOnScreen(startingCellLocation);
		int targetCellLocation[]=new int[2];
		secondCellContentView.getLocationOnScreen(targetCellLocation);
		// Offsets are fractions of the view's own size because the animation is RELATIVE_TO_SELF.
		// A target 240 px to the right with a width of 80 gives 3.0.
		float deltaX=((float)targetCellLocation[0]-startingCellLocation[0])/firstCellContentView.getWidth();
		float deltaY=((float)targetCellLocation[1]-startingCellLocation[1])/firstCellContentView.getHeight();
		TranslateAnimation firstCellAnimation = createTranslateAnimation(deltaX,deltaY,800);
		// The second copy reuses the same fractions with opposite signs, which covers the same
		// pixel distance when both cells are the same size.
		TranslateAnimation secondCellAnimation = createTranslateAnimation(-deltaX,-deltaY,800);
		firstCellAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				firstCellContentView.setVisibility(View.GONE);
				secondCellContentView.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				interchangeCellsValues(firstPyramidCell,secondPyramidCell);
				firstCellContentView.setVisibility(View.VISIBLE);
				secondCellContentView.setVisibility(View.VISIBLE);
				// The copies are removed on a later post rather than inside the animation callback
				// that is still running.
				pyramidView.post(new Runnable() {
					@Override
					public void run() {
						pyramidView.removeView(firstCellRepresentation);
						pyramidView.removeView(secondCellRepresentation);
					}
				});
				animationListener.onAnimationEnd(animation);
			}
		});
		firstCellRepresentation.startAnimation(firstCellAnimation);
		secondCellRepresentation.startAnimation(secondCellAnimation);
	}

	/**
	 * Builds an image copy of a cell's content, sized and placed over the original inside the
	 * pyramid view. Padding is subtracted because the margins are applied inside the pyramid
	 * view's padding.
	 */
	private View createCellContentViewRepresentation(View cellContentView) {
		int paddingLeft=pyramidView.getPaddingLeft();
		int paddingTop=pyramidView.getPaddingTop();
		int cellRelativeTop=Utils.getRelativeTopToView(cellContentView, pyramidView)-paddingTop;
		int cellRelativeLeft=Utils.getRelativeLeftToView(cellContentView, pyramidView)-paddingLeft;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellContentView.getWidth(),cellContentView.getHeight());
		layoutParams.setMargins(cellRelativeLeft, cellRelativeTop, 0, 0);
		RoundedImageView roundedImageView = new RoundedImageView(getActivity());
		roundedImageView.setRadius(DisplayUtils.dpToPx(5));
		roundedImageView.setLayoutParams(layoutParams);
		roundedImageView.setImageBitmap(ImageUtils.convertToBitmap(cellContentView));
		return roundedImageView;
	}

	/**
	 * Moves from the view's own position to deltaX, deltaY in units of its own size, slowing down
	 * toward the end.
	 */
	private TranslateAnimation createTranslateAnimation(float deltaX,float deltaY,long duration) {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0, Animation.RELATIVE_TO_SELF,deltaX, Animation.RELATIVE_TO_SELF,0, Animation.RELATIVE_TO_SELF,deltaY);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	private void interchangeCellsValues(PyramidCell firstPyramidCell,PyramidCell secondPyramidCell) {
		// Stores the first value before overwriting it, so the two values can be exchanged without
		// a temporary cell.
		int oldValueFirstCell=firstPyramidCell.getValue();
		firstPyramidCell.setValue(secondPyramidCell.getValue());
		secondPyramidCell.setValue(oldValueFirstCell);
		pyramidView.refreshCell(firstPyramidCell);
		pyramidView.refreshCell(secondPyramidCell);
	}

	/**
	 * Deselecting in DISORDERED mode drops the cell from the pending pair; in other modes it ends
	 * editing without counting a step.
	 */
	private void handleDeselectedCellInMode(PyramidCell pyramidCell,GameMode gameMode) {
		if(gameMode==GameMode.DISORDERED){
			if(pyramidView!=null){
				pyramidView.removeSelectedCell(pyramidCell);
			}
		}else{
			cancelEditingCellValue();
		}
	}

	/**
	 * Moving from one edited cell to another counts as a completed step for the earlier cell,
	 * which is saved and checked before the selection moves.
	 */
	private void editPyramidCellValue(PyramidCell pyramidCell) {
		if(mEditingCell!=null){
			onGameStepDone();
		}
		mEditingCell=pyramidCell;
		if(pyramidView!=null){
			pyramidView.setSelectedCell(pyramidCell);
		}
		makePyramidCellVisible(pyramidCell);
	}
	
	/**
	 * Clears shown suggestions and any pending hint, then schedules a new one only if the
	 * configuration allows automatic hints.
	 */
	private void showAutomaticHintIfAllowed() {
		clearShowedHints();
		GameConfiguration gameConfiguration = game.getGameConfiguration();
		if(gameConfiguration.areAutomaticHintsAllowed()){
			hintsShowerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showHint();
				}
			}, SUGGESTIONS_DELAY);
		}
	}
	
	private void clearShowedHints() {
		hintsShowerHandler.removeCallbacksAndMessages(null);
		pyramidView.clearSuggestedCells();
	}

	/**
	 * Returns true only when an edit was actually cancelled; onBackPressed relies on this to
	 * decide whether back did anything.
	 */
	private boolean cancelEditingCellValue() {
		if(mEditingCell!=null){
			mEditingCell=null;
			if(pyramidView!=null){
				pyramidView.clearSelectedCells();
			}
			return true;
		}
		return false;
	}

	/**
	 * Asks the game for its next possible step and marks those cells as suggestions, scrolling to
	 * the first one. An empty or null result sets an empty list, which clears the marks. It
	 * returns true only when at least one cell was suggested, and callers charge for a hint only
	 * in that case.
	 */
	private boolean showHint() {
		boolean hintShown=false;
		if(game!=null){
			List<PyramidCell> suggestedCells=new ArrayList<PyramidCell>();
			List<PyramidCell> nextPossibleStepCells = game.getNextPossibleStep();
			if(nextPossibleStepCells!=null && !nextPossibleStepCells.isEmpty()){
				suggestedCells.addAll(nextPossibleStepCells);
				makePyramidCellVisible(nextPossibleStepCells.get(0));
				hintShown=true;
			}
			pyramidView.setSuggestedCells(suggestedCells);
		}
		return hintShown;
	}
	
	/**
	 * Runs the game's correction before asking the view to mark the wrong cells.
	 */
	private void showIncorrectCells() {
		game.performCorrection();
		pyramidView.showWrongCells();
	}

	private void clearCurrentGame() {
		game=null;
		mFinishedGameResult=null;
		pyramidView.setGame(null);
	}
	
	/**
	 * Adds a 200dp sapphire animation centered over the content. When it ends, the view is removed
	 * on a later post and the finish dialog follows.
	 */
	private void startGameWonAnimation() {
		int sapphireWonViewSize=DisplayUtils.dpToPx(200);
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(sapphireWonViewSize, sapphireWonViewSize);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		final RelativeLayout mainContentLayout=findViewById(R.id.relativeLayout_main_game_main_content);
		final SapphireWonView sapphireWonView=new SapphireWonView(getActivity());
		sapphireWonView.setVisibility(View.GONE);
		sapphireWonView.setLayoutParams(layoutParams);
		sapphireWonView.setSapphireWonAnimationListener(new SapphireWonView.SapphireWonAnimationListener() {
			@Override
			public void onSapphireWonAnimationStart() {
			}
			
			@Override
			public void onSapphireWonAnimationFinished() {
				mainContentLayout.post(new Runnable() {
					@Override
					public void run() {
						mainContentLayout.removeView(sapphireWonView);
					}
				});
				onGameWonAnimationFinished();
			}
		});
		mainContentLayout.addView(sapphireWonView);
		sapphireWonView.animateSapphireWon();
	}
	
	@Override
	public void onPause() {
		pauseGameWithMenu();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopAutoOkClickDelay();
		hintsShowerHandler.removeCallbacksAndMessages(null);
	}
	
	private void onGameWonAnimationFinished() {
		refreshViews();
		showGameFinishedView();
	}
	
	/**
	 * Appends the formatted time only when it is positive, and both ways of closing the alert
	 * continue to the finish dialog.
	 */
	private void showBestTimeGot(long gameFinishedTime) {
		String message="Has consegido el mejor tiempo!";
		if(gameFinishedTime>0){
			String timeString=Utils.formatTime(gameFinishedTime);
			message+=" "+timeString;
		}
		Utils.alert(getActivity(), "Felicidades!", message, getActivity().getString(android.R.string.ok),new OnAlertMessageClickListener() {
			@Override
			public void onAlertMessageClosed() {
				showGameFinishedView();
			}
		},new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showGameFinishedView();
			}
		});
	}

	/**
	 * Requires mFinishedGameResult to have been set by onGameFinishedSuccessfully. Sapphires and
	 * points missing from it fall back to the difficulty's rewards.
	 */
	private void showGameFinishedView() {
		Activity activity=getActivity();
		int sapphires=mFinishedGameResult.optInt("sapphires", game.getGameDifficulty().getSapphiresToEarn());
		long points=mFinishedGameResult.optLong("points", game.getGameDifficulty().getPointsToEarn());
		String message="";
		// The record line is added only when isBestTime is set and the elapsed time is positive.
		if(mFinishedGameResult.optBoolean("isBestTime", false)){
			long gameTime=mFinishedGameResult.optLong("elapsedTime", 0);
			if(gameTime>0){
				message+=getString(R.string.new_record)+"\n"+Utils.formatTime(gameTime)+"\n\n";
			}
		}
		// The plural form is chosen by the sapphire count; the count and the points fill the
		// message.
		message+=activity.getResources().getQuantityString(R.plurals.main_game_finished_game_dialog_message, sapphires, sapphires,points);
		ThreeOptionsDialog finishedDialog=new ThreeOptionsDialog(getActivity(), activity.getString(R.string.main_game_finished_game_dialog_title),message,activity.getString(R.string.option_play_again), activity.getString(R.string.pause_menu_option_change_mode), activity.getString(R.string.option_exit),new OnDialogReplyListener() {
			@Override
			public void onDialogReplied(int reply) {
				switch (reply) {
					case 1:{ //Play again
						// When the marketing dialog is shown, the new game starts at once;
						// otherwise an interstitial is shown first.
						if(DialogsHelper.showMarketingDialogIfNeeded(getActivity())){
							beginNewGame();
						}else{
							showPubliForNewGame();
						}
					}break;
					case 2:{ //Change mode
						// A new game is begun before the mode request, so if the user cancels the
						// mode choice, that new game is resumed.
						beginNewGame();
						onChangeModeOptionSelected();
					}break;
					default:{ //Exit
						onExitOptionSelected();
					}break;
				}
			}
		});
		finishedDialog.show();
	}
	
	/**
	 * Clears the editing and hint state before telling the owner to exit.
	 */
	private void closeMainGame() {
		cancelEditingCellValue();
		clearShowedHints();
		if(mainGameControllerListener!=null){
			mainGameControllerListener.onExitGameRequested();
		}
	}
	
	private void updateSapphiresCountViews() {
		AutoResizeTextView textViewSapphiresCount=findViewById(R.id.textView_main_game_sapphires_count);
		textViewSapphiresCount.setText(String.valueOf(SapphiresManager.getSapphires()));
	}
	
	private void updatePointsViews() {
		AutoResizeTextView textViewPoints=findViewById(R.id.textView_main_game_points);
		textViewPoints.setText(String.valueOf(SapphirePyramid.getPoints()));
	}
	
	/**
	 * The saved copy is removed so a solved game is not offered for continuation. The win
	 * animation starts after 250 ms.
	 */
	private void onGameFinishedSuccessfully() {
		mChronometer.stop();
		removeSavedGame();
		mFinishedGameResult=GameManager.getInstance(getActivity()).onGameFinished(game);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startGameWonAnimation();
			}
		}, 250);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_pause:
				onPauseButtonClicked();
				break;
			case R.id.button_show_hint:
				onUseHintButtonClicked();
				break;
			case R.id.button_clear_game:
				onClearGameButtonClicked();
				break;
			case R.id.button_correct:
				onCorrectGameButtonClicked();
				break;
			default:
				break;
		}
	}

	private void onButtonOkClicked() {
		cancelEditingCellValue();
		onGameStepDone();
	}

	/**
	 * Cancels the auto-confirm, saves, clears the selection and checks for a win. In CLASSIC mode,
	 * a full board that still has errors shows a toast with the error count. When the game is not
	 * finished, the hint countdown starts again.
	 */
	private void onGameStepDone() {
		stopAutoOkClickDelay();
		saveCurrentGame();
		pyramidView.clearSelectedCells(); 
		boolean gameFinished=false;
		if(game!=null){
			gameFinished=finishGameIfSolved();
			if(!gameFinished){
				if(game.containsErrors() && game.getGameMode()==GameMode.CLASSIC && !game.hasEmptyCells()){
					List<PyramidCell> wrongCells=game.getWrongFilledCells();
					String message;
					int errorsCount=wrongCells.size();
					if(errorsCount==1){
						message=getActivity().getString(R.string.one_wrong_number_alert_message);
					}else{
						message=getActivity().getString(R.string.many_wrong_number_alert_message,errorsCount);
					}
					Utils.toast(getActivity(), message);
				}
			}
		}
		if(!gameFinished){
			showAutomaticHintIfAllowed();
		}
	}

	/**
	 * If a saved game exists, the player must confirm first: yes shows an interstitial and then
	 * starts a new game, no resumes the current one. Without a saved game, a new game begins
	 * directly.
	 */
	private void onNewGameButtonClicked() {
		cancelEditingCellValue();
		GameSaver gameSaver=GameSaver.withContext(getActivity());
		if(gameSaver.existsSavedGame()){
			String question=getActivity().getString(R.string.dialog_start_new_game_confirmation_message);
			QuestionDialog dialog=new QuestionDialog(getActivity(), question, null,new OnQuestionReplyListener() {
				@Override
				public void onQuestionReplied(boolean reply) {
					if(reply){
						showPubliForNewGame();
					}else{
						resumeGame();
					}
				}
			});
			dialog.show();
		}else{
			beginNewGame();
		}
	}
	
	/**
	 * The game is paused while the confirmation is open and resumed whatever the answer.
	 */
	private void onClearGameButtonClicked() {
		cancelEditingCellValue();
		if(game!=null){
			pauseGame();
			String question=getActivity().getString(R.string.dialog_clear_all_cells_confirmation_message);
			QuestionDialog dialog=new QuestionDialog(getActivity(), question, null,new OnQuestionReplyListener() {
				@Override
				public void onQuestionReplied(boolean reply) {
					resumeGame();
					if(reply){
						// The achievement is checked before the cells are cleared, so it sees the
						// board as it was.
						GameManager.getInstance(getActivity()).checkAreYouCrazyAchievement(game);
						// Only non-static cells are emptied; the change is saved and the hint
						// countdown restarts.
						game.clearNotStaticCells();
						saveCurrentGame();
						pyramidView.refreshCells();
						showAutomaticHintIfAllowed();
					}
				}
			});
			dialog.show();
		}
	}

	private void onPauseButtonClicked() {
		pauseGameWithMenu();
	}
	
	private void onShowHelpButtonClicked() {
		showHelp();
	}
	
	private void showHelp() {
		GameHelpsHelper.showModeHelp(getActivity(), game.getGameMode(), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resumeGame();
			}
		});
	}

	private void onUseHintButtonClicked() {
		showConfirmationToUseHint();
	}
	
	/**
	 * Keeps the game paused while the player chooses to pay for a hint with sapphires or with a
	 * rewarded video. Cancelling the dialog resumes the game.
	 */
	private void showConfirmationToUseHint() {
		pauseGame();
		final int neededSapphires = BuysHelper.getNeededSapphiresCountToUseHint();
		String[] options=new String[]{getActivity().getResources().getQuantityString(R.plurals.option_use_x_sapphires, neededSapphires, neededSapphires), getActivity().getString(R.string.option_see_rewarded_video)};
		
		OptionsDialog.Builder builder = new OptionsDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.main_game_hint_use_confirmation_title));
		builder.setMessage(getActivity().getString(R.string.main_game_hint_use_confirmation_message));
		builder.addOptions(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:{ //Using sapphires
						// Sapphires are taken only when showHint finds a step; if there is none,
						// the game resumes at no cost.
						if(SapphiresManager.canConsumeSapphires(neededSapphires)){
							resumeGame();
							if(showHint()){
								SapphiresManager.consumeSapphires(neededSapphires);
								updateSapphiresCountViews();
								GameManager.getInstance(getActivity()).onHintUsed();
							}
						}else{
							showNotEnoughSapphiresToUseHintMessage();
						}
					}break;
					case 1:{ //Rewarded video
						showRewardedVideoForUseHint();
					}break;
					case 2:{ //Cancelled
						resumeGame();
					}break;
				}
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});
		builder.show();
	}
	
	/**
	 * Shows a loading view until the ad opens or fails, leaving the game paused in the meantime.
	 */
	private void showRewardedVideoForUseHint() {
		final SimpleLoadingView loadingView=new SimpleLoadingView(getActivity());
		loadingView.show();
		RewardedVideoManager.preloadRewardedVideo(getActivity(), new SimpleRewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdLoaded() {
				RewardedVideoManager.showRewardedVideoIfPossible(new SimpleRewardedVideoAdListener() {
					// Set when the reward is granted, when the video completes, or when the user
					// leaves the app from the ad. It is read when the ad closes to decide whether
					// to show a hint.
					boolean videoSeen=false;
					@Override
					public void onRewardedVideoAdOpened() {
						loadingView.dismiss();
					}
					@Override
					public void onRewardedVideoAdLeftApplication() {
						videoSeen=true;
						SPLog.d("RewardedVideo ad leftApp");
					}
					@Override
					public void onRewardedVideoAdClosed() {
						resumeGame();
						SPLog.d("RewardedVideo ad closed");
						// The game resumes on close whatever happened, but a hint is shown only if
						// the video counted as seen.
						if(videoSeen){
							if(showHint()){
								GameManager.getInstance(getActivity()).onHintUsed();
							}
						}
					}
					@Override
					public void onRewarded(RewardItem reward) {
						SPLog.d("RewardedVideo rewarded");
						videoSeen=true;
					}
					@Override
					public void onRewardedVideoCompleted() {
						videoSeen=true;
					}
				});
			}
			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode) {
				loadingView.dismiss();
				String title=getActivity().getString(R.string.dialog_title_cannot_load_rewarded_video);
				String message=getActivity().getString(R.string.dialog_message_cannot_load_rewaded_video);
				Utils.alert(getActivity(), title, message,getActivity().getString(android.R.string.ok), new OnAlertMessageClickListener() {
					@Override
					public void onAlertMessageClosed() {
						resumeGame();
					}
				}, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						resumeGame();
					}
				});
			}
		});
	}

	/**
	 * Both closing paths of the alert resume the game that was paused for the hint dialog.
	 */
	private void showNotEnoughSapphiresToUseHintMessage(){
		String title=getActivity().getString(R.string.main_game_hint_use_not_enough_title);
		String message=getActivity().getString(R.string.main_game_hint_use_not_enough_message);
		Utils.alert(getActivity(), title, message,getActivity().getString(android.R.string.ok), new OnAlertMessageClickListener() {
			@Override
			public void onAlertMessageClosed() {
				resumeGame();
			}
		}, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});
	}
	
	/**
	 * Checks the balance before pausing; each branch pauses the game itself.
	 */
	private void onCorrectGameButtonClicked() {
		if(SapphiresManager.canConsumeSapphires(BuysHelper.getNeededSapphiresCountToShowWrongCells())){
			showConfirmationToShowWrongCells();
		}else{
			showNotEnoughSapphiresToShowWrongCells();
		}
	}
	
	private void showConfirmationToShowWrongCells(){
		pauseGame();
		final int neededSapphiresCount = BuysHelper.getNeededSapphiresCountToShowWrongCells();
		String title=getActivity().getString(R.string.main_game_show_wrong_cells_confirmation_title);
		String message=getActivity().getString(R.string.main_game_show_wrong_cells_confirmation_message,neededSapphiresCount);
		String cancelOption=getActivity().getString(android.R.string.cancel);
		String useOption=getActivity().getResources().getQuantityString(R.plurals.option_use_x_sapphires, neededSapphiresCount, neededSapphiresCount);
		QuestionDialog dialog=new QuestionDialog(getActivity(), title, message, useOption, cancelOption,new OnQuestionReplyListener() {
			@Override
			public void onQuestionReplied(boolean reply) {
				// The game resumes first, and then, on yes, the sapphires are spent and the wrong
				// cells are marked.
				resumeGame();
				if(reply){
					SapphiresManager.consumeSapphires(neededSapphiresCount);
					updateSapphiresCountViews();
					GameManager.getInstance(getActivity()).onCorrectionUsed();
					showIncorrectCells();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Shows the required sapphire count and resumes the game however the alert is closed.
	 */
	private void showNotEnoughSapphiresToShowWrongCells(){
		pauseGame();
		int neededSapphiresCount = BuysHelper.getNeededSapphiresCountToShowWrongCells();
		String title=getActivity().getString(R.string.main_game_show_wrong_cells_not_enough_message);
		String message=getActivity().getString(R.string.main_game_show_wrong_cells_confirmation_message,neededSapphiresCount);
		Utils.alert(getActivity(), title, message,getActivity().getString(android.R.string.ok), new OnAlertMessageClickListener() {
			@Override
			public void onAlertMessageClosed() {
				resumeGame();
			}
		}, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				resumeGame();
			}
		});
	}
	
	private void removeSavedGame() {
		GameSaver gameSaver=GameSaver.withContext(getActivity());
		gameSaver.removeSavedGame();
	}
	
	private void saveCurrentGame() {
		if(game!=null){
			GameSaver gameSaver=GameSaver.withContext(getActivity());
			gameSaver.saveGame(game);
		}
	}

	public MainGameControllerListener getMainGameControllerListener() {
		return mainGameControllerListener;
	}
	public void setMainGameControllerListener(MainGameControllerListener mainGameControllerListener) {
		this.mainGameControllerListener = mainGameControllerListener;
	}

	@Override
	public boolean onBackPressed() {
		if(cancelEditingCellValue()){
			return true;
		}
		pauseGameWithMenu();
		return true;
	}
	
	/**
	 * Always returns true after building and starting the game.
	 */
	public boolean createNewGame(GameMode gameMode, GameDifficulty gameDifficulty) {
		createPyramidGame(gameMode, gameDifficulty);
		return true;
	}
	
	/**
	 * Reuses the game already in memory, or else loads the saved one. It returns false when
	 * neither exists. startGame does nothing to a game that is already in progress.
	 */
	public boolean continueSavedGame() {
		if(game==null){
			PyramidGame loadedGame=GameSaver.withContext(getActivity()).loadGame();
			if(loadedGame!=null){
				game=loadedGame;
				mFinishedGameResult=null;
			}
		}
		if(game!=null){
			onPrepareForPlayGame();
			startGame();
			return true;
		}
		return false;
	}
	
	private void onPrepareForPlayGame() {
		showPyramidGame();
		prepareGameView();
	}

	public void refreshViews() {
		updateSapphiresCountViews();
		updatePointsViews();
	}

	/**
	 * Built once and cached; the order here must match the indices handled in showPauseMenu.
	 */
	private void initializePauseMenuOptions() {
		List<String> options=new ArrayList<String>();
		options.add(getActivity().getString(R.string.pause_menu_option_continue));
		options.add(getActivity().getString(R.string.pause_menu_option_new_game));
		options.add(getActivity().getString(R.string.pause_menu_option_change_mode));
		options.add(getActivity().getString(R.string.pause_menu_option_help));
		options.add(getActivity().getString(R.string.pause_menu_option_exit_game));
		pauseMenuOptions=options.toArray(new String[options.size()]);
	}
	
	/**
	 * Acts only on an in-progress game, stopping the clock and saving it. The return value tells
	 * pauseGameWithMenu whether to open the menu, so nested dialogs do not stack menus.
	 */
	private boolean pauseGame() {
		if(game!=null && game.getCurrentStatus()==PyramidGame.GameStatus.IN_PROGRESS){
			mChronometer.stop();
			game.pause();
			saveCurrentGame();
			return true;
		}
		return false;
	}
	
	/**
	 * Acts only on a paused game. The chronometer is re-based from the game's time before it
	 * restarts.
	 */
	private boolean resumeGame() {
		if(game!=null && game.getCurrentStatus()==PyramidGame.GameStatus.PAUSED){
			game.resume();
			saveCurrentGame();
			mChronometer.setBase(game.getBaseTimeForChronometer());
			mChronometer.start();
			finishGameIfSolved();
			return true;
		}
		return false;
	}
	
	/**
	 * Stops any game that is not yet finished and saves its state.
	 */
	private boolean stopGame() {
		if(game!=null && game.getCurrentStatus()!=PyramidGame.GameStatus.FINISHED){
			mChronometer.stop();
			game.stop();
			saveCurrentGame();
			return true;
		}
		return false;
	}
	
	/**
	 * Starts a game in any status other than IN_PROGRESS, saves it, aligns the chronometer and
	 * checks whether it is already solved.
	 */
	private boolean startGame() {
		if(game!=null && game.getCurrentStatus()!=PyramidGame.GameStatus.IN_PROGRESS){
			game.start();
			saveCurrentGame();
			mChronometer.setBase(game.getBaseTimeForChronometer());
			mChronometer.start();
			finishGameIfSolved();
			return true;
		}
		return false;
	}
	
	/**
	 * Serves every step and a game that runs again, since a step done while the game was paused
	 * (the auto OK, or the end of a swap) could not finish it. A finished game clears its hints.
	 */
	private boolean finishGameIfSolved() {
		// Needs a non-null game; each caller checks this before calling.
		if(game.performCorrection()==PyramidGame.GameStatus.FINISHED){
			onGameFinishedSuccessfully();
			clearShowedHints();
			return true;
		}
		return false;
	}
	
	private void pauseGameWithMenu() {
		if(pauseGame()){
			showPauseMenu();
		}
	}

	/**
	 * The menu cannot be cancelled, so the game stays paused until an option is chosen.
	 */
	private void showPauseMenu() {
		if(pauseMenuOptions==null){
			initializePauseMenuOptions();
		}
		String menuTitle=getActivity().getString(R.string.main_game_pause_menu_title);
		OptionsDialog.Builder builder = new OptionsDialog.Builder(getActivity());
		builder.setTitle(menuTitle);
		builder.addOptions(pauseMenuOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0://Continue
						onContinueOptionSelected();
						break;
					case 1://New game
						onNewGameOptionSelected();
						break;
					case 2://Change mode
						onChangeModeOptionSelected();
						break;
					case 3://Help
						onShowHelpButtonClicked();
						break;
					case 4://Exit
						onExitOptionSelected();
						break;
				}
			}
		});
		builder.setCancelable(false);
		builder.build().show();
	}
	
	private void onContinueOptionSelected() {
		resumeGame();
	}
	
	private void onNewGameOptionSelected() {
		onNewGameButtonClicked();
	}
	
	/**
	 * Without a listener nothing happens; otherwise the game is paused and resumed only if mode
	 * selection is cancelled.
	 */
	private void onChangeModeOptionSelected() {
		if(mainGameControllerListener!=null){
			pauseGame();
			mainGameControllerListener.onChangeModeRequested(new OnGameModeSelectionCancelationCallback() {
				@Override
				public void onCanceled() {
					SPLog.d("Mode selection canceled");
					resumeGame();
				}
			});
		}
	}
	
	/**
	 * Stops the game, which saves it, then shows an interstitial before closing.
	 */
	private void onExitOptionSelected() {
		stopGame();
		showPubliForExit();
	}

	/**
	 * The new game begins whether the interstitial closes or fails to load.
	 */
	private void showPubliForNewGame() {
		InterstitialManager.showInterstitialIfPossible(new AdListener() {
			@Override
			public void onAdClosed() {
				beginNewGame();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				beginNewGame();
			}
		});
	}
	
	/**
	 * The screen closes whether the interstitial closes or fails to load.
	 */
	private void showPubliForExit() {
		InterstitialManager.showInterstitialIfPossible(new AdListener() {
			@Override
			public void onAdClosed() {
				closeMainGame();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				closeMainGame();
			}
		});
	}

	/**
	 * Called by the owner when the player backs out of choosing a mode.
	 */
	public static interface OnGameModeSelectionCancelationCallback{
		public void onCanceled();
	}
}

/*
 * Applies the rewards of a finished game or challenge and keeps progress in step with Google Play
 * Games. onGameFinished adds sapphires and points to the totals held by SapphirePyramid, records
 * best times and finished-game counts in ProgressManager, tries to push points to the leaderboard,
 * then unlocks mode and difficulty unlockables through UnlockablesManager. Achievement steps go
 * straight to Google when a client is connected and are otherwise stored as pending progress.
 * synchronizeProgressWithGooglePlay later merges that pending state with Google's leaderboard and
 * achievements. Every Google call needs a connected client from setGoogleApiClient and returns
 * early without one.
 */
package com.telvino.sapphirepyramid.util;

import android.content.Context;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.event.PointsLoadedEvent;
import com.telvino.sapphirepyramid.event.UnlockableUnlockedEvent;
import com.telvino.sapphirepyramid.model.GameChallenge;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.PyramidGame;
import com.telvino.sapphirepyramid.model.Unlockable;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GameManager {

    /**
     * Null until setGoogleApiClient is called; each Google Play call first checks that it is
     * non-null and connected.
     */
    private GoogleApiClient googleApiClient;

    //================================================================
    // Constructor y Singleton
    //================================================================

    private Context context;
    /**
     * Holds the unlocked flag, the synchronized flag and the pending achievement steps for each
     * Unlockable; it is fetched once in the constructor with the same Context.
     */
    private UnlockablesManager mUnlockablesManager;
    
	private GameManager(Context context) {
      this.context = context;
      mUnlockablesManager = UnlockablesManager.getInstance(context);
    }

	private static GameManager sInstance;

	/**
	 * One shared instance is created lazily; the Context given on the first call is kept for good,
	 * and the Context passed to any later call is ignored.
	 */
	public static GameManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GameManager(context);
        }
        return sInstance;
    }

    /**
     * Order matters: rewards are added to the totals and to the pending points before the
     * leaderboard sync, so that sync can send them, and the best time is compared before this game
     * is counted anywhere else.
     */
    public JSONObject onGameFinished(PyramidGame game) {
        JSONObject gainedData = new JSONObject();

        GameDifficulty difficulty = game.getGameDifficulty(); // Dificultad del juego recién finalizado
        GameMode mode = game.getGameMode(); // Modo de juego del juego recién finalizado

        int gainedSapphires = giveSapphires(game);
        long gainedPoints = givePoints(game);
        boolean isBestTime = checkBestTime(game);

        try {
            gainedData.put("sapphires", gainedSapphires); // Zafiros ganados
            gainedData.put("points", gainedPoints); // Puntos sumados a los totales
            gainedData.put("isBestTime", isBestTime); // Mejor tiempo
            gainedData.put("elapsedTime", game.getElapsedTime()); // Tiempo empleado
        } catch (JSONException e) {
            // A failed put is only printed: the caller still gets the object with the keys set
            // before the failure, and the rewards have already been applied.
            e.printStackTrace();
        }

        // Sincronizar puntaje total con Google Play
        synchronizeTotalPointsWithGooglePlay();

        // Incrementar el conteo de juegos por modo y dificultad
        incrementFinishedCount(difficulty, mode);
        // Runs after incrementFinishedCount, so the logged counts already include this game, as do
        // any counts the unlock check below reads.
        printFinishedGamesCount();

        // Chequear si se debe desbloquear algún modo de juego / dificultad
        checkUnlockables(game);

        return gainedData;
    }

    /**
     * A challenge always grants a fixed 1 sapphire and 150 points, whatever the challenge. Like
     * givePoints, it adds the points to the pending leaderboard counter too.
     */
    public JSONObject onChallengeFinished(GameChallenge challenge) {
      JSONObject gainedData = new JSONObject();

      int gainedSapphires = 1;
      int gainedPoints = 150;

      // Unlike onGameFinished, a challenge records no finished-game count or best time and runs no
      // unlock check; only the totals change and the sync runs.
      SapphirePyramid.setSapphiresCount(SapphirePyramid.getSapphiresCount() + gainedSapphires);
      SapphirePyramid.setPoints(SapphirePyramid.getPoints() + gainedPoints);
      SapphirePyramid.setPointsToSynchronize(SapphirePyramid.getPointsToSynchronize() + gainedPoints);

      try {
        gainedData.put("sapphires", gainedSapphires);
        gainedData.put("points", gainedPoints);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      synchronizeTotalPointsWithGooglePlay();
      printFinishedGamesCount();

      return gainedData;
    }

    /**
     * Otorga al jugador tantos zafiros como correspondan de acuerdo a la dificultad del juego recién terminado.
     * @param game Juego recién terminado
     * @return Cantidad de zafiros otorgados
     */
    private int giveSapphires(PyramidGame game) {
        // Calcular zafiros a otorgar. Esto depende de la dificultad del juego recién terminado
        int sapphires = game.getGameDifficulty().getSapphiresToEarn();

        // Sumar los zafiros ganados a la cantidad de zafiros que tenía el jugador
        SapphirePyramid.setSapphiresCount(SapphirePyramid.getSapphiresCount() + sapphires);

        // Devolver la cantidad de zafiros otorgados
        return sapphires;
    }

    /**
     * Otorga al jugador tantos puntos como correspondan de acuerdo a la dificultad del juego recién
     * terminado. Además se suman estos mismos puntos a los puntos que todavía no fueron sincronizados
     * con Google Play.
     * @param game Juego recién terminado
     * @return Cantidad de puntos adicionales otorgados
     */
    private long givePoints(PyramidGame game) {
        long totalPoints = SapphirePyramid.getPoints();
        long pendingPoints = SapphirePyramid.getPointsToSynchronize();
        // Points depend only on the difficulty, not on elapsed time. For example, total 1000,
        // pending 0 and a difficulty worth 50 leave total 1050 and pending 50, and the next
        // leaderboard sync adds those 50 to Google's score.
        long gainedPoints = game.getGameDifficulty().getPointsToEarn();

        SapphirePyramid.setPoints(totalPoints + gainedPoints);
        SapphirePyramid.setPointsToSynchronize(pendingPoints + gainedPoints);

        return gainedPoints;
    }

    /**
     * Pending points and pending achievement steps saved while disconnected reach Google only when
     * these methods run with a connected client.
     */
    public void synchronizeProgressWithGooglePlay() {
        synchronizeTotalPointsWithGooglePlay();
        synchronizeUnlockedAchievementsWithGooglePlay();
    }

    /**
     * Adds the locally pending points to the player's all-time leaderboard score and then takes
     * that sum as the local total. For example, Google 5000 plus pending 250 gives 5250, which is
     * submitted and stored, and pending drops by 250 once the leaderboard takes it. With nothing
     * pending, no score is sent, but the local total still takes Google's value.
     */
    private void synchronizeTotalPointsWithGooglePlay() {
        // With no connected client nothing is loaded and no PointsLoadedEvent is posted.
        if (googleApiClient == null || !googleApiClient.isConnected()) return;

        String leaderboardId = context.getString(R.string.leaderboard_points);
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(googleApiClient, leaderboardId,
                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    // The PointsLoadedEvent at the end is posted whatever the status, failures
                    // included, so listeners can't take it to mean the totals changed.
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {

                        // Obtener el score registrado en Google Play
                        LeaderboardScore score = scoreResult.getScore();

                        // Sólo si resultó con status "correcto"
                        if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            // Si se pudo recibir un score desde Google Play:
                            if (score != null) {
                                long googlePlayPoints = score.getRawScore();
                                long pendingPoints = SapphirePyramid.getPointsToSynchronize();
                                // Only unsent points trigger a submit; either way the local total
                                // is then replaced by the leaderboard value, so it follows
                                // Google's score rather than its own running sum.
                                if (pendingPoints > 0) {
                                    googlePlayPoints += pendingPoints;

                                    // pendingPoints is captured here, so only that amount is
                                    // subtracted on success, and points from games finished while
                                    // the submit is in flight stay pending. After a failed submit
                                    // all of them stay pending and are added again on the next
                                    // sync.
                                    Games.Leaderboards.submitScoreImmediate(googleApiClient,
                                            context.getString(R.string.leaderboard_points),
                                            googlePlayPoints).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
                                        @Override
                                        public void onResult(Leaderboards.SubmitScoreResult submitScoreResult) {
                                            // The points stay pending until the leaderboard has taken them.
                                            if (submitScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                                SapphirePyramid.setPointsToSynchronize(SapphirePyramid.getPointsToSynchronize() - pendingPoints);
                                            }
                                        }
                                    });
                                }
                                // Set before the submit result arrives, so the local total shows
                                // the sum even if that submit later fails.
                                SapphirePyramid.setPoints(googlePlayPoints);
                            } else {
                                // The leaderboard has no score yet, so 0 is submitted. The local
                                // total and pending points are left as they are and get added on a
                                // later sync once a score exists.
                                Games.Leaderboards.submitScoreImmediate(googleApiClient,
                                        context.getString(R.string.leaderboard_points),
                                        0);
                            }
                        }

                        // Notificar que ya se cargaron los puntos
                        EventBus.getDefault().post(new PointsLoadedEvent());
                    }
                });

    }

    /**
     * Loads Google's achievements (false lets cached data be used) and pairs each one with the
     * Unlockable whose achievement id resource resolves to the same id. The first match ends the
     * search, and an achievement with no matching Unlockable is ignored.
     */
    private void synchronizeUnlockedAchievementsWithGooglePlay() {
        if (googleApiClient == null || !googleApiClient.isConnected()) return;

        // Sincronizar progreso de logros
        Games.Achievements.load(googleApiClient, false).setResultCallback(
                new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                        AchievementBuffer achievementBuffer = loadAchievementsResult.getAchievements();
                        for (Achievement achievement : achievementBuffer) {

                            // Obtener desbloqueable por su id de logro
                            for (Unlockable unlockable : Unlockable.values()) {
                                if (unlockable.hasAchievement() && context.getString(unlockable.getAchievementIdResource()).equals(achievement.getAchievementId())) {
                                    synchronizeAchievementWithUnlockable(achievement, unlockable);
                                    break;
                                }
                            }
                        }

                        // An AchievementBuffer must be closed to release its data, so it is closed
                        // only after the loop has read every entry.
                        achievementBuffer.close();
                    }
                }
        );

    }

    private void synchronizeAchievementWithUnlockable(Achievement achievement, Unlockable unlockable) {
        boolean unlockableUnlocks = false;

        // Si es un logro incremental
        if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {

            // Si el progreso local pendiente alcanza los pasos restantes en Google, desbloquear logro
            int googlePlayProgress = achievement.getTotalSteps() - achievement.getCurrentSteps();

            // Google's figure is the number of steps still missing. For example, total 10 and
            // current 7 give 3: local pending 4 sends 4 steps and, since 4 >= 3, marks the
            // unlockable unlocked locally, while pending 2 sends 2 and leaves it locked.
            int localProgress = mUnlockablesManager.getPendingProgressForUnlockable(unlockable);
            if (localProgress > 0) {
                unlockableUnlocks = localProgress >= googlePlayProgress;
                // incrementIncrementalUnlockableInGoogle sends nothing if the unlockable is
                // already unlocked locally.
                incrementIncrementalUnlockableInGoogle(unlockable, localProgress);
            }

            // Pending steps are cleared even when they were zero or when the increment was skipped
            // because the unlockable was already unlocked locally.
            mUnlockablesManager.setPendingProgressForUnlockable(unlockable, 0);

        } else { // Si es logro normal

            boolean isLocallyUnlocked = mUnlockablesManager.isUnlockableUnlocked(unlockable);

            // Pushes a local unlock that Google doesn't have yet, such as one made while no client
            // was connected.
            if (achievement.getState() != Achievement.STATE_UNLOCKED && isLocallyUnlocked) {
                synchronizeUnlockableWithGoogle(unlockable);
            }

            // Either side being unlocked counts as unlocked; a Google unlock is copied to local
            // state, and nothing here ever locks an unlockable locally.
            unlockableUnlocks = achievement.getState() == Achievement.STATE_UNLOCKED || isLocallyUnlocked;
        }

        // For an incremental achievement only pending local steps can make this true, so one
        // already completed on Google with no pending steps is not marked unlocked here.
        if (unlockableUnlocks) {
            mUnlockablesManager.setUnlockableUnlocked(unlockable, true);
        }

    }

    /**
     * Each mode and difficulty pair bumps its own counter and its own set of achievements; a mode
     * other than CLASSIC and DISORDERED counts nothing.
     */
    private void incrementFinishedCount(GameDifficulty difficulty, GameMode mode) {

        switch (mode) {
            case CLASSIC:
                switch (difficulty) {
                    case EASY: incrementEasyClassicModeFinishedGames(); break;
                    case MEDIUM: incrementMediumClassicModeFinishedGames(); break;
                    case HARD: incrementHardClassicModeFinishedGames(); break;
                }
                break;
            case DISORDERED:
                switch (difficulty) {
                    case EASY: incrementEasyDisorderedModeFinishedGames(); break;
                    case MEDIUM: incrementMediumDisorderedModeFinishedGames(); break;
                    case HARD: incrementHardDisorderedModeFinishedGames(); break;
                }
                break;
        }
    }

    private boolean checkBestTime(PyramidGame game) {
        long currentGameElapsedTime = game.getElapsedTime();
        long currentBestTime = ProgressManager.getInstance(context).getBestTime(game.getGameMode(), game.getGameDifficulty());
        // A stored best time of 0 means none is recorded yet, so the first finish always counts as
        // best. For example, best 90 and elapsed 80 store 80 and return true, while a tie at 90
        // returns false.
        if (currentBestTime == 0 || currentBestTime > currentGameElapsedTime) {
            ProgressManager.getInstance(context).setBestTime(game.getGameMode(), game.getGameDifficulty(), currentGameElapsedTime);
            return true;
        }
        return false;
    }

    /**
     * Chequear si se debe desbloquear alguna selección de modo y dificultad en base al juego recién
     * finalizado
     * @param game Juego recién terminado
     * @return true si se desbloqueó algún modo y dificultad. false de lo contrario.
     */
    public boolean checkUnlockables(PyramidGame game) {
        // All four checks run before any unlock is applied, so an unlock made here can't change
        // another check's result within this call. Returns true if any check matched, even when
        // that unlockable was already unlocked and unlockUnlockable did nothing.
        List<Unlockable> unlockablesToUnlock = new ArrayList<>();


        if (mUnlockablesManager.isMediumClassicModeBeingUnlocked(game)) {
            unlockablesToUnlock.add(Unlockable.MEDIUM_CLASSIC_MODE);
        }

        if (mUnlockablesManager.isHardClassicModeBeingUnlocked(game)) {
            unlockablesToUnlock.add(Unlockable.HARD_CLASSIC_MODE);
        }

        if (mUnlockablesManager.isMediumDisorderedModeBeingUnlocked(game)) {
            unlockablesToUnlock.add(Unlockable.MEDIUM_DISORDERED_MODE);
        }

        if (mUnlockablesManager.isHardDisorderedModeBeingUnlocked(game)) {
            unlockablesToUnlock.add(Unlockable.HARD_DISORDERED_MODE);
        }

        if (!unlockablesToUnlock.isEmpty()) {
            for (Unlockable unlockable : unlockablesToUnlock) {
                unlockUnlockable(unlockable);
            }
            return true;
        }

        return false;
    }

    public void unlockUnlockable(Unlockable unlockable) {
        // Does nothing if the unlockable is already unlocked locally, so repeated calls never
        // repost the event or resend to Google.
        if (!mUnlockablesManager.isUnlockableUnlocked(unlockable)) {
            // Desbloquear en local
            mUnlockablesManager.setUnlockableUnlocked(unlockable, true);

            // Only unlockables without an achievement post UnlockableUnlockedEvent.
            if (!unlockable.hasAchievement()) {
                EventBus.getDefault().post(new UnlockableUnlockedEvent(unlockable));
            }

            // Si tiene logro, desbloquear en Google Play
            if (unlockable.hasAchievement() && !mUnlockablesManager.isUnlockableSynchronized(unlockable)) {
                // With no connected client the synchronized flag stays false;
                // synchronizeAchievementWithUnlockable later pushes the unlock if Google still
                // shows the achievement as locked.
                synchronizeUnlockableWithGoogle(unlockable);
            }
        }
    }

    /**
     * The unlockable is marked synchronized only after Google reports STATUS_OK; a failed unlock,
     * or no connection, leaves the flag false.
     */
    private void synchronizeUnlockableWithGoogle(final Unlockable unlockable) {
        SPLog.d("Sincronizando " + unlockable.toString() + " con Google");

        if (googleApiClient != null && googleApiClient.isConnected()) {
            Games.Achievements.unlockImmediate(googleApiClient, context.getString(unlockable.getAchievementIdResource())).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                    if (updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                        SPLog.d("... Sincronizado");
                        onUnlockableSynchronizedWithGooglePlay(unlockable);
                    }
                }
            });
        } else {
            SPLog.d("... No Conectado");
        }
    }

    private void onUnlockableSynchronizedWithGooglePlay(Unlockable unlockable) {
        mUnlockablesManager.setUnlockableSynchronized(unlockable, true);
    }

    /**
     * Clears only the unlocked flag; the synchronized flag and the Google achievement are left
     * unchanged.
     */
    public void lockUnlockable(Unlockable unlockable) {
        mUnlockablesManager.setUnlockableUnlocked(unlockable, false);
    }

    /**
     * Harder games also step the achievements of easier tiers: an easy classic finish steps only
     * Beginner, medium adds Advanced, and hard adds Expert as well.
     */
    public void incrementEasyClassicModeFinishedGames() {
        final GameMode mode = GameMode.CLASSIC;
        final GameDifficulty difficulty = GameDifficulty.EASY;

        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setFinishedGamesCount(mode, difficulty, progressManager.getFinishedGamesCount(mode, difficulty) + 1);

        incrementBeginnerAchievementProgress();
    }

    public void incrementMediumClassicModeFinishedGames() {
        final GameMode mode = GameMode.CLASSIC;
        final GameDifficulty difficulty = GameDifficulty.MEDIUM;

        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setFinishedGamesCount(mode, difficulty, progressManager.getFinishedGamesCount(mode, difficulty) + 1);

        incrementBeginnerAchievementProgress();
        incrementAdvancedAchievementProgress();
    }

    public void incrementHardClassicModeFinishedGames() {
        final GameMode mode = GameMode.CLASSIC;
        final GameDifficulty difficulty = GameDifficulty.HARD;

        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setFinishedGamesCount(mode, difficulty, progressManager.getFinishedGamesCount(mode, difficulty) + 1);

        incrementBeginnerAchievementProgress();
        incrementAdvancedAchievementProgress();
        incrementExpertAchievementProgress();
    }

    /**
     * Counts the hint locally and steps the hint achievement, either at Google or as pending
     * progress.
     */
    public void onHintUsed() {
        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setTimesUsedHints(progressManager.getTimesUsedHints() + 1);

        incrementAchievementProgress(Unlockable.ACHIEVEMENT_NOT_WITHOUT_HINTS);
    }

    public void onCorrectionUsed() {
        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setTimesUsedCorrection(progressManager.getTimesUsedCorrection() + 1);

        incrementAchievementProgress(Unlockable.ACHIEVEMENT_THE_PROOFREADER);
    }

    /**
     * Skipped when the unlockable is already unlocked locally, so those steps are dropped rather
     * than sent; the result of the increment is not awaited.
     */
    private void incrementIncrementalUnlockableInGoogle(final Unlockable unlockable, int value) {
        if (googleApiClient != null && googleApiClient.isConnected() && !mUnlockablesManager.isUnlockableUnlocked(unlockable)) {
            Games.Achievements.incrementImmediate(googleApiClient, context.getString(unlockable.getAchievementIdResource()), value);
        }
    }

    /**
     * Sets an absolute step count instead of adding to it, under the same guards as
     * incrementIncrementalUnlockableInGoogle, but the log line is written before those guards are
     * checked.
     */
    private void setStepsForIncrementalUnlockableInGoogle(final Unlockable unlockable, int value) {
        SPLog.d("Sincronizando...  " + unlockable.name() + " con Google");

        if (googleApiClient != null && googleApiClient.isConnected() && !mUnlockablesManager.isUnlockableUnlocked(unlockable)) {
            Games.Achievements.setSteps(googleApiClient, context.getString(unlockable.getAchievementIdResource()), value);
        }
    }

    /**
     * Disordered finishes step the same tiers as classic ones and also step Organizer at every
     * difficulty.
     */
    public void incrementEasyDisorderedModeFinishedGames() {
        final GameMode mode = GameMode.DISORDERED;
        final GameDifficulty difficulty = GameDifficulty.EASY;

        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setFinishedGamesCount(mode, difficulty, progressManager.getFinishedGamesCount(mode, difficulty) + 1);

        incrementBeginnerAchievementProgress();
        incrementOrganizerAchievementProgress();
    }

    public void incrementMediumDisorderedModeFinishedGames() {
        final GameMode mode = GameMode.DISORDERED;
        final GameDifficulty difficulty = GameDifficulty.MEDIUM;

        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setFinishedGamesCount(mode, difficulty, progressManager.getFinishedGamesCount(mode, difficulty) + 1);

        incrementBeginnerAchievementProgress();
        incrementAdvancedAchievementProgress();
        incrementOrganizerAchievementProgress();
    }

    public void incrementHardDisorderedModeFinishedGames() {
        final GameMode mode = GameMode.DISORDERED;
        final GameDifficulty difficulty = GameDifficulty.HARD;

        ProgressManager progressManager = ProgressManager.getInstance(context);
        progressManager.setFinishedGamesCount(mode, difficulty, progressManager.getFinishedGamesCount(mode, difficulty) + 1);

        incrementBeginnerAchievementProgress();
        incrementAdvancedAchievementProgress();
        incrementExpertAchievementProgress();
        incrementOrganizerAchievementProgress();
    }

    private void incrementBeginnerAchievementProgress() {
        incrementAchievementProgress(Unlockable.ACHIEVEMENT_BEGINNER);
    }

    private void incrementAdvancedAchievementProgress() {
        incrementAchievementProgress(Unlockable.ACHIEVEMENT_ADVANCED);
    }

    private void incrementExpertAchievementProgress() {
        incrementAchievementProgress(Unlockable.ACHIEVEMENT_EXPERT);
    }

    private void incrementOrganizerAchievementProgress() {
        incrementAchievementProgress(Unlockable.ACHIEVEMENT_ORGANIZER);
    }

    /**
     * When connected, one step goes to Google at once, or nowhere if the unlockable is already
     * unlocked locally. Otherwise it is added to the pending progress that
     * synchronizeAchievementWithUnlockable later sends and clears.
     */
    private void incrementAchievementProgress(Unlockable achievement) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            incrementIncrementalUnlockableInGoogle(achievement, 1);
        } else {
            mUnlockablesManager.incrementPendingProgressForUnlockable(achievement, 1);
        }
    }

    /**
     * When Unlockable.forModeAndDifficulty returns null, the pair has no unlockable and reads as
     * locked.
     */
    public boolean isModeDifficultyUnlocked(GameMode mode, GameDifficulty difficulty) {
        Unlockable unlockable = Unlockable.forModeAndDifficulty(mode, difficulty);
        if (unlockable != null) {
            return mUnlockablesManager.isUnlockableUnlocked(unlockable);
        }
        return false;
    }

    /**
     * The mode's own unlockable is unlocked first, then the difficulty's. Any that is already
     * unlocked is skipped by unlockUnlockable, and a mode other than these two unlocks nothing.
     */
    public void unlockDifficultyForMode(GameMode mode, GameDifficulty difficulty) {
        switch (mode) {
            case CLASSIC:
                unlockUnlockable(Unlockable.CLASSIC_MODE);
                switch (difficulty) {
                    case EASY: unlockUnlockable(Unlockable.EASY_CLASSIC_MODE); break;
                    case MEDIUM: unlockUnlockable(Unlockable.MEDIUM_CLASSIC_MODE); break;
                    case HARD: unlockUnlockable(Unlockable.HARD_CLASSIC_MODE); break;
                }
                break;
            case DISORDERED:
                unlockUnlockable(Unlockable.DISORDERED_MODE);
                switch (difficulty) {
                    case EASY: unlockUnlockable(Unlockable.EASY_DISORDERED_MODE); break;
                    case MEDIUM: unlockUnlockable(Unlockable.MEDIUM_DISORDERED_MODE); break;
                    case HARD: unlockUnlockable(Unlockable.HARD_DISORDERED_MODE); break;
                }
                break;
        }
    }

    /**
     * Returns true whenever the condition matches, even if the achievement was already unlocked.
     */
    public boolean checkAreYouCrazyAchievement(PyramidGame game) {
        if (mUnlockablesManager.isAchievementAreYouCrazyBeingUnlocked(game)) {
            unlockUnlockable(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY);
            return true;
        }
        return false;
    }

    /**
     * Replaces the client for every later call. Passing null makes the Google calls return early,
     * and achievement steps then go to pending progress instead.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /**
     * Logs through SPLog.d the finished count for every enabled mode at each difficulty; no state
     * changes.
     */
    private void printFinishedGamesCount() {
        ProgressManager progressManager = ProgressManager.getInstance(context);
        for (GameMode mode : GameMode.enabledGameModes) {
            for (GameDifficulty difficulty : GameDifficulty.values()) {
                SPLog.d("Finished games " + mode + " " + difficulty + ": " + progressManager.getFinishedGamesCount(mode, difficulty));
            }
        }
    }
}

/*
 * Background job, run by the android-job library, that marks a new challenge as due and alerts the
 * user. When it runs, it sets the stored needToCreateChallenge flag and posts a
 * CreateChallengeEvent on the default EventBus for any subscriber. It also shows a notification
 * when the app is not running or is not in the foreground. GameChallenge.generateChallengeIfNeeded
 * reads and clears that flag, then calls scheduleJob again, so each generated challenge starts the
 * next 12-hour wait.
 */
package com.telvino.sapphirepyramid.job;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.telvino.sapphirepyramid.SapphirePyramidApp;
import com.telvino.sapphirepyramid.event.CreateChallengeEvent;
import com.telvino.sapphirepyramid.model.GameChallenge;
import com.telvino.sapphirepyramid.notification.NotificationsHelper;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;

import org.greenrobot.eventbus.EventBus;

public class CreateChallengeJob extends Job {

    /**
     * SPJobCreator matches this tag to build the job, and scheduleJob's request uses the same tag.
     */
    public static final String TAG = "job_create_challenge_tag";
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000L;
    private static final long ONE_MINUTE_MILLIS = 20 * 1000L;


    @Override
    protected Result onRunJob(Params params) {

        // notificar al generador del juego, para que genere un nuevo juego
        GameChallenge.setNeedToGenerateChallenge(getContext(),true);

        // notificar a la vista si la abre
        SPLog.d("CreateChallengeJob executed, create new challenge!!");
        EventBus.getDefault().post(new CreateChallengeEvent());

        // si la app no se esta ejecutando, enviar notificacion al usuario
        if(!Utils.appIsRunning(getContext()) || !SapphirePyramidApp.inForeground()) {
            NotificationsHelper.showNewChallengeAvailableNotification(getContext());
        }

        // Always reports success; the next run comes from scheduleJob, not from this result.
        return Result.SUCCESS;
    }

    public static void scheduleJob(Context context) {
        // Exact one-shot request for ONE_DAY_MILLIS / 2 = 43,200,000 ms (12 hours) from now.
        // setUpdateCurrent(true) makes it replace a pending request with the same tag instead of
        // adding a second one.
        JobRequest jobRequest = new JobRequest.Builder(CreateChallengeJob.TAG)
                .setExact(ONE_DAY_MILLIS / 2)
                .setUpdateCurrent(true)
                .build();
        jobRequest.schedule();

        // guardar la proxima ejecucion
        long nextExecutionTimeMillis = jobRequest.getScheduledAt() + jobRequest.getEndMs();
        // Stores the scheduling time plus the request's end offset under next_challenge_timestamp;
        // scheduled at T with the 43,200,000 ms exact delay, it saves T + 12 h.
        GameSaver.withContext(context).save("next_challenge_timestamp",nextExecutionTimeMillis);
    }

}

/*
 * Tells the android-job library which job to build for a tag: CreateChallengeJob.TAG yields a new
 * CreateChallengeJob, and any other tag yields null.
 */
package com.telvino.sapphirepyramid.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SPJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case CreateChallengeJob.TAG:
                return new CreateChallengeJob();
            default:
                return null;
        }
    }
}

/*
 * Holds the state of one achievement: its id, whether it is unlocked, and, for incremental
 * achievements, the step total and the progress made so far. Two static factories set the kind,
 * and the kind and step total cannot be changed from outside afterwards because their setters are
 * private.
 */
package com.telvino.sapphirepyramid.model;

public class SPAchievement {

    private String id;
    private boolean isIncrementable;
    private boolean unlocked;
    private int progress;
    private int totalSteps;
    /**
     * A counter kept apart from progress. This class only stores it and never combines the two.
     */
    private int progressToSynchronize;

    /**
     * Incremental achievements carry a step total. Only code inside this class, such as these
     * factories, can set the total or the kind.
     */
    public static SPAchievement createIncrementalAchievement(String id, int steps) {
        SPAchievement achievement = new SPAchievement();
        achievement.setId(id);
        achievement.setTotalSteps(steps);
        achievement.setIsIncrementable(true);
        return achievement;
    }

    /**
     * For a plain achievement totalSteps stays 0, and this class puts no bound on progress.
     */
    public static SPAchievement createAchievement(String id) {
        SPAchievement achievement = new SPAchievement();
        achievement.setId(id);
        achievement.setIsIncrementable(false);
        return achievement;
    }

    public String getId() {
        return id;
    }

    public boolean isIncrementable() {
        return isIncrementable;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setId(String id) {
        this.id = id;
    }

    private void setIsIncrementable(boolean incrementable) {
        isIncrementable = incrementable;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    private void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getProgressToSynchronize() {
        return progressToSynchronize;
    }

    public void setProgressToSynchronize(int progressToSynchronize) {
        this.progressToSynchronize = progressToSynchronize;
    }
}

// Stand-in for Google Play Games (not served here): one recorded achievement, with the total steps the service defines for it.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final int mType;
    private final int mCurrentSteps;
    private final int mTotalSteps;
    private final int mState;

    Achievement(String id, int type, int currentSteps, int totalSteps, int state) {
        mId = id;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
        mState = state;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getState() {
        return mState;
    }
}

package com.telvino.sapphirepyramid.controller;

import android.app.Activity;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

/**
 * Base of the controllers that drive part of an activity's views. The activity forwards its
 * lifecycle calls and Back presses to them.
 */
public abstract class ActivityController {

    private Activity mActivity;

    public ActivityController(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public <T extends View> T findViewById(@IdRes int id) {
        return mActivity.findViewById(id);
    }

    public String getString(@StringRes int resId) {
        return mActivity.getString(resId);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * @return true when the controller handled Back
     */
    public abstract boolean onBackPressed();
}

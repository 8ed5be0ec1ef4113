/*
 * A lazily created singleton collects activities through addActivity and finishes them all at once
 * in exit(), after which the list starts empty again.
 */
package com.obrabex.apps.shiguangbao.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities to close when the user quits the app. They are held weakly, so an
 * activity that has already gone away is simply skipped by exit().
 */
public class ProjExitApp {
    private static ProjExitApp instance = null;
    private List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private ProjExitApp() {
    }

    public static synchronized ProjExitApp getInstance() {
        if (instance == null) {
            instance = new ProjExitApp();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Matched by identity, so one activity is registered only once; references whose activity
        // is gone stay in the list until exit() clears it.
        for (WeakReference<Activity> ref : activities) {
            if (ref.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<Activity>(activity));
    }

    /**
     * Finishes every registered activity that is not finishing yet.
     */
    public void exit() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            // Skipping activities that are already finishing avoids calling finish a second time.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}

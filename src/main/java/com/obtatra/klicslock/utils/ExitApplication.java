/*
 * Holds one lazily created, shared registry of activities; exit finishes each activity registered
 * so far and empties the list, so later calls start fresh.
 */
package com.obtatra.klicslock.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are to close together when the user leaves the app.
 */
public class ExitApplication {
    private static ExitApplication instance;
    private List<Activity> activityList = new ArrayList<Activity>();

    public static synchronized ExitApplication getInstance() {
        if (instance == null) {
            instance = new ExitApplication();
        }
        return instance;
    }

    /**
     * The same activity added twice is kept twice, so exit calls finish on it twice.
     */
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}

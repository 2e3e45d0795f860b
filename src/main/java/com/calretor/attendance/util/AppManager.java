/*
 * Keeps one process-wide stack of live activities, so any code can get the top activity, find one
 * by class, or close them all. The stack is a static field shared by every caller, not per
 * instance. getInstance only guards creation of the singleton object.
 */
package com.calretor.attendance.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the open activities. BaseActivity and RedPackageActivity add themselves in onCreate and
 * remove themselves in onDestroy; the last added is the top.
 */
public class AppManager {
    public static Stack<Activity> activityStack = new Stack<Activity>();
    private static AppManager instance;

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // The contains check keeps an activity from appearing twice if it is added again.
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /**
     * The last added activity, or null when none is tracked.
     */
    public Activity currentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.lastElement();
    }

    /**
     * The first tracked instance of exactly this class, or null.
     */
    public static Activity getActivity(Class<?> cls) {
        for (Activity activity : activityStack) {
            // Compares exact classes, so an instance of a subclass does not match a request for
            // its parent class.
            if (activity.getClass() == cls) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Finishes every tracked activity. The stack is copied and cleared first, because each
     * activity's onDestroy calls removeActivity.
     */
    public void finishAllActivity() {
        List<Activity> activities = new ArrayList<Activity>(activityStack);
        activityStack.clear();
        for (Activity activity : activities) {
            // Activities already finishing are skipped, so finish is not called on them a second
            // time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}

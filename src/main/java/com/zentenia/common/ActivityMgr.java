package com.zentenia.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the app's activities through the lifecycle callbacks, in the order they were created.
 * An activity is dropped when it is destroyed.
 */
public class ActivityMgr implements Application.ActivityLifecycleCallbacks {
    private static final ActivityMgr instance = new ActivityMgr();

    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private Application application;

    public static ActivityMgr getInstance() {
        return instance;
    }

    /**
     * Starts tracking for this application; activities of an earlier one are forgotten.
     */
    public void init(Application application) {
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
        activities.clear();
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public Application getApplication() {
        return application;
    }

    /**
     * The most recently created activity that is not destroyed yet, or null.
     */
    public Activity getLastActivity() {
        int size = activities.size();
        return size == 0 ? null : activities.get(size - 1);
    }

    public boolean hasActivityCreated() {
        return !activities.isEmpty();
    }

    /**
     * Whether an activity of the class with this full name is tracked.
     */
    public boolean contains(String className) {
        for (Activity activity : activities) {
            if (activity.getClass().getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}

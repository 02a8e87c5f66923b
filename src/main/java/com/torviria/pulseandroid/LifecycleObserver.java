/*
 * Forwards each Android activity lifecycle callback to the matching static ObservableAction,
 * passing along the activity that changed state. Nothing fires until SetContext has been called.
 * Each call registers a new callback object, so two calls deliver every event twice. Listeners can
 * be added to these shared actions at any time and hear only events raised afterwards.
 */
package com.torviria.pulseandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Observes and allows listening to users activity lifecycle state changes.
 */
public class LifecycleObserver {

    /**
     * Each action fires for every activity in the application, not only the one given to
     * SetContext.
     */
    public static ObservableAction<Activity> activityCreated = new ObservableAction<>();
    public static ObservableAction<Activity> activityStarted = new ObservableAction<>();
    public static ObservableAction<Activity> activityResumed = new ObservableAction<>();
    public static ObservableAction<Activity> activityPaused = new ObservableAction<>();
    public static ObservableAction<Activity> activityStopped = new ObservableAction<>();
    public static ObservableAction<Activity> activitySaveInstanceState = new ObservableAction<>();
    public static ObservableAction<Activity> activityDestroyed = new ObservableAction<>();

    /**
     * Registers lifecycle callbacks on the application of the given activity.
     */
    public static void SetContext(Activity activity) {
        // Registration goes through the Application, so only lifecycle changes after this call are
        // reported; earlier steps of the passed activity are not replayed.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The saved-state Bundle is not forwarded, so listeners receive only the activity.
                activityCreated.trigger(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityDestroyed.trigger(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activityPaused.trigger(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityResumed.trigger(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                // The Bundle is dropped here too.
                activitySaveInstanceState.trigger(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStarted.trigger(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStopped.trigger(activity);
            }
        });
    }
}

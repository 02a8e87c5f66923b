/*
 * Forwards system low-memory signals to native code for the activity it registers with in its
 * constructor. Destroy must be called to unregister it.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public class LowMemoryObserver implements ComponentCallbacks2 {
    private Activity mainActivity;

    public native void OnLowMemoryNative();

    LowMemoryObserver(Activity mainActivity_) {
        mainActivity = mainActivity_;
        mainActivity.registerComponentCallbacks(this);
    }

    public void Destroy() {
        mainActivity.unregisterComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // nothing to do
    }

    @Override
    public void onLowMemory() {
        OnLowMemoryNative();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the running-low and running-critical levels are forwarded; moderate, UI-hidden and
        // background levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            // Running app is low or critical on memory
            OnLowMemoryNative();
        }
    }
}

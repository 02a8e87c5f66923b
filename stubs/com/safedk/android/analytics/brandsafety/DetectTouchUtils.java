/*
 * Stand-in for the SafeDK touch detection hook, an ad-monitoring SDK that no registry serves. It
 * only writes one line to the Android log.
 */
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
        Log.d("SafeDKStub", sdkPackage + " touch " + MotionEvent.actionToString(event.getAction()) + " on " + view.getClass().getSimpleName());
    }
}

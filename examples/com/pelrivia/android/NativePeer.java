/*
 * Subclasses each web-ad class and overrides its native callbacks so that every call is printed
 * and appended, as a formatted string, to one shared list that assertions compare against expected
 * sequences. Most constructors pass a distinct fixed long value (1 to 5) to the super constructor
 * alongside the caller's arguments. The list is static and shared by every instance, so callers
 * must clear it before a run, as WebAdsTest does in its setup.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.view.Surface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the native C++ peer of the web-ad classes: each subclass implements the native callbacks,
 * which print and keep every call as the peer would receive it.
 */
public class NativePeer {
    /**
     * Public and mutable so callers can read and clear it; assertions match the exact text of each
     * entry, such as OnReceivedError(404, Not Found...).
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Synchronized because callbacks arrive both on the main thread and on the separate thread
     * that fromPage uses for page scripts; the print and the add happen together under the class
     * lock.
     */
    static synchronized void receive(String call) {
        System.out.println("native <- " + call);
        calls.add(call);
    }

    public static class Web extends PelriviaWebView {
        public Web(Activity activity, IWebSurface surface, int width, int height, int captureFlag) {
            // The other arguments are forwarded unchanged; only the trailing 1L is fixed here.
            super(activity, surface, width, height, captureFlag, 1L);
        }

        /**
         * Each override only records the call and never calls the super implementation.
         */
        @Override public void OnHtmlLoaded() { receive("OnHtmlLoaded()"); }
        @Override public void OnCrashed() { receive("OnCrashed()"); }
        @Override public void OnReceivedError(int statusCode, String error) { receive("OnReceivedError(" + statusCode + ", " + error + ")"); }
        @Override public void OnClicked(String url) { receive("OnClicked(" + url + ")"); }
        @Override public void Log(String info) { receive("Log(" + info + ")"); }
        @Override public void OnEvaluateJavascriptResult(long callbackId, String result) { receive("OnEvaluateJavascriptResult(" + callbackId + ", " + result + ")"); }
        @Override public void OnJavaScriptMessage(String result) { receive("OnJavaScriptMessage(" + result + ")"); }
        /**
         * Sizes arrive as whole kilobytes; WebAdsTest expects library sizes 12.5 and 30.4 to
         * arrive as 43.
         */
        @Override public void OnHtmlLoadedTracked(int jsSizeInKB, String env) { receive("OnHtmlLoadedTracked(" + jsSizeInKB + ", " + env + ")"); }
        @Override public void OnCPUUsageTracked(int slowFrames, int blockedMs, String env) { receive("OnCPUUsageTracked(" + slowFrames + ", " + blockedMs + ", " + env + ")"); }
    }

    public static class Surface3D extends GLWebSurface {
        /**
         * The size constructor passes 2L; the Surface constructor wraps an existing Surface, as
         * WebAdsExample does with another Surface3D's GetSurface().
         */
        public Surface3D(int width, int height) { super(width, height, 2L); }
        public Surface3D(Surface surface) { super(surface); }

        @Override public void NotifyFrameAvailable() { receive("NotifyFrameAvailable()"); }
        /**
         * The class prefix tells this Log apart from Web's Log in the shared list.
         */
        @Override public void Log(String message) { receive("GLWebSurface.Log(" + message + ")"); }
    }

    public static class Preview extends AndroidNotificationPreview {
        /**
         * The fixed numbers go to the base class unchanged; the OnShown geometry WebAdsTest
         * expects depends on them together with SetSizeSettings.
         */
        public Preview(Activity activity, WebView adView) { super(activity, 3L, adView, 1000, 0.9f, 8f, 0.3f, 0.1f); }

        /**
         * Prefixes keep these callbacks distinct from Web's methods of the same names in the
         * shared list.
         */
        @Override public void OnEvaluateJavascriptResult(String result) { receive("Preview.OnEvaluateJavascriptResult(" + result + ")"); }
        @Override public void OnShown(int x, int y, int w, int h) { receive("OnShown(" + x + ", " + y + ", " + w + ", " + h + ")"); }
        @Override public void OnReceivedError(String description) { receive("Preview.OnReceivedError(" + description + ")"); }
    }

    public static class Tabs extends PelriviaTabs {
        public Tabs(Activity activity) { super(activity, 4L); }

        @Override public void OnBrowserOpened() { receive("OnBrowserOpened()"); }
        @Override public void OnBrowserClosed() { receive("OnBrowserClosed()"); }
        /**
         * Prefixed for the same reason as Preview's error callback.
         */
        @Override public void OnReceivedError(String error) { receive("Tabs.OnReceivedError(" + error + ")"); }
        @Override public void OnBrowserFinishedLoading(String url) { receive("OnBrowserFinishedLoading(" + url + ")"); }
    }

    public static class Hardware extends HardwareDescriptionProvider {
        public Hardware(Activity activity) { super(activity, 5L); }

        @Override public void Log(String message) { receive("Hardware.Log(" + message + ")"); }
    }

    public static class Memory extends LowMemoryObserver {
        public Memory(Activity activity) { super(activity); }

        /**
         * Only the native low-memory hook is overridden; WebAdsTest expects three entries from one
         * onLowMemory and six trim levels before Destroy.
         */
        @Override public void OnLowMemoryNative() { receive("OnLowMemoryNative()"); }
    }
}

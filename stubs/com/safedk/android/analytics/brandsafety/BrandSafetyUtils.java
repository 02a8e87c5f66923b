/*
 * Stand-in for the SafeDK brand-safety hooks, an ad-monitoring SDK that no registry serves. Each
 * hook only writes one line to the Android log and changes nothing the caller sees.
 */
package com.safedk.android.analytics.brandsafety;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class BrandSafetyUtils {
    private static final String TAG = "SafeDKStub";

    public static void detectAdClick(Uri uri, String sdkPackage) {
        Log.d(TAG, sdkPackage + " ad click: " + uri);
    }

    public static void onWebViewPageStarted(String sdkPackage, WebView view, String url) {
        Log.d(TAG, sdkPackage + " page started: " + url);
    }

    public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, sdkPackage + " error " + errorCode + " (" + description + ") at " + failingUrl);
    }

    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, WebResourceRequest request, boolean handled) {
        Log.d(TAG, sdkPackage + " navigation to " + request.getUrl() + ", handled: " + handled);
    }
}

/*
 * Stand-in for the SafeDK creative tracking hooks, an ad-monitoring SDK that no registry serves.
 * Each hook only writes one line to the Android log; the response is handed back unchanged.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class CreativeInfoManager {
    private static final String TAG = "SafeDKStub";

    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {
        Log.d(TAG, sdkPackage + " resource loaded: " + url);
    }

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view, WebResourceRequest request, WebResourceResponse response) {
        Log.d(TAG, sdkPackage + " response for " + request.getUrl());
        return response;
    }
}

/*
 * Opens URLs in a Custom Tab of whichever browser provides the Custom Tabs service, and reports
 * browser events to native code through the native On* methods. The constructor binds the service
 * at once. When the service connects, the client is warmed up and a session is created with a
 * callback that maps TAB_SHOWN, TAB_HIDDEN and NAVIGATION_FINISHED to OnBrowserOpened,
 * OnBrowserClosed and OnBrowserFinishedLoading. Open checks the URL, stores it in currentUrl and
 * launches it with the session, sending every failure to OnReceivedError. Destroy zeroes peer,
 * which silences the callback, and then unbinds the service.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

public class PelriviaTabs {
    /**
     * Native handle, where zero means destroyed. It is volatile so the navigation callback, which
     * returns early on zero, sees the value written by Destroy.
     */
    private volatile long peer;
    private final Activity currentActivity;
    private CustomTabsServiceConnection tabsServiceConnection;
    private CustomTabsClient tabsClient;
    /**
     * Null until the service connects, and null again after a disconnect or Destroy. Open passes
     * it to the intent builder in either state.
     */
    private CustomTabsSession tabsSession;
    private CustomTabsCallback tabsCallback;
    private boolean isSupported;
    private String currentUrl;

    public PelriviaTabs(Activity activity, long instancePeer) {
        this.currentActivity = activity;
        this.peer = instancePeer;
        BindCustomTabsService();
    }

    private void BindCustomTabsService() {
        // Passing null for the package list lets the library choose among installed browsers. A
        // null result means no browser offers the service.
        String packageName = CustomTabsClient.getPackageName(currentActivity.getApplicationContext(), null);
        if (packageName == null) {
            // The error is reported from inside the constructor, so native code receives it before
            // it can query IsTabsSupported.
            OnReceivedError("CustomTabsService is not supported");
            isSupported = false;
        } else {
            isSupported = true;
            tabsCallback = new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    if (peer == 0) return;
                    if (navigationEvent == NAVIGATION_FINISHED) {
                        // Reports the URL last given to Open, not a URL taken from extras.
                        OnBrowserFinishedLoading(currentUrl);
                    } else if (navigationEvent == TAB_SHOWN) {
                        OnBrowserOpened();
                    } else if (navigationEvent == TAB_HIDDEN) {
                        OnBrowserClosed();
                    }
                }
            };

            tabsServiceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    tabsClient = client;
                    // Warms up the browser before the session is created, so the first launch has
                    // less to start.
                    tabsClient.warmup(0L);
                    tabsSession = tabsClient.newSession(tabsCallback);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    tabsClient = null;
                    tabsSession = null;
                }
            };

            // Bind to the service
            CustomTabsClient.bindCustomTabsService(currentActivity, packageName, tabsServiceConnection);
        }
    }

    public static void safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(CustomTabsIntent intent,
            Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        // Only non-null URIs reach the brand-safety click detection and the launch.
        BrandSafetyUtils.detectAdClick(uri, "com.pelrivia");
        intent.launchUrl(context, uri);
    }

    public void Destroy() {
        peer = 0;
        try {
            if (tabsServiceConnection != null) {
                // unbindService throws if the connection was never bound. The catch keeps Destroy
                // running so the fields below are still cleared.
                currentActivity.unbindService(tabsServiceConnection);
            }
        } catch (Exception e) {
            Log.e("PelriviaTabs", "Error during Destroy: " + e.getMessage());
        }

        tabsServiceConnection = null;
        tabsClient = null;
        tabsSession = null;
        tabsCallback = null;
    }

    public native void OnBrowserOpened();
    public native void OnBrowserClosed();
    public native void OnReceivedError(String error);
    public native void OnBrowserFinishedLoading(String url);

    public boolean IsTabsSupported() {
        return this.isSupported;
    }

    public void Open(String url) {
        if (!URLUtil.isValidUrl(url)) {
            OnReceivedError("PelriviaTabs. Url is not valid");
            return;
        }

        try {
            // Stored before the launch so the NAVIGATION_FINISHED callback can report this URL.
            this.currentUrl = url;
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(tabsSession);
            CustomTabsIntent customTabsIntent = builder.build();
            safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(customTabsIntent, currentActivity, Uri.parse(url));
        } catch (Exception e) {
            // Launch failures, such as no activity being able to handle the URI, reach native code
            // as an error string instead of propagating as an exception.
            OnReceivedError("Failed to open PelriviaTabs. " + e.toString());
        }
    }
}

/*
 * Registers a Custom Tabs browser with Robolectric's package manager and keeps the session the app
 * opens with it, so the caller can push navigation events back to that app. install adds an
 * activity that matches VIEW intents for http and https links and a service that answers the
 * Custom Tabs connection action. It then creates this service through Robolectric and hands its
 * binder to bindService for that component. newSession stores the client's token and navigate
 * calls that token's callback, so navigate works only after the client has connected and created a
 * session.
 */
package com.pelrivia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the device's browser: an activity for http links and a Custom Tabs service, registered with
 * Robolectric's package manager and bound for real, so the androidx.browser client connects to it.
 */
public class Browser extends CustomTabsService {
    /**
     * Package shared by both registered components; callers compare a launched intent's package
     * against it.
     */
    static final String PACKAGE = "com.example.browser";
    /**
     * Set by newSession; null until the client creates a session, and replaced if it creates
     * another.
     */
    private CustomTabsSessionToken session;

    /**
     * Must run before the client looks for a Custom Tabs provider; returns the created service so
     * the caller can drive navigation events.
     */
    static Browser install(Application app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName links = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        // The DEFAULT and BROWSABLE categories plus both schemes make the activity match a
        // browsable VIEW intent for an http or https URL.
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addCategory(Intent.CATEGORY_BROWSABLE);
        http.addDataScheme("http");
        http.addDataScheme("https");
        packages.addActivityIfNotPresent(links);
        packages.addIntentFilterForActivity(links, http);
        ComponentName tabs = new ComponentName(PACKAGE, PACKAGE + ".TabsService");
        packages.addServiceIfNotPresent(tabs);
        // The service is found only through the connection action, which is what a Custom Tabs
        // client queries when picking a provider package.
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        Browser browser = Robolectric.buildService(Browser.class).create().get();
        // Any later bindService for the tabs component receives this instance's binder, so the
        // client's connection reaches this object rather than a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(tabs, browser.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
        return browser;
    }

    /** Sends a navigation event to the app's session, as the browser does while its tab runs. */
    void navigate(int event) {
        // Throws NullPointerException if no session was created yet; the extras passed to the
        // app's callback are always null.
        session.getCallback().onNavigationEvent(event, null);
    }

    @Override protected boolean warmup(long flags) { return true; }
    /**
     * Keeping the token is what lets navigate reach this session's callback later.
     */
    @Override protected boolean newSession(CustomTabsSessionToken token) { session = token; return true; }
    /**
     * Prefetch, extra commands, visuals, messaging, relationships and files are all refused or
     * answered with nothing, so any client path relying on them sees failure.
     */
    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return false; }
    @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
    @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }
    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
    @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
    @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
    @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
}

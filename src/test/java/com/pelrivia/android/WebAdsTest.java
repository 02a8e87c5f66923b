/*
 * Checks each web-ad class through the NativePeer subclasses, asserting the exact sequence of
 * native callbacks in NativePeer.calls together with state read back from Robolectric's shadows.
 * Setup clears the shared list and builds a fresh activity, capturing web view, GL surface and
 * engine client, so each test starts from an empty call log. Engine, page and system events are
 * played as in WebAdsExample, reusing its request, fromPage and pageInterface helpers. Each test
 * covers one behaviour: loading and crashes, click detection, script results and messages,
 * monitors, display and teardown, capture, the GL surface, the preview, Custom Tabs, hardware
 * facts, memory trimming and debug storage.
 */
package com.pelrivia.android;

import static com.pelrivia.android.WebAdsExample.fromPage;
import static com.pelrivia.android.WebAdsExample.pageInterface;
import static com.pelrivia.android.WebAdsExample.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsCallback;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs under Robolectric so Android classes and their shadows work in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAdsTest {
    /**
     * Base URL for every loaded page and request; paths are appended to it.
     */
    private static final String PAGE = "https://ad.example/";
    private Activity activity;
    private NativePeer.Surface3D surface;
    private NativePeer.Web web;
    private WebView view;
    private WebViewClient engine;

    @Before
    public void create() {
        // calls is static and shared across tests, so it must be cleared before each one.
        NativePeer.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        surface = new NativePeer.Surface3D(320, 480);
        web = new NativePeer.Web(activity, surface, 320, 480, 2);
        view = web.GetWebView();
        // The client the web view installed, through which tests play engine events.
        engine = shadowOf(view).getWebViewClient();
    }

    /**
     * A complete load, start then finish, which is what produces OnHtmlLoaded.
     */
    private void loadPage(String url) {
        engine.onPageStarted(view, url, null);
        engine.onPageFinished(view, url);
    }

    @Test
    public void loadingReportsTheLoadedPageErrorsAndACrash() {
        // LoadData is checked as a loadDataWithBaseURL with this base, and LoadUrl as the last
        // loaded URL.
        web.LoadData("<html></html>", PAGE);
        assertEquals(PAGE, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        web.LoadUrl(PAGE + "next");
        assertEquals(PAGE + "next", shadowOf(view).getLastLoadedUrl());
        loadPage(PAGE);
        // The expected error text puts the reason, a newline, then Url: and the failing resource's
        // URL.
        engine.onReceivedHttpError(view, request(PAGE + "pixel.png"), new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null));
        engine.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // The crash is the last callback and leaves GetWebView null.
        assertEquals(List.of("OnHtmlLoaded()", "OnReceivedError(404, Not Found\nUrl: " + PAGE + "pixel.png)", "OnCrashed()"), NativePeer.calls);
        assertNull(web.GetWebView());
    }

    @Test
    public void htmlLoadedIsReportedOncePerPage() {
        // A finish with no start and a second finish of one load are both ignored; each full load
        // reports once, giving two entries.
        web.LoadData("<html></html>", PAGE);
        engine.onPageFinished(view, PAGE);
        loadPage(PAGE);
        engine.onPageFinished(view, PAGE);
        loadPage(PAGE + "second");
        assertEquals(List.of("OnHtmlLoaded()", "OnHtmlLoaded()"), NativePeer.calls);
    }

    @Test
    public void touchTurnsTheNextNavigationIntoACancelledClick() {
        // A finished load is needed first, since navigationDuringALoadIsNotAClick shows
        // navigations during a load are not treated as clicks.
        loadPage(PAGE);
        web.Touch(100, 200);
        // Touch sets click processing; the first navigation consumes it, returns true to cancel
        // and reports OnClicked.
        assertTrue(web.IsUnderClickProcessing());
        assertTrue(engine.shouldOverrideUrlLoading(view, request(PAGE + "landing")));
        assertFalse(web.IsUnderClickProcessing());
        // With no pending click, navigation proceeds and nothing is reported.
        assertFalse(engine.shouldOverrideUrlLoading(view, request(PAGE + "other")));
        web.Touch(1, 1);
        // ResetClickProcessing clears the pending touch, so the next navigation is not a click.
        web.ResetClickProcessing();
        assertFalse(engine.shouldOverrideUrlLoading(view, request(PAGE + "other")));
        // A touch dispatched to the view is expected to report OnClicked with the landing URL, the
        // third entry.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(List.of("OnHtmlLoaded()", "OnClicked(" + PAGE + "landing)", "OnClicked(" + PAGE + "landing)"), NativePeer.calls);
    }

    @Test
    public void navigationDuringALoadIsNotAClick() {
        // A touch before the load starts: the redirect during loading proceeds, reports nothing
        // and leaves click processing set.
        web.Touch(100, 200);
        engine.onPageStarted(view, PAGE, null);
        assertFalse(engine.shouldOverrideUrlLoading(view, request(PAGE + "redirect")));
        assertTrue(web.IsUnderClickProcessing());
        assertTrue(NativePeer.calls.isEmpty());
    }

    @Test
    public void scriptResultsAndPageMessagesReachTheNativeSide() throws Exception {
        // Callback id 0 registers no result callback on the view.
        web.EvaluateJavascript("1 + 1", 0);
        assertNull(shadowOf(view).getLastEvaluatedJavascriptCallback());
        web.EvaluateJavascript("document.title", 7);
        assertEquals("document.title", shadowOf(view).getLastEvaluatedJavascript());
        // The result string keeps its JSON quotes when forwarded with id 7.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Ad\"");
        // An empty handler name registers no interface.
        web.AddScriptMessageHandler("");
        assertNull(shadowOf(view).getJavascriptInterface(""));
        web.AddScriptMessageHandler("bridge");
        fromPage(() -> call("bridge", "postMessage", "hello"));
        assertEquals(List.of("OnEvaluateJavascriptResult(7, \"Ad\")", "OnJavaScriptMessage(hello)"), NativePeer.calls);
    }

    /**
     * Wraps checked reflection failures so the call fits in a Runnable passed to fromPage.
     */
    private void call(String name, String method, String argument) {
        try {
            pageInterface(view, name, method, argument);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void monitorsReportRoundedSizesAndBlockedTime() throws Exception {
        web.EnableResourceMonitor();
        web.EnableCPUMonitor();
        fromPage(() -> {
            // Sizes are rounded one by one: 1.4 and 1.4 give 1 plus 1, so 2; 12.5 and 30.4 give 13
            // plus 30, so 43, still reported with prod although that event carries no pelriviaEnv.
            call("resourceMonitor", "onResourceEvent", "{\"pelriviaEnv\":\"prod\",\"jsLibraries\":[{\"size\":1.4},{\"size\":1.4}]}");
            call("resourceMonitor", "onResourceEvent", "{\"jsLibraries\":[{\"size\":12.5},{\"size\":30.4}]}");
            // A library without a size produces no callback.
            call("resourceMonitor", "onResourceEvent", "{\"jsLibraries\":[{\"name\":\"no size\"}]}");
            // Blocked time 123.9 is truncated to 123 and the qa environment is passed on; the next
            // event's type is not cpuMetrics, so it is ignored.
            call("cpuMonitor", "onResourceEvent", "{\"pelriviaEnv\":\"qa\",\"type\":\"cpuMetrics\",\"slowFrames\":3,\"totalBlockedMs\":123.9}");
            call("cpuMonitor", "onResourceEvent", "{\"type\":\"other\",\"slowFrames\":9}");
        });
        assertEquals(List.of("OnHtmlLoadedTracked(2, prod)", "OnHtmlLoadedTracked(43, prod)", "OnCPUUsageTracked(3, 123, qa)"), NativePeer.calls);
    }

    @Test
    public void displayCallsShapeTheViewAndDestroyEndsNativeCalls() throws Exception {
        // Enabling debugging installs the logging chrome client.
        web.SetWebContentsDebuggingEnabled(true);
        assertTrue(shadowOf(view).getWebChromeClient() instanceof PelriviaWebView.LoggingWebChromeClient);
        web.Resize(300, 250);
        assertEquals(300, web.layoutParams.width);
        assertEquals(250, web.layoutParams.height);
        // SetVisible(true) attaches the view to a parent; false sets it GONE and detaches it.
        web.SetVisible(true);
        assertNotNull(view.getParent());
        web.SetVisible(false);
        assertEquals(android.view.View.GONE, view.getVisibility());
        assertNull(view.getParent());
        // A resize while hidden applies when shown again: the new parent's window attributes are
        // 336 by 280.
        web.Resize(336, 280);
        web.SetVisible(true);
        WindowManager.LayoutParams window = ReflectionHelpers.getField(view.getParent(), "mWindowAttributes");
        assertEquals(336, window.width);
        assertEquals(280, window.height);
        web.EnableResourceMonitor();
        web.AddScriptMessageHandler("bridge");
        web.EvaluateJavascript("document.title", 9);
        // After Destroy, late script results, touches, loads, clicks, page messages and DrawFrame
        // must all produce no native call.
        web.Destroy();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"late\"");
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(web.GetWebView());
        assertTrue(shadowOf(view).wasDestroyCalled());
        web.Touch(1, 1);
        loadPage(PAGE);
        assertFalse(engine.shouldOverrideUrlLoading(view, request(PAGE + "landing")));
        fromPage(() -> {
            call("bridge", "postMessage", "late");
            call("resourceMonitor", "onResourceEvent", "{\"jsLibraries\":[{\"size\":1}]}");
        });
        // DrawFrame returns false once destroyed.
        assertFalse(web.DrawFrame());
        assertTrue(NativePeer.calls.isEmpty());
    }

    @Test
    public void captureDrawsFramesIntoTheSurface() {
        // Drawing needs both capture flag 2 and a surface; flag 0 or a null surface returns false.
        assertTrue(web.DrawFrame());
        assertFalse(new NativePeer.Web(activity, surface, 320, 480, 0).DrawFrame());
        assertFalse(new NativePeer.Web(activity, null, 320, 480, 2).DrawFrame());
    }

    @Test
    public void glSurfaceLocksPostsAndNotifiesFramesUntilDestroyed() {
        // Lock and post succeed while the surface is alive.
        Canvas canvas = surface.GetCanvas();
        assertNotNull(canvas);
        assertTrue(surface.UnlockAndPostCanvas(canvas));
        // Only the frame signal reaches the native side; attach, Update, detach and Resize report
        // nothing.
        surface.onFrameAvailable(shadowOf(surface.GetSurface()).getSurfaceTexture());
        surface.AttachTexture(1);
        surface.Update();
        surface.DetachTexture();
        surface.Resize(640, 360);
        NativePeer.Surface3D external = new NativePeer.Surface3D(surface.GetSurface());
        // UpdateSurface(null) clears the wrapper's Surface.
        external.UpdateSurface(null);
        assertNull(external.GetSurface());
        surface.Destroy();
        assertNull(surface.GetCanvas());
        // After Destroy, posting fails and a null frame signal and Update report nothing, leaving
        // one entry in all.
        assertFalse(surface.UnlockAndPostCanvas(canvas));
        surface.onFrameAvailable(null);
        surface.Update();
        assertEquals(List.of("NotifyFrameAvailable()"), NativePeer.calls);
    }

    @Test
    public void previewPopsUpAtTheTopAndFollowsTheOrientation() {
        // A plain WebView is enough as the ad view.
        NativePeer.Preview preview = new NativePeer.Preview(activity, new WebView(activity));
        preview.SetSizeSettings(0.9f, 0.2f, 0.5f, 0.3f);
        preview.StartLoadingAnimation();
        // Starting the loading animation reports the shown frame at x 16, y 0, 288 wide and 94
        // high, with the container parked above the top at minus its height, -94.
        assertEquals(List.of("OnShown(16, 0, 288, 94)"), NativePeer.calls);
        assertEquals(-94f, preview.containerY, 0);
        preview.ShowWithAnimation();
        // ShowWithAnimation ends the loading animation.
        assertFalse(preview.isLoadingAnimationPlaying);
        RuntimeEnvironment.setQualifiers("+land");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The landscape x position includes the navigation bar height, so the expected value adds
        // it to 117.5.
        float navigationBar = preview.GetNavigationBarHeight(activity);
        assertEquals(235f, preview.containerWidth, 0);
        assertEquals(96f, preview.containerHeight, 0);
        assertEquals(117.5f + navigationBar, preview.containerX, 0);
        preview.Close();
        preview.Delete();
        // After Delete, a return to portrait leaves the landscape width of 235, so the preview no
        // longer follows configuration changes.
        RuntimeEnvironment.setQualifiers("+port");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(235f, preview.containerWidth, 0);
    }

    @Test
    public void tabsReportWhenNoBrowserOffersTheService() {
        // With no Browser installed, constructing Tabs already reports the unsupported service.
        NativePeer.Tabs tabs = new NativePeer.Tabs(activity);
        assertFalse(tabs.IsTabsSupported());
        assertEquals(List.of("Tabs.OnReceivedError(CustomTabsService is not supported)"), NativePeer.calls);
    }

    @Test
    public void tabsOpenUrlsInTheBrowserAndReportItsEvents() {
        // Browser must be installed before Tabs is built, and the looper idled so the binding
        // completes.
        Browser browser = Browser.install(activity.getApplication());
        NativePeer.Tabs tabs = new NativePeer.Tabs(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.IsTabsSupported());
        // The invalid URL reports an error, so only the valid one is launched, with the browser's
        // package set on the intent.
        tabs.Open("not a url");
        tabs.Open(PAGE + "landing");
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAGE + "landing", launched.getDataString());
        assertEquals(Browser.PACKAGE, launched.getPackage());
        browser.navigate(CustomTabsCallback.TAB_SHOWN);
        browser.navigate(CustomTabsCallback.NAVIGATION_FINISHED);
        browser.navigate(CustomTabsCallback.TAB_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        // After Destroy, a further TAB_SHOWN reports nothing, so the expected list ends with
        // OnBrowserClosed.
        tabs.Destroy();
        browser.navigate(CustomTabsCallback.TAB_SHOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Tabs.OnReceivedError(PelriviaTabs. Url is not valid)", "OnBrowserOpened()",
                "OnBrowserFinishedLoading(" + PAGE + "landing)", "OnBrowserClosed()"), NativePeer.calls);
    }

    @Test
    public void hardwareDescriptionGivesDeviceAppAndAdvertisingFacts() throws Exception {
        // Sets the version name and long version code that GetApplicationVersion joins as
        // 1.2.0:42.
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        app.versionName = "1.2.0";
        app.setLongVersionCode(42);
        NativePeer.Hardware hardware = new NativePeer.Hardware(activity);
        // On the main thread the update returns false, leaving an empty id and tracking not
        // limited.
        assertFalse(hardware.UpdateAdvertisingInfo());
        assertEquals("", hardware.GetAdvertisingId());
        assertFalse(hardware.IsTrackingLimited());
        boolean[] updated = new boolean[1];
        // Off the main thread the update succeeds and the id must parse as a UUID; fromString
        // throws if it does not.
        Thread worker = new Thread(() -> updated[0] = hardware.UpdateAdvertisingInfo());
        worker.start();
        worker.join();
        assertTrue(updated[0]);
        UUID.fromString(hardware.GetAdvertisingId());
        assertFalse(hardware.IsTrackingLimited());
        assertEquals("1.2.0:42", hardware.GetApplicationVersion());
        // The expected OS, locale, size and density follow the configuration of Robolectric's
        // emulated device.
        assertEquals("Android 15, SDK 35", hardware.GetOSName());
        assertEquals("en_US", hardware.GetSystemLocale());
        assertEquals(320, hardware.GetWidthPixels());
        assertEquals(470, hardware.GetHeightPixels());
        assertEquals(1.0f, hardware.GetDensity(), 0);
        assertFalse(hardware.GetModelName().isEmpty());
        assertFalse(hardware.GetUserAgent().isEmpty());
    }

    @Test
    public void lowMemoryAndRunningTrimLevelsAreForwardedUntilDestroy() {
        NativePeer.Memory memory = new NativePeer.Memory(activity);
        // One low-memory event and six trim levels before Destroy, then another low-memory event
        // after it, must leave exactly three entries.
        activity.onLowMemory();
        for (int level : new int[]{ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_COMPLETE}) {
            activity.onTrimMemory(level);
        }
        memory.Destroy();
        activity.onLowMemory();
        assertEquals(3, NativePeer.calls.size());
    }

    @Test
    public void debugToolStorageKeepsValuesAndTheFlag() {
        // A fresh storage starts with the debug tool disabled.
        DebugToolPersistenceStorage storage = new DebugToolPersistenceStorage(activity);
        assertFalse(storage.IsDebugToolEnabled());
        storage.Put("endpoint", "staging");
        storage.PutBool("verbose", true);
        storage.SetDebugToolEnabled(true);
        assertEquals("staging", storage.Get("endpoint"));
        assertTrue(storage.GetBool("verbose", false));
        assertTrue(storage.IsDebugToolEnabled());
        // Mismatched types fall back: Get on a boolean key gives an empty string, and GetBool on a
        // string key gives the default passed.
        assertEquals("", storage.Get("verbose"));
        assertTrue(storage.GetBool("endpoint", true));
        assertTrue(storage.Has("endpoint"));
        // After Remove, Has is false and Get returns the empty string.
        storage.Remove("endpoint");
        assertFalse(storage.Has("endpoint"));
        assertEquals("", storage.Get("endpoint"));
    }
}

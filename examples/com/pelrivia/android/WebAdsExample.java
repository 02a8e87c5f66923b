/*
 * Drives every web-ad class under Robolectric as its native caller would, printing results while
 * NativePeer prints each callback. The single test walks through a capturing web view and its GL
 * surface, the notification preview, Custom Tabs with and without a registered Browser, hardware
 * facts, memory trimming and the debug storage, then tears down. Engine events are delivered by
 * calling the WebViewClient that the web view installed. Page JavaScript is played by invoking the
 * registered Java interfaces reflectively on a separate thread. WebAdsTest reuses the static
 * helpers request, fromPage and pageInterface.
 */
package com.pelrivia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsCallback;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the native peer of the web-ad classes: makes each class through NativePeer, calls it as the
 * peer does, and plays the events of the WebView engine, the browser and the system.
 * Run: mvn -q test -Dtest=WebAdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebAdsExample {
    /** A request as the WebView engine hands it to the client. */
    static WebResourceRequest request(String url) {
        // Every request looks like a user-initiated main-frame GET, with no redirect and no
        // headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Runs page JavaScript, which calls the app's interfaces on a thread of the engine. */
    static void fromPage(Runnable script) throws InterruptedException {
        // A new thread mirrors the engine calling JavaScript interfaces off the main thread; join
        // waits for the script to end before the looper is idled.
        Thread engine = new Thread(script);
        engine.start();
        engine.join();
        // Runs whatever the interfaces posted to the main looper, if anything, before the caller
        // inspects the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object pageInterface(WebView view, String name, String method, String argument) throws Exception {
        // Finds the object registered with addJavascriptInterface under that name; an unregistered
        // name yields null and the reflective lookup then fails.
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        // Only methods taking one String are found; setAccessible permits invoking the method even
        // when the bridge class itself is not public.
        java.lang.reflect.Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        return call.invoke(bridge, argument);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window for the
        // views added later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A web view that captures its frames into a GL surface.
        NativePeer.Surface3D surface = new NativePeer.Surface3D(320, 480);
        // Capture flag 2 with a surface is the setup under which DrawFrame draws; WebAdsTest shows
        // flag 0 or a null surface makes DrawFrame return false.
        NativePeer.Web web = new NativePeer.Web(activity, surface, 320, 480, 2);
        WebView view = web.GetWebView();
        WebViewClient engine = ((ShadowWebView) shadowOf(view)).getWebViewClient();
        web.SetWebContentsDebuggingEnabled(true);
        web.EnableResourceMonitor();
        web.EnableCPUMonitor();
        // Registers the JavaScript interface named adBridge, which the page script below calls.
        web.AddScriptMessageHandler("adBridge");
        web.LoadData("<html><body><a href='https://ad.example/landing'>Play now</a></body></html>", "https://ad.example/");
        // Events come in engine order: start, a failed sub-resource, then finish twice; per
        // WebAdsTest the second finish of one load reports nothing new.
        engine.onPageStarted(view, "https://ad.example/", null);
        engine.onReceivedHttpError(view, request("https://ad.example/pixel.png"),
                new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null));
        engine.onPageFinished(view, "https://ad.example/");
        engine.onPageFinished(view, "https://ad.example/");
        // Touch marks a pending click, so the next navigation is reported as OnClicked and
        // cancelled, printing true.
        web.Touch(100, 200);
        System.out.println("under click processing: " + web.IsUnderClickProcessing());
        System.out.println("navigation cancelled: " + engine.shouldOverrideUrlLoading(view, request("https://ad.example/landing")));
        // A touch delivered through the view itself, which WebAdsTest expects to report an
        // OnClicked of its own.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Callback id 7 comes back with the result in OnEvaluateJavascriptResult; the next line
        // plays the engine returning the JSON-encoded title.
        web.EvaluateJavascript("document.title", 7);
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Play now\"");
        fromPage(() -> {
            try {
                // Sizes are rounded one by one, 12.4 to 12 and 30.6 to 31, so 43 KB is reported;
                // the 123.9 ms of blocked time is truncated to 123.
                pageInterface(view, "adBridge", "postMessage", "{\"event\":\"rewarded\"}");
                pageInterface(view, "resourceMonitor", "onResourceEvent",
                        "{\"pelriviaEnv\":\"prod\",\"jsLibraries\":[{\"size\":12.4},{\"size\":30.6}]}");
                pageInterface(view, "cpuMonitor", "onResourceEvent",
                        "{\"pelriviaEnv\":\"prod\",\"type\":\"cpuMetrics\",\"slowFrames\":3,\"totalBlockedMs\":123.9}");
            } catch (Exception e) {
                // Checked reflection exceptions are wrapped because a Runnable cannot throw them.
                throw new RuntimeException(e);
            }
        });
        // Resize before SetVisible sets the 300 by 250 size the view is shown with.
        web.Resize(300, 250);
        web.SetVisible(true);
        // With capture flag 2 and a live surface, DrawFrame is expected to return true.
        System.out.println("frame drawn into the GL surface: " + web.DrawFrame());
        // Plays the SurfaceTexture signalling a new frame, which the peer receives as
        // NotifyFrameAvailable.
        surface.onFrameAvailable(shadowOf(surface.GetSurface()).getSurfaceTexture());
        // Attach, Update and Detach follow the order a GL consumer uses; none of them produces a
        // native callback.
        surface.AttachTexture(1);
        surface.Update();
        surface.DetachTexture();
        surface.Resize(640, 480);
        // Wraps the first surface's Surface in a second Surface3D, whose canvas is expected to be
        // available.
        NativePeer.Surface3D external = new NativePeer.Surface3D(surface.GetSurface());
        System.out.println("external surface canvas: " + (external.GetCanvas() != null));
        // After Destroy, GetCanvas returns null, which the next line prints.
        surface.Destroy();
        System.out.println("canvas after Destroy: " + surface.GetCanvas());

        // The notification preview around an ad view.
        NativePeer.Web adContent = new NativePeer.Web(activity, null, 320, 100, 0);
        // The preview wraps another web view created with no capture surface and flag 0.
        NativePeer.Preview preview = new NativePeer.Preview(activity, adContent.GetWebView());
        preview.SetSizeSettings(0.9f, 0.2f, 0.5f, 0.3f);
        preview.StartLoadingAnimation();
        preview.ShowWithAnimation();
        // Switching to landscape, broadcasting the change and idling lets the preview lay itself
        // out again; WebAdsTest expects a 235 by 96 container.
        RuntimeEnvironment.setQualifiers("+land");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("landscape layout: " + preview.containerWidth + "x" + preview.containerHeight + " at " + preview.containerX + ", " + preview.containerY);
        // Close comes before Delete; in WebAdsTest, later configuration changes no longer alter
        // the preview after these.
        preview.Close();
        preview.Delete();

        // Custom Tabs, first with no browser, then with one that offers the service.
        new NativePeer.Tabs(activity).Destroy();
        // Before install no package offers the service, so the previous Tabs reported an error;
        // the Tabs made after install finds this Browser.
        Browser browser = Browser.install(activity.getApplication());
        NativePeer.Tabs tabs = new NativePeer.Tabs(activity);
        // Idling lets the asynchronous service connection complete before IsTabsSupported is
        // asked.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tabs supported: " + tabs.IsTabsSupported());
        // The invalid string reports an error and launches nothing; the valid URL starts a VIEW
        // activity aimed at Browser.PACKAGE.
        tabs.Open("not a url");
        tabs.Open("https://ad.example/landing");
        System.out.println("launched: " + shadowOf(activity).getNextStartedActivity());
        // Shown, finished and hidden map to OnBrowserOpened, OnBrowserFinishedLoading with the
        // opened URL, and OnBrowserClosed, delivered once the main looper idles.
        browser.navigate(CustomTabsCallback.TAB_SHOWN);
        browser.navigate(CustomTabsCallback.NAVIGATION_FINISHED);
        browser.navigate(CustomTabsCallback.TAB_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.Destroy();

        // Hardware facts; the advertising id is read off the main thread.
        NativePeer.Hardware hardware = new NativePeer.Hardware(activity);
        // On the main thread the update returns false; the worker below gets true and a
        // UUID-shaped id.
        System.out.println("on main thread: " + hardware.UpdateAdvertisingInfo());
        boolean[] updated = new boolean[1];
        // A one-element array hands the lambda's result back, since captured locals must be
        // effectively final.
        Thread worker = new Thread(() -> updated[0] = hardware.UpdateAdvertisingInfo());
        worker.start();
        worker.join();
        System.out.println("off main thread: " + updated[0] + ", id " + hardware.GetAdvertisingId() + ", limited " + hardware.IsTrackingLimited());
        System.out.println(hardware.GetModelName() + " | " + hardware.GetOSName() + " | " + hardware.GetSystemLocale() + " | "
                + hardware.GetWidthPixels() + "x" + hardware.GetHeightPixels() + " @" + hardware.GetDensity() + " | "
                + hardware.GetApplicationVersion() + " | " + hardware.GetUserAgent());

        // The system runs low on memory.
        NativePeer.Memory memory = new NativePeer.Memory(activity);
        // A system trim event, which the Memory observer may forward as OnLowMemoryNative until it
        // is destroyed.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        memory.Destroy();

        // The debug tool's storage.
        DebugToolPersistenceStorage storage = new DebugToolPersistenceStorage(activity);
        // Put and Get store keyed strings; the enabled flag is kept apart and read through
        // IsDebugToolEnabled.
        storage.Put("endpoint", "staging");
        storage.SetDebugToolEnabled(true);
        System.out.println("storage: " + storage.Get("endpoint") + ", enabled " + storage.IsDebugToolEnabled() + ", has " + storage.Has("endpoint"));

        // Teardown: a crashed renderer, then Destroy silences the peer.
        engine.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            // A crashed renderer reports OnCrashed and the web view drops its WebView, so
            // GetWebView returns null afterwards.
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // After Destroy, later page, engine and script events no longer reach the peer.
        web.Destroy();
        adContent.Destroy();
    }
}

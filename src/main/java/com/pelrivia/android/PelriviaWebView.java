/*
 * Hosts a WebView for ad content and bridges it to native code through the peer handle and the
 * native On* methods. The WebViewClient turns a finished page into OnHtmlLoaded, HTTP errors into
 * OnReceivedError, a renderer crash into OnCrashed, and a navigation that follows Touch into
 * OnClicked; brand-safety and creative hooks observe the same events. JavaScript can call back
 * through the optional monitor interfaces and named message handlers, and their results are posted
 * to the UI thread. When capturing is enabled, DrawFrame renders the view into a canvas supplied
 * by the IWebSurface. Destroy sets isDestroying first, so late callbacks and queued tasks skip
 * their native calls.
 */
package com.pelrivia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelriviaWebView {
    private Activity mainActivity;
    /**
     * True from onPageStarted until onPageFinished. While it is true, shouldOverrideUrlLoading
     * lets every navigation through, so redirects during a load are not taken as clicks.
     */
    private boolean isLoading = false;
    /**
     * Makes OnHtmlLoaded fire once per page start: onPageStarted clears it and the first
     * onPageFinished sets it.
     */
    private boolean isAlreadyLoaded = false;
    private WebViewClient webViewClient;
    private WebView webView;
    private IWebSurface webSurface;
    private int width;
    private int height;
    /**
     * Set by Touch and consumed by the first navigation that follows, which is then reported as a
     * click. ResetClickProcessing clears it if no navigation came.
     */
    boolean isUnderClickProcessing = false;
    /**
     * The URL that the touch listener reports on a real tap. It is updated on each first finish of
     * a page and on each click navigation.
     */
    private String lastUrl = "";
    private ResourceMonitorInterface resourceMonitor = null;
    private CPUMonitorInterface cpuMonitor = null;

    /**
     * Set first in Destroy. Every callback and posted task checks it before calling native code,
     * so nothing reaches native code once teardown has begun.
     */
    private final AtomicBoolean isDestroying = new AtomicBoolean(false);
    private volatile long peer;

    private boolean isCapturingBitmap = false;
    private boolean isCapturingToSurface = false;
    private boolean isCapturingEnabled = false;

    private static final int NO_CAPTURING = 0;
    private static final int BITMAP_CAPTURING = 1;
    private static final int SURFACE_CAPTURING = 2;

    WindowManager.LayoutParams layoutParams;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public PelriviaWebView(@NonNull Activity activity, @Nullable IWebSurface webSurface, int width, int height, int captureTextureFlag, long instancePeer) {
        this.peer = instancePeer;
        this.mainActivity = activity;
        // captureTextureFlag is a bit mask in which 1 selects bitmap capture and 2 selects surface
        // capture, so 3 turns on both. Any nonzero value enables DrawFrame, so 4 enables it with
        // neither bit set and without the software layer below.
        this.isCapturingBitmap = (captureTextureFlag & BITMAP_CAPTURING) != 0;
        this.isCapturingToSurface = (captureTextureFlag & SURFACE_CAPTURING) != 0;
        this.isCapturingEnabled = captureTextureFlag != NO_CAPTURING;
        this.webSurface = webSurface;
        this.width = width;
        this.height = height;
        webView = new WebView(mainActivity);
        if(isCapturingBitmap || isCapturingToSurface) {
            // Required for bitmap capturing or capturing to surface
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The view is not attached to any window here, so it is laid out by hand at the requested
        // size to give it dimensions to render and draw at.
        webView.layout(0, 0, width, height);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Starts the page at 100 percent zoom.
        webView.setInitialScale(100);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webViewClient = new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (isDestroying.get()) return true; // If it's already in the process of destroying, simply return true
                // The field is nulled before destroy so that callbacks and public methods checking
                // webView != null treat the view as gone.
                if (webView != null) {
                    WebView tempWebViewRef = webView;
                    webView = null;
                    tempWebViewRef.destroy();
                }
                // Returning true below keeps the app process alive after the renderer dies, and
                // native code learns of the crash here.
                OnCrashed();
                return true; // Return true to indicate the event is handled
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                super.onPageFinished(view, url);
                // Reports only the first finish after a start. Nothing is reported once teardown
                // has begun or the renderer has crashed.
                if (!isDestroying.get() && webView != null && !isAlreadyLoaded) {
                    isAlreadyLoaded = true;
                    lastUrl = url;
                    OnHtmlLoaded();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V");
                BrandSafetyUtils.onWebViewPageStarted("com.pelrivia", view, url);
                safedk_PelriviaWebView$1_onPageStarted_54825369acd4fd2a975b2e289e56a45e(view, url, favicon);
            }

            public void safedk_PelriviaWebView$1_onPageStarted_54825369acd4fd2a975b2e289e56a45e(WebView view, String url, Bitmap favicon) {
                // A new page resets both flags so that its finish can raise OnHtmlLoaded again.
                isLoading = true;
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                BrandSafetyUtils.onWebViewReceivedError("com.pelrivia", view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = super.shouldInterceptRequest(view, request);
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, request, response);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z");
                boolean handled = safedk_PelriviaWebView$1_shouldOverrideUrlLoading_65271232a2c2219cb4eeb65359cacc83(view, request);
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, request, handled);
                return handled;
            }

            public boolean safedk_PelriviaWebView$1_shouldOverrideUrlLoading_65271232a2c2219cb4eeb65359cacc83(WebView view, WebResourceRequest request) {
                // Navigations that happen while a page is still loading, such as redirects, always
                // continue in the WebView.
                if(isLoading) return false;
                // A navigation that comes right after Touch is taken as an ad click. It is
                // reported to native code and cancelled by returning true, so the WebView stays on
                // its page.
                if (!isDestroying.get() && webView != null && isUnderClickProcessing) {
                    isUnderClickProcessing = false;
                    lastUrl = request.getUrl().toString();
                    OnClicked(request.getUrl().toString());
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // errorResponse must be present because the status and reason phrase are read from
                // it. For a 404 with the phrase Not Found, the message is that phrase, a newline,
                // then Url: followed by the request URL.
                if (isDestroying.get() || webView == null || errorResponse == null) return;

                int statusCode = errorResponse.getStatusCode();
                String errorMessage = errorResponse.getReasonPhrase() + "\nUrl: " + request.getUrl().toString();
                OnReceivedError(statusCode, errorMessage);
            }
        };
        webView.setWebViewClient(webViewClient);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Real touches are consumed here: returning true keeps them from the WebView, and
                // each press before Destroy reports lastUrl as a click.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !isDestroying.get()) {
                    OnClicked(lastUrl);
                }
                return true;
            }
        });
        // The parameters describe a sub-window of the given size anchored at the top-left corner.
        // SetVisible uses them when it adds the view to the window manager.
        layoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.FIRST_SUB_WINDOW,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    public native void OnHtmlLoaded();
    public native void OnCrashed();
    public native void OnReceivedError(int statusCode, String error);
    public native void OnClicked(String url);
    public native void Log(String info);
    public native void OnEvaluateJavascriptResult(long callbackId, String result);
    public native void OnJavaScriptMessage(String result);
    public native void OnHtmlLoadedTracked(int jsSizeInKB, String pelriviaEnv);
    public native void OnCPUUsageTracked(int slowFramesCount, int totalBlockedMs,String pelriviaEnv);

    @SuppressLint("JavascriptInterface")
    private class ResourceMonitorInterface {
        /**
         * Kept across calls, so an event without pelriviaEnv reuses the value from an earlier
         * event.
         */
        private String storedPelriviaEnv = null;

        @JavascriptInterface
        public void onResourceEvent(String jsonData) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                if(jsonObject.has("pelriviaEnv")){
                    storedPelriviaEnv = jsonObject.getString("pelriviaEnv");
                }
                if (jsonObject.has("jsLibraries")) {
                    JSONArray libraries = jsonObject.getJSONArray("jsLibraries");
                    double totalSize = 0;

                    // Calculate total size of all libraries
                    for (int i = 0; i < libraries.length(); i++) {
                        JSONObject library = libraries.getJSONObject(i);
                        double sizeInKB = library.getDouble("size");
                        // Each size is rounded before it is summed, so sizes 1.4 and 1.4 give 1 +
                        // 1 = 2 KB, although the raw sum of 2.8 would round to 3. A library
                        // without a size throws JSONException, and the whole event is then
                        // dropped.
                        totalSize += Math.round(sizeInKB);
                    }

                    final int finalTotalSize = (int) totalSize;
                    final String finalPelriviaEnv = storedPelriviaEnv != null ? storedPelriviaEnv : "";

                    // Send to UI thread for callback
                    mainActivity.runOnUiThread(() -> {
                        if (!isDestroying.get() && webView != null) {
                            // Call the JNI method with the total size instead of JSON
                            OnHtmlLoadedTracked(finalTotalSize, finalPelriviaEnv);
                        }
                    });
                } else {
                    Log.e("ResourceMonitor", "No jsLibraries data found!");
                }
            } catch (JSONException e) {
                Log.e("ResourceMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private class CPUMonitorInterface {
        private String storedPelriviaEnv = null;

        @JavascriptInterface
        public void onResourceEvent(String jsonData) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                if (jsonObject.has("pelriviaEnv")) {
                    storedPelriviaEnv = jsonObject.getString("pelriviaEnv");
                }
                if ("cpuMetrics".equals(jsonObject.optString("type"))) {
                    String metricType = jsonObject.optString("metricType");
                    // Missing fields fall back to defaults: optInt gives 0, and optDouble gives
                    // NaN, which the int cast turns into 0. A value that is present, such as 123.9
                    // ms, is truncated to 123.
                    int slowFrames = jsonObject.optInt("slowFrames");
                    int totalBlockedMs = (int) jsonObject.optDouble("totalBlockedMs");
                    double totalFrameDuration = jsonObject.optDouble("totalFrameDurationMs");
                    String finalPelriviaEnv = storedPelriviaEnv != null ? storedPelriviaEnv : "";

                    mainActivity.runOnUiThread(() -> {
                        if (!isDestroying.get() && webView != null) {
                            OnCPUUsageTracked(slowFrames, totalBlockedMs, finalPelriviaEnv);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.e("CPUMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }

    public void EnableResourceMonitor() {
        // An interface added this way is visible to JavaScript only from the next page load, so
        // this must run before the content that uses resourceMonitor is loaded.
        resourceMonitor = new ResourceMonitorInterface();
        webView.addJavascriptInterface(resourceMonitor, "resourceMonitor");
    }

    public void EnableCPUMonitor() {
        cpuMonitor = new CPUMonitorInterface();
        webView.addJavascriptInterface(cpuMonitor, "cpuMonitor");
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public void SetWebContentsDebuggingEnabled(boolean enabled) {
        if(webView != null) {
            WebView.setWebContentsDebuggingEnabled(enabled);
            // The logging chrome client is installed whenever a live view exists, whatever the
            // value of enabled. The debugging setting itself applies to every WebView in the
            // process.
            webView.setWebChromeClient(new LoggingWebChromeClient());
        }
    }

    public WebView GetWebView() {
        return webView;
    }

    public void ResetClickProcessing() {
        isUnderClickProcessing = false;
    }

    public boolean IsUnderClickProcessing() { return isUnderClickProcessing; }

    public void Resize(int width, int height) {
        Log.d("Pelrivia", "Call Resize");
        this.width = width;
        this.height = height;
        Log.d("Pelrivia", "Change webview layout");
        // Only the stored window parameters change, and the window picks them up when SetVisible
        // next adds the view. The view itself is laid out again at once.
        layoutParams.width = width;
        layoutParams.height = height;

        if(webView != null) webView.layout(0, 0, width, height);
    }

    public void Touch(int x, int y) {
        try {
            // Set before the events are sent, so a navigation caused by this tap is reported
            // through OnClicked with its target URL.
            isUnderClickProcessing = true;
            long downTime = SystemClock.uptimeMillis();
            // Both events carry the same down time and an event time 100 ms later.
            long eventTime = SystemClock.uptimeMillis() + 100L;

            if(webView != null) {
                // Calling onTouchEvent directly bypasses the OnTouchListener, so these taps reach
                // the page content instead of being consumed as clicks on lastUrl.
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
            }
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void EvaluateJavascript(String script, long callbackId) {
        // Ensure WebView is valid and return if null to avoid NPE
        if (webView == null) return;

        // A callbackId of 0 means the caller wants no result. Any other id is returned with the
        // result string, so native code can match the two.
        if(callbackId == 0) {
            webView.evaluateJavascript(script, null);
            return;
        }
        ValueCallback<String> resultCallback = result -> {
            if (!isDestroying.get()) OnEvaluateJavascriptResult(callbackId, result);
        };
        webView.evaluateJavascript(script, resultCallback);
    }

    public void AddScriptMessageHandler(String name) {
        if(webView != null && name != null && !name.isEmpty()) {
            // Each handler gets its own JavaScriptMessengerInterface under the given name, so page
            // code calls postMessage on that name. Null and empty names are ignored.
            webView.addJavascriptInterface(new JavaScriptMessengerInterface(), name);
        }
    }

    private Bitmap CaptureTexture() {
        DrawFrame();
        // Draws a frame first so the bitmap reflects current content. Without a surface the result
        // is null.
        return webSurface != null ? webSurface.GetBitmap() : null;
    }

    public void Destroy() {
        try {
            // The flag and peer are cleared first, so callbacks and posted tasks that run during
            // or after teardown skip their native calls.
            isDestroying.set(true);
            peer = 0;
            webSurface = null;
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            cpuMonitor = null;
            resourceMonitor = null;
        } catch (Throwable throwable) {
            // The fields are cleared even when destroy throws, so later calls see no view.
            webView = null;
            cpuMonitor = null;
            resourceMonitor = null;
            Log.e("PelriviaWebView", "Error during Destroy: " + throwable);
        }
    }

    public void LoadUrl(String url) {
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void LoadData(String data, String baseUrl) {
        try {
            // Set before loading. onPageStarted clears it again when this load begins.
            isAlreadyLoaded = true;
            webView.loadDataWithBaseURL(baseUrl, data, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void SetVisible(boolean isVisible) {
        try {
            webView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            ViewParent parent = this.webView.getParent();
            // A view without a parent has not been added yet, so the first visible call attaches
            // it to the activity's window with layoutParams.
            if (isVisible && parent == null) {
                WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(this.webView, layoutParams);
            } else if (!isVisible && parent != null) {
                ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).removeView(this.webView);
            }
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    private class JavaScriptMessengerInterface {
        @JavascriptInterface
        public void postMessage(String result) {
            mainActivity.runOnUiThread(()-> {
                if (!isDestroying.get() && webView != null) {
                    OnJavaScriptMessage(result);
                }
            });
        }
    }

    public boolean DrawFrame() {
        // Returns false in every case where nothing was drawn.
        if(!isCapturingEnabled) return false;
        if (isDestroying.get() || webView == null || webSurface == null) {
            Log.e("Pelrivia", "Java DrawFrame. Skipped because isDestroying.get() || webView == null || webSurface == null");
            return false;
        }
        Canvas canvas = webSurface.GetCanvas();
        if (canvas == null) {
            Log.w("Pelrivia", "Canvas is null!");
            return false;
        }
        // The whole view is drawn into the surface canvas, which is then unlocked and posted, and
        // the result of posting is returned.
        webView.draw(canvas);
        return webSurface.UnlockAndPostCanvas(canvas);
    }

    public class LoggingWebChromeClient extends WebChromeClient {
        private static final String TAG = "OMID";

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            try {
                Log.d(TAG, "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
                super.onConsoleMessage(message, lineNumber, sourceID);
            } catch (Throwable ignored) {}
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, "invoked: onConsoleMessage() - " + consoleMessage.message());
            // Returning true marks the message as handled, so the WebView does not log it again
            // itself.
            return true;
        }
    }
}

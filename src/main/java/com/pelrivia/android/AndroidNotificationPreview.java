/*
 * Shows a WebView ad as a popup notification at the top of the activity window.
 * StartLoadingAnimation sizes the container, pins the popup to the top edge and grows a thin bar
 * across it; ShowWithAnimation then expands that bar to full height while fading it in.
 * UpdateContainerLayout turns the portrait or landscape fractions given to SetSizeSettings into
 * pixel sizes and positions, and the animation methods and the orientation receiver all read them
 * from shared fields. Close only dismisses the popup, while Delete detaches the native peer and
 * releases the receiver and popup for good.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class AndroidNotificationPreview {
    private RoundedFrameLayout containerView;
    NotificationSettings settings;
    private PopupWindow popupWindow;
    private final Activity currentActivity;
    private OrientationChangeReceiver orientationChangeReceiver;
    /**
     * Native handle used for the OnShown callback; Delete sets it to 0 so later calls skip that
     * callback.
     */
    private volatile long peer;

    // specific for a particular device
    float screenHeight;
    float screenWidth;
    float containerWidth;
    float containerHeight;
    /**
     * Always minus the container height after a layout, which places the container fully above the
     * top edge.
     */
    float containerY;
    float containerX;
    /**
     * True from StartLoadingAnimation until ShowWithAnimation or Close; while true, orientation
     * updates keep the popup at y 0 instead of containerY.
     */
    boolean isLoadingAnimationPlaying;

    /**
     * Settings must be filled before the RoundedFrameLayout is built, because its init reads
     * settings.CornerRadius.
     */
    public AndroidNotificationPreview(Activity _activity, long cppPeer, WebView adView, int previewShowTime, float opaque, float cornerRadius, float animationTime, float loadingBarHeightScale) {
        currentActivity = _activity;

        settings = new NotificationSettings();
        peer = cppPeer;
        settings.PreviewShowTime = previewShowTime;
        settings.Opaque = opaque;
        settings.CornerRadius = cornerRadius;
        settings.AnimationTime = animationTime;
        settings.LoadingBarHeightScale = loadingBarHeightScale;

        containerView = new RoundedFrameLayout(_activity);

        FrameLayout.LayoutParams webParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerView.addView(adView, webParams);

        popupWindow = new PopupWindow(
                containerView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        float density = _activity.getResources().getDisplayMetrics().density;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(GetTransparentColor());
        // The corner radius is given in dp, so it is scaled by density; for example 8 dp at
        // density 2.5 gives 20 px.
        gradientDrawable.setCornerRadius(settings.CornerRadius * density);
        containerView.setBackground(gradientDrawable);

        orientationChangeReceiver = new OrientationChangeReceiver(new OrientationChangeListener() {
            @Override
            public void onOrientationChanged(int newOrientation) {
                // Recalculate container layout for the new orientation
                UpdateContainerLayout();

                // Delete can null the popup while a broadcast is still being delivered, so the
                // update is skipped in that case.
                if (popupWindow != null) {
                    popupWindow.update(
                            0,
                            isLoadingAnimationPlaying? 0: (int) containerY,
                            (int) containerWidth,
                            (int) containerHeight,
                            true);
                }
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // The receiver stays registered on the activity until Delete unregisters it.
        _activity.registerReceiver(orientationChangeReceiver, filter);

        // Reset metrics
        isLoadingAnimationPlaying = false;
    }

    // Event Javascript execution requested
    public native void OnEvaluateJavascriptResult(String result);
    // Event Shown
    public native void OnShown(int x, int y, int w, int h);
    // Event error
    public native void OnReceivedError(String description);

    /**
     * Maps Opaque from the range 0 to 1 onto alpha 0 to 255 on white; for example 0.5 gives
     * round(127.5), which is 128.
     */
    private int GetTransparentColor() {
        return Color.argb(Math
                        .round(settings.Opaque * 255),
                255, 255, 255);
    }

    /**
     * Keeps the popup and receiver, so the same instance can be shown again later.
     */
    void Close() {
        isLoadingAnimationPlaying = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * The peer is cleared first so no native callback runs during or after teardown; any exception
     * from unregistering or dismissing is logged and swallowed.
     */
    void Delete() {
        peer = 0;
        try
        {
            if (orientationChangeReceiver != null)
            {
                currentActivity.unregisterReceiver(orientationChangeReceiver);
                orientationChangeReceiver = null;
            }
            if (popupWindow != null)
            {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
        catch (Exception e)
        {
            Log.e("AndroidNotificationPreview", "Error during Delete: " + e.getMessage());
        }
    }

    public int GetNavigationBarHeight(Context context) {
        int height = 0;
        // Get the resource ID for the navigation bar height
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, and the height then stays 0.
        if (resourceId > 0) {
            // Get the height of the navigation bar in pixels
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * Values are fractions of the screen size, for example 0.9 for 90 percent of the width; they
     * are read only on the next UpdateContainerLayout.
     */
    public void SetSizeSettings(float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {
        settings.PortraitWidth = portraitWidth;
        settings.PortraitHeight = portraitHeight;
        settings.LandscapeWidth = landscapeWidth;
        settings.LandscapeHeight = landscapeHeight;
    }

    void ShowWithAnimation() {
        // Removes the fill-after ScaleAnimation from StartLoadingAnimation so it no longer
        // overrides the view scale set below.
        containerView.clearAnimation();

        // Reset metrics
        isLoadingAnimationPlaying = false;
        popupWindow.setClippingEnabled(true);
        // Uses the layout fields from the last UpdateContainerLayout, so StartLoadingAnimation
        // must have run first; the popup must not have been deleted.
        popupWindow.update(0, (int) containerY, (int) containerWidth, (int) containerHeight);

        // Reset alpha-channel, resize
        containerView.setScaleX(1);
        // Starts at the same height fraction the loading bar ended with, so the view grows from
        // the bar to full height without a jump.
        containerView.setScaleY(settings.LoadingBarHeightScale);
        containerView.setAlpha(0f);

        // Start showing animation
        containerView.animate()
                .scaleY(1f)
                .alpha(1f)
                .setDuration((long) (settings.AnimationTime * 1000))
                .start();
    }

    /**
     * Must run before ShowWithAnimation, because it computes the layout and opens the popup.
     */
    void StartLoadingAnimation() {
        // Update container layout before starting the loading animation
        UpdateContainerLayout();

        isLoadingAnimationPlaying = true;
        popupWindow.setClippingEnabled(false);

        // Clipping is off, so the popup may be placed outside the screen bounds; here it is put at
        // y 0 so the bar is visible.
        popupWindow.update(0, 0, (int) containerWidth, (int) containerHeight);
        popupWindow.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Width goes from 0 to full while height stays at LoadingBarHeightScale; with the default
        // pivot at 0,0 the bar grows from the left edge over PreviewShowTime milliseconds.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, settings.LoadingBarHeightScale, settings.LoadingBarHeightScale);
        scaleAnimation.setDuration(settings.PreviewShowTime);
        scaleAnimation.setFillAfter(true);
        containerView.startAnimation(scaleAnimation);

        // Reports y as 0, since the popup sits at the top edge during loading.
        if (peer != 0) { OnShown((int) containerX, 0, (int) containerWidth, (int) containerHeight); }
    }

    /**
     * Worked example in portrait: a 1080 by 2340 screen with fractions 0.9 and 0.2 gives 972 by
     * 468, x 54 and y -468.
     */
    void UpdateContainerLayout()
    {
        // Get width and height of the screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Grab screen metrics
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Set notification percent width and height
        float newWidth = settings.LandscapeWidth;
        float newHeight = settings.LandscapeHeight;

        float navigationBarHeight = 0;
        int currentOrientation = currentActivity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            newWidth = settings.PortraitWidth;
            newHeight = settings.PortraitHeight;
        } else {
            // In landscape the navigation bar height is added to x as an offset; in portrait the
            // offset stays 0.
            navigationBarHeight = GetNavigationBarHeight(currentActivity);
        }

        // Calculate container width and height. Then hide it from top visible space
        containerWidth = screenWidth * newWidth;
        containerHeight = screenHeight * newHeight;
        containerX = (screenWidth - containerWidth) / 2 + navigationBarHeight;
        containerY = -containerHeight;
    }

    private class NotificationSettings
    {
        public String PreviewScript;

        public int PreviewShowTime;

        public float Opaque;

        public float CornerRadius;

        public float AnimationTime;

        public float LoadingBarHeightScale;
        public float PortraitWidth;
        public float PortraitHeight;
        public float LandscapeWidth;
        public float LandscapeHeight;

    }

    /**
     * Clips its children to a rounded rectangle whose size tracks the view.
     */
    private class RoundedFrameLayout extends FrameLayout {
        private Path clipPath;
        private float cornerRadius; // radius in px

        public RoundedFrameLayout(Context context) {
            super(context);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            // Convert radius from dp to px
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The int cast drops the fractional dp before scaling, so 8.7 dp at density 2 gives 16
            // px.
            cornerRadius = (int)settings.CornerRadius * dm.density;

            clipPath = new Path();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Save and restore keep the clip from leaking into drawing done after the children.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Passes every touch to the touch-detection utility before normal dispatch; the
            // returned result is not changed.
            DetectTouchUtils.viewOnTouch("com.pelrivia", this, ev);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // block measure and layout propagation
            if (false)
                setMeasuredDimension(0, 0);
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The path is rebuilt on each size change, so it always matches the current bounds.
            clipPath.reset();
            clipPath.addRoundRect(new RectF(0, 0, w, h),
                    cornerRadius, cornerRadius, Path.Direction.CW);
            clipPath.close();
        }
    }

    public interface OrientationChangeListener {
        void onOrientationChanged(int newOrientation);
    }


    public class OrientationChangeReceiver extends BroadcastReceiver {
        private OrientationChangeListener listener;

        public OrientationChangeReceiver(OrientationChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration newConfig = context.getResources().getConfiguration();
            int newOrientation = newConfig.orientation;
            // Reads the orientation from the current resources rather than the intent, and calls
            // the listener on every configuration change, even when the orientation did not
            // change.
            listener.onOrientationChanged(newOrientation);
        }
    }
}

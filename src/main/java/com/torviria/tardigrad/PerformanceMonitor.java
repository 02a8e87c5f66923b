/*
 * Collects runtime performance and display figures for an Android app through static calls:
 * process memory, device memory, process CPU share, frame rate and screen properties. Memory and
 * display values are read fresh on each call and fall back to 0 or "Unknown" on failure. CPU usage
 * and FPS instead keep static state between calls. CPU is measured as the change since the
 * previous call. FPS comes from a Choreographer callback that re-posts itself every frame between
 * startFpsMonitoring and stopFpsMonitoring. getAllMetrics and getDisplayInfo gather everything
 * into the immutable PerformanceInfo and DisplayInfo snapshots.
 */
package com.torviria.tardigrad;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class PerformanceMonitor {
    private static final String TAG = "PerformanceMonitor";
    private static final long FPS_CALCULATION_INTERVAL = 1000; // 1 second in milliseconds
    private static Handler mainHandler;
    private static FpsFrameCallback fpsFrameCallback;
    /**
     * Counts frames in the current one-second window; the frame callback writes it on the main
     * thread, and volatile lets other threads read the FPS fields without locking.
     */
    private static volatile long frameCount = 0;
    private static volatile long lastFpsCalculationTime = 0;
    /**
     * Holds the rate from the last completed window, so it stays 0 until the first full second
     * after start has passed.
     */
    private static volatile float currentFps = 0.0f;
    /**
     * Gates both the getters and the callback's re-posting, so clearing it is what ends the frame
     * loop.
     */
    private static volatile boolean fpsMonitoringActive = false;

    /**
     * Baseline for the next CPU delta; 0 in either baseline field means no sample has been taken
     * yet.
     */
    private static long lastCpuTime = 0;
    private static long lastWallTime = 0;

    // 统计相关变量
    private static long fpsStartTime = 0;
    /**
     * Unlike frameCount, this is never reset per window; it only restarts in startFpsMonitoring,
     * so getAverageFps covers the whole session.
     */
    private static long totalFrames = 0;

    /**
     * 获取当前进程的内存使用量（字节）
     * @param context 应用上下文
     * @return 内存使用量（字节），0表示获取失败
     */
    public static long getUsedMemory(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getUsedMemory");
            return 0;
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Asks only about this process's pid, so the result array normally has one entry.
            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            if (memInfo.length > 0) {
                // PSS包含了按比例分摊的共享内存
                return memInfo[0].getTotalPss() * 1024L; // 直接使用原始PSS值转换为字节
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting memory usage via ActivityManager", e);
        }

        return 0;
    }

    /**
     * 获取总内存（字节）
     * @param context 应用上下文
     * @return 总内存大小（字节），0表示获取失败
     */
    public static long getTotalMemory(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getTotalMemory");
            return 0;
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                Log.w(TAG, "ActivityManager is null");
                return 0;
            }

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            // totalMem is the device's total RAM in bytes, not this process's share.
            return memInfo.totalMem;
        } catch (Exception e) {
            Log.e(TAG, "Error getting total memory", e);
        }

        return 0;
    }

    /**
     * 获取可用内存（字节）
     * @param context 应用上下文
     * @return 可用内存大小（字节），0表示获取失败
     */
    public static long getAvailableMemory(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getAvailableMemory");
            return 0;
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                Log.w(TAG, "ActivityManager is null");
                return 0;
            }

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            // availMem is device-wide free memory in bytes, the basis for the usage percentage
            // below.
            return memInfo.availMem;
        } catch (Exception e) {
            Log.e(TAG, "Error getting available memory", e);
        }

        return 0;
    }

    /**
     * 计算内存使用率
     * @param context 应用上下文
     * @return 内存使用率（0.0到100.0之间），0表示计算失败
     */
    public static float getMemoryUsagePercentage(Context context) {
        // Takes two separate system readings, so total and available may come from slightly
        // different moments.
        long totalMemory = getTotalMemory(context);
        long availableMemory = getAvailableMemory(context);

        // A failed total read returns 0 here before any division. A failed available read, which
        // also gives 0, makes the result 100.
        if (totalMemory <= 0) {
            return 0.0f;
        }

        long usedMemory = totalMemory - availableMemory;
        // Example: 8 GB total and 3 GB available gives 5 GB used, and 5 * 100 / 8 = 62.5.
        return (usedMemory * 100.0f) / totalMemory;
    }

    /**
     * 获取CPU使用率百分比
     * @return CPU使用率（0.0到100.0之间），首次调用返回0
     */
    public static float getCpuUsagePercentage() {
        return internalCpuUsageCalculation();
    }


    /**
     * Measures how much process CPU time passed per millisecond of uptime since the previous call.
     * The first call only sets the baseline, so every caller, getAllMetrics included, moves the
     * window forward.
     */
    private static float internalCpuUsageCalculation() {
        // getElapsedCpuTime is this process's CPU time in milliseconds, summed over all its
        // threads.
        long currentCpuTime = android.os.Process.getElapsedCpuTime();
        long currentWallTime = SystemClock.uptimeMillis();

        // 第一次调用时只记录数据
        if (lastCpuTime == 0 || lastWallTime == 0) {
            lastCpuTime = currentCpuTime;
            lastWallTime = currentWallTime;
            return 0.0f;
        }

        long cpuDiff = currentCpuTime - lastCpuTime;
        long wallDiff = currentWallTime - lastWallTime;

        lastCpuTime = currentCpuTime;
        lastWallTime = currentWallTime;

        // Guards the division when two calls fall in the same uptime millisecond.
        if (wallDiff <= 0) {
            return 0.0f;
        }

        float cpuUsage = (cpuDiff * 100.0f) / wallDiff;
        // Example: 250 ms of CPU over 1000 ms of uptime gives 25. Several busy threads can give
        // 1500 over 1000, i.e. 150, which the clamp caps at 100.
        return Math.max(0.0f, Math.min(100.0f, cpuUsage));
    }


    /**
     * Returns 0 both for an index past the end and for text that is not a number, so a caller
     * cannot tell those apart from a real zero.
     */
    private static long parseLongSafely(String[] fields, int index) {
        if (index >= fields.length) {
            return 0;
        }
        try {
            return Long.parseLong(fields[index]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 启动FPS监控
     * 必须在主线程中调用
     */
    public static void startFpsMonitoring() {
        // A second start while running is ignored, so the counters and callback are not reset
        // mid-session.
        if (fpsMonitoringActive) {
            Log.w(TAG, "FPS monitoring is already active");
            return;
        }

        // Choreographer.getInstance is bound to the calling thread's looper, so this check ensures
        // frames are counted on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(TAG, "startFpsMonitoring must be called from main thread");
            return;
        }

        try {
            mainHandler = new Handler(Looper.getMainLooper());
            fpsFrameCallback = new FpsFrameCallback();

            // 重置相关状态
            frameCount = 0;
            currentFps = 0.0f;
            lastFpsCalculationTime = System.currentTimeMillis();

            // 设置监控状态为活动
            fpsMonitoringActive = true;

            // 初始化统计变量
            fpsStartTime = System.currentTimeMillis();
            totalFrames = 0;

            // 启动帧回调
            Choreographer.getInstance().postFrameCallback(fpsFrameCallback);

            Log.d(TAG, "FPS monitoring started");
        } catch (Exception e) {
            Log.e(TAG, "Error starting FPS monitoring", e);
            // On failure the flag is cleared so a later start attempt is not rejected as already
            // active.
            fpsMonitoringActive = false;
        }
    }

    /**
     * 获取平均FPS
     * @return 从监控开始到现在的平均FPS
     */
    public static float getAverageFps() {
        // fpsStartTime is not cleared on stop, so the active check is what makes the average read
        // 0 once monitoring ends.
        if (!fpsMonitoringActive || fpsStartTime == 0) {
            return 0;
        }

        long elapsedTime = System.currentTimeMillis() - fpsStartTime;
        if (elapsedTime <= 0) {
            return 0;
        }

        // Example: 1800 frames over 30000 ms gives 1800 * 1000 / 30000 = 60.
        return (totalFrames * 1000.0f) / elapsedTime;
    }

    /**
     * 停止FPS监控
     */
    public static void stopFpsMonitoring() {
        if (!fpsMonitoringActive) {
            Log.w(TAG, "FPS monitoring is not active");
            return;
        }

        try {
            // The flag is cleared first so a callback already dispatched returns early and does
            // not post itself again.
            fpsMonitoringActive = false;

            if (fpsFrameCallback != null) {
                // Removes the callback still queued for the next frame; this must run on the
                // thread whose Choreographer the callback was posted to.
                Choreographer.getInstance().removeFrameCallback(fpsFrameCallback);
                fpsFrameCallback = null;
            }

            currentFps = 0.0f;
            frameCount = 0;

            Log.d(TAG, "FPS monitoring stopped");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping FPS monitoring", e);
        }
    }

    /**
     * 获取当前FPS
     * @return 最近1秒的平均FPS，0表示监控未启动
     */
    public static float getCurrentFps() {
        if (!fpsMonitoringActive) {
            return 0;
        }
        return currentFps;
    }

    /**
     * 检查FPS监控是否正在运行
     * @return true如果监控正在运行
     */
    public static boolean isFpsMonitoringActive() {
        return fpsMonitoringActive;
    }

    // 获取屏幕分辨率
    public static String getScreenResolution(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getScreenResolution");
            return "Unknown";
        }

        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                Log.w(TAG, "WindowManager is null");
                return "Unknown";
            }

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // getRealMetrics gives the full physical display size, including the area used by
                // system bars, e.g. 1080x2400.
                display.getRealMetrics(metrics);
            } else {
                display.getRealMetrics(metrics);
            }

            return metrics.widthPixels + "x" + metrics.heightPixels;
        } catch (Exception e) {
            Log.e(TAG, "Error getting screen resolution", e);
            return "Unknown";
        }
    }

    // 获取屏幕DPI
    public static int getScreenDPI(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getScreenDPI");
            return 0;
        }

        try {
            // densityDpi is the bucketed density the resources use, e.g. 420 or 480.
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            Log.e(TAG, "Error getting screen DPI", e);
            return 0;
        }
    }

    // 获取屏幕密度类别
    public static String getScreenDensityCategory(Context context) {
        int dpi = getScreenDPI(context);
        if (dpi == 0) return "Unknown";

        // The thresholds are inclusive upper bounds checked in order, so 420 dpi passes 320 and
        // stops at XXHDPI.
        if (dpi <= 120) return "LDPI";
        if (dpi <= 160) return "MDPI";
        if (dpi <= 240) return "HDPI";
        if (dpi <= 320) return "XHDPI";
        if (dpi <= 480) return "XXHDPI";
        if (dpi <= 640) return "XXXHDPI";
        return "ULTRA_HIGH";
    }

    // 获取刷新率
    public static float getRefreshRate(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getRefreshRate");
            return 0.0f;
        }

        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                Log.w(TAG, "WindowManager is null");
                return 0.0f;
            }

            Display display = windowManager.getDefaultDisplay();
            // 直接使用getRefreshRate()方法，返回当前显示的刷新率
            return display.getRefreshRate();
        } catch (Exception e) {
            Log.e(TAG, "Error getting refresh rate", e);
            return 0.0f;
        }
    }

    // 获取当前屏幕方向
    public static String getOrientation(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null in getOrientation");
            return "Unknown";
        }

        try {
            // Only portrait and landscape are named; any other configuration value maps to
            // "Unknown".
            int orientation = context.getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return "Portrait";
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "Landscape";
                default:
                    return "Unknown";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting orientation", e);
            return "Unknown";
        }
    }

    // 获取详细屏幕方向信息
    public static String getDetailedOrientation(Context context) {
        if (context == null) {
            return "Unknown";
        }

        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return "Unknown";
            }

            Display display = windowManager.getDefaultDisplay();
            // Rotation is the display's turn from its natural position; it is separate from the
            // portrait or landscape configuration.
            int rotation = display.getRotation();

            String baseOrientation = getOrientation(context);
            String rotationText;

            switch (rotation) {
                case Surface.ROTATION_0:
                    rotationText = "0°";
                    break;
                case Surface.ROTATION_90:
                    rotationText = "90°";
                    break;
                case Surface.ROTATION_180:
                    rotationText = "180°";
                    break;
                case Surface.ROTATION_270:
                    rotationText = "270°";
                    break;
                default:
                    rotationText = "Unknown";
                    break;
            }

            // Produces strings such as "Landscape (90°)" or "Portrait (0°)".
            return baseOrientation + " (" + rotationText + ")";
        } catch (Exception e) {
            Log.e(TAG, "Error getting detailed orientation", e);
            // On failure the plain orientation is still returned, without the rotation part.
            return getOrientation(context);
        }
    }

    // 获取完整的显示信息
    public static DisplayInfo getDisplayInfo(Context context) {
        // Each field is read separately, and the density category reads the DPI a second time.
        return new DisplayInfo(
                getScreenResolution(context),
                getScreenDPI(context),
                getScreenDensityCategory(context),
                getRefreshRate(context),
                getDetailedOrientation(context)
        );
    }

    /**
     * 获取所有性能指标的快照
     * @param context 应用上下文
     * @return 包含所有指标的对象，失败则对应字段为0或"Unknown"
     */
    public static PerformanceInfo getAllMetrics(Context context) {
        // Takes a CPU sample as a side effect, so the first snapshot reports 0 CPU, and each later
        // one covers the time since the previous CPU reading by any caller. FPS is 0 unless
        // monitoring is running.
        return new PerformanceInfo(
                getCpuUsagePercentage(),
                getUsedMemory(context),
                getTotalMemory(context),
                getMemoryUsagePercentage(context),
                getCurrentFps(),
                getDisplayInfo(context)
        );
    }

    /**
     * 性能指标信息类
     */
    public static class PerformanceInfo {
        /**
         * The fields are final and set only in the constructor, so a snapshot never changes after
         * it is built.
         */
        public final float cpuUsage;           // CPU使用率 (0.0-100.0)
        public final long usedMemory;          // 已使用内存 (字节)
        public final long totalMemory;         // 总内存 (字节)
        public final float memoryUsagePercent; // 内存使用率 (0.0-100.0)
        public final float fps;                // 当前FPS
        public final DisplayInfo displayInfo;  // 显示信息

        public PerformanceInfo(float cpuUsage, long usedMemory, long totalMemory,
                               float memoryUsagePercent, float fps, DisplayInfo displayInfo) {
            this.cpuUsage = cpuUsage;
            this.usedMemory = usedMemory;
            this.totalMemory = totalMemory;
            this.memoryUsagePercent = memoryUsagePercent;
            this.fps = fps;
            this.displayInfo = displayInfo;
        }

        @Override
        public String toString() {
            // Bytes are divided by 1024 * 1024 to print megabytes, and displayInfo must be
            // non-null for this call to succeed.
            return String.format("CPU: %.1f%%, Memory: %.1fMB/%.1fMB (%.1f%%), FPS: %.1f, %s",
                    cpuUsage,
                    usedMemory / (1024f * 1024f),
                    totalMemory / (1024f * 1024f),
                    memoryUsagePercent,
                    fps,
                    displayInfo.toString());
        }
    }

    /**
     * 显示信息类
     */
    public static class DisplayInfo {
        /**
         * Each field holds the fallback value, "Unknown" or 0, when its reading failed.
         */
        public final String resolution;        // 分辨率 (如: 1920x1080)
        public final int dpi;                 // DPI值
        public final String densityCategory;  // 密度类别 (如: XXHDPI)
        public final float refreshRate;       // 刷新率 (Hz)
        public final String orientation;      // 方向描述

        public DisplayInfo(String resolution, int dpi, String densityCategory,
                           float refreshRate, String orientation) {
            this.resolution = resolution;
            this.dpi = dpi;
            this.densityCategory = densityCategory;
            this.refreshRate = refreshRate;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            // Refresh rate prints with one decimal, e.g. "Refresh: 60.0Hz".
            return String.format("Display: %s, DPI: %d (%s), Refresh: %.1fHz, Orientation: %s",
                    resolution, dpi, densityCategory, refreshRate, orientation);
        }
    }

    /**
     * Choreographer帧回调实现
     */
    private static class FpsFrameCallback implements Choreographer.FrameCallback {
        /**
         * Runs once per frame on the main thread, counting frames and closing a window roughly
         * every second. It then re-posts itself, because a posted frame callback fires only once.
         */
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!fpsMonitoringActive) {
                return; // 监控已停止，不再处理
            }

            frameCount++;
            // Wall-clock milliseconds are used so the window matches lastFpsCalculationTime, which
            // is set with the same clock at start.
            long currentTimeMillis = System.currentTimeMillis();
            long timeSinceLastCalculation = currentTimeMillis - lastFpsCalculationTime;
            // The session total counts every frame, including those in a window that has not yet
            // closed.
            totalFrames++;

            // 每秒计算一次FPS
            if (timeSinceLastCalculation >= FPS_CALCULATION_INTERVAL) {
                if (timeSinceLastCalculation > 0) {
                    // Example: 61 frames over 1016 ms gives 61 * 1000 / 1016 ≈ 60.04. The clamp
                    // then keeps the result between 0 and 200.
                    currentFps = (frameCount * 1000.0f) / timeSinceLastCalculation;
                    currentFps = Math.max(0.0f, Math.min(200.0f, currentFps));
                }

                // Resetting the count and moving the window start together makes the next window
                // begin at this frame.
                frameCount = 0;
                lastFpsCalculationTime = currentTimeMillis;
            }

            // 继续下一帧回调
            if (fpsMonitoringActive) {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }
}

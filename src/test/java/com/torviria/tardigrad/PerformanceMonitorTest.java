/*
 * Checks PerformanceMonitor's static readings under Robolectric with DeviceShadows.ProcessMemory
 * and ProcessCpu installed. Device memory comes from figures set on the ActivityManager shadow,
 * CPU usage from the work and clock time between two calls, frame rate from a monitor started and
 * stopped on the main thread, and display facts from Robolectric's default screen. Missing figures
 * and a null context must give zero, 100 or "Unknown" instead of failing.
 */
package com.torviria.tardigrad;

import static com.torviria.tardigrad.PerformanceExample.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.ProcessMemory.class, DeviceShadows.ProcessCpu.class})
public class PerformanceMonitorTest {
    private Application context;

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
    }

    // getTotalMemory and getAvailableMemory hand back exactly the totalMem and availMem set here.
    private void setRam(long total, long available) {
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        ram.totalMem = total;
        ram.availMem = available;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(ram);
    }

    @Test
    public void memoryFiguresComeFromTheProcessAndTheDevice() {
        // With 8 GiB total and 3 GiB free, usage is (8 − 3) / 8 = 62.5%; the process's own usage
        // is a whole number of KiB, a multiple of 1024.
        setRam(8L << 30, 3L << 30);
        long used = PerformanceMonitor.getUsedMemory(context);
        assertTrue(used > 0);
        assertEquals(0, used % 1024);
        assertEquals(8L << 30, PerformanceMonitor.getTotalMemory(context));
        assertEquals(3L << 30, PerformanceMonitor.getAvailableMemory(context));
        assertEquals(62.5f, PerformanceMonitor.getMemoryUsagePercentage(context), 0.001f);
    }

    @Test
    public void usagePercentageHandlesMissingFigures() {
        // A total of 0 gives 0% rather than a division by zero; nothing available gives 100%.
        setRam(0, 3L << 30);
        assertEquals(0f, PerformanceMonitor.getMemoryUsagePercentage(context), 0);
        setRam(8L << 30, 0);
        assertEquals(100f, PerformanceMonitor.getMemoryUsagePercentage(context), 0);
    }

    @Test
    public void cpuUsageCoversTheTimeSinceThePreviousCall() {
        // The first call only sets the starting point. About 200 ms of busy work over 4 s of
        // looper time gives a share strictly between 0 and 100; 50 ms of work over 1 ms would be
        // far above 100 and reads exactly 100; a call right after, with no work or time between,
        // reads 0.
        PerformanceMonitor.getCpuUsagePercentage();
        double work = 0;
        for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end; ) work += Math.sqrt(work + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        float usage = PerformanceMonitor.getCpuUsagePercentage();
        assertTrue("usage " + usage, usage > 0 && usage < 100);
        for (long end = System.currentTimeMillis() + 50; System.currentTimeMillis() < end; ) work += Math.sqrt(work + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(100f, PerformanceMonitor.getCpuUsagePercentage(), 0);
        assertEquals(0f, PerformanceMonitor.getCpuUsagePercentage(), 0);
    }

    @Test
    public void fpsIsMeasuredWhileFramesRunAndReadsZeroAfterStop() throws Exception {
        PerformanceMonitor.startFpsMonitoring();
        assertTrue(PerformanceMonitor.isFpsMonitoringActive());
        runFor(1300);
        assertTrue(PerformanceMonitor.getCurrentFps() > 0);
        assertTrue(PerformanceMonitor.getAverageFps() > 0);
        // Stopping sets both readings back to 0 rather than keeping the last measured values.
        PerformanceMonitor.stopFpsMonitoring();
        assertFalse(PerformanceMonitor.isFpsMonitoringActive());
        assertEquals(0f, PerformanceMonitor.getCurrentFps(), 0);
        assertEquals(0f, PerformanceMonitor.getAverageFps(), 0);
    }

    @Test
    public void fpsStartIsRefusedOffTheMainThreadAndIgnoredWhenRunning() throws Exception {
        // Started from a worker thread, monitoring stays off; a second start on the main thread
        // while running leaves the current reading untouched.
        Thread worker = new Thread(PerformanceMonitor::startFpsMonitoring);
        worker.start();
        worker.join();
        assertFalse(PerformanceMonitor.isFpsMonitoringActive());
        PerformanceMonitor.startFpsMonitoring();
        runFor(1100);
        float current = PerformanceMonitor.getCurrentFps();
        assertTrue(current > 0);
        PerformanceMonitor.startFpsMonitoring();
        assertEquals(current, PerformanceMonitor.getCurrentFps(), 0);
        PerformanceMonitor.stopFpsMonitoring();
    }

    @Test
    public void displayFactsIncludeResolutionDensityRefreshAndRotation() {
        // Robolectric's default screen is 320x470 at 160 dpi in portrait; the "+land" qualifier
        // turns it to landscape.
        assertEquals("Display: 320x470, DPI: 160 (MDPI), Refresh: 60.0Hz, Orientation: Portrait (0°)",
                PerformanceMonitor.getDisplayInfo(context).toString());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("Landscape", PerformanceMonitor.getOrientation(context));
        assertTrue(PerformanceMonitor.getDetailedOrientation(context).startsWith("Landscape ("));
    }

    @Test
    public void densityCategoriesChangeAboveEachBound() {
        // Each bound belongs to the lower category: 160 is still MDPI and 161 is HDPI, up to 641,
        // which is ULTRA_HIGH.
        int[] dpis = {120, 121, 160, 161, 240, 241, 320, 321, 480, 481, 640, 641};
        String[] categories = {"LDPI", "MDPI", "MDPI", "HDPI", "HDPI", "XHDPI", "XHDPI", "XXHDPI", "XXHDPI", "XXXHDPI", "XXXHDPI", "ULTRA_HIGH"};
        for (int i = 0; i < dpis.length; i++) {
            context.getResources().getDisplayMetrics().densityDpi = dpis[i];
            assertEquals(dpis[i] + " dpi", categories[i], PerformanceMonitor.getScreenDensityCategory(context));
        }
    }

    @Test
    public void missingContextGivesZeroOrUnknown() {
        assertEquals(0, PerformanceMonitor.getUsedMemory(null));
        assertEquals(0f, PerformanceMonitor.getMemoryUsagePercentage(null), 0);
        assertEquals("Unknown", PerformanceMonitor.getScreenResolution(null));
        assertEquals("Unknown", PerformanceMonitor.getScreenDensityCategory(null));
        assertEquals(0f, PerformanceMonitor.getRefreshRate(null), 0);
        assertEquals("Unknown", PerformanceMonitor.getDetailedOrientation(null));
    }

    @Test
    public void snapshotGathersEveryMetric() {
        // 4 GiB free of 8 gives 50%; FPS is 0 with monitoring off; toString gives memory in MB, 8
        // GiB as 8192.0.
        setRam(8L << 30, 4L << 30);
        PerformanceMonitor.PerformanceInfo snapshot = PerformanceMonitor.getAllMetrics(context);
        assertEquals(8L << 30, snapshot.totalMemory);
        assertEquals(50f, snapshot.memoryUsagePercent, 0.001f);
        assertEquals(0f, snapshot.fps, 0);
        assertTrue(snapshot.usedMemory > 0);
        assertTrue(snapshot.toString().matches("CPU: [0-9.]+%, Memory: [0-9.]+MB/8192\\.0MB \\(50\\.0%\\), FPS: 0\\.0, Display: 320x470, .*"));
    }
}

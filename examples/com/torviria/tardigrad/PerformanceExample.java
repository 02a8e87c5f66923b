package com.torviria.tardigrad;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Plays the game's side of PerformanceMonitor: reads memory and CPU, measures FPS on the main
 * thread while frames run, and prints the display facts and a full snapshot. The device's memory
 * and CPU figures are this machine's (see DeviceShadows); its clock and frames follow real time.
 * Run: mvn -q test -Dtest=PerformanceExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.ProcessMemory.class, DeviceShadows.ProcessCpu.class})
public class PerformanceExample {
    /** Lets real time pass on the device: the main looper turns one 60 Hz frame each 16 ms. */
    static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        OperatingSystemMXBean host = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        ram.totalMem = host.getTotalMemorySize();
        ram.availMem = host.getFreeMemorySize();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(ram);
        ShadowChoreographer.setPaused(true);

        System.out.println("used " + PerformanceMonitor.getUsedMemory(context) + " B, total "
                + PerformanceMonitor.getTotalMemory(context) + " B, available "
                + PerformanceMonitor.getAvailableMemory(context) + " B, usage "
                + PerformanceMonitor.getMemoryUsagePercentage(context) + " %");

        PerformanceMonitor.getCpuUsagePercentage();
        double work = 0;
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) work += Math.sqrt(work + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        runFor(300);
        System.out.println("CPU " + PerformanceMonitor.getCpuUsagePercentage() + " % (work " + (long) work + ")");

        PerformanceMonitor.startFpsMonitoring();
        runFor(1500);
        System.out.println("FPS current " + PerformanceMonitor.getCurrentFps() + ", average " + PerformanceMonitor.getAverageFps());
        PerformanceMonitor.stopFpsMonitoring();
        System.out.println("FPS after stop: current " + PerformanceMonitor.getCurrentFps() + ", average " + PerformanceMonitor.getAverageFps());

        System.out.println(PerformanceMonitor.getDisplayInfo(context));
        System.out.println(PerformanceMonitor.getAllMetrics(context));
    }
}

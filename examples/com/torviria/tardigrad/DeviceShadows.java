package com.torviria.tardigrad;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import java.lang.management.ManagementFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * The device's own process figures, which Robolectric leaves at 0: this JVM's heap in use stands for
 * the process PSS, and this JVM's CPU time for the process CPU time.
 */
public class DeviceShadows {
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            Runtime runtime = Runtime.getRuntime();
            info.dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Implements(Process.class)
    public static class ProcessCpu extends ShadowProcess {
        @Implementation
        protected static long getElapsedCpuTime() {
            return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                    .getProcessCpuTime() / 1_000_000;
        }
    }
}

package com.torviria.pulseandroid;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages tracking and reporting of playtime and session count in the Pulse SDK.
 * Supports tracking playtime separately for Unity and Ad contexts and dispatches
 * playtime data at configurable intervals.
 *
 * <p>
 * Thread-safe structures like {@code volatile} variables, {@code AtomicInteger}, and
 * synchronized methods are used for concurrent access.
 *</p>
 */
public class PlaytimeService {

    /**
     * Timer responsible for incrementing elapsed playtime every second.
     */
    private static volatile Timer countSchedule;

    /**
     * Timer responsible for dispatching playtime at configured intervals.
     */
    private static volatile Timer dispatchSchedule;

    /**
     * Flag indicating whether the Unity activity is online.
     */
    private static volatile Boolean unityActivityOnline;

    /**
     * Flag indicating whether the Ad activity is online.
     */
    private static volatile Boolean adActivityOnline;

    /**
     * Seconds between playtime dispatches.
     */
    private static volatile Integer playtimeSendInterval = 15;

    /**
     * Accumulated playtime for Unity activity.
     */
    private static final AtomicInteger unityActivityTime = new AtomicInteger(0);

    /**
     * Accumulated playtime for Ad activity.
     */
    private static final AtomicInteger adActivityTime = new AtomicInteger(0);

    /**
     * Timer lock used for both timer management and timer creation.
     */
    private static final Object timerLock = new Object();

    static {
        // The boxed Booleans are auto-unboxed inside the timer tasks, so they must never be null;
        // they are set here before any task runs.
        unityActivityOnline = adActivityOnline = false;
    }

    /**
     * Starts the playtime counting loop.
     *
     * <p>
     * If an existing counting timer is active, it is cancelled and purged before
     * scheduling a new one.
     * The timer runs every second and increments the
     * appropriate counter depending on which activity is online.
     *</p>
     */
    private static void countingLoop() {
        // The lock is shared with dispatchLoop so the timers are replaced one at a time. cancel
        // stops further runs, but a run already in progress finishes.
        synchronized (timerLock) {
            // Close old timer if exists to prevent multiplication.
            if (countSchedule != null) {
                countSchedule.cancel();
                countSchedule.purge();
                countSchedule = null;
            }

            // Create a new daemon timer thread.
            countSchedule = new Timer("PlaytimeCountingTimer", true);

            // This is a daemon timer with fixed-delay scheduling: the first tick runs at once,
            // then one every 1000 ms, and each tick adds one second. A late tick is not made up.
            countSchedule.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ad time takes precedence. When both flags are true only the ad counter
                    // grows, so no second is counted twice.
                    if (adActivityOnline) {
                        adActivityTime.incrementAndGet();
                    } else if (unityActivityOnline) {
                        unityActivityTime.incrementAndGet();
                    }

                    if (unityActivityOnline || adActivityOnline) {
                        Logger.log("Current Playtime: " + getSessionPlaytime());
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Starts the playtime dispatch loop.
     *
     * <p>
     * If a dispatch timer is already active, it is cancelled and purged before
     * scheduling a new one.
     * The timer sends playtime to the network service at the
     * configured interval.
     *</p>
     */
    private static void dispatchLoop() {
        synchronized (timerLock) {
            // Close old dispatch timer if exists.
            if (dispatchSchedule != null) {
                dispatchSchedule.cancel();
                dispatchSchedule.purge();
                dispatchSchedule = null;
            }

            // Create a new daemon timer thread.
            dispatchSchedule = new Timer("PlaytimeDispatchTimer", true);
            // The first dispatch fires at once, so run() or an interval change sends immediately.
            // interval * 1000L uses long arithmetic, for example 15 gives 15000 ms. A value of 0
            // or less makes schedule throw IllegalArgumentException.
            dispatchSchedule.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Nothing is sent while both flags are false, but the timer keeps running.
                    if (unityActivityOnline || adActivityOnline) {
                        sendPlaytime();
                    }
                }
            }, 0, playtimeSendInterval * 1000L);
        }
    }

    /**
     * Returns the stored session count for the device.
     *
     * @return the number of sessions recorded.
     */
    public static synchronized int getSessionCount() {
        return StorageService.getInteger(StorageKeys.SESSION_COUNT, 0);
    }

    /**
     * Returns the session playtime as the sum of the unity and ad activity times.
     */
    public static synchronized int getSessionPlaytime() {
        // The total of both counters; because of the precedence above, each second lands in only
        // one.
        return unityActivityTime.get() + adActivityTime.get();
    }

    /**
     * Initializes playtime tracking, resets counters, and starts the counting and
     * dispatch loops.
     *
     * <p>
     * This method is invoked at session start.
     * It increments the session count and begins both internal timers.
     *</p>
     */
    public static synchronized void run() {
        // The counters reset on every run(), so playtime covers one session, while sessionCount
        // persists in storage.
        unityActivityTime.set(0);
        adActivityTime.set(0);

        unityActivityOnline = true;
        adActivityOnline = false;
        // The count is incremented before the timers start, so the first dispatch already carries
        // the new count.
        setSessionCount(getSessionCount() + 1);

        countingLoop();
        dispatchLoop();
    }

    /**
     * Immediately dispatches the current playtime and session count to the
     * network service.
     */
    public static synchronized void sendPlaytime() {
        int sessionCount = getSessionCount();
        int playtime = getSessionPlaytime();
        NetworkService.transmitPlaytime(new PlaytimePayload(sessionCount, playtime));
    }

    /**
     * Updates the online state of the Ad activity and logs the resulting state.
     *
     * @param value {@code true} to mark the Ad activity as online, {@code false} otherwise.
     */
    public static synchronized void setAdActivityOnline(boolean value) {
        // This does not clear the Unity flag; when ad goes false, counting falls back to Unity
        // time.
        adActivityOnline = value;
        Logger.log("Ad Activity is Online: " + value);
    }

    /**
     * Sets the interval (in seconds) between playtime transmissions.
     *
     * <p>
     * When the interval changes, the dispatch loop is restarted to apply the new
     * timing.
     *</p>
     *
     * @param value the number of seconds between dispatches.
     */
    public static synchronized void setPlaytimeSendInterval(int value) {
        // The dispatch loop restarts even if the value is unchanged. Called before run(), it
        // starts dispatch alone, which sends nothing until a flag is true.
        playtimeSendInterval = value;
        dispatchLoop();
    }

    /**
     * Updates the stored session count for the device.
     *
     * @param value the new session count to store.
     */
    public static synchronized void setSessionCount(int value) {
        StorageService.setInteger(StorageKeys.SESSION_COUNT, value);
    }

    /**
     * Updates the online state of the Unity activity and logs the resulting state.
     *
     * @param value {@code true} to mark the Unity activity as online, {@code false} otherwise.
     */
    public static synchronized void setUnityActivityOnline(boolean value) {
        unityActivityOnline = value;
        Logger.log("Unity Activity is Online: " + value);
    }
}

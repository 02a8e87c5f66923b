/*
 * Collects pulse strings in a static list and sends them in batches, with every access guarded by
 * one shared lock. run starts a repeating 3-second Timer, and calling it again replaces the
 * previous timer. Each tick advances a seconds counter and dispatches when the queue exceeds
 * batchSize or the counter exceeds timerThreshold. SendQueuedData forces a dispatch.
 */
package com.torviria.pulseandroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class QueueService {
    public static int batchSize = 3;
    public static float timerThreshold = 15;

    private static final List<String> queue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Approximate seconds since the last dispatch or run; reset only at those two points.
     */
    private static final AtomicLong queueTimer = new AtomicLong(0);
    private static final AtomicReference<Timer> currentTimer = new AtomicReference<>(null);
    private static final Object lock = new Object();

    public static void Enqueue(String data) {
        synchronized (lock) {
            queue.add(data);
        }
    }

    public static void SendQueuedData() {
        dispatchQueue();
    }

    private static void dispatchQueue() {
        synchronized (lock) {
            if (queue.isEmpty()) return;

            // Convert queue to array and clear
            String[] payload = queue.toArray(new String[queue.size()]);
            queue.clear();
            queueTimer.set(0);

            PulsePayload pulsePayload = PulsePayload.Create().WithData(payload);
            // The network call runs on its own thread, so the lock is released at once and callers
            // such as the pause handler are not blocked by the send.
            Thread thread = new Thread(() -> {
                NetworkService.transmitPulse(pulsePayload);
            });
            thread.start();
        }
    }

    public static void run() {
        synchronized (lock) {
            // Cancel any existing timer
            Timer previousTimer = currentTimer.get();
            if (previousTimer != null) {
                previousTimer.cancel();
            }

            // Reset timer
            queueTimer.set(0);

            // Create and schedule a new timer
            Timer timer = new Timer();
            currentTimer.set(timer);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Ensure this is the active timer
                        if (currentTimer.get() != timer) return;

                        // The step of 3 matches the 3000 ms period. The counter grows even while
                        // the queue is empty, so after a long idle spell the first enqueued item
                        // goes out on the next tick.
                        queueTimer.addAndGet(3);

                        if (queue.isEmpty()) {
                            return;
                        }

                        // The check is strictly greater: with batchSize 3, three items wait for
                        // the time threshold and four dispatch at once.
                        if (queue.size() > batchSize) {
                            dispatchQueue();
                        } else if (queueTimer.get() > timerThreshold) {
                            dispatchQueue();
                        }
                    }
                }
            }, 0, 3000);
        }
    }
}

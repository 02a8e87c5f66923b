package com.torviria.pulseandroid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a triggerable action with a single parameter.
 * Allows registration and unregistration of {@link ActionListener} instances,
 * and triggers all registered listeners with the provided argument.
 *
 * <p>
 * Use this class to implement event-like behavior where multiple components
 * can react to a central action. Registered listeners are stored in a thread-safe
 * {@link CopyOnWriteArrayList#CopyOnWriteArrayList()}, allowing safe iteration
 * and modification during execution.
 *</p>
 *
 * @param <T> the type of the argument passed to listeners when triggered.
 */
public class ObservableAction<T> {

    /**
     * Copy-on-write means trigger iterates a snapshot, so a listener added or removed during
     * trigger takes effect from the next trigger.
     */
    private final List<ActionListener<T>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Registers a listener to be notified when this action is triggered.
     *
     * @param l the listener to register.
     */
    public synchronized void addListener(ActionListener<T> l) {
        // Synchronized so contains-then-add is atomic. Duplicates are detected with equals, so the
        // same lambda instance added twice is called only once.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Removes a previously registered listener.
     *
     * @param l the listener to unregister.
     */
    public synchronized void removeListener(ActionListener<T> l) {
        listeners.remove(l);
    }

    /**
     * Triggers this action with the specified data.
     *
     * <p>
     * Notifies all registered listeners by invoking
     * {@link ActionListener#raise(Object)} with the provided argument.
     *</p>
     *
     * @param data the data to pass to listeners.
     */
    public void trigger(T data) {
        for (ActionListener<T> l : listeners) {
            // A null listener can be stored and is skipped here. An exception from one listener
            // stops the remaining ones.
            if (l != null) {
                l.raise(data);
            }
        }
    }
}

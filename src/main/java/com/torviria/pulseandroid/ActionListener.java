package com.torviria.pulseandroid;

/**
 * Interface for action listeners.
 *
 * <p>
 * Implement this interface to handle triggered events from an {@link ObservableAction}.
 *</p>
 *
 * @param <T> the type of the data passed to the {@code raise} method.
 */
@FunctionalInterface
public interface ActionListener<T> {

    /**
     * Called when the associated {@link ObservableAction} is triggered.
     *
     * @param data the data passed when the action is triggered.
     */
    void raise(T data);
}

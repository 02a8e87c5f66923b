package com.torviria.pulseandroid;

/**
 * Generic Callback interface for generic operations that don't return data.
 */
public interface Callback {

    /**
     * Called when the operation has completed.
     */
    void Raise();
}

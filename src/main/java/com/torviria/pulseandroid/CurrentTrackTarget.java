package com.torviria.pulseandroid;

/**
 * Represents the target identifier for the current tracking operation.
 * Indicates whether the current action is associated with a Unity or Ads target.
 */
public enum CurrentTrackTarget {
    /**
     * Declaration order fixes the ordinal values: UNITY is 0 and AD is 1.
     */
    UNITY,
    AD,
}

package com.torviria.pulseandroid;

/**
 * Contains static metadata values and provides a mock implementation for testing and debugging.
 */
public class Metadata {
    /**
     * This is static and shared, and it stays null until assigned. Pulse reads it for user
     * creation.
     */
    public static String value;

    /**
     * Sets mock JSON data for testing or debugging purposes.
     *
     * @return The {@code Metadata} instance with the mock data set.
     */
    public Metadata Mock() {
        // This overwrites the shared static value for all instances.
        value = "{\"appIdentifier\":\"vipconvoy\",\"countryCode\":\"TR\",\"deviceId\":\"MOCKDEVICETEST\",\"isFirstBoot\":\"True\",\"firstBootBuildNumber\":\"0.1.0\",\"currentBootBuildNumber\":\"0.1.0\"}";
        return this;
    }
}

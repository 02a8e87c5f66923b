package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Represents a payload containing playtime data for a device and application.
 * Includes information such as playtime duration, session count, device ID, and app ID.
 * Automatically initializes the {@code deviceId} and {@code appId} fields from the storage service if available.
 *
 * <p>
 * This class supports serialization to JSON for network transmission.
 *</p>
 */
public class PlaytimePayload {
    /**
     * The identifier of the device associated with the payload.
     */
    @JsonProperty("deviceId")
    public String deviceId;

    /**
     * The total playtime duration of the session.
     */
    @JsonProperty("playTime")
    public Integer playTime;

    /**
     * The number of sessions recorded for the device.
     */
    @JsonProperty("sessionCount")
    public Integer sessionCount;

    /**
     * The identifier of the application associated with the payload.
     */
    @JsonProperty("appId")
    public String appId;

    /**
     * Constructs a new {@code PlaytimePayload} instance.
     *
     * @param sessionCount the number of sessions to associate with the payload.
     * @param playTime     the total playtime duration to associate with the payload.
     */
    public PlaytimePayload(Integer sessionCount, Integer playTime) {
        // There is no null check; null Integers are serialized as JSON null.
        this.playTime = playTime;
        this.sessionCount = sessionCount;

        // Stored values are read once, at construction. A missing key leaves the field null, which
        // is sent as JSON null.
        StorageService.getString(StorageKeys.DEVICE_IDENTIFIER).ifPresent(value -> this.deviceId = value);
        StorageService.getString(StorageKeys.APP_IDENTIFIER).ifPresent(value -> this.appId = value);
    }

    /**
     * Deserializes a JSON string into a {@code PulsePayload} object.
     *
     * @param json the JSON string to deserialize.
     * @return a {@code PulsePayload} instance populated with the data from the JSON string,
     * or {@code null} if deserialization fails.
     */
    public static PulsePayload deserialize(String json) {
        // Any parse failure, including null or malformed input, is logged and returns null, so
        // callers must check for null.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, PulsePayload.class);
        } catch (Exception e) {
            Logger.logError("JSON deserialization error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Serializes the current instance of {@code PlaytimePayload} to a JSON string.
     *
     * @return a JSON string representing the {@code PlaytimePayload} instance,
     * or "{}" if serialization fails.
     */
    public String serialize() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Indented output adds newlines and spaces, so the server receives pretty-printed JSON.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            return objectMapper.writeValueAsString(this);
        } catch (Exception e) {
            Logger.logError("JSON serialization error: " + e.getMessage());
            // On failure an empty object is still sent, not skipped.
            return "{}";
        }
    }
}

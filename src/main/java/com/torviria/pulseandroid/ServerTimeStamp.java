package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonProperty;

// The format of the server time retrieved from the server.
public class ServerTimeStamp {
    /**
     * Boxed Long, so it stays null when the field is absent from the JSON.
     */
    @JsonProperty
    private Long timestamp;

    /**
     * No-argument constructor used by Jackson during deserialization.
     */
    public ServerTimeStamp() {}

    public ServerTimeStamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}

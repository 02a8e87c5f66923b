/*
 * Models the JSON body sent to the gateway, mapped by Jackson through explicit property names.
 * Create fills in the metadata and a creation timestamp, then WithData and WithAssertion fill in
 * the rest and return the same object for chaining. serialize produces indented JSON, or "{}" if
 * serialization fails. deserialize parses JSON back into a payload and returns null on any error.
 * Mock builds a fixed payload for tests.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/*
    This class represents the structure of the payload that will be dispatched to the Pulse Gateway.
 */
public class PulsePayload {
    /**
     * The explicit names keep the JSON keys stable even if the fields are renamed.
     */
    @JsonProperty("metadata")
    String metadata; // Base64 J(DeviceMetadata)

    @JsonProperty("assertion")
    String assertion; // Device Integrity Token

    /**
     * Stored as a decimal string rather than a JSON number.
     */
    @JsonProperty("dataTimestamp")
    String dataTimestamp; // Milliseconds since 1970

    @JsonProperty("data")
    String[] data; // Base64 J(Pulse)

    // Constructs a payload with the minimum required fields
    // At this time the 'data' will be added at the end.
    static PulsePayload Create() {
        PulsePayload pulsePayload = new PulsePayload();
        pulsePayload.metadata = Metadata.value;
        // Stamped at creation, so a queued batch carries the time it was dispatched, not when its
        // items were enqueued.
        pulsePayload.dataTimestamp = Long.toString(System.currentTimeMillis());
        return pulsePayload;
    }

    // Populates a mock payload for testing.
    static PulsePayload Mock() {
        PulsePayload mockPayload = PulsePayload.Create();
        // Replaces the timestamp Create already set.
        mockPayload.dataTimestamp = Long.toString(System.currentTimeMillis());
        mockPayload.metadata = "eyJkZXZpY2VJZCI6IjBCRUI2QjVFLTFDNzYtNDE5OS04NzRFLUQyQTYzMzlGNzI3OCIsIm9zIjoiaU9TIDE4LjEuMSIsImRldmljZU1vZGVsIjoiaVBob25lMTIsMSIsImNvdW50cnlDb2RlIjoiVFIiLCJhcHBJZGVudGlmaWVyIjoiY29tLmh5cGVybW9ua2dhbWVzLlZJUENvbnZveSIsImZpcnN0Qm9vdEJ1aWxkTnVtYmVyIjoiMS4wLjUiLCJpc0ZpcnN0Qm9vdCI6IlRydWUiLCJjdXJyZW50Qm9vdEJ1aWxkTnVtYmVyIjoiMS4wLjUifQ==";
        mockPayload.data = new String[1];
        mockPayload.data[0] = "eyJuYW1lIjoiT3BlblRpbWUiLCJEYXRhIjp7Ik9wZW5UaW1lIjoiNy41MjA2MjQifX0";
        mockPayload.assertion = "invalid_assertion";
        return mockPayload;
    }

    /**
     * A new mapper is built on every call; any parse failure, including malformed JSON, returns
     * null, so callers must check for it.
     */
    public static PulsePayload deserialize(String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, PulsePayload.class);
        } catch (Exception e) {
            Logger.logError("JSON deserialization error: " + e.getMessage());
            return null;
        }
    }

    public PulsePayload WithAssertion(String assertion) {
        this.assertion = assertion;
        return this;
    }

    public PulsePayload WithData(String data) {
        // Wraps a single item so the JSON "data" field is always an array.
        this.data = new String[]{data};
        return this;
    }

    public PulsePayload WithData(String[] data) {
        // Keeps the caller's array reference, so later changes to that array show up in the
        // payload.
        this.data = data;
        return this;
    }

    public String serialize() {
        // Writes to standard output on every call, independent of Logger's enable flag.
        System.out.println("METADATA " + this.metadata);
        System.out.println("TIMESTAMP " + this.dataTimestamp);
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Logger.logError("JSON serialization error: " + e.getMessage());
            // On failure the caller receives "{}" rather than an exception.
            return "{}";
        }
    }
}

package com.torviria.pulseandroid;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Handles network communication for the Pulse SDK, providing methods to transmit data to various endpoints.
 * Implements a retry mechanism with exponential backoff for transient network failures.
 *
 * <p>
 * This service utilizes a lazily-initialized HTTP client and executes POST requests asynchronously.
 * It supports automatic retries for specific HTTP status codes (5xx, 408, 429) and network exceptions.
 *</p>
 */
public class NetworkService {
    /**
     * Volatile so every thread sees the single client once it has been created.
     */
    private static volatile HttpClient _client;

    /**
     * Delays are in seconds and indexed by attemptCount. The array must hold at least MAX_RETRIES
     * - 1 entries because retries read indices 0 to 3, which wait 1, 2, 4 and 8 seconds.
     */
    private static final int[] RETRY_DELAYS = {1, 2, 4, 8, 16};
    /**
     * This counts every attempt, including the first (attempts 0 to 4).
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Thread-safe double-checked locking singleton pattern for HttpClient.
     */
    protected static synchronized HttpClient Client() {
        // One shared client is created on first use and reused by every request.
        if (_client == null) {
            synchronized (NetworkService.class) {
                if (_client == null) {
                    _client = HttpClients.createDefault();
                }
            }
        }
        return _client;
    }

    /**
     * Executes a POST request asynchronously with retry support (starting at attempt 0).
     *
     * @param url      the target URL.
     * @param bodyData the body content to send.
     * @param callback the callback to be triggered upon success or final failure.
     */
    private static void executePostRequest(String url, String bodyData, Consumer<Boolean> callback) {
        // Attempt 0 is the first try; logs show attemptCount + 1.
        executePostRequestWithRetry(url, bodyData, callback, 0);
    }

    /**
     * Executes a POST request asynchronously, retrying transient failures from the given attempt index.
     */
    private static void executePostRequestWithRetry(String url, String bodyData, Consumer<Boolean> callback, int attemptCount) {
        // The request is rebuilt from url and bodyData on every attempt, so a retry never reuses a
        // consumed entity.
        HttpPost postRequest = new HttpPost(url);
        postRequest.setHeader("Content-Type", "application/json; charset=UTF-8");
        StringEntity entity = new StringEntity(bodyData, "UTF-8");
        postRequest.setEntity(entity);

        // This runs on CompletableFuture's default async executor, so the callback always runs on
        // a background thread.
        CompletableFuture.runAsync(() -> {
            // Try-with-resources closes the response and returns its connection to the shared
            // client.
            try (CloseableHttpResponse response = (CloseableHttpResponse) Client().execute(postRequest)) {
                int statusCode = response.getStatusLine().getStatusCode();

                // Success response.
                if (statusCode >= 200 && statusCode < 300) {
                    Logger.log("post request success (" + statusCode + ") on attempt " + (attemptCount + 1) + ". body sent: " + bodyData);
                    if (callback != null) callback.accept(true);

                }
                // Retry for transient HTTP errors. (Case: bad status code.)
                else if (shouldRetry(statusCode, attemptCount)) {
                    // The error body is read before the response closes, since it cannot be read
                    // afterwards.
                    String errorMessage = response.getEntity() != null
                            ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                            : "No Response Body";

                    Logger.logError("post request failed (" + statusCode + ") on attempt " + (attemptCount + 1) + ": " + errorMessage + ". Retrying in " + RETRY_DELAYS[attemptCount] + " seconds...");
                    // Passing attemptCount + 1 lets the next shouldRetry see the advanced count.
                    // The delay follows the failed attempt: 1 s after the first failure, 2 s after
                    // the second.
                    scheduleRetry(url, bodyData, callback, attemptCount + 1, RETRY_DELAYS[attemptCount]);
                }
                // Finalize the attempt. (Case: bad status code and no retries.)
                else {
                    String errorMessage = response.getEntity() != null
                            ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                            : "No Response Body";

                    Logger.logError("post request permanently failed (" + statusCode + ") after " + (attemptCount + 1) + " attempts: " + errorMessage);
                    // Each request chain delivers true or false to the callback; retries never
                    // call it.
                    if (callback != null) callback.accept(false);
                }
            } catch (Exception e) {
                // Retry for exception. (Case: network error.)
                if (shouldRetry(-1, attemptCount)) {
                    Logger.logError("executePostRequest exception on attempt " + (attemptCount + 1) + ": " + e.getLocalizedMessage() + ". Retrying in " + RETRY_DELAYS[attemptCount] + " seconds...");
                    scheduleRetry(url, bodyData, callback, attemptCount + 1, RETRY_DELAYS[attemptCount]);
                }
                // Finalize the attempt. (Case: network error, no retry.)
                else {
                    Logger.logError("executePostRequest permanently failed after " + (attemptCount + 1) + " attempts. Final exception: " + e.getLocalizedMessage());
                    if (callback != null) callback.accept(false);
                }
            }
        });
    }

    /**
     * Schedules a recursive call to executePostRequestWithRetry after a delay.
     *
     * <p>
     * This implementation uses a single-thread scheduler created per retry
     * to execute a follow-up request after a delay.
     *</p>
     *
     * @param url          the target URL.
     * @param bodyData     the body content.
     * @param callback     the result callback.
     * @param attempt      the next attempt number.
     * @param delaySeconds the delay before the retry.
     */
    private static void scheduleRetry(String url, String bodyData, Consumer<Boolean> callback, int attempt, int delaySeconds) {
        // Each retry gets a new single thread; shutdown inside the task lets that thread end after
        // its one run.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            executePostRequestWithRetry(url, bodyData, callback, attempt);
            scheduler.shutdown();
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Determines whether a request should be retried based on status code and attempt count.
     *
     * <p>
     * This method defines a unified retry strategy for both HTTP responses and
     * exception scenarios, with exponential backoff applied elsewhere.
     *</p>
     *
     * @param statusCode   the HTTP status code, or -1 for exceptions.
     * @param attemptCount the current attempt index.
     * @return true if a retry should be attempted.
     */
    private static boolean shouldRetry(int statusCode, int attemptCount) {
        // Do not retry if we are at or beyond MAX_RETRIES.
        if (attemptCount >= (MAX_RETRIES - 1)) {
            // attemptCount 4 is the fifth attempt, so at most five requests are sent.
            return false;
        }

        // Retry on exceptions (exceptions are checked as status code -1).
        if (statusCode == -1) {
            return true;
        }

        // Retry on 5xx server errors or specific client errors.
        if (statusCode >= 500 && statusCode < 600) {
            return true;
        }

        // Other 4xx codes, such as 400 or 404, fail at once without a retry.
        return statusCode == 408 || statusCode == 429;
    }

    /**
     * Transmits device creation information to the server.
     *
     * @param payload the payload containing the device creation data.
     */
    public static void transmitDeviceCreation(PulsePayload payload) {
        // pulse.isAttested is stored only after a 2xx response; a failed creation leaves it
        // unchanged.
        executePostRequest(URLService.getDeviceCreationURL(), payload.serialize(), (result) -> {
            if (result) {
                StorageService.setBool(StorageKeys.IS_ATTESTED, true);
                Logger.log("NetworkService.transmitDeviceCreation success.");
            } else
                Logger.log("NetworkService.transmitDeviceCreation failed.");
        });
    }

    /**
     * Transmits MMP (Mobile Measurement Partner) information to the server.
     *
     * @param payloadJson the payload containing the MMP information.
     */
    public static void transmitMMPInformation(String payloadJson) {
        // The string is sent as-is with a JSON Content-Type, so the caller must pass JSON.
        executePostRequest(URLService.getAdjustInformationURL(), payloadJson, (result) -> {
            if (result) Logger.log("NetworkService.transmitMMPInformation success.");
            else Logger.log("NetworkService.transmitMMPInformation failed.");
        });
    }

    /**
     * Transmits playtime information to the server.
     *
     * @param payload the payload containing the playtime data.
     */
    public static void transmitPlaytime(PlaytimePayload payload) {
        executePostRequest(URLService.getPlaytimeURL(), payload.serialize(), (result) -> {
            if (result) {
                Logger.log("NetworkService.transmitPlaytime success.");
            } else Logger.log("NetworkService.transmitPlaytime failed.");
        });
    }

    /**
     * Transmits a pulse data payload to the server.
     *
     * @param payload the payload containing the pulse data.
     */
    public static void transmitPulse(PulsePayload payload) {
        executePostRequest(URLService.getPulseUnsafeURL(), payload.serialize(), (result) -> {
            if (result) {
                Logger.log("NetworkService.transmitPulse success.");
            } else Logger.log("NetworkService.transmitPulse failed.");
        });
    }
}

package com.torviria.pulseandroid;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * Main entry point for the Pulse Android SDK. Provides methods to initialize the SDK,
 * set the activity context, and perform operations like user creation and pulse assertions.
 *
 * <p>
 * This class starts the queue and playtime services and interacts with the
 * Google Play Integrity API to attest data. It supports asynchronous operations
 * and provides logging for debugging purposes.
 *</p>
 */
public class Pulse {

    /**
     * SetContext fills integrityManager; Initialize fills cloudProjectNumber and, once preparation
     * succeeds, integrityTokenProvider.
     */
    private static StandardIntegrityManager integrityManager;
    private static StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider;
    private static long cloudProjectNumber;

    /**
     * Initializes the Pulse SDK with the given cloud project number and callbacks.
     *
     * <p>
     * Starts the necessary services and prepares the Integrity API for token generation.
     * If the device is not yet attested, performs the user creation process.
     *</p>
     *
     * @param cloudNumber   the Google Cloud project number required for Integrity API.
     * @param callback      a {@link CSharpAction} to be raised after initialization completes.
     * @param onCreatedUser a {@link CSharpAction} to be raised if the device is already attested
     *                      or once the user creation token is received.
     */
    public static void Initialize(String cloudNumber, CSharpAction callback, CSharpAction onCreatedUser) {
        // Non-numeric input throws NumberFormatException before any service starts or any callback
        // is raised.
        Pulse.cloudProjectNumber = Long.parseLong(cloudNumber);
        Logger.log("Starting initialization with cloud number: " + cloudNumber);

        Logger.log("InitializeCompleted");

        // Services start and callback is raised before Integrity preparation, so callback does not
        // mean tokens are available.
        RunServices();

        callback.Raise();

        // SetContext must be called first; otherwise integrityManager is null and this throws
        // NullPointerException.
        prepareIntegrityApi(() -> {
            if (StorageService.getBool(StorageKeys.IS_ATTESTED, false)) {
                Logger.log("User not created before. Starting user creation.");
                onCreatedUser.Raise();
            } else
                try {
                    // Only synchronous exceptions are caught here; a failed token request inside
                    // the async task is logged by performAssertion.
                    performUserCreation(onCreatedUser);
                } catch (Exception e) {
                    Logger.logError("User creation failed. Exception: " + e.getMessage());
                }
        });
    }

    /**
     * Initializes the core services for the Pulse SDK, including the queue and playtime services.
     *
     * <p>
     * This method is called internally during the SDK initialization process to ensure all
     * required services are ready before performing further operations.
     *</p>
     */
    private static void RunServices() {
        QueueService.run();
        PlaytimeService.run();
    }

    /**
     * Initializes the integrity manager.
     *
     * <p>
     * Sets up the {@code StandardIntegrityManager} for token generation using the provided activity's context.
     *</p>
     *
     * @param activity the activity of the game.
     */
    public static void SetContext(Activity activity) {
        integrityManager = IntegrityManagerFactory.createStandard(activity);
    }

    /**
     * Converts a byte array into a hexadecimal string representation.
     *
     * @param bytes the byte array to convert.
     * @return the hexadecimal string representation of the byte array.
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte yields exactly two hex characters. 0xff & widens without sign extension: byte
        // -1 becomes 255, giving "ff", and byte 10 gives "a", padded to "0a".
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String h = Integer.toHexString(0xff & bytes[i]);
            if (h.length() == 1) hexString.append('0');
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * Generates a SHA-256 hash for the given input string.
     *
     * <p>
     * Used to create request hashes for Integrity API token requests.
     *</p>
     *
     * @param text the input string to hash.
     * @return the SHA-256 hash of the input string as a hexadecimal string,
     * or "HASH_ERROR" in case of an error.
     */
    public static String hash(String text) {
        // This literal is returned, and then used as the request hash, if SHA-256 is unavailable.
        String hashString = "HASH_ERROR";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // UTF-8 bytes keep the hash identical on every platform; the 32-byte digest becomes 64
            // hex characters.
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            hashString = bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            Logger.logError("Error while hashing: " + e.getMessage());
        }
        return hashString;
    }

    /**
     * Performs an integrity assertion by generating a hash of the provided data and requesting
     * an integrity token from the Google Play Integrity API.
     *
     * @param data          a {@code String[]} array containing the data to be hashed and validated.
     * @param transmit      a {@code boolean} flag indicating whether the generated token should be transmitted.
     * @param onAssertioned a {@link CSharpAction} callback to execute after successful assertion.
     */
    public static void performAssertion(String[] data, boolean transmit, CSharpAction onAssertioned) {
        // The hash covers the Arrays.toString form, so {"a","b"} is hashed as "[a, b]"; the same
        // formatting is needed to reproduce it.
        String hash = hash(Arrays.toString(data));
        // integrityTokenProvider is set only after prepareIntegrityApi succeeds; before that this
        // throws NullPointerException.
        Task<StandardIntegrityManager.StandardIntegrityToken> tokenResponse = integrityTokenProvider.request(
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(hash)
                        .build());
        // With transmit false a token is still requested, but the result is ignored and
        // onAssertioned is never raised. A failed request only logs an error and raises nothing.
        if (transmit) {
            tokenResponse.addOnSuccessListener(response -> {
                String assertion = response.token();
                Logger.log("Device check token: " + assertion);
                // This is raised once the token arrives, before the server responds; the
                // transmission result shows only in the log and storage.
                onAssertioned.Raise();
                NetworkService.transmitDeviceCreation(PulsePayload.Create()
                        .WithAssertion(assertion)
                        .WithData(data));
            }).addOnFailureListener(e -> Logger.logError("Integrity token request failed. Exception: " + e.getMessage()));
        }
    }

    /**
     * Performs the user creation process by sending hashed user data to the Integrity API for
     * token generation and transmitting the resulting payload to the server.
     *
     * <p>
     * The user creation process asynchronously hashes the current metadata of the user and requests
     * an integrity token from the Google Play Integrity API. If the request is successful, the
     * callback is raised and the payload containing the assertion and data is sent to the server
     * using {@link NetworkService}.
     *</p>
     *
     * @param callback the {@link CSharpAction} that is raised once the integrity token is received.
     */
    public static void performUserCreation(CSharpAction callback) {
        // Metadata.value is read now. If it is null, the hashed text is "[null]".
        String[] data = {Metadata.value};
        Logger.log("User creation data created. ");
        // This runs off the caller thread. An exception inside is held by the discarded future and
        // never logged.
        CompletableFuture.runAsync(() -> performAssertion(data, true, callback));
    }

    /**
     * Prepares the Integrity API for token generation.
     *
     * <p>
     * Calls the Integrity API to prepare a token and logs the result.
     * On success, invokes the provided callback to continue the workflow.
     *</p>
     *
     * @param callback the {@link Runnable} to execute upon successful preparation.
     */
    private static void prepareIntegrityApi(Runnable callback) {
        Task<StandardIntegrityManager.StandardIntegrityTokenProvider> integrityToken = integrityManager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .build());

        integrityToken.addOnSuccessListener(token -> {
            Logger.log("Preparing Integrity API success.");
            integrityTokenProvider = token;
            // On failure only an error is logged; callback never runs, so no C# action is raised.
            callback.run();
        }).addOnFailureListener(e -> Logger.logError("Integrity API failed. Exception: " + e.getMessage()));
    }
}

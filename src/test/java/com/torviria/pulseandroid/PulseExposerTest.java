/*
 * Exercises PulseExposer and the services behind it under Robolectric against a local PulseServer,
 * which records each request with its path, answer status and JSON body and can be told to fail
 * the next ones. One server, and the system properties pointing the client at it, serve every
 * test. bind gives each test a new exposer bound to a freshly set-up activity and clears what the
 * server has recorded. Requests arrive some time after the call that causes them, so tests pump
 * the main looper and poll through idleUntil and awaitPosts rather than checking at once. Static
 * settings outlive a test, so bind resets URLService's types, and tests that turn on server
 * failures or error suppression turn them off again.
 */
package com.torviria.pulseandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import pulseserver.PulseServer;

@RunWith(RobolectricTestRunner.class)
public class PulseExposerTest {
    /**
     * An empty activity of its own class stands for the game's screen; the playtime test stops it
     * separately from a plain Activity started over it as an ad.
     */
    public static class UnityPlayerActivity extends Activity {
    }

    /**
     * Static so that one server, and the system properties built from its URL, serve every test in
     * the run; bind only clears its record between tests.
     */
    private static PulseServer server;
    /**
     * Records in order which of the callbacks given to _Initialize and Pulse.performAssertion
     * fired; tests compare it with exact lists, so the order of the callbacks is checked too.
     */
    private final List<String> raised = new CopyOnWriteArrayList<>();
    private ActivityController<UnityPlayerActivity> unity;
    private PulseExposer pulse;

    @Before
    public void bind() throws Exception {
        // Set only when the server is first made, ahead of the first exposer: the balancer is the
        // server's root, and the gateway, sandbox and Adjust-information URLs are paths under it,
        // so each kind of request can be told apart by path alone.
        if (server == null) {
            server = new PulseServer(0);
            System.setProperty("pulse.loadBalancerUrl", server.url());
            System.setProperty("pulse.gatewayUrl", server.url() + "/gateway");
            System.setProperty("pulse.sandboxUrl", server.url() + "/sandbox");
            System.setProperty("pulse.adjustInformationUrl", server.url() + "/adjustInformation");
        }
        // Reset because some tests change these static fields; with endpoint 1 and environment 1
        // getBaseURL gives the balancer itself (see the table in
        // baseUrlFollowsTheEndpointAndEnvironmentRules), so default paths such as
        // /android/createUser sit at the server's root.
        URLService.endpointType = 1;
        URLService.environmentType = 1;
        // setup() takes the activity through create, start and resume, so it is running before
        // _SetContext binds to it.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        pulse = new PulseExposer();
        pulse._SetContext(unity.get());
        // Earlier tests' timers stay on: slow the playtime sends down and let their last one land.
        pulse._SetPlaytimeSendInterval(1000);
        // The sleep must come before clear: a send from the previous test that landed after clear
        // would be counted by this one.
        Thread.sleep(300);
        server.clear();
    }

    /**
     * The cloud number must parse as a number (see
     * nonNumericCloudNumberThrowsBeforeAnythingStarts) and matches the one tokenFor uses; the wait
     * ends once createdUser, which comes after completed, has fired.
     */
    private void initialize() throws InterruptedException {
        pulse._Initialize("123456789", () -> raised.add("completed"), () -> raised.add("createdUser"));
        idleUntil(() -> raised.contains("createdUser"));
    }

    /**
     * Each round runs what is posted to the paused main looper, then sleeps 20 ms, for at most 500
     * rounds, roughly ten seconds plus the idling; on timeout it returns quietly, so callers
     * assert the condition themselves.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Matches the path exactly, so /gateway/android/unsafePulse is not counted as
     * /android/unsafePulse.
     */
    private static List<PulseServer.Received> requests(String path) {
        return server.received().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** Waits until count requests have arrived at the path and were answered 200; returns their bodies. */
    private static List<JsonNode> awaitPosts(String path, int count) throws InterruptedException {
        // Only answers of 200 count, so a request the server was told to fail does not end the
        // wait; more than count requests also end it.
        BooleanSupplier arrived = () -> requests(path).stream().filter(r -> r.status == 200).count() >= count;
        idleUntil(arrived);
        assertTrue(count + " requests expected at " + path, arrived.getAsBoolean());
        // Bodies come back in the server's record order, failed requests left out.
        return requests(path).stream().filter(r -> r.status == 200).map(r -> r.body).collect(Collectors.toList());
    }

    /**
     * Recomputes the token the stub would give for this text with the project number initialize
     * uses; since the stub's token depends only on that number and the hash, an equal token shows
     * the code hashed exactly this text.
     */
    private String tokenFor(String text) {
        return IntegrityManagerFactory.createStandard(unity.get())
                .prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(123456789).build())
                .getResult()
                .request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(Pulse.hash(text)).build())
                .getResult().token();
    }

    /**
     * _SetDeviceId stores under DEVICE_IDENTIFIER, and an activity started after _SetContext
     * reaches the listeners of LifecycleObserver.activityStarted.
     */
    @Test
    public void setContextBindsStorageAndLifecycle() {
        List<Activity> started = new ArrayList<>();
        LifecycleObserver.activityStarted.addListener(started::add);
        pulse._SetDeviceId("device-1");
        assertEquals(Optional.of("device-1"), StorageService.getString(StorageKeys.DEVICE_IDENTIFIER));
        Activity ad = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(started.contains(ad));
    }

    /**
     * Metadata set before initialize is sent as a string in the createUser data; the assertion is
     * the token for the data list written as text with brackets, and IS_ATTESTED turns true once
     * that post is answered.
     */
    @Test
    public void initializeCreatesTheUserWithAnAssertionOfTheMetadata() throws Exception {
        pulse._SetMetadata("{\"deviceId\":\"device-2\"}");
        initialize();
        assertEquals(List.of("completed", "createdUser"), raised);
        JsonNode user = awaitPosts("/android/createUser", 1).get(0);
        assertEquals("{\"deviceId\":\"device-2\"}", user.get("data").get(0).asText());
        assertEquals(tokenFor("[{\"deviceId\":\"device-2\"}]"), user.get("assertion").asText());
        idleUntil(() -> StorageService.getBool(StorageKeys.IS_ATTESTED, false));
        assertTrue(StorageService.getBool(StorageKeys.IS_ATTESTED, false));
    }

    /**
     * With IS_ATTESTED already stored both callbacks still fire, but no createUser request arrives
     * within half a second.
     */
    @Test
    public void initializeRaisesCreatedUserAtOnceWhenAlreadyAttested() throws Exception {
        StorageService.setBool(StorageKeys.IS_ATTESTED, true);
        initialize();
        assertEquals(List.of("completed", "createdUser"), raised);
        Thread.sleep(500);
        assertTrue(requests("/android/createUser").isEmpty());
    }

    /**
     * The bad number throws out of _Initialize itself, before either callback fires or a session
     * is counted.
     */
    @Test
    public void nonNumericCloudNumberThrowsBeforeAnythingStarts() {
        assertThrows(NumberFormatException.class,
                () -> pulse._Initialize("project-x", () -> raised.add("completed"), () -> raised.add("createdUser")));
        assertTrue(raised.isEmpty());
        assertEquals(0, pulse._GetSessionCount());
    }

    @Test
    public void performAssertionSendsTheGivenDataWithATokenOfItsOwn() throws Exception {
        // This is the standard SHA-256 digest of "abc", so Pulse.hash gives the lowercase hex
        // SHA-256 of its text.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Pulse.hash("abc"));
        StorageService.setBool(StorageKeys.IS_ATTESTED, true);
        initialize();
        // With false the data is not sent and its callback never fires; a second body with data
        // ["a","b"], had it arrived, would also make toMap throw on the duplicate key.
        Pulse.performAssertion(new String[]{"a", "b"}, false, () -> raised.add("unsent"));
        Pulse.performAssertion(new String[]{"a", "b"}, true, () -> raised.add("first"));
        Pulse.performAssertion(new String[]{"c"}, true, () -> raised.add("second"));
        // These go to the createUser path even though IS_ATTESTED was set first and no user is
        // created; bodies are keyed by their data as JSON text.
        Map<String, String> assertions = awaitPosts("/android/createUser", 2).stream()
                .collect(Collectors.toMap(body -> body.get("data").toString(), body -> body.get("assertion").asText()));
        // The two callbacks fire in call order, after the two from initialize.
        assertEquals(List.of("completed", "createdUser", "first", "second"), raised);
        // The hashed text is the array as Arrays.toString writes it, "[a, b]", not the JSON array
        // that is sent.
        assertEquals(tokenFor("[a, b]"), assertions.get("[\"a\",\"b\"]"));
        assertEquals(tokenFor("[c]"), assertions.get("[\"c\"]"));
        assertFalse(assertions.get("[\"a\",\"b\"]").equals(assertions.get("[\"c\"]")));
    }

    @Test
    public void identityAndMetadataAppearInLaterPayloads() throws Exception {
        // Mock fills Metadata.value with test data; the unsafePulse body later carries the
        // _SetMetadata string instead, so that call takes over from the mock.
        new Metadata().Mock();
        assertTrue(Metadata.value.contains("MOCKDEVICETEST"));
        pulse._SetAppIdentifier("com.example.game");
        pulse._SetDeviceId("device-4");
        pulse._SetUserExistBeforeSDK(true);
        pulse._SetMetadata("{\"deviceId\":\"device-4\"}");
        // Sends playtime at once instead of waiting for the interval bind slowed down.
        PlaytimeService.sendPlaytime();
        pulse._EnqueuePulse("{\"name\":\"Open\"}", false);
        // Pausing flushes the queued pulse (see
        // pauseFlushesTheQueueAndFocusLossAlsoSendsPlaytime), so no queue size or timer has to be
        // reached.
        pulse._OnUnityPause();
        assertEquals("{\"deviceId\":\"device-4\"}", awaitPosts("/android/unsafePulse", 1).get(0).get("metadata").asText());
        JsonNode playtime = awaitPosts("/general/playtime", 1).get(0);
        assertEquals("device-4", playtime.get("deviceId").asText());
        assertEquals("com.example.game", playtime.get("appId").asText());
        assertTrue(StorageService.getBool(StorageKeys.USER_EXIST_BEFORE_SDK, false));
    }

    @Test
    public void endpointAndEnvironmentChooseTheServer() throws Exception {
        // With environment still 1 from bind, endpoint 0 picks the gateway; environment 0 then
        // picks the sandbox, matching row 0 of the next test's table.
        pulse._SetEndpointType(0);
        pulse._ImmediatePulse("{\"to\":\"gateway\"}");
        awaitPosts("/gateway/android/unsafePulse", 1);
        pulse._SetEnvironmentType(0);
        assertEquals(0, pulse._GetEnvironmentType());
        pulse._ImmediatePulse("{\"to\":\"sandbox\"}");
        awaitPosts("/sandbox/android/unsafePulse", 1);
    }

    @Test
    public void baseUrlFollowsTheEndpointAndEnvironmentRules() {
        String balancer = server.url();
        // Indexed [endpoint][environment]: environment 0 gives the sandbox for endpoints 0 and 1,
        // endpoint 0 with environment 1 gives the gateway, and the other three give the balancer.
        // The loop leaves the fields at 2 and 1, which bind resets.
        String[][] expected = {
                {server.url() + "/sandbox", server.url() + "/gateway"},
                {server.url() + "/sandbox", balancer},
                {balancer, balancer}};
        for (int endpoint = 0; endpoint < 3; endpoint++) {
            for (int environment = 0; environment < 2; environment++) {
                URLService.endpointType = endpoint;
                URLService.environmentType = environment;
                assertEquals("endpoint " + endpoint + ", environment " + environment,
                        expected[endpoint][environment], URLService.getBaseURL());
                // The Adjust-information URL stays the same under all six settings.
                assertEquals(server.url() + "/adjustInformation", URLService.getAdjustInformationURL());
            }
        }
    }

    @Test
    public void queueSendsABatchOnceItPassesItsSize() throws Exception {
        // With a timer of 1000 only the size can trigger a send here: one pulse waits unsent for
        // 3.5 s, and the second makes two, more than one, so both go as one batch.
        pulse._SetPulseQueueSize(1);
        pulse._SetPulseQueueTimer(1000);
        initialize();
        pulse._EnqueuePulse("{\"n\":1}", false);
        Thread.sleep(3500);
        assertTrue(requests("/android/unsafePulse").isEmpty());
        pulse._EnqueuePulse("{\"n\":2}", false);
        // Each batch element is the pulse's JSON text as a string, in enqueue order.
        assertEquals("[\"{\\\"n\\\":1}\",\"{\\\"n\\\":2}\"]", awaitPosts("/android/unsafePulse", 1).get(0).get("data").toString());
    }

    @Test
    public void queueSendsWhatItHoldsOnceItsTimePasses() throws Exception {
        // With room for ten, the single pulse can only go when the timer of 4 runs out; it arrives
        // alone, more than 2 s after it was enqueued.
        pulse._SetPulseQueueSize(10);
        pulse._SetPulseQueueTimer(4);
        initialize();
        long start = System.currentTimeMillis();
        pulse._EnqueuePulse("{\"n\":1}", false);
        assertEquals(1, awaitPosts("/android/unsafePulse", 1).get(0).get("data").size());
        assertTrue(System.currentTimeMillis() - start > 2000);
    }

    @Test
    public void immediatePulseSendsOneElementAtOnce() throws Exception {
        // Sent without waiting for size or timer; the data is a one-element array holding the
        // text.
        pulse._ImmediatePulse("{\"name\":\"Purchase\"}");
        assertEquals("[\"{\\\"name\\\":\\\"Purchase\\\"}\"]", awaitPosts("/android/unsafePulse", 1).get(0).get("data").toString());
    }

    @Test
    public void mmpInformationGoesToTheAdjustUrl() throws Exception {
        // The MMP information is posted as the body itself, its adid at the top level rather than
        // wrapped in data.
        pulse._MMPInformationPulse("{\"adid\":\"abc\"}");
        assertEquals("abc", awaitPosts("/adjustInformation", 1).get(0).get("adid").asText());
    }

    @Test
    public void playtimeIsSentEveryIntervalWithTheSessionAndIds() throws Exception {
        pulse._SetDeviceId("device-9");
        pulse._SetAppIdentifier("app-9");
        initialize();
        // Shortened after initialize; waiting for the third post lets several sends at the new
        // interval land. One initialize gives a session count of 1, and the running playtime is at
        // least the last value sent.
        pulse._SetPlaytimeSendInterval(1);
        JsonNode last = awaitPosts("/general/playtime", 3).get(2);
        assertEquals(1, last.get("sessionCount").asInt());
        assertEquals("device-9", last.get("deviceId").asText());
        assertEquals("app-9", last.get("appId").asText());
        assertTrue(last.get("playTime").asInt() >= 1);
        assertEquals(1, pulse._GetSessionCount());
        assertTrue(pulse._GetSessionPlaytime() >= last.get("playTime").asInt());
    }

    @Test
    public void playtimeCountsOnceWhileAnAdCoversUnityAndStopsWhenNeitherIsUp() throws Exception {
        initialize();
        ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).setup();
        int before = pulse._GetSessionPlaytime();
        Thread.sleep(3000);
        int counted = pulse._GetSessionPlaytime() - before;
        // Two activities are up for 3 s, yet the count grows by about one a second, 2 to 4
        // allowing for timer edges, so the overlap is counted once rather than twice (about 6).
        assertTrue("counted " + counted, counted >= 2 && counted <= 4);
        ad.pause().stop();
        unity.pause().stop();
        // Lets a tick already under way finish before the baseline, then checks that 1.5 s with
        // both activities stopped adds nothing.
        Thread.sleep(1100);
        before = pulse._GetSessionPlaytime();
        Thread.sleep(1500);
        assertEquals(before, pulse._GetSessionPlaytime());
    }

    @Test
    public void pauseFlushesTheQueueAndFocusLossAlsoSendsPlaytime() throws Exception {
        pulse._SetPulseQueueSize(100);
        pulse._SetPulseQueueTimer(1000);
        pulse._EnqueuePulse("{\"n\":1}", false);
        // With size 100 and timer 1000, only the pause can have sent this batch of one.
        pulse._OnUnityPause();
        assertEquals(1, awaitPosts("/android/unsafePulse", 1).get(0).get("data").size());
        pulse._EnqueuePulse("{\"n\":2}", false);
        pulse._OnUnityResume();
        pulse._OnUnityGainFocus();
        // Resume, gaining focus and quit send neither the queued second pulse nor playtime within
        // half a second; losing focus then sends both.
        pulse._OnUnityQuit();
        Thread.sleep(500);
        assertEquals(1, requests("/android/unsafePulse").size());
        assertTrue(requests("/general/playtime").isEmpty());
        pulse._OnUnityLostFocus();
        awaitPosts("/android/unsafePulse", 2);
        awaitPosts("/general/playtime", 1);
    }

    @Test
    public void transientFailuresAreRetriedUntilTheyArrive() throws Exception {
        for (int status : new int[]{503, 408, 429}) {
            server.clear();
            // The first attempt gets the failure status, yet the pulse still arrives at least a
            // second after the call, so 503, 408 and 429 are each retried after a wait.
            server.failNext(status, 1);
            long start = System.currentTimeMillis();
            pulse._MMPInformationPulse("{\"after\":" + status + "}");
            awaitPosts("/adjustInformation", 1);
            assertEquals(status, requests("/adjustInformation").get(0).status);
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }
    }

    @Test
    public void retriesGiveUpAfterFiveAttempts() throws Exception {
        // Ten failures outlast the client: after 17 s the server has seen 5 attempts and no more.
        // failNext(500, 0) then stops the failures so later tests are not hit.
        server.failNext(500, 10);
        pulse._MMPInformationPulse("{}");
        Thread.sleep(17000);
        server.failNext(500, 0);
        assertEquals(5, requests("/adjustInformation").size());
    }

    @Test
    public void isAttestedIsSetOnlyWhenUserCreationSucceeds() throws Exception {
        // A 400 is not retried: one request in 1.5 s, longer than the retry wait seen above, and
        // IS_ATTESTED stays false; a second call answered 200 sets it.
        server.failNext(400, 1);
        NetworkService.transmitDeviceCreation(PulsePayload.Create().WithData("user"));
        idleUntil(() -> !requests("/android/createUser").isEmpty());
        Thread.sleep(1500);
        assertEquals(1, requests("/android/createUser").size());
        assertFalse(StorageService.getBool(StorageKeys.IS_ATTESTED, false));
        NetworkService.transmitDeviceCreation(PulsePayload.Create().WithData("user"));
        idleUntil(() -> StorageService.getBool(StorageKeys.IS_ATTESTED, false));
        assertTrue(StorageService.getBool(StorageKeys.IS_ATTESTED, false));
    }

    @Test
    public void logsCanBeDisabledAndErrorsSuppressed() {
        ShadowLog.clear();
        // Disabling drops normal logs but not errors, and suppressing drops errors;
        // setErrorSuppress(false) undoes the static switch for later tests. Only this test's
        // messages are compared, since other code logs under the same tag.
        pulse._DisableLogs();
        Logger.log("hidden");
        Logger.logError("error while disabled");
        pulse._EnableLogs();
        Logger.log("shown");
        pulse._SuppressErrors();
        Logger.logError("suppressed");
        Logger.setErrorSuppress(false);
        List<String> mine = List.of("hidden", "error while disabled", "shown", "suppressed");
        assertEquals(List.of("error while disabled", "shown"), ShadowLog.getLogsForTag("[PulseNative]").stream()
                .map(log -> log.msg).filter(mine::contains).collect(Collectors.toList()));
    }

    @Test
    public void deviceIsAlwaysSupportedAndVerified() {
        // Both checks return true with no setup and no request.
        assertTrue(pulse._IsDeviceSupported());
        assertTrue(pulse._IsDeviceVerified());
    }

    @Test
    public void storageKeepsEachKindOfValue() {
        StorageService.setString("text", "value");
        StorageService.setInteger("count", 7);
        StorageService.setBool("flag", true);
        // 5,000,000,000 is above Integer.MAX_VALUE, so this checks the long keeps its full value;
        // missing keys give the default or Optional.empty.
        StorageService.setLong("big", 5_000_000_000L);
        assertEquals(Optional.of("value"), StorageService.getString("text"));
        assertEquals(Optional.empty(), StorageService.getString("missing"));
        assertEquals(Integer.valueOf(7), StorageService.getInteger("count", 0));
        assertEquals(Integer.valueOf(3), StorageService.getInteger("missing", 3));
        assertTrue(StorageService.getBool("flag", false));
        assertTrue(StorageService.getBool("missing", true));
        assertEquals(Long.valueOf(5_000_000_000L), StorageService.getLong("big", 0L));
        assertEquals(Long.valueOf(9L), StorageService.getLong("missing", 9L));
        assertTrue(StorageService.hasKey("text"));
        assertFalse(StorageService.hasKey("missing"));
        // Null before any failed payloads are stored. Storing "a","b","a" keeps "a" once, and
        // storing null afterwards leaves the stored values as they were; their order is not kept,
        // hence the sort.
        assertNull(StorageService.failedPayloads());
        StorageService.setFailedPayloads(new String[]{"a", "b", "a"});
        StorageService.setFailedPayloads(null);
        String[] failed = StorageService.failedPayloads();
        Arrays.sort(failed);
        assertArrayEquals(new String[]{"a", "b"}, failed);
    }
}

/*
 * Drives PulseExposer as the game's bridge would, against a local PulseServer, and prints what the
 * server logged. Every Pulse endpoint is pointed at the server through system properties before
 * the SDK is touched. The context, identifiers, metadata and queue settings are all set before
 * _Initialize. Pulses are then queued and sent, and the main looper is turned for seven seconds so
 * posted listeners and timers run before the app pauses and loses focus. Finally the session
 * figures and each request the server received are printed, and the server is stopped.
 */
package com.torviria.pulseandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pulseserver.PulseServer;

/**
 * Plays the Unity game's side of the Pulse SDK: builds the player activity, calls PulseExposer the
 * way the C# bridge does, and prints what the stand-in Pulse server received.
 * Run: mvn -q test -Dtest=PulseExample
 */
@RunWith(RobolectricTestRunner.class)
public class PulseExample {
    /**
     * An empty activity type for the player; it adds no behaviour to Activity.
     */
    public static class UnityPlayerActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        // Created first because the endpoint properties below are built from its url().
        PulseServer server = new PulseServer(0);
        // All three base URLs point at the same server, so requests land there whichever endpoint
        // type is chosen.
        for (String name : new String[]{"pulse.gatewayUrl", "pulse.sandboxUrl", "pulse.loadBalancerUrl"}) {
            System.setProperty(name, server.url());
        }
        // The adjust information endpoint gets its own path, so its requests can be told apart in
        // the received list.
        System.setProperty("pulse.adjustInformationUrl", server.url() + "/adjustInformation");

        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PulseExposer pulse = new PulseExposer();
        pulse._SetContext(activity);
        pulse._SetAppIdentifier("com.example.game");
        pulse._SetDeviceId("device-42");
        pulse._SetUserExistBeforeSDK(false);
        pulse._SetMetadata("{\"appIdentifier\":\"com.example.game\",\"deviceId\":\"device-42\",\"countryCode\":\"TR\"}");
        pulse._SetEndpointType(1);
        pulse._SetEnvironmentType(1);
        pulse._SetPulseQueueSize(2);
        pulse._SetPulseQueueTimer(6);
        pulse._SetPlaytimeSendInterval(5);
        // The two Runnables play the C# callbacks and only print when raised.
        pulse._Initialize("123456789",
                () -> System.out.println("C# onCompleted raised"),
                () -> System.out.println("C# onCreatedUser raised"));

        // Three pulses go through the queue with the flag false; the Purchase pulse goes through
        // _ImmediatePulse instead.
        pulse._EnqueuePulse("{\"name\":\"LevelStart\",\"level\":1}", false);
        pulse._EnqueuePulse("{\"name\":\"LevelEnd\",\"level\":1}", false);
        pulse._EnqueuePulse("{\"name\":\"LevelStart\",\"level\":2}", false);
        pulse._ImmediatePulse("{\"name\":\"Purchase\",\"sku\":\"gems\"}");
        pulse._MMPInformationPulse("{\"adid\":\"abc\",\"network\":\"organic\"}");

        // A device keeps its main looper turning: the integrity listeners and timers run meanwhile.
        long end = System.currentTimeMillis() + 7000;
        // Each pass idles the main looper and then sleeps 50 ms, so posted work runs while real
        // time advances for about seven seconds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        pulse._OnUnityPause();
        pulse._OnUnityLostFocus();
        // Gives work started by the pause and the focus loss 1.5 s of real time before the figures
        // and the server log are read.
        Thread.sleep(1500);

        System.out.println("environment " + pulse._GetEnvironmentType() + ", sessions " + pulse._GetSessionCount()
                + ", playtime " + pulse._GetSessionPlaytime() + " s, supported " + pulse._IsDeviceSupported()
                + ", verified " + pulse._IsDeviceVerified());
        System.out.println("Server received:");
        // Each entry holds the path, status and body the server logged, printed in the order the
        // list returns them.
        for (PulseServer.Received r : server.received()) {
            System.out.println(r.path + " " + r.status + " " + r.body);
        }
        // Stops the server at the end of the run.
        server.stop();
    }
}

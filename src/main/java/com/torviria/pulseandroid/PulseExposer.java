/*
 * Exposes one object's methods as the Android entry points for a Unity-side caller, each a thin
 * delegate to a static service. Setters write identifiers to StorageService and configuration to
 * URLService, QueueService, PlaytimeService, Logger and Metadata. Sends go through the batching
 * QueueService or straight to NetworkService. _SetContext must run before any setter that stores
 * values, because StorageService only gets its preferences and editor there. _SetContext also
 * subscribes the private lifecycle handlers, which report whether the Unity activity or some other
 * activity is currently in the foreground.
 */
package com.torviria.pulseandroid;

import android.app.Activity;

public class PulseExposer {
    private Activity activity;

    // Pulse Initialization
    public void _Initialize(String appId, CSharpAction onConnectionCompleted, CSharpAction onConnectionFailure) {
        // Passes the id and both callbacks through unchanged; connection work happens inside
        // Pulse.
        Pulse.Initialize(appId, onConnectionCompleted, onConnectionFailure);
    }

    // Set App Id
    public void _SetAppIdentifier(String appId) {
        Logger.log("Setting App identifier: " + appId);
        // Persisted under StorageKeys.APP_IDENTIFIER through StorageService's shared editor, so
        // calling this before _SetContext dereferences a null editor.
        StorageService.setString(StorageKeys.APP_IDENTIFIER, appId);
    }

    // Set Device Id
    public void _SetDeviceId(String id) {
        Logger.log("Setting Device Identifier: " + id);
        StorageService.setString(StorageKeys.DEVICE_IDENTIFIER, id);
    }

    // Set User Exist Before SDK
    public void _SetUserExistBeforeSDK(boolean exists) {
        Logger.log("Settings user exist before SDK: " + exists);
        // setBool stores the flag as the text "true" or "false", not as a preferences boolean.
        StorageService.setBool(StorageKeys.USER_EXIST_BEFORE_SDK, exists);
    }

    public void _SetEndpointType(int endpointType) {
        Logger.log("Setting endpoint type to: " + endpointType);
        // Read by URLService.getBaseURL on every URL build: 0 and 1 are handled explicitly, and
        // any other value falls back to the load-balancer URL.
        URLService.endpointType = endpointType;
    }

    public void _SetEnvironmentType(int environmentType) {
        Logger.log("Setting environment type to: " + environmentType);
        // A value of 0 selects the sandbox URL for both endpoint types; any other value selects
        // the gateway or load balancer.
        URLService.environmentType = environmentType;
    }

    public void _DisableLogs() {
        Logger.setLogsEnabled(false);
    }

    public void _EnableLogs() {
        Logger.setLogsEnabled(true);
    }

    public void _SuppressErrors() {
        Logger.setErrorSuppress(true);
    }

    public void _SetMetadata(String data) {
        // PulsePayload.Create copies this value, so only payloads created after this call carry
        // the new metadata.
        Metadata.value = data;
        Logger.log("Meta data is set to: " + Metadata.value);
    }

    public void _OnUnityPause() {
        // Flushes the pending batch now instead of waiting for the next QueueService timer tick.
        Logger.log("UnityCallback paused.");
        // Dispatch the queue immediately before pausing.
        QueueService.SendQueuedData();
    }

    public void _OnUnityResume() {
        Logger.log("UnityCallback resume.");
        // Resume behavior is handled by the LifecycleObserver listeners.
    }

    public void _OnUnityQuit() {
        Logger.log("UnityCallback quit.");
    }

    public void _OnUnityGainFocus() {
        Logger.log("UnityCallback gain focus.");
        // Resume behavior is handled by the LifecycleObserver listeners.
    }

    public void _OnUnityLostFocus() {
        Logger.log("UnityCallback lost focus.");
        // The queue is flushed before playtime is sent; both calls go out on losing focus.
        QueueService.SendQueuedData();
        PlaytimeService.sendPlaytime();
    }

    public void _EnqueuePulse(String data, boolean forceDispatch) {
        Logger.log("Enqueuing data: " + data);
        // This only adds to the in-memory queue; the item is sent when QueueService's timer or a
        // pause or focus loss calls the dispatch.
        QueueService.Enqueue(data);
    }

    public void _ImmediatePulse(String data) {
        Logger.log("Sending data immediately. " + data);
        // Skips the queue: a one-element payload with the current metadata and timestamp is
        // transmitted on the caller's thread, whereas queued batches are sent on a new thread.
        PulsePayload pulsePayload = PulsePayload.Create().WithData(data);
        NetworkService.transmitPulse(pulsePayload);
    }

    public void _MMPInformationPulse(String payload) {
        Logger.log("Sending MMP Information. payload: " + payload);
        NetworkService.transmitMMPInformation(payload);
    }

    public void _SetPlaytimeSendInterval(int interval) {
        Logger.log("Setting playtime send interval to: " + interval);
        PlaytimeService.setPlaytimeSendInterval(interval);
    }

    public void _SetPulseQueueTimer(int interval) {
        Logger.log("Settings queue timer: " + interval);
        // Compared with QueueService's counter, which rises by 3 per 3-second tick; with 15 the
        // sixth tick (counter 18 > 15) dispatches a non-empty queue.
        QueueService.timerThreshold = interval;
    }

    public void _SetPulseQueueSize(int size) {
        Logger.log("Settings queue size: " + size);
        // The queue dispatches once it holds more than this many items; with 3, a fourth item goes
        // out on the next tick.
        QueueService.batchSize = size;
    }

    public int _GetSessionCount() {
        return PlaytimeService.getSessionCount();
    }

    public int _GetEnvironmentType() {
        return URLService.environmentType;
    }

    public int _GetSessionPlaytime() {
        return PlaytimeService.getSessionPlaytime();
    }

    public void _SetContext(Activity activity) {
        this.activity = activity;
        // The same activity supplies the lifecycle source, the shared-preferences file and Pulse's
        // context.
        LifecycleObserver.SetContext(activity);
        StorageService.SetContext(activity);
        Pulse.SetContext(activity);
        // Track the full lifecycle.
        LifecycleObserver.activityCreated.addListener(this::_OnActivityCreated);
        LifecycleObserver.activityStarted.addListener(this::_OnActivityStarted);
        LifecycleObserver.activityResumed.addListener(this::_OnActivityResumed);
        LifecycleObserver.activityPaused.addListener(this::_OnActivityPaused);
        LifecycleObserver.activityStopped.addListener(this::_OnActivityStopped);
        LifecycleObserver.activitySaveInstanceState.addListener(this::_OnActivitySaveInstanceState);
        LifecycleObserver.activityDestroyed.addListener(this::_OnActivityDestroyed);
    }

    public boolean _IsDeviceSupported() {
        // Every device is reported as supported.
        return true;
    }

    public boolean _IsDeviceVerified() {
        // Every device is reported as verified.
        return true;
    }

    // Utility Methods
    private boolean isUnityActivity(Activity activity) {
        // getLocalClassName is lower-cased, so the match ignores case; any activity whose name
        // lacks this text is treated as an ad activity.
        return activity.getLocalClassName().toLowerCase().contains("unityplayeractivity");
    }

    // Bridge between Activity Lifecycle Callbacks & Unity Bridge requirements.
    private void _OnActivityCreated(Activity activity) {
        // Created, started and resumed mark the matching activity kind online; the paused,
        // stopped, save-state and destroyed handlers mark it offline.
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(true);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(true);
        }
    }

    private void _OnActivityStopped(Activity activity) {
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    private void _OnActivityDestroyed(Activity activity) {
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    /**
     * Saving instance state also counts as going offline, the same as pause and stop.
     */
    private void _OnActivitySaveInstanceState(Activity activity) {
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    private void _OnActivityStarted(Activity activity) {
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(true);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(true);
        }
    }

    private void _OnActivityResumed(Activity activity) {
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(true);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(true);
        }
    }

    private void _OnActivityPaused(Activity activity) {
        if(isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
            return;
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }
}

/*
 * Polls the camera state at a fixed interval on one shared background thread and turns differences
 * between consecutive snapshots into listener callbacks. startTask fetches a first state on the
 * caller's thread, then submits a loop that sleeps, fetches, reports each fetch through onGetState
 * and, when the fingerprint differs, reports the change and each differing field. The listener
 * reference doubles as the run flag: stopTask clears it and the loop ends at its next check. An
 * interrupt, or any exception while fetching or notifying, ends the loop after one onException
 * call.
 */
package cn.galvitro.lib.event;

import android.util.Log;

import cn.galvitro.lib.ThetaController;
import cn.galvitro.lib.ThetaException;
import cn.galvitro.lib.ThetaIOException;
import cn.galvitro.lib.http.entity.StateResponseBody;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

class StateUpdateCheckerInternal {

    /**
     * Static, so every instance shares one worker thread; a new poller's task waits in the queue
     * until an old loop notices its cleared listener and returns.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Non-null while polling should continue; null means stopped. The atomic reference makes the
     * clear done by stopTask on the caller's thread visible to the worker thread.
     */
    private final AtomicReference<StateUpdateListener> listenerRef = new AtomicReference<>();

    private final ThetaController theta;

    StateUpdateCheckerInternal(ThetaController theta, StateUpdateListener listener) {
        this.theta = theta;
        listenerRef.set(listener);
    }

    void startTask() throws ThetaException, ThetaIOException {
        // The first snapshot is taken synchronously, so a connection failure reaches the caller as
        // ThetaException or ThetaIOException before anything is queued.
        final StateResponseBody state = theta.getState();

        EXECUTOR.submit(new Runnable() {
            // Snapshot that the next fetch is compared against; a null from checkForUpdate ends
            // run's loop.
            StateResponseBody oldState = state;
            // Poll period in seconds, multiplied by 1000 for Thread.sleep, so 1 gives 1000 ms
            // between fetches.
            int interval = 1;

            @Override
            public void run() {
                while (listenerRef.get() != null && oldState != null) {
                    oldState = checkForUpdate(oldState, interval);
                }
            }

            // Sleeps one interval, fetches a fresh state and returns what the next round compares
            // against: the new state when the fingerprint changed, the previous one when it did
            // not, or null after an interrupt or exception. Every path in the inner loop breaks or
            // returns, so it fetches at most once; if the listener is already cleared on entry it
            // returns null without sleeping.
            private StateResponseBody checkForUpdate(StateResponseBody previous, int intervalSeconds) {
                StateResponseBody state = null;

                while (listenerRef.get() != null && previous != null) {
                    try {
                        Thread.sleep(intervalSeconds * 1000);
                    } catch (InterruptedException e) {
                        StateUpdateListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onException(e);
                        } else {
                            Log.d(StateUpdateChecker.class.getSimpleName(), "Uncaught exception",
                                    e);
                        }

                        // Null tells run to stop polling.
                        return null;
                    }

                    try {
                        state = theta.getState();
                        // The listener is read once per fetch, so all callbacks for this fetch go
                        // to that instance even if stopTask clears the reference meanwhile.
                        StateUpdateListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onGetState(state);
                        }

                        // Fingerprint equality is the only change test; fields are compared only
                        // once it differs, so a field change under an unchanged fingerprint
                        // produces no callbacks.
                        if (!oldState.getFingerprint().equals(state.getFingerprint())) {
                            StateResponseBody.State oldStateState = previous.getState();
                            StateResponseBody.State newStateState = state.getState();
                            String oldSessionId = oldStateState.getSessionId();
                            String newSessionId = newStateState.getSessionId();
                            float oldBatteryLevel = oldStateState.getBatteryLevel();
                            float newBatteryLevel = newStateState.getBatteryLevel();
                            String oldCaptureStatus = oldStateState.getCaptureStatus();
                            String newCaptureStatus = newStateState.getCaptureStatus();
                            int oldRecordedTime = oldStateState.getRecordedTime();
                            int newRecordedTime = newStateState.getRecordedTime();
                            int oldRecordableTime = oldStateState.getRecordableTime();
                            int newRecordableTime = newStateState.getRecordableTime();
                            String oldLatestFileUri = oldStateState.getLatestFileUri();
                            String newLatestFileUri = newStateState.getLatestFileUri();
                            String oldBatteryState = oldStateState.getBatteryState();
                            String newBatteryState = newStateState.getBatteryState();
                            int oldCompositeShootingElapsedTime =
                                    oldStateState.getCompositeShootingElapsedTime();
                            int newCompositeShootingElapsedTime =
                                    newStateState.getCompositeShootingElapsedTime();

                            // onStateChange always comes first, then one callback per differing
                            // field. String fields fire only when the old value is non-null, so a
                            // change from null to a value is not reported; int and float fields
                            // compare with !=.
                            if (listener != null) {
                                listener.onStateChange(state);
                                if (oldSessionId != null && !oldSessionId.equals(newSessionId)) {
                                    listener.onSessionIdChange(newSessionId);
                                }
                                if (oldBatteryLevel != newBatteryLevel) {
                                    // Passes the new battery state with the new level, e.g. level
                                    // 0.67 becoming 0.66 reports (newBatteryState, 0.66).
                                    listener.onBatteryLevelChange(newBatteryState, newBatteryLevel);
                                }
                                if (oldCaptureStatus != null && !oldCaptureStatus
                                        .equals(newCaptureStatus)) {
                                    listener.onCaptureStatusChange(newCaptureStatus);
                                }
                                if (oldRecordedTime != newRecordedTime) {
                                    listener.onRecordedTimeChange(newRecordedTime);
                                }
                                if (oldRecordableTime != newRecordableTime) {
                                    listener.onRecordableTimeChange(newRecordableTime);
                                }
                                if (oldLatestFileUri != null && !oldLatestFileUri
                                        .equals(newLatestFileUri)) {
                                    listener.onLatestFileUriChange(newLatestFileUri);
                                }
                                if (oldBatteryState != null && !oldBatteryState.equals(newBatteryState)) {
                                    listener.onBatteryStateChange(newBatteryState, newBatteryLevel);
                                }
                                if (oldCompositeShootingElapsedTime
                                        != newCompositeShootingElapsedTime) {
                                    listener.onCompositeShootingElapsedTimeChanged(
                                            newCompositeShootingElapsedTime);
                                }
                            }
                        } else {
                            // Unchanged fingerprint: keep comparing against the older snapshot.
                            state = oldState;
                        }

                        // Leave after one fetch so run can re-check the listener before the next
                        // sleep.
                        break;
                    } catch (Exception e) {
                        StateUpdateListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onException(e);
                        } else {
                            Log.d(StateUpdateChecker.class.getSimpleName(), "Uncaught exception",
                                    e);
                        }

                        // A null return stops the poller after any failure, including an exception
                        // thrown by a listener callback.
                        state = null;
                        break;
                    }
                }

                return state;
            }
        });
    }

    void stopTask() {
        // Only clears the flag; no interrupt is sent, so the worker finishes its current sleep and
        // possibly one more fetch before exiting.
        listenerRef.set(null);
    }
}

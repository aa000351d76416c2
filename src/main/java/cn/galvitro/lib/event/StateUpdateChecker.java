/*
 * Keeps at most one background state poller alive through a static, synchronized start/stop pair.
 * start stops any running poller, then builds a new StateUpdateCheckerInternal around the shared
 * ThetaController and the listener and launches its task. stop clears the current poller and
 * forgets it.
 */
package cn.galvitro.lib.event;

import android.content.Context;
import android.util.Log;

import cn.galvitro.lib.ThetaController;
import cn.galvitro.lib.ThetaException;
import cn.galvitro.lib.ThetaIOException;

public class StateUpdateChecker {

    private static StateUpdateCheckerInternal instance;

    public static synchronized void start(Context context, StateUpdateListener listener)
            throws ThetaException, ThetaIOException {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        // A second start without stop is tolerated: the old poller is stopped and replaced, not
        // kept alongside.
        if (instance != null) {
            Log.w(StateUpdateChecker.class.getSimpleName(),
                    "Thread is duplicated. Now thread stopping.", new IllegalStateException());
            stop();
        }

        instance = new StateUpdateCheckerInternal(ThetaController.getInstance(context), listener);
        instance.startTask();
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.stopTask();
            instance = null;
        }
    }
}

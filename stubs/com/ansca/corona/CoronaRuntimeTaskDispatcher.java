package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host engine: runs tasks on the runtime's thread, which here is the main looper.
 */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime fRuntime;

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        fRuntime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                task.executeUsing(fRuntime);
            }
        });
    }
}

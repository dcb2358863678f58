package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host engine (not served by any registry): the running activity and the
 * listeners of its runtime.
 */
public class CoronaEnvironment {
    static CoronaActivity sActivity;
    static CoronaRuntime sRuntime;
    static final List<CoronaRuntimeListener> sListeners = new ArrayList<CoronaRuntimeListener>();

    public static CoronaActivity getCoronaActivity() {
        return sActivity;
    }

    public static Context getApplicationContext() {
        return sActivity.getApplicationContext();
    }

    /**
     * A listener added while the runtime is loaded gets onLoaded at once.
     */
    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        sListeners.add(listener);
        if (sRuntime != null) {
            listener.onLoaded(sRuntime);
        }
    }
}

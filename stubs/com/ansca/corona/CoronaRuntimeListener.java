package com.ansca.corona;

/**
 * Stand-in for the host engine (not served by any registry): told when the runtime loads, starts,
 * suspends, resumes and exits.
 */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}

package com.ansca.corona;

/**
 * Stand-in for the host engine: work to run on the runtime's thread.
 */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}

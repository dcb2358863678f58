package com.trialpay.android;

/**
 * Stand-in for the offer SDK (not served by any registry): a named touchpoint that fire() opens.
 */
public class TrialpayEvent {
    private final String fName;

    TrialpayEvent(String name) {
        fName = name;
    }

    /**
     * Without an app key the event is unavailable. Else the offer flow, which has no screen here,
     * opens and closes where the listener lets it.
     */
    public void fire() {
        if (Trialpay.sAppKey == null) {
            Trialpay.sEventListener.onUnavailable(this);
        } else if (Trialpay.sEventListener.shouldOpen(this)) {
            Trialpay.sEventListener.onClosed(this);
        }
    }
}

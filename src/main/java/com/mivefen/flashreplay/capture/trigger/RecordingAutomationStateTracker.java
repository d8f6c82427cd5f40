/*
 * Remembers the last boolean value reported for each named signal and turns successive readings
 * into edge detection: an edge query compares the new value with the stored one, treating an
 * unseen signal as false, and then stores the new value.
 */
package com.mivefen.flashreplay.capture.trigger;

import java.util.HashMap;
import java.util.Map;

public final class RecordingAutomationStateTracker {
    private final Map<String, Boolean> previous = new HashMap<>();

    public boolean risingEdge(String signal, boolean current) {
        boolean prior = this.previous.getOrDefault(signal, false);
        this.previous.put(signal, current);
        return current && !prior;
    }

    public boolean fallingEdge(String signal, boolean current) {
        boolean prior = this.previous.getOrDefault(signal, false);
        this.previous.put(signal, current);
        return !current && prior;
    }

    public boolean last(String signal) {
        return this.previous.getOrDefault(signal, false);
    }

    public void set(String signal, boolean current) {
        this.previous.put(signal, current);
    }

    public void reset() {
        this.previous.clear();
    }
}

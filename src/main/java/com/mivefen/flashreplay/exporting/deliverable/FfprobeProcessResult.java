/*
 * Holds a process exit code, its captured output and whether the process timed out; null output
 * becomes an empty string.
 */
package com.mivefen.flashreplay.exporting.deliverable;

record FfprobeProcessResult(int exitCode,
                            String output,
                            boolean timedOut) {
    FfprobeProcessResult {
        output = output == null ? "" : output;
    }
}

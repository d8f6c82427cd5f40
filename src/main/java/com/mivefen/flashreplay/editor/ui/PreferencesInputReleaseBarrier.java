/*
 * Once armed, it reports input as blocked until an update sees no physical input held; then it
 * disarms and stays open until armed again.
 */
package com.mivefen.flashreplay.editor.ui;

final class PreferencesInputReleaseBarrier {
    private boolean armed;

    void arm() {
        armed = true;
    }

    boolean blocksInput() {
        return armed;
    }

    boolean update(boolean anyPhysicalInputDown) {
        if (armed && !anyPhysicalInputDown) {
            armed = false;
        }
        return armed;
    }
}

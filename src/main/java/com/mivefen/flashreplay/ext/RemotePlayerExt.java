/*
 * Declares x and y bob values for a remote player, each taking a partial tick.
 */
package com.mivefen.flashreplay.ext;

public interface RemotePlayerExt {
    float flashReplay$getXBob(float pt);
    float flashReplay$getYBob(float pt);
}

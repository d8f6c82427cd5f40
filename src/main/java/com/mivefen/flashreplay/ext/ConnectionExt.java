/*
 * Declares one no-argument switch on a connection for filtering packets.
 */
package com.mivefen.flashreplay.ext;

public interface ConnectionExt {
    void flashReplay$setFilterUnnecessaryPackets();
}

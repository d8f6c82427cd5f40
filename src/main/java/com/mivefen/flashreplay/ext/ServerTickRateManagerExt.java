/*
 * Declares one boolean switch on the tick rate manager for suppressing client updates.
 */
package com.mivefen.flashreplay.ext;

public interface ServerTickRateManagerExt {
    void flashReplay$setSuppressClientUpdates(boolean suppress);
}

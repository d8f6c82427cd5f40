/*
 * Lets registry decoding tolerate failures when a lenient flag is set, so a replay can still load.
 * parseLeniently turns decoder exceptions into error results, and treatLoadErrorsAsTolerable
 * decides whether leftover load errors may be accepted.
 */
package com.mivefen.flashreplay.compat;

import com.mojang.serialization.DataResult;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegistryLoadLenience {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/registry-load-lenience");

    private RegistryLoadLenience() {
    }

    public static boolean active() {
        return ReplayContext.suppressLifecycleSideEffects();
    }

    /**
     * Without the flag, exceptions propagate unchanged; with it, any RuntimeException becomes an
     * error result carrying its message, while Errors still propagate.
     */
    public static DataResult parseLeniently(Supplier<DataResult> parse, boolean lenient) {
        if (!lenient) {
            return parse.get();
        }
        try {
            return parse.get();
        } catch (ClassCastException e) {
            String message = "Flash Replay: registry decoder threw ClassCastException (likely a ref to an uninstalled mod) \u2014 skipping the element so the replay can still load: "
                    + e.getMessage();
            return DataResult.<Object>error(() -> message);
        } catch (RuntimeException e) {
            String message = "Flash Replay: registry decoder threw " + e.getClass().getSimpleName()
                    + " \u2014 skipping the element so the replay can still load: " + e.getMessage();
            return DataResult.<Object>error(() -> message);
        }
    }

    /**
     * An empty error map is always tolerable; otherwise only lenient loads pass, logging the error
     * count.
     */
    public static boolean treatLoadErrorsAsTolerable(boolean errorMapEmpty, int errorCount, boolean lenient) {
        if (errorMapEmpty) {
            return true;
        }
        if (lenient) {
            LOGGER.warn("Flash Replay: tolerating {} registry load error(s) so the replay can load (unknown/uninstalled-mod registry entries skipped)", errorCount);
            return true;
        }
        return false;
    }
}

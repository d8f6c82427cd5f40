/*
 * Gives the condition reader the loader facts it needs; a null modVersion result is treated as
 * that mod being absent.
 */
package com.mivefen.flashreplay.mixinconditions;

/** Loader/environment adapter consumed by the Minecraft-free condition reader. */
public interface ModEnvironment {
    boolean isDevelopmentEnvironment();

    String modVersion(String modId);

    boolean isVersionWithin(
            String actualVersion,
            String minVersion,
            String maxVersion,
            boolean minInclusive,
            boolean maxInclusive
    );

    String loaderName();
}

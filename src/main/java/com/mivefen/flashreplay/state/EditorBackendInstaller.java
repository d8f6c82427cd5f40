package com.mivefen.flashreplay.state;

import org.slf4j.Logger;

/**
 * Install boundary for the persistent editor backend.
 *
 * <p>If backend construction fails, the editor falls back to the in-memory
 * editor state.
 */
public final class EditorBackendInstaller {

    @FunctionalInterface
    public interface BackendFactory {
        EditorStateBackend create();
    }

    private EditorBackendInstaller() {
    }

    public static void installOrFallBackToInMemory(BackendFactory factory, Logger logger) {
        try {
            EditorStateManager.installBackend(factory.create());
        } catch (RuntimeException e) {
            logger.warn("Unable to initialize cinematic project backend; using fallback editor state", e);
            EditorStateManager.reset();
        }
    }
}

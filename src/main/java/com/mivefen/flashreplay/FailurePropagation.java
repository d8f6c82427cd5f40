package com.mivefen.flashreplay;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Rethrows a failure caught on a worker thread as an unchecked exception, keeping the original as
 * the cause. Callers write {@code throw FailurePropagation.asRuntime(t)}.
 */
public final class FailurePropagation {

    private FailurePropagation() {
    }

    public static RuntimeException asRuntime(Throwable throwable) {
        // Wrappers from futures carry the real failure as their cause.
        if ((throwable instanceof CompletionException || throwable instanceof ExecutionException)
                && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        if (throwable instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (throwable instanceof Error error) {
            throw error;
        }
        if (throwable instanceof IOException ioException) {
            return new UncheckedIOException(ioException);
        }
        if (throwable instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new RuntimeException(throwable);
    }
}

package com.mivefen.flashreplay.capture.export;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Chat and log texts for capture clip failures.
 */
final class CaptureClipMessages {
    private CaptureClipMessages() {
    }

    /**
     * The message of the innermost cause under CompletionException/ExecutionException wrappers,
     * or its simple class name when it has no message, so the text is never blank.
     */
    static String throwableDetail(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /** For example "Save last failed: disk full". */
    static String asyncFailureMessage(String title, Throwable throwable) {
        return title + " failed: " + throwableDetail(throwable);
    }
}

package com.mivefen.flashreplay.editor.ui;

/**
 * Tiny holder for the editor's "information flash" overlay text.
 *
 * <p>Callers set the text right after a user action that needs a brief
 * confirmation; it expires automatically through
 * {@link #pollActiveOverlayText}.</p>
 */
final class ReplayUIInfoOverlay {

    private ReplayUIInfoOverlay() {}

    /** The overlay text, or {@code null} when nothing is shown. */
    private static String infoOverlayText = null;

    /**
     * The {@link System#currentTimeMillis()} value at which the overlay
     * expires. Set by {@link #setInfoOverlay}.
     */
    private static long infoOverlayEndMillis = 0;

    /**
     * Shows a temporary information overlay for five seconds.
     *
     * @param text the message to show
     */
    static void setInfoOverlay(String text) {
        infoOverlayText = text;
        infoOverlayEndMillis = System.currentTimeMillis() + 5000L;
    }

    static synchronized void setInfoOverlayShort(String msg) {
        infoOverlayText = msg;
        infoOverlayEndMillis = System.currentTimeMillis() + 1000;
    }

    /** Read-only peek at the current text, without expiring it. */
    static String peekText() {
        return infoOverlayText;
    }

    /**
     * Returns the overlay text if it is currently active (still within its
     * visibility window), or {@code null} if it has expired.
     */
    static String pollActiveOverlayText() {
        if (infoOverlayText == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long fadeInEnd = infoOverlayEndMillis - 30_000;
        if (now < fadeInEnd || now > infoOverlayEndMillis) {
            // Expired — clear the text.
            infoOverlayText = null;
            infoOverlayEndMillis = 0;
            return null;
        }
        return infoOverlayText;
    }
}

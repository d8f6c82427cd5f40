/*
 * Holds toast ids, each a distinct SystemToastId made once at class load. Code that passes the
 * same field refers to the same kind of toast.
 */
package com.mivefen.flashreplay;

import net.minecraft.client.gui.components.toasts.SystemToast;

public final class FlashReplaySystemToasts {

    public static final SystemToast.SystemToastId RECORDING_TOAST = recordingToastId();
    public static final SystemToast.SystemToastId UPDATE_TOAST = new SystemToast.SystemToastId();
    public static final SystemToast.SystemToastId EXPORT_FAILED_TOAST = new SystemToast.SystemToastId();

    private FlashReplaySystemToasts() {
    }

    /**
     * Builds a new id in the same way as the other fields.
     */
    private static SystemToast.SystemToastId recordingToastId() {
        return new SystemToast.SystemToastId();
    }

}

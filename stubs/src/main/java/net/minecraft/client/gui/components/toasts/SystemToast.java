// Stand-in for Minecraft's SystemToast (host; not rebuilt): a titled message kept by the ToastManager stand-in.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/**
 * Toasts are only kept in the manager's map by id, so none is drawn or times out, and updating one
 * does not restart its display time as the game's toast does.
 */
public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast toast = manager.systemToasts.get(id);
        if (toast == null) {
            manager.systemToasts.put(id, new SystemToast(id, title, message));
        } else {
            toast.title = title;
            toast.message = message;
        }
    }

    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }

        public SystemToastId() { this(5000L); }
    }
}

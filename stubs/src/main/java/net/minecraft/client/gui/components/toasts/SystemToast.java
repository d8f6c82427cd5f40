// Stand-in for Minecraft's SystemToast (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui.components.toasts;

public class SystemToast {
    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }

        public SystemToastId() { this(5000L); }
    }
}

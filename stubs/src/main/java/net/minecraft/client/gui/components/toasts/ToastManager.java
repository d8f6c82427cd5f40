// Stand-in for Minecraft's ToastManager (host; not rebuilt): the system toasts shown, by id.
package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToastManager {
    final Map<SystemToast.SystemToastId, SystemToast> systemToasts = new LinkedHashMap<>();

    public SystemToast getSystemToast(SystemToast.SystemToastId id) { return this.systemToasts.get(id); }

    public void clear() { this.systemToasts.clear(); }
}

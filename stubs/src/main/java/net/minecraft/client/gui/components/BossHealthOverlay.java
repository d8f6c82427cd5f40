// Stand-in for Minecraft's BossHealthOverlay (host; not rebuilt): the boss bars shown, by id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    public final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void reset() { this.events.clear(); }
}

// Stand-in for Minecraft's AttributeMap (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeMap {
    private final List<AttributeInstance> syncable = new ArrayList<>();

    public Collection<AttributeInstance> getSyncableAttributes() {
        return syncable;
    }
}

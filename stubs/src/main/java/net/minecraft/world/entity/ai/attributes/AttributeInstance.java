// Stand-in for Minecraft's AttributeInstance (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }
}

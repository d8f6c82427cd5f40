// Stand-in for Minecraft's EntityAnchorArgument (host; not rebuilt): the feet/eyes anchor of an entity.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}

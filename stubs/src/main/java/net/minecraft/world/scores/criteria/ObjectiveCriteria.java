// Stand-in for Minecraft's ObjectiveCriteria (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    private final String name;

    public ObjectiveCriteria(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public enum RenderType {
        INTEGER,
        HEARTS
    }
}

// Stand-in for NeoForge's RenderGuiLayerEvent (host; not rebuilt): posted around the drawing of each HUD layer.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final Identifier name;

    protected RenderGuiLayerEvent(Identifier name) {
        this.name = name;
    }

    public Identifier getName() {
        return name;
    }

    /** Cancelling it skips the layer for this frame. */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(Identifier name) {
            super(name);
        }
    }

    public static class Post extends RenderGuiLayerEvent {
        public Post(Identifier name) {
            super(name);
        }
    }
}

// Stand-in for NeoForge's RenderNameTagEvent (host; not rebuilt): asks whether an entity's name tag may be drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class RenderNameTagEvent extends Event {
    private final Entity entity;

    protected RenderNameTagEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public static class CanRender extends RenderNameTagEvent {
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity) {
            super(entity);
        }

        public void setCanRender(TriState canRender) {
            this.canRender = canRender;
        }

        public TriState canRender() {
            return canRender;
        }
    }
}

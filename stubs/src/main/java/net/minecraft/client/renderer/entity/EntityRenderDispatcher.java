// Stand-in for Minecraft's EntityRenderDispatcher (host; not rebuilt): a settable entity-type -> renderer lookup.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import java.util.HashMap;
import java.util.Map;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public ItemInHandRenderer getItemInHandRenderer() { return this.itemInHandRenderer; }

    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        @SuppressWarnings("unchecked")
        EntityRenderer<? super T, ?> renderer = (EntityRenderer<? super T, ?>) this.renderers.get(entity.getType());
        return renderer;
    }

    /** Stand-in only: installs the renderer for an entity type. */
    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) {
        this.renderers.put(type, renderer);
    }
}

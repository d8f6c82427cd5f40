package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiMouseButton;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Mouse gestures over the replay frame: selection clicks, cursor grab, and
 * the mouse-look ray → camera target resolution.
 */
final class ReplayUIInputDispatch
{
	// Max reach of the mouse-look ray when picking a hit/look target in the
	// frame.
	private static final float LOOK_REACH_BLOCKS = 64.0F;
	// Half-extent of the AABB seeded around the ray origin before sweeping to
	// the reach point, so entities near the eye are caught by getEntityHitResult.
	private static final float ENTITY_AABB_SEED = 0.5F;

	private ReplayUIInputDispatch()
	{
	}

	/**
	 * Per-frame mouse gestures over the embedded viewport: right-click selects
	 * the entity under the cursor; left-click grabs the cursor for mouse-look.
	 */
	static void handleBasicInputs()
	{
		// The right button is checked first, so a frame reporting both clicks dispatches only the
		// right one.
		if (ImGui.isMouseClicked(ImGuiMouseButton.Right))
		{
			dispatchRightClick();
		}
		else if (ImGui.isMouseClicked(ImGuiMouseButton.Left))
		{
			dispatchLeftClick();
		}
	}

	private static void dispatchRightClick()
	{
		HitResult result = getLookTarget();
		// Block hits and empty results select nothing; only an entity under the cursor reaches the
		// selection.
		if (result instanceof EntityHitResult entityHit)
		{
			// The stop below applies only when the local player is the camera; any other camera
			// entity is left as is.
			Minecraft mc = Minecraft.getInstance();
			// Stop the player drifting while it is the camera entity.
			if (mc.player == mc.getCameraEntity())
			{
				mc.player.setDeltaMovement(Vec3.ZERO);
			}
			// Either Super key counts as ctrl too, so the same gesture works with Cmd on macOS.
			boolean ctrl = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)
				|| ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SUPER) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SUPER);
			boolean shift = ImGui.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || ImGui.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
			ReplayUISelectedEntity.setSelectedEntity(entityHit.getEntity().getUUID(), ctrl, shift);
			ReplayUI.setOpenSelectedEntityPopup(true);
		}
	}

	private static void dispatchLeftClick()
	{
		int key = -1;
		if (key == 0)
		{
			return;
		}
		// The grab parks the cursor at the frame centre, e.g. frameX 100 and frameWidth 800 give x
		// = 100 + 400 = 500.
		ReplayUI.imguiGlfw.setGrabbed(true, key, true, ReplayUI.frameX + ReplayUI.frameWidth / 2.0F, ReplayUI.frameY + ReplayUI.frameHeight / 2.0F);
	}

	/**
	 * Resolves what the camera is looking at through the embedded viewport:
	 * the nearest of the block hit and the entity swept along the same mouse
	 * ray, or {@code null} if nothing is within reach.
	 */
	@Nullable
	static HitResult getLookTarget()
	{
		LookRay ray = buildLookRay();
		if (ray == null)
		{
			return null;
		}
		EditorState editorState = EditorStateManager.getCurrent();
		// Blocks are probed first because their hit distance caps the entity sweep, so an entity
		// behind a wall is never swept.
		BlockProbe blocks = probeBlocks(ray, editorState);
		EntityHitResult entityHit = probeEntities(ray, blocks.reach(), editorState);
		Vec3 entityLocation = entityHit == null ? null : entityHit.getLocation();
		// A MISS-typed block result counts as no block, the same as a null hit.
		boolean blockPresent = blocks.hit() != null && blocks.hit().getType() != HitResult.Type.MISS;
		return switch (pickNearest(ray.origin(), entityLocation, blockPresent, blocks.reach()))
		{
			case ENTITY -> entityHit;
			case BLOCK -> blocks.hit();
			case NONE -> null;
		};
	}

	/**
	 * The resolved mouse-look ray: the camera entity used for the entity sweep,
	 * the eye origin, the unit view direction, and the reach every probe must
	 * agree on.
	 */
	private record LookRay(Entity cameraEntity, Vec3 origin, Vec3 direction, float reach)
	{
		/**
		 * For example, an eye at (0, 64, 0) looking along +x with reach 64 ends at (64, 64, 0).
		 */
		Vec3 endpoint()
		{
			return origin.add(direction.scale(reach));
		}
	}

	/**
	 * The block probe result paired with the reach the entity sweep must match
	 * (the block hit's distance along the ray, or full reach on a miss or an
	 * invisible world).
	 */
	private record BlockProbe(@Nullable BlockHitResult hit, float reach)
	{
		@Nullable
		public BlockHitResult hit()
		{
			return hit;
		}
	}

	/**
	 * Builds the mouse-look ray from the camera entity's eye position. Null
	 * when there is no mouse ray or no camera entity.
	 */
	@Nullable
	private static LookRay buildLookRay()
	{
		Vec3 direction = ReplayUIMouseRay.getMouseLookVector();
		if (direction == null)
		{
			return null;
		}
		Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
		if (cameraEntity == null)
		{
			return null;
		}
		return new LookRay(cameraEntity, cameraEntity.getEyePosition(), direction, LOOK_REACH_BLOCKS);
	}

	/**
	 * The block side of the probe: the world is ray-clipped up to the reach;
	 * on a hit the reach shrinks to the hit distance. With blocks hidden or no
	 * level loaded, yields a null hit and keeps the full reach.
	 */
	private static BlockProbe probeBlocks(LookRay ray, @Nullable EditorState editorState)
	{
		if (!blocksVisible(editorState))
		{
			return new BlockProbe(null, ray.reach());
		}
		Vec3 from = ray.origin();
		Vec3 to = ray.endpoint();
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
		{
			return new BlockProbe(null, ray.reach());
		}
		// OUTLINE block shapes with Fluid.NONE let the ray pass through water and lava and stop on
		// a block's outline shape.
		ClipContext clipContext = new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty());
		BlockHitResult hit = level.clip(clipContext);
		if (hit.getType() == HitResult.Type.MISS)
		{
			return new BlockProbe(hit, ray.reach());
		}
		// The hit distance becomes the entity reach, e.g. a wall 10 blocks away limits the entity
		// sweep to 10 instead of 64.
		float shortened = (float) hit.getLocation().distanceTo(from);
		return new BlockProbe(hit, shortened);
	}

	/**
	 * The entity side of the probe: sweeps visible entities along the ray up
	 * to the given reach, which a nearer block hit has already shortened. Null
	 * when entities are hidden.
	 */
	@Nullable
	private static EntityHitResult probeEntities(LookRay ray, float reach, @Nullable EditorState editorState)
	{
		if (!entitiesVisible(editorState))
		{
			return null;
		}
		Vec3 from = ray.origin();
		Vec3 reachVector = ray.direction().scale(reach);
		// Seed the AABB around the eye, then expand it towards the reach point.
		AABB clipBox = new AABB(from.subtract(ENTITY_AABB_SEED, ENTITY_AABB_SEED, ENTITY_AABB_SEED), from.add(ENTITY_AABB_SEED, ENTITY_AABB_SEED, ENTITY_AABB_SEED)).expandTowards(reachVector);
		Predicate<Entity> predicate = entityVisibilityPredicate(editorState);
		// The last argument is the squared reach (64 gives 4096), matching the squared distances
		// the sweep compares.
		return ProjectileUtil.getEntityHitResult(ray.cameraEntity(), from, from.add(reachVector), clipBox, predicate, reach * reach);
	}

	/**
	 * Which side of the probe wins: the entity when it is nearer than a block
	 * hit (geometry in the way always beats what sits behind it), else the
	 * block, else nothing.
	 */
	enum Pick
	{
		ENTITY,
		BLOCK,
		NONE
	}

	static Pick pickNearest(Vec3 origin, @Nullable Vec3 entityHitLocation, boolean blockHitPresent, double reach)
	{
		// Strict less-than: an entity exactly at the block hit distance loses to the block. With
		// no block hit the limit is the full reach.
		if (entityHitLocation != null && entityHitLocation.distanceTo(origin) < reach)
		{
			return Pick.ENTITY;
		}
		if (blockHitPresent)
		{
			return Pick.BLOCK;
		}
		return Pick.NONE;
	}

	private static boolean blocksVisible(@Nullable EditorState editorState)
	{
		return editorState == null || editorState.replayVisuals.renderBlocks;
	}

	private static boolean entitiesVisible(@Nullable EditorState editorState)
	{
		// The sweep runs if either toggle is on; entityVisibilityPredicate then narrows it to the
		// enabled categories.
		return editorState == null || editorState.replayVisuals.renderEntities || editorState.replayVisuals.renderPlayers;
	}

	/**
	 * Filters entities by the editor's visibility toggles: hidden entity
	 * categories are skipped. No editor state means no filter to apply.
	 */
	static Predicate<Entity> entityVisibilityPredicate(@Nullable EditorState editorState)
	{
		// No editor state leaves both probes unfiltered, the same as blocksVisible and
		// entitiesVisible.
		if (editorState == null)
		{
			return entity -> true;
		}
		boolean entities = editorState.replayVisuals.renderEntities;
		boolean players = editorState.replayVisuals.renderPlayers;
		if (entities && players)
		{
			return entity -> true;
		}
		if (players)
		{
			// Players requested but general entities trimmed off: pick players only.
			return entity -> entity instanceof Player;
		}
		if (entities)
		{
			// General entities requested while players are trimmed off: every
			// non-player entity.
			return entity -> !(entity instanceof Player);
		}
		// Both toggles off: nothing matches. probeEntities never gets here, because
		// entitiesVisible skips the sweep first.
		return entity -> false;
	}
}

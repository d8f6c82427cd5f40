package com.mivefen.flashreplay.editor.props;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Places and removes throwaway stage-prop blocks (platforms, walls, cover) in the live
 * replay world. World changes run on the <b>server</b> thread against the overworld.
 *
 * <p>Every mutation is recorded in {@link #journal} so the producer can
 * {@linkplain #undoLast undo} more than once. Capturing each deleted/overwritten
 * block's NBT makes undo faithful: deleting a container restores its contents, not a bare
 * container.
 */
public final class StagePropService {
  /**
   * Ray length in blocks for both crosshair methods.
   */
  private static final double PLACE_REACH = 64.0;

  /**
   * One placed-block operation, with everything needed to undo it: where, what was there
   * before (state + the previous block entity's NBT, or {@code null}), and what was placed.
   */
  private record PropOp(BlockPos pos, BlockState previous, @Nullable CompoundTag previousNbt, BlockState placed) {
  }

  /** Undo journal (thread-safe); the last op is polled to undo it. */
  private static final ConcurrentLinkedDeque<PropOp> journal = new ConcurrentLinkedDeque<>();

  private StagePropService() {
  }

  /** Whether {@code id} is syntactically a block id (namespace:path), not whether it exists. */
  public static boolean isValidBlockIdSyntax(String id) {
    // True for any parseable id, including ids with no registered block.
    return Identifier.tryParse(id.trim()) != null;
  }

  /** Resolves {@code id} to a block state, or empty if it isn't syntactically and actually a block. */
  public static Optional<BlockState> resolveBlockState(String id) {
    Identifier key = Identifier.tryParse(id.trim());
    if (key == null) {
      return Optional.empty();
    }
    Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(key);
    // Default state only; any block-state properties are not carried over.
    return block.map(Block::defaultBlockState);
  }

  /**
   * The block the placement crosshair is aimed at: the position next to the face it hits, or — in open
   * air — the block at the ray's max reach, so a floating prop can be placed with no
   * neighbour to snap to. {@code null} when there is no client level.
   */
  @Nullable
  public static BlockPos crosshairTarget() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null) {
      return null;
    }
    Camera camera = minecraft.gameRenderer.getMainCamera();
    Vec3 from = camera.position();
    Vector3f look = new Vector3f(camera.forwardVector());
    Vec3 to = from.add(look.x() * PLACE_REACH, look.y() * PLACE_REACH, look.z() * PLACE_REACH);
    BlockHitResult hit =
        minecraft.level.clip(
            new ClipContext(
                from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
    if (hit.getType() == HitResult.Type.MISS) {
      // On a miss the prop goes in the block containing the ray's end, 64 blocks out, so it can
      // float.
      return BlockPos.containing(to);
    }
    // Offsets by the hit face so the prop lands against the surface instead of replacing the block
    // that was hit.
    return hit.getBlockPos().relative(hit.getDirection());
  }

  /** Places {@code state} at {@code pos} on the server thread and journals it; logs a warning if rejected. */
  public static void place(ReplayServer replayServer, BlockPos pos, BlockState state) {
    replayServer.execute(
        () -> {
          ServerLevel level = replayServer.overworld();
          BlockState previous = level.getBlockState(pos);
          BlockEntity previousBe = level.getBlockEntity(pos);
          // The NBT is captured before the overwrite, which replaces the old block entity; undo
          // then restores a container with its contents.
          CompoundTag previousNbt = previousBe == null ? null : previousBe.saveWithFullMetadata(level.registryAccess());
          if (level.setBlockAndUpdate(pos, state)) {
            // Only successful placements are journaled. immutable() is used because a passed
            // BlockPos may be mutable and reused by the caller.
            journal.addLast(new PropOp(pos.immutable(), previous, previousNbt, state));
          } else {
            FlashReplay.LOGGER.warn("[Flash Replay] Stage prop placement rejected at {}", pos);
          }
        });
  }

  /**
   * Reverts the most recent journaled operation, restoring the previous block and its NBT.
   * No-op when the journal is empty.
   */
  public static void undoLast(ReplayServer replayServer) {
    // Polled on the caller's thread before the task runs, so repeated undos each claim a different
    // op even while earlier ones are still queued.
    PropOp op = journal.pollLast();
    if (op == null) {
      return;
    }
    replayServer.execute(
        () -> {
          ServerLevel level = replayServer.overworld();
          // State goes back first so the block entity exists before the saved NBT is loaded into
          // it.
          level.setBlockAndUpdate(op.pos(), op.previous());
          if (op.previousNbt() != null) {
            BlockEntity be = level.getBlockEntity(op.pos());
            if (be != null) {
              try (ProblemReporter.ScopedCollector collector =
                  new ProblemReporter.ScopedCollector(be.problemPath(), FlashReplay.LOGGER)) {
                be.loadWithComponents(
                    TagValueInput.create(collector, level.registryAccess(), op.previousNbt()));
              }
              // Marks the reloaded block entity as changed so the restored contents are not
              // treated as unchanged.
              be.setChanged();
            }
          }
        });
  }

  /** Number of undoable operations in the journal. */
  public static int journalSize() {
    return journal.size();
  }

  /** Clears the undo journal and the held prop. */
  public static void clearJournal() {
    journal.clear();
    // The held prop is dropped along with history.
    heldProp = null;
  }

  /**
   * World block pos the crosshair currently points at — {@code null} in open air or when
   * there is no client level. Extraction pops what is under this pos, not the placement target.
   */
  @Nullable
  public static BlockPos crosshairHitBlock() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null) {
      return null;
    }
    Camera camera = minecraft.gameRenderer.getMainCamera();
    Vec3 from = camera.position();
    Vector3f look = new Vector3f(camera.forwardVector());
    Vec3 to = from.add(look.x() * PLACE_REACH, look.y() * PLACE_REACH, look.z() * PLACE_REACH);
    BlockHitResult hit =
        minecraft.level.clip(
            new ClipContext(
                from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
    // On a miss this returns null, unlike crosshairTarget, which falls back to the ray's end.
    return hit.getType() == HitResult.Type.MISS ? null : hit.getBlockPos().immutable();
  }

  // ===== Move = extract (pick up) + place (put down) =====================================

  /**
   * The block currently held (lifted by Move) plus its NBT ({@code null} when it had none).
   * NBT-aware so a container's contents survive holding and re-placing, mirroring the undo
   * journal.
   */
  public record HeldProp(BlockState state, @Nullable CompoundTag nbt) {
  }

  /** The prop picked up by the latest {@link #extract}, or {@code null}. */
  @Nullable
  private static volatile HeldProp heldProp;

  /** The prop currently held, or {@code null}. */
  @Nullable
  public static HeldProp heldProp() {
    return heldProp;
  }

  /**
   * Lifts the block at {@code pos} into the held slot and clears it to air (journaled, so
   * an extract is undoable). No-op on air. The editor pairs this with
   * {@link #placeHeld} later for a move.
   */
  public static void extract(ReplayServer replayServer, BlockPos pos) {
    replayServer.execute(
        () -> {
          ServerLevel level = replayServer.overworld();
          BlockState state = level.getBlockState(pos);
          if (state.isAir()) {
            return;
          }
          BlockEntity blockEntity = level.getBlockEntity(pos);
          CompoundTag nbt = blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
          // The held slot is filled before the block is cleared to air.
          heldProp = new HeldProp(state, nbt);
          if (level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState())) {
            // Journaled with air as the placed state; undo restores the original state and NBT.
            journal.addLast(new PropOp(pos.immutable(), state, nbt, Blocks.AIR.defaultBlockState()));
          }
        });
  }

  /**
   * Puts the held block down at {@code pos}, restoring its NBT, and journals it (undoable).
   * No-op if nothing is held.
   */
  public static void placeHeld(ReplayServer replayServer, BlockPos pos) {
    // Snapshot taken on the caller's thread, so a later extract does not change what this queued
    // placement puts down.
    HeldProp held = heldProp;
    if (held == null) {
      return;
    }
    replayServer.execute(
        () -> {
          ServerLevel level = replayServer.overworld();
          BlockState previous = level.getBlockState(pos);
          BlockEntity previousBe = level.getBlockEntity(pos);
          CompoundTag previousNbt = previousBe == null ? null : previousBe.saveWithFullMetadata(level.registryAccess());
          // A rejected placement journals nothing.
          if (!level.setBlockAndUpdate(pos, held.state())) {
            FlashReplay.LOGGER.warn("[Flash Replay] Held prop placement rejected at {}", pos);
            return;
          }
          if (held.nbt() != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
              try (ProblemReporter.ScopedCollector collector =
                  new ProblemReporter.ScopedCollector(be.problemPath(), FlashReplay.LOGGER)) {
                be.loadWithComponents(
                    TagValueInput.create(collector, level.registryAccess(), held.nbt()));
              }
              be.setChanged();
            }
          }
          // heldProp is not cleared, so the same held block can be placed again.
          journal.addLast(new PropOp(pos.immutable(), previous, previousNbt, held.state()));
        });
  }
}

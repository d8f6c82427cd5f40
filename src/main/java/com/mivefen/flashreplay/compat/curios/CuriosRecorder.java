package com.mivefen.flashreplay.compat.curios;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.io.ReplayWriter;
import com.mivefen.flashreplay.record.Recorder;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Thin recorder facade: a throttled sweep that detects per-player curios
 * content changes and routes them to the recorder's custom-task queue,
 * plus the discrete hooks:
 *
 * <ul>
 *   <li>{@link #snapshotAllLiveIntoSnapshot()} -- forced full-world sweep
 *       at a snapshot boundary, emitting regardless of dedupe.</li>
 *   <li>{@link #onCuriosSyncPacket(Entity)} -- forward to the cache+emit
 *       path for a single entity.</li>
 * </ul>
 *
 * <p>Per-slot changes are detected by sweeping on a 10-tick cadence and
 * hashing the curios NBT to dedupe.
 */
public final class CuriosRecorder
{
	private static final int SWEEP_INTERVAL_TICKS = 10;
	private static int tickCounter = 0;

	private CuriosRecorder()
	{
	}

	/**
	 * True when the recorder exists and is ready to write.
	 */
	public static boolean isRecorderActive()
	{
		Recorder recorder = FlashReplay.RECORDER;
		return recorder != null && recorder.readyToWrite();
	}

	/**
	 * Per-tick hook. Every {@link #SWEEP_INTERVAL_TICKS} ticks, while the
	 * recorder is active, iterates every {@link LivingEntity} in the client
	 * level and calls {@link CuriosInventory#snapshotLiveAndEmit(Entity)}.
	 */
	public static void tick()
	{
		// The counter advances even while the recorder is idle. With an interval of 10, sweeps
		// fall on calls 10, 20, 30, and so on, so the first sweep after recording starts comes
		// within 10 ticks.
		tickCounter++;
		if (tickCounter < SWEEP_INTERVAL_TICKS)
		{
			return;
		}
		tickCounter = 0;
		// The counter resets before this check, so an inactive recorder waits a full interval
		// before checking again.
		if (!isRecorderActive())
		{
			return;
		}
		try
		{
			final Minecraft mc = Minecraft.getInstance();
			if (mc == null) return;
			final ClientLevel level = mc.level;
			if (level == null) return;
			for (final Entity entity : level.entitiesForRendering())
			{
				if (entity == null || !(entity instanceof LivingEntity)) continue;
				// snapshotLiveAndEmit catches its own failures, so one bad entity does not abort
				// the rest of the sweep.
				CuriosInventory.snapshotLiveAndEmit(entity);
			}
		}
		catch (final Throwable t)
		{
			FlashReplay.LOGGER.warn("[Flash Replay] Curios inventory sweep failed: {}", t.toString());
		}
	}

	/**
	 * Snapshot-anchor emit. Sweeps every {@link LivingEntity} in the client
	 * level and calls {@link CuriosInventory#snapshotLiveAndEmitForced(Entity)}
	 * so each snapshot has a fresh seed action per UUID.
	 */
	public static void snapshotAllLiveIntoSnapshot()
	{
		if (!isRecorderActive())
		{
			return;
		}
		try
		{
			final Minecraft mc = Minecraft.getInstance();
			if (mc == null) return;
			final ClientLevel level = mc.level;
			if (level == null) return;
			for (final Entity entity : level.entitiesForRendering())
			{
				if (entity == null || !(entity instanceof LivingEntity)) continue;
				// The forced path bypasses dedupe, so every snapshot carries its own seed action
				// per UUID even when nothing changed.
				CuriosInventory.snapshotLiveAndEmitForced(entity);
			}
		}
		catch (final Throwable t)
		{
			FlashReplay.LOGGER.warn("[Flash Replay] Curios inventory snapshot-anchor sweep failed: {}", t.toString());
		}
	}

	/**
	 * Curios sync hook. Delegates directly to
	 * {@link CuriosInventory#snapshotLiveAndEmit(Entity)}.
	 */
	public static void onCuriosSyncPacket(final Entity entity)
	{
		if (entity == null)
		{
			return;
		}
		try
		{
			CuriosInventory.snapshotLiveAndEmit(entity);
		}
		catch (final Throwable e)
		{
			// Emission is best-effort.
		}
	}

	/**
	 * Enqueues a copy of {@code curiosTag} as a curios inventory action on the
	 * recorder. No-op when the recorder isn't ready to write.
	 */
	public static void submitCurios(final UUID playerUuid, final String name, final CompoundTag curiosTag)
	{
		if (playerUuid == null || curiosTag == null)
		{
			return;
		}

		final Recorder recorder = FlashReplay.RECORDER;
		if (recorder == null || !recorder.readyToWrite())
		{
			return;
		}

		// The task runs later on the writer, so it gets a copy. Later changes to the wrapper or
		// the cached tag cannot alter what is written.
		final CompoundTag snapshot = curiosTag.copy();
		// writeUtf needs a non-null string, so a missing name is written as empty.
		final String nameCopy = name != null ? name : "";
		recorder.submitCustomTask(writer -> encode(writer, playerUuid, nameCopy, snapshot));
	}

	private static void encode(final ReplayWriter writer,
							   final UUID playerUuid,
							   final String name,
							   final CompoundTag snapshot)
	{
		// finishAction runs in finally, so action framing stays balanced even if a field write
		// throws.
		writer.startAction(ActionCuriosInventory.INSTANCE);
		try
		{
			final RegistryFriendlyByteBuf buf = writer.friendlyByteBuf();
			// The write order must match ActionCuriosInventory.handle: UUID, name, then NBT.
			buf.writeUUID(playerUuid);
			buf.writeUtf(name);
			buf.writeNbt(snapshot);
		}
		finally
		{
			writer.finishAction(ActionCuriosInventory.INSTANCE);
		}
	}
}

package com.mivefen.flashreplay.compat.curios;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Flash Replay action that carries a player's full Curios inventory.
 *
 * <p>Payload layout (via {@link RegistryFriendlyByteBuf}):
 * <ol>
 *   <li>{@code UUID}: player UUID the snapshot belongs to.</li>
 *   <li>{@code String}: player display name.</li>
 *   <li>{@code NBT CompoundTag}: the Curios data as written by
 *       {@code ICuriosItemHandler.writeTag()}, wrapped under the
 *       {@link CuriosInventory#CURIOS_TAG_KEY} key.</li>
 * </ol>
 */
public final class ActionCuriosInventory implements Action
{
	private static final Identifier NAME = FlashReplay.createPublicResourceLocation("curios/optional");

	public static final ActionCuriosInventory INSTANCE = new ActionCuriosInventory();

	private ActionCuriosInventory()
	{
	}

	@Override
	public Identifier name()
	{
		return NAME;
	}

	@Override
	public void handle(final ReplayServer replayServer, final RegistryFriendlyByteBuf buf)
	{
		final UUID uuid;
		final String name;
		final CompoundTag tag;
		try
		{
			// Fields are read in the same order CuriosRecorder.encode writes them: UUID, UTF name,
			// then NBT. Changing the order on either side makes every recorded action unreadable.
			uuid = buf.readUUID();
			name = buf.readUtf();
			tag = buf.readNbt();
		}
		catch (final RuntimeException e)
		{
			// A bad payload is logged and skipped, so one corrupt action does not stop the rest of
			// playback.
			FlashReplay.LOGGER.warn("Curios inventory action: failed to decode payload", e);
			return;
		}

		// Payloads that decoded without a UUID or tag are dropped, so the cache never holds a null
		// key or value.
		if (uuid == null || tag == null)
		{
			return;
		}

		CuriosInventory.cacheCurios(uuid, tag, name);
	}
}

package com.mivefen.flashreplay.compat.curios;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.ActionRegistry;

import net.neoforged.fml.ModList;

/**
 * Optional Curios compat entry point. Registers the inventory-capture action
 * when Curios is loaded.
 *
 * <p>All Curios interaction is performed via {@link java.lang.reflect.Method}
 * reflection, so this compat does not import any {@code top.theillusivec4.*}
 * class; reflection failures degrade silently.
 */
public final class CuriosPlugin
{
	/** Mod ID of the Curios dependency. */
	public static final String MOD_ID = "curios";

	private static volatile boolean REGISTERED = false;

	private CuriosPlugin()
	{
	}

	/**
	 * Register the Curios inventory-capture action if Curios is loaded.
	 * Only the first call has any effect.
	 */
	public static void register()
	{
		if (REGISTERED)
		{
			return;
		}
		// The flag is set before the mod check, so ModList is queried once. tick and
		// emitSnapshotAnchors then run even without Curios, where ensureReflective makes them
		// no-ops.
		REGISTERED = true;

		if (!ModList.get().isLoaded(MOD_ID))
		{
			return;
		}

		// The action is registered only when Curios is loaded, so replays without it never learn
		// the action name.
		ActionRegistry.register(ActionCuriosInventory.INSTANCE);

		FlashReplay.LOGGER.info("[Flash Replay] Curios slot-contents capture/replay enabled (action {})",
				ActionCuriosInventory.INSTANCE.name());
	}

	/**
	 * Per-tick hook; forwards to the recorder's sweep
	 * ({@link CuriosRecorder#tick()}) once {@link #register()} has run.
	 */
	public static void tick()
	{
		if (!REGISTERED)
		{
			return;
		}
		CuriosRecorder.tick();
	}

	/** Forced emit of live Curios state at a snapshot boundary. */
	public static void emitSnapshotAnchors()
	{
		if (!REGISTERED)
		{
			return;
		}
		CuriosRecorder.snapshotAllLiveIntoSnapshot();
	}
}

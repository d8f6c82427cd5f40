/*
 * Builds a substitute update tag for a tournament board block entity during replays when the
 * tournament manager class cannot be loaded. A HEAD injection on getUpdateTag first checks the
 * replay context, then a class-presence check that is cached after its first run. If the class is
 * absent, it returns a tag assembled from the target's shadowed fields. Participant and match
 * entries are read by calling public no-argument methods by name, so their element types never
 * need to be known here. Any throwable leaves the original method to run, and a static counter
 * shared by every board limits how often the warning is logged.
 */
package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.tournament.TournamentBoardBlockEntity", remap = false)
public abstract class MixinTharidiaThingsTournamentBoardReplayFallback {
	private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-tournament-board");
	private static final String TOURNAMENT_MANAGER_CLASS = "com.THproject.tharidia_features.tournament.TournamentManager";
	/**
	 * Shared by every board instance, so the log limit below applies across all boards together,
	 * not per board.
	 */
	private static final AtomicInteger FALLBACKS = new AtomicInteger();
	/**
	 * Null means the lookup has not run yet. Concurrent first calls may each do the lookup, but
	 * each one writes the same result.
	 */
	private static volatile Boolean tournamentManagerPresent;

	/**
	 * These fields are read from the target instance at call time, so the fallback tag reflects
	 * the board's current state.
	 */
	@Shadow public String rName;
	@Shadow public String rOwner;
	@Shadow public String rLastWinner;
	@Shadow public int rState;
	@Shadow public int rType;
	@Shadow public int rSlots;
	@Shadow public int rBestOf;
	@Shadow public boolean rMortal;
	@Shadow public long rPot;
	@Shadow public long rBetPool;
	@Shadow public long rStart;
	@Shadow @Final public List<?> rParticipants;
	@Shadow @Final public List<?> rMatches;
	@Shadow public long renderHash;
	@Shadow public int rPhase;
	@Shadow public long rDeadline;
	@Shadow public String rCurA;
	@Shadow public String rCurB;
	@Shadow public int rReadyA;
	@Shadow public int rReadyB;
	@Shadow public int rPresentA;
	@Shadow public int rPresentB;
	@Shadow public int rTotA;
	@Shadow public int rTotB;
	@Shadow @Final public List<String> rEvents;

	/**
	 * With require = 0 the injection is skipped without error if this signature is not found in
	 * the target class.
	 */
	@Inject(method = "getUpdateTag(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void flashReplay$useCachedTagWhenTournamentManagerMissing(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
		try {
			BlockEntity self = (BlockEntity) (Object) this;
			// The fallback applies only to replay levels or while a replay context is active; in
			// every other case getUpdateTag runs unchanged.
			if (!ReplayContext.isReplay(self.getLevel()) && !ReplayContext.isActive()) return;
			if (flashReplay$hasTournamentManager()) return;
			int fallback = FALLBACKS.incrementAndGet();
			// Fallbacks 1 to 5 are logged, 6 to 99 are not, and after that only 100, 200, 300 and
			// so on are logged.
			if (fallback <= 5 || fallback % 100 == 0) {
				LOG.warn("Using replay-safe TharidiaThings tournament board update tag fallback #{} because {} is not present", fallback, TOURNAMENT_MANAGER_CLASS);
			}
			cir.setReturnValue(flashReplay$buildFallbackTag());
		} catch (Throwable t) {
			LOG.warn("Tournament board replay fallback failed; allowing original update tag path: {}", t.toString());
		}
	}

	private static boolean flashReplay$hasTournamentManager() {
		Boolean cached = tournamentManagerPresent;
		if (cached != null) return cached;
		boolean present;
		try {
			// Passing false avoids running the class's static initialiser. Only whether the class
			// resolves through this mixin's class loader matters.
			Class.forName(TOURNAMENT_MANAGER_CLASS, false, MixinTharidiaThingsTournamentBoardReplayFallback.class.getClassLoader());
			present = true;
		} catch (ClassNotFoundException | NoClassDefFoundError missing) {
			present = false;
		}
		tournamentManagerPresent = present;
		return present;
	}

	private CompoundTag flashReplay$buildFallbackTag() {
		CompoundTag tag = new CompoundTag();
		tag.putLong("hash", renderHash);
		tag.putInt("state", rState);
		flashReplay$putString(tag, "lastWinner", rLastWinner);
		flashReplay$putString(tag, "name", rName);
		flashReplay$putString(tag, "owner", rOwner);
		tag.putInt("type", rType);
		tag.putBoolean("mortal", rMortal);
		tag.putInt("slots", rSlots);
		tag.putInt("bestOf", rBestOf);
		tag.putLong("pot", rPot);
		tag.putLong("betPool", rBetPool);
		tag.putLong("start", rStart);
		tag.put("participants", flashReplay$participantTags(rParticipants));
		tag.put("bracket", flashReplay$matchTags(rMatches));
		tag.putInt("phase", rPhase);
		tag.putLong("deadline", rDeadline);
		flashReplay$putString(tag, "curA", rCurA);
		flashReplay$putString(tag, "curB", rCurB);
		tag.putInt("rdyA", rReadyA);
		tag.putInt("rdyB", rReadyB);
		tag.putInt("prsA", rPresentA);
		tag.putInt("prsB", rPresentB);
		tag.putInt("totA", rTotA);
		tag.putInt("totB", rTotB);
		tag.put("events", flashReplay$eventTags(rEvents));
		return tag;
	}

	/**
	 * A null list gives an empty ListTag and null elements are skipped. "team" is written only
	 * when it is non-empty, so a missing accessor and an empty team both leave the key out.
	 */
	private static ListTag flashReplay$participantTags(List<?> participants) {
		ListTag tags = new ListTag();
		if (participants == null) return tags;
		for (Object participant : participants) {
			if (participant == null) continue;
			CompoundTag tag = new CompoundTag();
			flashReplay$putString(tag, "name", flashReplay$stringAccessor(participant, "name"));
			tag.putDouble("odds", flashReplay$doubleAccessor(participant, "odds"));
			String team = flashReplay$stringAccessor(participant, "team");
			if (!team.isEmpty()) tag.putString("team", team);
			tags.add(tag);
		}
		return tags;
	}

	/**
	 * When the accessor is missing or returns a non-Number, "round" and "status" fall back to 0.
	 * Empty or null a, b and winner values are left out of the tag.
	 */
	private static ListTag flashReplay$matchTags(List<?> matches) {
		ListTag tags = new ListTag();
		if (matches == null) return tags;
		for (Object match : matches) {
			if (match == null) continue;
			CompoundTag tag = new CompoundTag();
			tag.putInt("round", flashReplay$intAccessor(match, "round"));
			flashReplay$putOptionalString(tag, "a", flashReplay$stringAccessor(match, "a"));
			flashReplay$putOptionalString(tag, "b", flashReplay$stringAccessor(match, "b"));
			flashReplay$putOptionalString(tag, "winner", flashReplay$stringAccessor(match, "winner"));
			tag.putInt("status", flashReplay$intAccessor(match, "status"));
			tags.add(tag);
		}
		return tags;
	}

	private static ListTag flashReplay$eventTags(List<String> events) {
		ListTag tags = new ListTag();
		if (events == null) return tags;
		// Null events become "" rather than being dropped, so every event keeps its position in
		// the list.
		for (String event : events) tags.add(StringTag.valueOf(event == null ? "" : event));
		return tags;
	}

	private static void flashReplay$putString(CompoundTag tag, String key, String value) {
		tag.putString(key, value == null ? "" : value);
	}

	/**
	 * Unlike putString, which always writes the key and stores null as "", this writes nothing for
	 * null or empty values.
	 */
	private static void flashReplay$putOptionalString(CompoundTag tag, String key, String value) {
		if (value != null && !value.isEmpty()) tag.putString(key, value);
	}

	private static String flashReplay$stringAccessor(Object value, String name) {
		Object result = flashReplay$invokeAccessor(value, name);
		return result == null ? "" : result.toString();
	}

	private static int flashReplay$intAccessor(Object value, String name) {
		Object result = flashReplay$invokeAccessor(value, name);
		return result instanceof Number number ? number.intValue() : 0;
	}

	private static double flashReplay$doubleAccessor(Object value, String name) {
		Object result = flashReplay$invokeAccessor(value, name);
		return result instanceof Number number ? number.doubleValue() : 0.0d;
	}

	/**
	 * getMethod finds only public no-argument methods, including inherited ones. Any reflective or
	 * runtime failure gives null, which the typed accessors turn into "", 0 or 0.0.
	 */
	private static Object flashReplay$invokeAccessor(Object value, String name) {
		try {
			return value.getClass().getMethod(name).invoke(value);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}
}

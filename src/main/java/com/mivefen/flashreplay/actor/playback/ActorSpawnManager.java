package com.mivefen.flashreplay.actor.playback;

import com.google.common.collect.ArrayListMultimap;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.ext.ServerLevelExt;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorMotion;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns and despawns the stand-in entities ("puppets") that incarnate actors
 * at the playhead tick.
 *
 * <p>{@link #syncTick} spawns frozen puppets for every enabled,
 * non-recorded-override actor active at the current tick, positioning them at
 * the actor's motion-track keyframe at that tick (falling back to a viewer's
 * position), and despawns any puppet whose actor is no longer active.
 *
 * <p>Puppet flavour is driven by the actor's {@code entityTypeId}:
 * <ul>
 *   <li>{@code null}/empty or {@code "minecraft:player"} → an
 *       {@link ActorPlayer} placed in the player list through a connection
 *       that discards outgoing packets, skin from the identity.</li>
 *   <li>any other registered entity type → a real {@code EntityType.create}
 *       mob added via {@code addFreshEntity} while
 *       {@link ServerLevelExt#flashReplay$setCanSpawnEntities(boolean)} is
 *       temporarily open, with {@code setNoAi(true)} + persistence required,
 *       UUID = actor id, entity id = {@code 2,000,000 + offset}. An unknown
 *       {@code entityTypeId} is logged as a warning and skipped.</li>
 * </ul>
 */
public final class ActorSpawnManager {

	/** Entity-id base for puppets; each actor gets {@code ACTOR_ID_BASE + offset}. */
	public static final int ACTOR_ID_BASE = 2_000_000;

	/** Default spawn height (currently unused). */
	private static final double DEFAULT_Y = 128.0D;

	/** Spawned player puppets by actor id. */
	private final Map<UUID, ActorPlayer> spawned = new HashMap<>();

	/** Spawned mob puppets by actor id. */
	private final Map<UUID, Entity> spawnedMobs = new HashMap<>();

	/** Stable per-actor id offset (actor id → offset), survives respawns. */
	private final Map<UUID, Integer> idOffsets = new HashMap<>();
	/**
	 * Only grows until reset(); each new actor takes the next offset, so the third actor seen gets
	 * entity id 2,000,002 and keeps it after a despawn.
	 */
	private int nextIdOffset = 0;

	/** The live puppet (player or mob) for an actor, or {@code null}. */
	@Nullable
	public Entity entityFor(UUID actorId) {
		// Player puppets are checked first; an actor is expected to sit in only one of the two
		// maps.
		ActorPlayer player = spawned.get(actorId);
		if (player != null) {
			return player;
		}
		return spawnedMobs.get(actorId);
	}

	/**
	 * Spawns missing puppets for actors active at {@code tick} and despawns
	 * puppets whose actor left its activation range. No-op for a null config.
	 */
	public void syncTick(ReplayServer server, @Nullable EditorState editorState, int tick) {
		// Existing puppets are left as they are, neither despawned nor respawned.
		if (editorState == null) {
			return;
		}

		// Puppets removed elsewhere (seek past a death, teardown) are dropped
		// from the maps so the pass below can spawn them again.
		int liveBefore = this.spawned.size() + this.spawnedMobs.size();
		// A player puppet also counts as gone when the player list maps its UUID to a different
		// instance.
		this.spawned.values().removeIf(p -> p == null || p.isRemoved()
				|| server.getPlayerList().getPlayer(p.getUUID()) != p);
		this.spawnedMobs.values().removeIf(e -> e == null || e.isRemoved());
		int purged = liveBefore - (this.spawned.size() + this.spawnedMobs.size());
		if (purged > 0) {
			FlashReplay.LOGGER.info("[Actor] purged {} removed puppet(s) (seek/teardown) → respawning", purged);
		}

		// Snapshot what should be live and how (copy under read lock).
		Set<UUID> shouldBeActive = new HashSet<>();
		List<SpawnSpec> toSpawn = new ArrayList<>();

		// Only actor data is read under the lock; entity creation and removal happen after
		// release.
		long stamp = editorState.acquireRead();
		try {
			EditorScene scene = editorState.getCurrentSceneOrNull(stamp);
			if (scene != null) {
				for (Actor actor : scene.actors()) {
					// Recorded-override actors get no puppet.
					if (!actor.enabled || actor.isRecordedOverride() || !actor.activeAtTick(tick)) {
						continue;
					}
					shouldBeActive.add(actor.actorId);
					if (this.spawned.containsKey(actor.actorId)
							|| this.spawnedMobs.containsKey(actor.actorId)) {
						continue; // already spawned
					}
					// Runs under the read lock because it reads the scene's motion track.
					double[] pos = resolveSpawnPosition(server, actor, scene, tick);
					if (pos == null) {
						continue; // no viewer + no motion key — retry next sync tick
					}
					toSpawn.add(SpawnSpec.from(actor, pos[0], pos[1], pos[2]));
				}
			}
		} finally {
			editorState.release(stamp);
		}

		// Despawn puppets that are no longer due.
		if (!this.spawned.isEmpty() || !this.spawnedMobs.isEmpty()) {
			List<UUID> toRemove = new ArrayList<>();
			for (UUID id : this.spawned.keySet()) {
				if (!shouldBeActive.contains(id)) {
					toRemove.add(id);
				}
			}
			for (UUID id : this.spawnedMobs.keySet()) {
				if (!shouldBeActive.contains(id)) {
					toRemove.add(id);
				}
			}
			for (UUID id : toRemove) {
				despawnOne(id);
			}
		}

		// A failed spawn leaves the actor out of both maps, so the next sync tick tries again.
		for (SpawnSpec req : toSpawn) {
			if (req.isPlayerType()) {
				ActorPlayer puppet = spawnPuppet(server, req);
				if (puppet != null) {
					this.spawned.put(req.actorId(), puppet);
					FlashReplay.LOGGER.info("[Actor] spawned PLAYER puppet (actor {} id {}) at {} {} {}",
							req.actorId(), puppet.getId(), req.x(), req.y(), req.z());
				}
			} else {
				Entity puppet = spawnMobPuppet(server, req);
				if (puppet != null) {
					this.spawnedMobs.put(req.actorId(), puppet);
					FlashReplay.LOGGER.info("[Actor] spawned MOB puppet '{}' (actor {} id {}) at {} {} {}",
							req.entityTypeId(), req.actorId(), puppet.getId(), req.x(), req.y(), req.z());
				}
			}
		}
	}

	/**
	 * The actor's position at a tick — the motion-track keyframe change at
	 * {@code tick} decides. Falls back to the first replay viewer, then to
	 * {@code null} (deferred).
	 */
	@Nullable
	private static double[] resolveSpawnPosition(ReplayServer server, Actor actor,
			EditorScene scene, int tick) {
		KeyframeTrack motionTrack = actor.tracks.getMotionTrack(scene);
		if (motionTrack != null) {
			// Only a motion change places the actor; any other change, or none, falls through to
			// the viewer position.
			KeyframeChange change = motionTrack.createKeyframeChange(tick, null);
			if (change instanceof KeyframeChangeActorMotion m) {
				return new double[]{m.position().x, m.position().y, m.position().z};
			}
		}
		// Takes the first viewer only; with no viewers the spawn is deferred.
		for (var viewer : server.getReplayViewers()) {
			return new double[]{viewer.getX(), viewer.getY(), viewer.getZ()};
		}
		return null;
	}

	@Nullable
	private ActorPlayer spawnPuppet(ReplayServer server, SpawnSpec actor) {
		ServerLevel level = pickSpawnLevel(server);
		if (level == null) {
			return null;
		}

		GameProfile profile = resolveProfile(actor);
		// The profile is a fresh copy, so this strips the property from the puppet without
		// touching the actor's stored identity.
		profile.properties().removeAll("IsReplayViewer");

		CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
		ClientInformation clientInformation = cookie.clientInformation();
		ActorPlayer puppet = new ActorPlayer(server, level, cookie.gameProfile(), clientInformation);

		// The offset is shared with the mob path, so an actor keeps one entity id whichever puppet
		// type it gets.
		int offset = this.idOffsets.computeIfAbsent(actor.actorId(), id -> this.nextIdOffset++);
		puppet.setId(ACTOR_ID_BASE + offset);
		puppet.snapTo(actor.x(), actor.y(), actor.z(), 0.0F, 0.0F);

		// A ServerPlayer is keyed by UUID in the player list — evict a stale one.
		ServerPlayer existingByUuid = server.getPlayerList().getPlayer(puppet.getUUID());
		if (existingByUuid != null) {
			existingByUuid.discard();
		}

		// Every send is dropped, so the server's traffic to the puppet goes nowhere.
		Connection connection = new Connection(PacketFlow.SERVERBOUND) {
			@Override
			public void send(Packet<?> packet,
					@Nullable ChannelFutureListener packetSendListener, boolean flush) {
				// Outgoing packets are dropped.
			}
		};
		// Building the channel registers the connection in its pipeline and gives it an active
		// channel; the channel object is not kept.
		new EmbeddedChannel(connection);

		try {
			// On failure the puppet is never tracked, so the next sync tick retries.
			server.getPlayerList().placeNewPlayer(connection, puppet, cookie);
		} catch (Exception e) {
			FlashReplay.LOGGER.error("Actor System: failed to spawn puppet for actor {}", actor.actorId(), e);
			return null;
		}

		// Survival, not flying and no gravity keep the puppet where keyframes place it.
		puppet.setGameMode(GameType.SURVIVAL);
		puppet.getAbilities().flying = false;
		puppet.onUpdateAbilities();
		puppet.setNoGravity(true);

		applyPropBlockState(puppet, actor, level);

		// placeNewPlayer or later setup can remove the player; a removed puppet is not returned.
		if (puppet.isRemoved()) {
			FlashReplay.LOGGER.error("Actor System: puppet for actor {} was removed during spawn (incompatible mod?)", actor.actorId());
			return null;
		}
		return puppet;
	}

	/**
	 * When the actor carries a {@code propBlockState} (vanilla block-state
	 * string, e.g. {@code minecraft:chest[facing=north]}) and the puppet is a
	 * {@link Display.BlockDisplay}, parses it and sets the display's block
	 * state. Other puppets ignore the field.
	 */
	private static void applyPropBlockState(Entity puppet, SpawnSpec actor, ServerLevel level) {
		if (actor.propBlockState() == null
				|| !(puppet instanceof Display.BlockDisplay display)) {
			return;
		}
		try {
			// The false flag rejects NBT in the string; a bad string only logs and leaves the
			// display's current block state.
			BlockStateParser.BlockResult parsed = BlockStateParser.parseForBlock(
					level.holderLookup(Registries.BLOCK),
					actor.propBlockState(), false);
			display.setBlockState(parsed.blockState());
		} catch (Exception e) {
			FlashReplay.LOGGER.warn("Actor System: invalid propBlockState '{}' for actor {}: {}",
					actor.propBlockState(), actor.actorId(), e.toString());
		}
	}

	/**
	 * Real mob puppet: {@code EntityType.create} + {@code addFreshEntity}
	 * with entity spawning temporarily enabled on the level. An unknown or
	 * unbuildable {@code entityTypeId} is logged and skipped.
	 */
	@Nullable
	private Entity spawnMobPuppet(ReplayServer server, SpawnSpec actor) {
		ServerLevel level = pickSpawnLevel(server);
		if (level == null) {
			return null;
		}
		EntityType<?> type = resolveEntityType(actor);
		if (type == null) {
			FlashReplay.LOGGER.warn("Actor System: unknown entityTypeId '{}' for actor {} — skipping mob spawn",
					actor.entityTypeId(), actor.actorId());
			return null;
		}

		Entity puppet;
		try {
			// Creation can throw or return null; both skip this actor and log.
			puppet = type.create(level, EntitySpawnReason.COMMAND);
		} catch (Exception e) {
			FlashReplay.LOGGER.error("Actor System: EntityType.create failed for '{}' (actor {})",
					actor.entityTypeId(), actor.actorId(), e);
			return null;
		}
		if (puppet == null) {
			FlashReplay.LOGGER.warn("Actor System: EntityType.create returned null for '{}' (disabled feature?) — actor {}",
					actor.entityTypeId(), actor.actorId());
			return null;
		}

		int offset = this.idOffsets.computeIfAbsent(actor.actorId(), id -> this.nextIdOffset++);
		puppet.setId(ACTOR_ID_BASE + offset);
		// Sharing the actor id lets the purge and despawn logic find this mob again by actor id.
		puppet.setUUID(puppetUuidFor(actor));        // the actor id is the puppet UUID
		puppet.snapTo(actor.x(), actor.y(), actor.z(), 0.0F, 0.0F);
		if (puppet instanceof Mob mob) {
			mob.setNoAi(true);           // frozen
			// Persistence keeps the frozen mob from being despawned by distance or time.
			mob.setPersistenceRequired();
		}
		puppet.setNoGravity(true);
		applyPropBlockState(puppet, actor, level);

		// The spawn gate is opened only around addFreshEntity and closed in finally, even when
		// adding throws.
		ServerLevelExt levelExt = (ServerLevelExt) level;
		levelExt.flashReplay$setCanSpawnEntities(true);
		boolean added;
		try {
			added = level.addFreshEntity(puppet);
		} catch (Exception e) {
			FlashReplay.LOGGER.error("Actor System: addFreshEntity failed for mob puppet '{}' (actor {})",
					actor.entityTypeId(), actor.actorId(), e);
			return null;
		} finally {
			levelExt.flashReplay$setCanSpawnEntities(false);
		}
		// A false return means the level refused the entity; the mob is not tracked.
		if (!added || puppet.isRemoved()) {
			FlashReplay.LOGGER.error("Actor System: mob puppet '{}' for actor {} was rejected/removed during spawn",
					actor.entityTypeId(), actor.actorId());
			return null;
		}
		return puppet;
	}

	/**
	 * Registry lookup for the actor's {@code entityTypeId}. Returns
	 * {@code null} when the id is empty, malformed, or unregistered.
	 */
	@Nullable
	private static EntityType<?> resolveEntityType(SpawnSpec actor) {
		if (actor.entityTypeId() == null || actor.entityTypeId().isEmpty()) {
			return null;
		}
		// Malformed ids give null here instead of throwing.
		Identifier id = Identifier.tryParse(actor.entityTypeId());
		if (id == null) {
			return null;
		}
		// The entity registry hands back a default type for unknown keys, so presence is checked
		// first.
		if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
			return null;
		}
		return BuiltInRegistries.ENTITY_TYPE.getValue(id);
	}

	/**
	 * Build a GameProfile from the actor's skin data, falling back to a
	 * name-only one. The UUID is always the actor id, so the same puppet
	 * reappears across seeks.
	 */
	static GameProfile resolveProfile(Actor actor) {
		// The position is irrelevant to the profile, so zeros are passed.
		return resolveProfile(SpawnSpec.from(actor, 0.0D, 0.0D, 0.0D));
	}

	static GameProfile resolveProfile(SpawnSpec actor) {
		UUID uuid = puppetUuidFor(actor);
		if (actor.skinProfile() != null) {
			GameProfile skinProfile = actor.skinProfile();
			String name = safeProfileName(actor, skinProfile.name());
			ArrayListMultimap<String, Property> properties = ArrayListMultimap.create();
			properties.putAll(skinProfile.properties());
			// The properties are copied again so each puppet owns its own property map.
			return new GameProfile(uuid, name, new PropertyMap(properties));
		}
		return new GameProfile(uuid, safeProfileName(actor, actor.displayName()));
	}

	static UUID puppetUuidFor(Actor actor) {
		return actor.actorId;
	}

	static UUID puppetUuidFor(SpawnSpec actor) {
		return actor.actorId();
	}

	private static String fallbackProfileName(SpawnSpec actor) {
		// The default name is "actor_" plus the first 8 UUID characters, e.g. "actor_1a2b3c4d" (14
		// characters).
		return actor.displayName() == null || actor.displayName().isEmpty()
				? "actor_" + actor.actorId().toString().substring(0, 8)
				: actor.displayName();
	}

	private static String safeProfileName(SpawnSpec actor, @Nullable String preferredName) {
		String name = preferredName == null || preferredName.isBlank()
				? fallbackProfileName(actor)
				: preferredName.trim();
		// Names are trimmed and then cut to 16 characters, the player-name limit; a 20-character
		// name keeps its first 16.
		if (name.length() > 16) {
			return name.substring(0, 16);
		}
		return name;
	}

	/** Immutable spawn-time facts extracted from an actor before entering a runtime tick. */
	record SpawnSpec(UUID actorId,
					 @Nullable String displayName,
					 @Nullable String entityTypeId,
					 @Nullable GameProfile skinProfile,
					 double x,
					 double y,
					 double z,
					 @Nullable String propBlockState) {
		static SpawnSpec from(Actor actor, double x, double y, double z) {
			// The identity profile is copied so the spec holds no map shared with the actor read
			// under the lock.
			final GameProfile skinProfile = actor.identity == null ? null : copyProfile(actor.identity.gameProfile);
			return new SpawnSpec(actor.actorId, actor.displayName, actor.entityTypeId,
					skinProfile, x, y, z, actor.propBlockState);
		}

		boolean isPlayerType() {
			// A null, empty or "minecraft:player" type makes a player puppet; every other value
			// goes through the mob path.
			return this.entityTypeId == null || this.entityTypeId.isEmpty()
					|| "minecraft:player".equals(this.entityTypeId);
		}

		@Nullable
		private static GameProfile copyProfile(@Nullable GameProfile profile) {
			if (profile == null) {
				return null;
			}
			ArrayListMultimap<String, Property> properties = ArrayListMultimap.create();
			properties.putAll(profile.properties());
			return new GameProfile(profile.id(), profile.name(), new PropertyMap(properties));
		}
	}

	@Nullable
	private static ServerLevel pickSpawnLevel(ReplayServer server) {
		// Uses the level of the first viewer that has one, otherwise the overworld.
		for (var viewer : server.getReplayViewers()) {
			ServerLevel level = viewer.level();
			if (level != null) {
				return level;
			}
		}
		return server.overworld();
	}

	/**
	 * Despawns one actor's puppet, first ending any possession of it. The
	 * actor's {@code idOffsets} entry is kept so a respawn reuses the same
	 * entity id.
	 */
	private void despawnOne(UUID actorId) {
		// Possession is ended before the puppet is discarded, so it never outlives its entity.
		if (PossessionController.INSTANCE.isPossessed(actorId)) {
			PossessionController.INSTANCE.requestExit(
					actorId, "Possession: puppet gone \u2014 exited");
		}
		var puppet = this.spawned.remove(actorId);
		if (puppet != null && !puppet.isRemoved()) {
			puppet.discard();
		}
		var mob = this.spawnedMobs.remove(actorId);
		if (mob != null && !mob.isRemoved()) {
			mob.discard();
		}
	}

	/** Discards every live puppet and forgets all spawn bookkeeping. */
	public void reset() {
		for (ActorPlayer puppet : this.spawned.values()) {
			if (puppet != null && !puppet.isRemoved()) {
				puppet.discard();
			}
		}
		for (Entity mob : this.spawnedMobs.values()) {
			if (mob != null && !mob.isRemoved()) {
				mob.discard();
			}
		}
		this.spawned.clear();
		this.spawnedMobs.clear();
		// Clearing the offsets restarts entity ids at 2,000,000 for the next session.
		this.idOffsets.clear();
		this.nextIdOffset = 0;
	}
}

/*
 * Records the numeric ids the running game gives each block state and, through NeoForge's registry
 * snapshot, each entry of several built-in registries, then later rewrites the local registries so
 * those ids match a recording. Capture fills two static fields that toBytes and neoForgeBytes hand
 * out as file payloads. restoreFrom reads the two files from a replay folder, first saving the
 * untouched local mapping once so that restorePristine can put it back. Block states are matched
 * by their toString text and rebuilt into IdMapper's private fields by reflection, with
 * TrailingSlotArray putting each state at its recorded id and pushing clashes and unknown states
 * past the highest recorded id. Built-in registries get the same treatment on MappedRegistry's
 * private fields. Capture, restore and pristine-restore log and swallow their failures.
 */
package com.mivefen.flashreplay.record;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is static and the constructor is private, so the class is used only through its
 * static methods.
 */
public final class RegistryIdSnapshot {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistryIdSnapshot.class);

    // File format
    private static final int MAGIC = 0x52535032; // "RSP2"
    /**
     * Read back as an unsigned byte and must match exactly; any other value makes the header
     * reader log an error and report no entries.
     */
    private static final byte VERSION = 2;
    /**
     * Upper bound for both the entry count in a header and each decoded id. A count above it, or
     * an id at or above it, raises IOException before a map or slot array is sized from it.
     */
    private static final int MAX_BLOCKSTATE_SNAPSHOT_ENTRIES = 5_000_000;
    private static final int MAX_BLOCKSTATE_KEY_CHARS = 32767;
    /**
     * Four bytes per char covers any UTF-8 encoding of a string within the char limit. The raw
     * byte length is checked against this before reading, and the decoded length is checked
     * against the char limit after.
     */
    private static final int MAX_BLOCKSTATE_KEY_BYTES = MAX_BLOCKSTATE_KEY_CHARS * 4;

    /**
     * Name of the block-state snapshot inside a replay folder; restoreFrom resolves it and skips a
     * replay without it, without a warning.
     */
    public static final String BLOCKSTATE_FILE_NAME = "registry_snapshot.bin";
    /**
     * Name of the NeoForge registry payload inside a replay folder, read whole by
     * readNeoForgeSnapshot.
     */
    public static final String NEOFORGE_FILE_NAME = "neoforge_registries.bin";

    /**
     * These names are the keys of the per-registry id maps, the filter applied in
     * decodeNeoForgeIds and the labels in log lines. They are compared with Identifier.toString()
     * output.
     */
    private static final String BLOCK_REGISTRY = "minecraft:block";
    private static final String FLUID_REGISTRY = "minecraft:fluid";
    private static final String ITEM_REGISTRY = "minecraft:item";
    private static final String SOUND_EVENT_REGISTRY = "minecraft:sound_event";
    private static final String PARTICLE_TYPE_REGISTRY = "minecraft:particle_type";
    private static final String DATA_COMPONENT_TYPE_REGISTRY = "minecraft:data_component_type";
    private static final String ENTITY_TYPE_REGISTRY = "minecraft:entity_type";
    private static final String ATTRIBUTE_REGISTRY = "minecraft:attribute";
    private static final String ENTITY_DATA_SERIALIZERS_REGISTRY = "neoforge:entity_data_serializers";

    // Block-state ids captured by captureFromCurrentRegistry.
    private static volatile Object2IntOpenHashMap<String> capturedBlockStateToId;
    // NeoForge registry snapshot captured by captureFromCurrentRegistry.
    private static volatile byte[] capturedNeoForgeBytes;

    // Local boot baseline, captured once on the first replay restore (before any mutation);
    // restorePristine() puts the registries back to it.
    private static volatile Object2IntOpenHashMap<String> pristineBlockStateToId;
    /**
     * Maps registry name to (entry name to id), taken at the same moment as the block-state
     * baseline; the serializer registry is absent here if it could not be resolved.
     */
    private static volatile Map<String, Map<Identifier, Integer>> pristineBuiltInIds;
    /**
     * Set only after the whole baseline has been stored, so a failed capture is retried on the
     * next restoreFrom, and restorePristine stays a no-op until then.
     */
    private static volatile boolean pristineCaptured = false;

    private RegistryIdSnapshot() {}

    /** Capture the current BLOCK_STATE_REGISTRY map and the NeoForge registry snapshot.*/
    public static void captureFromCurrentRegistry() {
        // Both captures share one try. If the block-state walk throws, the NeoForge bytes are not
        // taken and keep any earlier value; the NeoForge capture itself catches its own errors and
        // yields null.
        try {
            capturedBlockStateToId = captureBlockStateMap();
            LOGGER.info("Captured {} block-state ids from Block.BLOCK_STATE_REGISTRY", capturedBlockStateToId.size());

            capturedNeoForgeBytes = captureNeoForgeSnapshotBytes();
        } catch (Throwable t) {
            LOGGER.error("RegistryIdSnapshot.captureFromCurrentRegistry failed", t);
        }
    }

    /**
     * Builds a map from key to id by walking ids 0 to size() - 1 of the live IdMapper, where the
     * key is BlockState.toString(); it serves both the recording capture and the pristine
     * baseline.
     */
    private static Object2IntOpenHashMap<String> captureBlockStateMap() {
        IdMapper<BlockState> idMapper = Block.BLOCK_STATE_REGISTRY;
        int size = idMapper.size();
        Object2IntOpenHashMap<String> map = new Object2IntOpenHashMap<>(size);
        // Missing keys then read as -1, which applyBlockStateRestore relies on to tell an unknown
        // state from one recorded at id 0.
        map.defaultReturnValue(-1);
        for (int id = 0; id < size; id++) {
            BlockState state = idMapper.byId(id);
            if (state == null) continue;
            // The stored id is the reverse lookup for the state, not the loop index, so the map
            // reflects what getId would answer.
            int resolvedId = idMapper.getId(state);
            String key = state.toString();
            // detect toString() collisions: if the key is already present with a DIFFERENT id, we
            // have two BlockStates producing the same key, which means silent wrong-block decode in replays.
            if (map.containsKey(key)) {
                int existing = map.getInt(key);
                if (existing != resolvedId) {
                    LOGGER.error("CAPTURE COLLISION: BlockState toString '{}' maps to BOTH id={} and id={}. " +
                            "Two different BlockState objects produce the same toString — this will cause " +
                            "silent wrong-block in replays.", key, existing, resolvedId);
                }
            }
            // On a collision the later put overwrites, so the key keeps the id of the state met
            // later in the walk.
            map.put(key, resolvedId);
        }
        return map;
    }

    /**
     * Calls NeoForge's RegistryManager.takeSnapshot with the SYNC_TO_CLIENT type by reflection. It
     * writes a VarInt registry count, then for each registry its Identifier and its
     * RegistrySnapshot STREAM_CODEC encoding; decodeNeoForgeIds reads this exact layout back.
     * Returns null when the enum constant is missing or any step throws.
     */
    private static byte[] captureNeoForgeSnapshotBytes() {
        try {
            Class<?> rm = Class.forName("net.neoforged.neoforge.registries.RegistryManager");
            Class<?> snapshotType = Class.forName("net.neoforged.neoforge.registries.RegistryManager$SnapshotType");
            Object snapshotTypeSync = null;
            // The constant is matched by its toString because the enum type is only known
            // reflectively here.
            for (Object v : snapshotType.getEnumConstants()) {
                if ("SYNC_TO_CLIENT".equals(v.toString())) { snapshotTypeSync = v; break; }
            }
            if (snapshotTypeSync == null) {
                LOGGER.error("captureNeoForgeSnapshotBytes: SYNC_TO_CLIENT enum not found");
                return null;
            }
            Method takeSnapshot = rm.getMethod("takeSnapshot", snapshotType);
            @SuppressWarnings("unchecked")
            Map<Identifier,?> perRegistry = (Map<Identifier,?>) takeSnapshot.invoke(null, snapshotTypeSync);
            StreamCodec<FriendlyByteBuf, Object> codec = neoForgeSnapshotCodec();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeVarInt(perRegistry.size());
            int n = 0;
            for (Map.Entry<Identifier,?> e : perRegistry.entrySet()) {
                buf.writeIdentifier(e.getKey());
                codec.encode(buf, e.getValue());
                n++;
            }
            // Copies out exactly the bytes written so far before the heap buffer is released.
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            buf.release();
            LOGGER.info("captureNeoForgeSnapshotBytes: captured {} registries ({} bytes)", n, out.length);
            return out;
        } catch (Throwable t) {
            LOGGER.error("captureNeoForgeSnapshotBytes failed", t);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static StreamCodec<FriendlyByteBuf, Object> neoForgeSnapshotCodec() throws ReflectiveOperationException {
        Class<?> rs = Class.forName("net.neoforged.neoforge.registries.RegistrySnapshot");
        return (StreamCodec<FriendlyByteBuf, Object>) rs.getField("STREAM_CODEC").get(null);
    }

    /** Encode the captured block-state map. Returns null if nothing has been captured. */
    public static byte[] toBytes() {
        // The volatile field is read once, so the null/empty check and the encode see the same
        // map.
        Object2IntOpenHashMap<String> map = capturedBlockStateToId;
        if (map == null || map.isEmpty()) {
            return null;
        }
        return encodeBlockStateMap(map);
    }

    /** Encode the BlockState-name, BlockState-id map to the RSP2 file format. */
    static byte[] encodeBlockStateMap(Object2IntOpenHashMap<String> map) {
        // Layout is a big-endian int magic, one version byte, a VarInt entry count, then for each
        // entry a length-prefixed UTF-8 key and a VarInt id. Entries follow the hash map's
        // iteration order, which the readers do not depend on.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeInt(MAGIC);
            buf.writeByte(VERSION);
            buf.writeVarInt(map.size());
            for (var e : map.object2IntEntrySet()) {
                buf.writeUtf(e.getKey());
                buf.writeVarInt(e.getIntValue());
            }
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            // The release is in finally, so the buffer is freed even if a write throws.
            buf.release();
        }
    }

    /** Decode an RSP2 file payload. */
    static Object2IntOpenHashMap<String> decodeBlockStateMap(byte[] data) {
        // An IOException from truncated or oversized data is logged and turned into null, the same
        // result as a bad magic or version.
        try {
            return decodeBlockStateMap(new ByteArrayInputStream(data));
        } catch (IOException e) {
            LOGGER.error("Failed to decode block-state snapshot", e);
            return null;
        }
    }

    /**
     * Returns null for a wrong header and throws for malformed or truncated entries. A key
     * repeated in the data keeps the id of its last occurrence.
     */
    static Object2IntOpenHashMap<String> decodeBlockStateMap(InputStream in) throws IOException {
        int size = readBlockStateSnapshotEntryCount(in);
        if (size < 0) return null;
        Object2IntOpenHashMap<String> map = new Object2IntOpenHashMap<>(size);
        // Gives the same -1 default as the captured map, so looking up a missing key yields -1
        // rather than 0.
        map.defaultReturnValue(-1);
        for (int i = 0; i < size; i++) {
            String key = readUtf(in);
            int id = readBlockStateId(in);
            map.put(key, id);
        }
        return map;
    }

    /**
     * Ids at or above the entry cap are rejected, so a single oversized id cannot size the
     * placement arrays; for example, an id of 5000000 throws.
     */
    private static int readBlockStateId(InputStream in) throws IOException {
        int id = readVarInt(in);
        if (id >= MAX_BLOCKSTATE_SNAPSHOT_ENTRIES) {
            throw new IOException("Implausible block-state snapshot id: " + id);
        }
        return id;
    }

    /**
     * Reads and checks the header shared by decodeBlockStateMap and
     * applyBlockStateRestoreFromSnapshot, leaving the stream at the first entry. A wrong magic or
     * version is logged and returns -1; a count outside 0 to the cap throws.
     */
    private static int readBlockStateSnapshotEntryCount(InputStream in) throws IOException {
        int magic = readInt(in);
        if (magic != MAGIC) {
            LOGGER.error("Bad magic 0x{} in block-state snapshot (expected RSP2 0x{})",
                    Integer.toHexString(magic), Integer.toHexString(MAGIC));
            return -1;
        }
        int v = readUnsignedByte(in);
        if (v != VERSION) {
            LOGGER.error("Unsupported block-state snapshot version {}", v);
            return -1;
        }
        int size = readVarInt(in);
        if (size < 0 || size > MAX_BLOCKSTATE_SNAPSHOT_ENTRIES) {
            throw new IOException("Implausible block-state snapshot entry count: " + size);
        }
        return size;
    }

    /**
     * Big-endian, matching the writeInt in encodeBlockStateMap. Java evaluates the four reads left
     * to right, so the first byte read becomes the high byte.
     */
    private static int readInt(InputStream in) throws IOException {
        return (readUnsignedByte(in) << 24)
                | (readUnsignedByte(in) << 16)
                | (readUnsignedByte(in) << 8)
                | readUnsignedByte(in);
    }

    /**
     * InputStream.read returns -1 at end of stream. Turning that into EOFException makes every
     * reader above fail on truncation instead of taking -1 as data.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) throw new EOFException("Unexpected end of block-state snapshot");
        return value;
    }

    /**
     * The value comes in little-endian groups of seven bits taken from the low bits of each byte,
     * and a set high bit means more bytes follow. At most five bytes are read, at shifts 0, 7, 14,
     * 21 and 28. Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300.
     */
    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 32; i += 7) {
            int b = readUnsignedByte(in);
            value |= (b & 0x7F) << i;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long in block-state snapshot");
    }

    /**
     * Reads the form FriendlyByteBuf.writeUtf produces: a VarInt byte length followed by that many
     * UTF-8 bytes.
     */
    private static String readUtf(InputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 0 || length > MAX_BLOCKSTATE_KEY_BYTES) {
            throw new IOException("Implausible block-state snapshot string length: " + length);
        }
        // readNBytes returns fewer bytes only when the stream ends, so a short array means
        // truncation.
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("Unexpected end of block-state snapshot string: " + bytes.length + "/" + length);
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        // The byte check alone allows up to four times the char limit, so the decoded length is
        // checked again.
        if (value.length() > MAX_BLOCKSTATE_KEY_CHARS) {
            throw new IOException("Decoded block-state snapshot string is too long: " + value.length());
        }
        return value;
    }

    // Returns the captured NeoForge registry bytes (null if not captured).
    public static byte[] neoForgeBytes() { return capturedNeoForgeBytes; }

    /**
     * Remap the local registries to the ids recorded in the replay folder.
     */
    public static void restoreFrom(Path replayFolder) {
        try {    
            // The baseline has to be taken before either remap below changes the registries. Later
            // calls skip it, so the baseline stays the boot mapping rather than a previous
            // replay's mapping.
            capturePristineBaselineOnce();      
            RegistryParityReport.clear(); // report reflects only this replay session
            // Block states are remapped before the built-in registries. The two steps read
            // separate files, and either file may be absent.
            int remapped = applyBlockStateRestoreFromSnapshot(replayFolder.resolve(BLOCKSTATE_FILE_NAME));
            // -1 means the file was missing, unreadable or had a bad header, so no remap count is
            // logged.
            if (remapped >= 0) {
                LOGGER.info("RegistryIdSnapshot.restoreFrom: remapped {} block-state ids", remapped);
            }

            byte[] neoBytes = readNeoForgeSnapshot(replayFolder);
            // An empty file is treated the same as a missing one.
            if (neoBytes != null && neoBytes.length != 0) {
                applyNeoForgeRestore(neoBytes);
            }

            // End-of-restore verdict.
            LOGGER.info(RegistryParityReport.summaryLine());
        } catch (Throwable t) {
            LOGGER.error("RegistryIdSnapshot.restoreFrom failed", t);
        }
    }

    /**
     * Opens the file and hands it to the stream version. Returns -1 with no warning when the file
     * is absent, and -1 with an error log when reading or applying throws.
     */
    private static int applyBlockStateRestoreFromSnapshot(Path path) {
        try {
            if (!Files.exists(path)) {
                // No block-state snapshot in this replay; nothing to apply, don't warn.
                return -1;
            }
            // The stream is buffered because the readers below pull one byte at a time.
            try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
                int remapped = applyBlockStateRestoreFromSnapshot(in);
                LOGGER.info("Read and applied block-state snapshot from {}", path);
                return remapped;
            }
        } catch (Throwable t) {
            LOGGER.error("Failed to read block-state snapshot from {}", path, t);
            return -1;
        }
    }

    /**
     * Streams the snapshot straight into the placement without building a key map first: each
     * entry's key picks its local states from the index, and those states are put at the recorded
     * id. Local states the snapshot never names are appended after the recorded range. Then
     * IdMapper's reverse map, id list and next-id counter are rewritten together. Returns the
     * count placed at their recorded id, or -1 for a bad header.
     */
    private static int applyBlockStateRestoreFromSnapshot(InputStream in) throws IOException {
        int size = readBlockStateSnapshotEntryCount(in);
        if (size < 0) return -1;

        try {
            IdMapper<BlockState> idMapper = Block.BLOCK_STATE_REGISTRY;
            // These private IdMapper fields are reached by reflection. All three are rewritten
            // together: the id list and reverse map must agree, and the counter must point past
            // the last slot.
            Field tToIdField = IdMapper.class.getDeclaredField("tToId");
            Field idToTField = IdMapper.class.getDeclaredField("idToT");
            Field nextIdField = IdMapper.class.getDeclaredField("nextId");

            tToIdField.setAccessible(true);
            idToTField.setAccessible(true);
            nextIdField.setAccessible(true);

            @SuppressWarnings("unchecked")
            Reference2IntMap<BlockState> tToId = (Reference2IntMap<BlockState>) tToIdField.get(idMapper);
            @SuppressWarnings("unchecked")
            List<BlockState> idToT = (List<BlockState>) idToTField.get(idMapper);

            // The old size only presizes the rebuilt array.
            int oldSize = idToT.size();
            // The index is built from the current id list before any field is cleared.
            LocalBlockStateIndex localStates = LocalBlockStateIndex.from(idToT);
            BlockStatePlacement placement = new BlockStatePlacement();

            for (int i = 0; i < size; i++) {
                String key = readUtf(in);
                int capturedId = readBlockStateId(in);
                // The highest recorded id is tracked even for keys with no local state, so the
                // trailing region starts after the whole recorded range and never takes a recorded
                // id.
                placement.observeCapturedId(capturedId);
                localStates.placeCaptured(key, capturedId, placement);
            }
            // Runs after every entry has been read. Because placeCaptured removes matched keys,
            // only the states the snapshot never named remain in the index.
            localStates.appendUncaptured(placement);

            TrailingSlotArray rebuilt = placement.rebuild(oldSize);

            int newSize = rebuilt.size();
            // The fields are cleared and refilled only after all entries were read, so a malformed
            // entry throws before the registry is touched.
            tToId.clear();
            idToT.clear();
            // Null holes stay in the id list so indices keep their meaning, but they get no
            // reverse entry.
            for (int i = 0; i < newSize; i++) {
                BlockState state = rebuilt.get(i);
                if (state != null) tToId.put(state, i);
                idToT.add(state);
            }
            // nextId is set to the new list length, so a later add continues after the rebuilt
            // range.
            nextIdField.setInt(idMapper, newSize);
            LOGGER.info("applyBlockStateRestore: snapshotEntries={} placed={} unmapped(appended)={} conflicts={} oldSize={} newSize={} maxCapturedId={}",
                    size,
                    placement.placed(),
                    placement.unmappedCount(), placement.conflicts(),
                    oldSize, newSize, placement.maxCapturedId());

            // Cross-checks the rewritten fields against each other and reports conflicts and
            // unresolved states.
            verifyBlockStateIntegrity(tToId, idToT, placement.conflicts(), placement.unresolved());
            return placement.placed();
        } catch (ReflectiveOperationException e) {
            // Reflection failures come out as IOException, which the path-based caller logs and
            // turns into -1.
            throw new IOException("Unable to access block-state registry internals", e);
        }
    }

    /** Read the captured NeoForge registry file from {@code replayFolder} (null if absent/unreadable). */
    private static byte[] readNeoForgeSnapshot(Path replayFolder) {
        Path potentialPath = replayFolder.resolve(NEOFORGE_FILE_NAME);
        try {
            if (!Files.exists(potentialPath)) {
                // Older replay or recorder without this file; not an error.
                LOGGER.info("No NeoForge registry snapshot at {} (older replay or recorder); "
                        + "built-in registry id shifts will NOT be fixed", potentialPath);
                return null;
            }
            byte[] bytes = Files.readAllBytes(potentialPath);
            LOGGER.info("Read NeoForge registry snapshot ({} bytes) from {}", bytes.length, potentialPath);
            return bytes;
        } catch (Throwable t) {
            LOGGER.error("Failed to read NeoForge registry snapshot from {}", potentialPath, t);
            return null;
        }
    }

    /**
     * Decodes the payload into name-to-id maps for the registries of interest, then remaps each
     * one that has ids and is a MappedRegistry. remapBuiltInRegistry catches its own errors, so a
     * failure in one registry still lets the rest run.
     */
    private static void applyNeoForgeRestore(byte[] neoForgeBytes) {
        Map<String,Map<Identifier,Integer>> captured = decodeNeoForgeIds(neoForgeBytes);
        if (captured == null || captured.isEmpty()) {
            LOGGER.warn("applyNeoForgeRestore: no usable registry ids in payload");
            return;
        }
        remapIfPresent(BLOCK_REGISTRY, BuiltInRegistries.BLOCK, captured);
        remapIfPresent(FLUID_REGISTRY, BuiltInRegistries.FLUID, captured);
        remapIfPresent(ITEM_REGISTRY, BuiltInRegistries.ITEM, captured);
        remapIfPresent(SOUND_EVENT_REGISTRY, BuiltInRegistries.SOUND_EVENT, captured);
        remapIfPresent(PARTICLE_TYPE_REGISTRY, BuiltInRegistries.PARTICLE_TYPE, captured);
        remapIfPresent(DATA_COMPONENT_TYPE_REGISTRY, BuiltInRegistries.DATA_COMPONENT_TYPE, captured);
        remapIfPresent(ENTITY_TYPE_REGISTRY, BuiltInRegistries.ENTITY_TYPE, captured);
        remapIfPresent(ATTRIBUTE_REGISTRY, BuiltInRegistries.ATTRIBUTE, captured);
        // Entity-data serializer ids, skipped if NeoForge's registry can't be resolved.
        remapIfPresent(ENTITY_DATA_SERIALIZERS_REGISTRY, entityDataSerializersRegistry(), captured);
    }

    /** Resolve NeoForge's entity-data serializer registry reflectively; null if unavailable. */
    private static Registry<?> entityDataSerializersRegistry() {
        // Looks up the public static ENTITY_DATA_SERIALIZERS field of NeoForgeRegistries. Returns
        // null when the class or field is missing or when the value is not a Registry.
        try {
            Class<?> rm = Class.forName("net.neoforged.neoforge.registries.NeoForgeRegistries");
            Object reg = rm.getField("ENTITY_DATA_SERIALIZERS").get(null);
            return (reg instanceof Registry<?> r) ? r : null;
        } catch (Throwable t) {
            LOGGER.warn("Could not resolve NeoForge ENTITY_DATA_SERIALIZERS registry "
                    + "(entity-data serializer ids will not be remapped): {}", t.toString());
            return null;
        }
    }

    /**
     * A registry with no captured ids is skipped quietly. A registry that is not a MappedRegistry,
     * including a null one, is skipped with a warning, because the remap works on MappedRegistry's
     * private fields.
     */
    private static void remapIfPresent(String registryName, Registry<?> registry,
                                       Map<String, Map<Identifier, Integer>> captured) {
        Map<Identifier,Integer> ids = captured.get(registryName);
        if (ids == null || ids.isEmpty()) return;
        if (!(registry instanceof MappedRegistry<?> mappedRegistry)) {
            LOGGER.warn("remapIfPresent: {} is not a MappedRegistry; skipping", registryName);
            return;
        }
        remapBuiltInRegistry(mappedRegistry, ids, registryName);
    }

    /**
     * Reads the layout written by captureNeoForgeSnapshotBytes. Every snapshot has to be decoded,
     * even for registries that are not kept, because the next one starts where the previous one
     * ends. Any error discards the whole payload and returns null.
     */
    private static Map<String, Map<Identifier, Integer>> decodeNeoForgeIds(byte[] bytes) {
        try {
            Class<?> rs = Class.forName("net.neoforged.neoforge.registries.RegistrySnapshot");
            // getIds is resolved once here and reused for each kept snapshot.
            Method getIds = rs.getMethod("getIds");
            StreamCodec<FriendlyByteBuf, Object> codec = neoForgeSnapshotCodec();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            try {
                int n = buf.readVarInt();
                Map<String, Map<Identifier, Integer>> out = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    Identifier registryName = buf.readIdentifier();
                    Object snap = codec.decode(buf);
                    String name = registryName.toString();
                    // Only the registries this class remaps are kept; the others are decoded and
                    // dropped.
                    if (BLOCK_REGISTRY.equals(name) || FLUID_REGISTRY.equals(name)
                            || ITEM_REGISTRY.equals(name)
                            || SOUND_EVENT_REGISTRY.equals(name)
                            || PARTICLE_TYPE_REGISTRY.equals(name)
                            || DATA_COMPONENT_TYPE_REGISTRY.equals(name)
                            || ENTITY_TYPE_REGISTRY.equals(name)
                            || ATTRIBUTE_REGISTRY.equals(name)
                            || ENTITY_DATA_SERIALIZERS_REGISTRY.equals(name)) {
                        out.put(name, extractIds(getIds, snap));
                    }
                }
                return out;
            } finally {
                buf.release();
            }
        } catch (Throwable t) {
            LOGGER.error("decodeNeoForgeIds failed", t);
            return null;
        }
    }

    /**
     * Inverts the snapshot's sorted id-to-name map into name to id. The sorted map is walked in
     * ascending id order, so a name listed under two ids would keep the higher one.
     */
    private static Map<Identifier,Integer> extractIds(Method getIds, Object snap) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        Int2ObjectSortedMap<Identifier> ids = (Int2ObjectSortedMap<Identifier>) getIds.invoke(snap);
        Map<Identifier,Integer> out = new HashMap<>(ids.size());
        for (var e : ids.int2ObjectEntrySet()) out.put(e.getValue(), e.getIntKey());
        return out;
    }

    /**
     * Put the block-state and built-in registries back to the pristine local boot mapping captured
     * on the first replay restore. Does nothing if no baseline was captured.
     */
    public static void restorePristine() {
        // Uses the map-based applyBlockStateRestore because the baseline is held in memory, then
        // remaps the same registries a replay restore touches. The baseline is not cleared, so
        // calling this twice applies the same mapping again.
        try {
            if (!pristineCaptured) return; // no replay restore has run yet; nothing to undo
            Object2IntOpenHashMap<String> bs = pristineBlockStateToId;
            if (bs != null && !bs.isEmpty()) {
                // Depends on the baseline map's -1 default to spot states missing from it.
                int n = applyBlockStateRestore(bs);
                LOGGER.info("restorePristine: restored {} block-state ids to local boot mapping", n);
            }
            Map<String, Map<Identifier, Integer>> builtIns = pristineBuiltInIds;
            if (builtIns != null) {
                remapPristineBuiltIn(BLOCK_REGISTRY, BuiltInRegistries.BLOCK, builtIns);
                remapPristineBuiltIn(FLUID_REGISTRY, BuiltInRegistries.FLUID, builtIns);
                remapPristineBuiltIn(ITEM_REGISTRY, BuiltInRegistries.ITEM, builtIns);
                remapPristineBuiltIn(SOUND_EVENT_REGISTRY, BuiltInRegistries.SOUND_EVENT, builtIns);
                remapPristineBuiltIn(PARTICLE_TYPE_REGISTRY, BuiltInRegistries.PARTICLE_TYPE, builtIns);
                remapPristineBuiltIn(DATA_COMPONENT_TYPE_REGISTRY, BuiltInRegistries.DATA_COMPONENT_TYPE, builtIns);
                remapPristineBuiltIn(ENTITY_TYPE_REGISTRY, BuiltInRegistries.ENTITY_TYPE, builtIns);
                remapPristineBuiltIn(ATTRIBUTE_REGISTRY, BuiltInRegistries.ATTRIBUTE, builtIns);
                remapPristineBuiltIn(ENTITY_DATA_SERIALIZERS_REGISTRY, entityDataSerializersRegistry(), builtIns);
            }
        } catch (Throwable t) {
            LOGGER.error("restorePristine failed", t);
        }
    }

    /**
     * Unlike remapIfPresent, this skips a non-mapped or null registry without a warning. Each
     * remap here still adds a parity row through remapBuiltInRegistry.
     */
    private static void remapPristineBuiltIn(String registryName, Registry<?> registry,
                                               Map<String, Map<Identifier, Integer>> builtIns) {
        Map<Identifier, Integer> ids = builtIns.get(registryName);
        if (ids == null || ids.isEmpty()) return;
        if (registry instanceof MappedRegistry<?> mappedRegistry) {
            remapBuiltInRegistry(mappedRegistry, ids, registryName);
        }
    }

    /** Capture the pristine boot baseline once, on the first replay restore, before any mutation. */
    private static void capturePristineBaselineOnce() {
        // Nothing in this class resets the flag, so the baseline is taken at most once; until a
        // capture succeeds, each restoreFrom tries again.
        if (pristineCaptured) return;
        try {
            // Both parts are read from the registries as they stand, so this must run before any
            // remap, which is why restoreFrom calls it first.
            pristineBlockStateToId = captureBlockStateMap();
            Map<String, Map<Identifier, Integer>> builtIns = new LinkedHashMap<>();
            builtIns.put(BLOCK_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.BLOCK));
            builtIns.put(FLUID_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.FLUID));
            builtIns.put(ITEM_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.ITEM));
            builtIns.put(SOUND_EVENT_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.SOUND_EVENT));
            builtIns.put(PARTICLE_TYPE_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.PARTICLE_TYPE));
            builtIns.put(DATA_COMPONENT_TYPE_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.DATA_COMPONENT_TYPE));
            builtIns.put(ENTITY_TYPE_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.ENTITY_TYPE));
            builtIns.put(ATTRIBUTE_REGISTRY, snapshotBuiltInIds(BuiltInRegistries.ATTRIBUTE));
            // The serializer registry is optional. When it cannot be resolved, its key is absent
            // here and restorePristine later finds no ids for it.
            Registry<?> entityDataSerializers = entityDataSerializersRegistry();
            if (entityDataSerializers != null) {
                builtIns.put(ENTITY_DATA_SERIALIZERS_REGISTRY, snapshotBuiltInIds(entityDataSerializers));
            }
            // The map is written before the volatile flag, so a thread that reads the flag as set
            // also sees the map.
            pristineBuiltInIds = builtIns;
            pristineCaptured = true;
            LOGGER.info("RegistryIdSnapshot: captured pristine local baseline (block-states={}, block={}, fluid={}, item={}, sound={}, particle={})",
                    pristineBlockStateToId.size(),
                    builtIns.get(BLOCK_REGISTRY).size(),
                    builtIns.get(FLUID_REGISTRY).size(),
                    builtIns.get(ITEM_REGISTRY).size(),
                    builtIns.get(SOUND_EVENT_REGISTRY).size(),
                    builtIns.get(PARTICLE_TYPE_REGISTRY).size());
        } catch (Throwable t) {
            // If we can't capture, leave pristine unset so restorePristine() no-ops.
            LOGGER.error("capturePristineBaselineOnce failed; pristine restore will be unavailable", t);
        }
    }

    /** Snapshot {@code name -> id} for every entry in a built-in registry (the pristine baseline). */
    private static <T> Map<Identifier, Integer> snapshotBuiltInIds(Registry<T> registry) {
        // Walks the registry's values and records each value's key and current numeric id; values
        // without a key are left out.
        Map<Identifier, Integer> out = new HashMap<>(registry.size());
        for (T value : registry) {
            Identifier key = registry.getKey(value);
            if (key != null) out.put(key, registry.getId(value));
        }
        return out;
    }

    /**
     * Local block states indexed by toString key. The first state with a key is the primary;
     * later states with the same key are kept as duplicates.
     */
    private static final class LocalBlockStateIndex {
        /**
         * Holds the lowest-id local state for each key.
         */
        private final Map<String, BlockState> primaryByKey;
        /**
         * Holds the further states that share a key, in ascending old-id order; only keys with a
         * clash appear here.
         */
        private final Map<String, List<BlockState>> duplicateByKey;

        private LocalBlockStateIndex(Map<String, BlockState> primaryByKey,
                                     Map<String, List<BlockState>> duplicateByKey) {
            this.primaryByKey = primaryByKey;
            this.duplicateByKey = duplicateByKey;
        }

        /**
         * Builds the index from the current id-to-state list, skipping null slots.
         */
        static LocalBlockStateIndex from(List<BlockState> idToT) {
            int n = idToT.size();
            String[] keys = new String[n];
            // toString is the expensive part; compute it in parallel into a plain array.
            IntStream.range(0, n).parallel().forEach(i -> {
                // Each task writes only its own array slot, and the list is only read, so the
                // parallel pass needs no locking.
                BlockState state = idToT.get(i);
                keys[i] = state == null ? null : state.toString();
            });

            Map<String, BlockState> primary = new HashMap<>(Math.max(16, n));
            Map<String, List<BlockState>> duplicates = new HashMap<>();
            // The sequential pass decides primaries by id order: the first state seen with a key,
            // which is the one at the lowest id, wins.
            for (int i = 0; i < n; i++) {
                BlockState state = idToT.get(i);
                if (state == null) continue;
                String key = keys[i];
                // putIfAbsent returns the existing primary when the key is taken, which marks this
                // state as a duplicate.
                BlockState previous = primary.putIfAbsent(key, state);
                if (previous != null) {
                    duplicates.computeIfAbsent(key, unused -> new ArrayList<>()).add(state);
                }
            }
            return new LocalBlockStateIndex(primary, duplicates);
        }

        /**
         * Removes the key from both maps, so each local state is placed at most once and whatever
         * remains afterwards is exactly the states the snapshot never named. The primary goes
         * first and claims a valid recorded id, so its duplicates, given the same id, become
         * conflicts queued for the trailing region. A key repeated in the snapshot finds nothing
         * the second time.
         */
        void placeCaptured(String key, int capturedId, BlockStatePlacement placement) {
            BlockState primary = primaryByKey.remove(key);
            if (primary != null) {
                placement.placeCaptured(capturedId, primary);
            }
            List<BlockState> duplicates = duplicateByKey.remove(key);
            if (duplicates != null) {
                for (BlockState duplicate : duplicates) {
                    placement.placeCaptured(capturedId, duplicate);
                }
            }
        }

        /**
         * Called once all snapshot entries have been read. It queues the leftovers in the maps'
         * iteration order, primaries first.
         */
        void appendUncaptured(BlockStatePlacement placement) {
            for (BlockState state : primaryByKey.values()) {
                placement.appendUncaptured(state);
            }
            for (List<BlockState> duplicates : duplicateByKey.values()) {
                for (BlockState duplicate : duplicates) {
                    placement.appendUncaptured(duplicate);
                }
            }
        }
    }

    /**
     * Collects where each local state should go before anything is written. exactSlots holds
     * states at their recorded id, trailingStates holds those that must follow the recorded range,
     * and the counters feed the log and the integrity report. rebuild turns both into a
     * TrailingSlotArray.
     */
    private static final class BlockStatePlacement {
        private BlockState[] exactSlots = new BlockState[0];
        private final List<BlockState> trailingStates = new ArrayList<>();
        /**
         * Stays -1 until an id is observed, which gives a trailing start of 0 for an empty
         * snapshot.
         */
        private int maxCapturedId = -1;
        private int placed = 0;
        private int conflicts = 0;
        private int unresolved = 0;
        private int unmappedCount = 0;

        void observeCapturedId(int capturedId) {
            if (capturedId > maxCapturedId) maxCapturedId = capturedId;
        }

        void placeCaptured(int capturedId, BlockState state) {
            // A negative recorded id cannot index a slot, so the state is counted unresolved and
            // queued for the trailing region.
            if (capturedId < 0) {
                unresolved++;
                trailingStates.add(state);
                return;
            }
            // Grows the array lazily; the reader caps ids below the entry limit, so the array
            // stays bounded.
            ensureExactCapacity(capturedId + 1);
            // The first state given an id keeps it. A later state for the same id counts as a
            // conflict and is queued behind the recorded range.
            if (exactSlots[capturedId] == null) {
                exactSlots[capturedId] = state;
                placed++;
            } else {
                conflicts++;
                trailingStates.add(state);
            }
        }

        void appendUncaptured(BlockState state) {
            unmappedCount++;
            trailingStates.add(state);
        }

        /**
         * Exact placements all succeed because each exactSlots index holds one state. The trailing
         * states then fill slots from maxCapturedId + 1 onwards, in the order they were queued:
         * conflicts and unresolved states during reading, unnamed states last. Example: recorded
         * ids up to 9, two conflicts and three unnamed states give trailing ids 10 to 14.
         */
        TrailingSlotArray rebuild(int oldSize) {
            int trailingStart = maxCapturedId + 1;
            // The capacity covers the largest of the exact range, the old list and the trailing
            // start, plus one slot per trailing state, so the appends fit without growing.
            int initialCapacity = Math.max(Math.max(exactSlots.length, oldSize), trailingStart)
                    + trailingStates.size();
            TrailingSlotArray rebuilt = new TrailingSlotArray(initialCapacity, trailingStart);
            for (int i = 0; i < exactSlots.length; i++) {
                BlockState state = exactSlots[i];
                if (state != null) rebuilt.tryPlaceAt(i, state);
            }
            for (BlockState state : trailingStates) {
                rebuilt.appendTrailing(state);
            }
            return rebuilt;
        }

        /**
         * Grows to at least double plus one, so repeated small increases do not copy each time;
         * for example, a length of 5 asked for 6 becomes 11.
         */
        private void ensureExactCapacity(int required) {
            if (required <= exactSlots.length) return;
            BlockState[] next = new BlockState[Math.max(required, exactSlots.length * 2 + 1)];
            System.arraycopy(exactSlots, 0, next, 0, exactSlots.length);
            exactSlots = next;
        }

        int maxCapturedId() { return maxCapturedId; }

        int placed() { return placed; }

        int conflicts() { return conflicts; }

        int unresolved() { return unresolved; }

        int unmappedCount() { return unmappedCount; }
    }

    /**
     * Map-based twin of the stream restore, used by restorePristine. It takes every current state,
     * looks up its toString key in capturedIds and rebuilds IdMapper's fields the same way.
     * capturedIds must return -1 for missing keys, as maps from captureBlockStateMap do; with a
     * default of 0, every unknown state would be sent to id 0. Returns the count placed, or 0 if
     * anything throws.
     */
    private static int applyBlockStateRestore(Object2IntOpenHashMap<String> capturedIds) {
        try {
            IdMapper<BlockState> idMapper = Block.BLOCK_STATE_REGISTRY;
            Field tToIdField = IdMapper.class.getDeclaredField("tToId");
            Field idToTField = IdMapper.class.getDeclaredField("idToT");
            Field nextIdField = IdMapper.class.getDeclaredField("nextId");
            tToIdField.setAccessible(true);
            idToTField.setAccessible(true);
            nextIdField.setAccessible(true);

            @SuppressWarnings("unchecked")
            Reference2IntMap<BlockState> tToId = (Reference2IntMap<BlockState>) tToIdField.get(idMapper);
            @SuppressWarnings("unchecked")
            List<BlockState> idToT = (List<BlockState>) idToTField.get(idMapper);

            int oldSize = idToT.size();

            // step 1: snapshot old idToT. Collect non-null states + their toString keys.
            //   We read idToT here (not tToId) because idToT is the canonical id->state map.
            BlockState[] oldStates = new BlockState[oldSize];
            // oldStates and oldKeys are packed: index k holds the k-th non-null state, not the
            // state at id k, and only the first oldCount entries are used.
            String[] oldKeys = new String[oldSize];
            int oldCount = 0;
            for (int i = 0; i < oldSize; i++) {
                BlockState s = idToT.get(i);
                if (s != null) {
                    oldStates[oldCount] = s;
                    oldKeys[oldCount] = s.toString(); // call once, cache result
                    oldCount++;
                }
            }

            // step 2: find max captured id and count unmapped local states.
            //   States are relocated by their toString key, not by their old id.
            int maxCapturedId = -1;
            // As in the stream restore, the highest id is taken over the whole map, including keys
            // with no local state, so trailing ids never reuse a recorded id.
            for (int id : capturedIds.values()) {
                if (id > maxCapturedId) maxCapturedId = id;
            }
            int unmappedCount = 0;
            for (int i = 0; i < oldCount; i++) {
                if (!capturedIds.containsKey(oldKeys[i])) unmappedCount++;
            }
            // Example: recorded ids up to 99, an old list of 120 and 5 unknown states give a
            // capacity of 125 and a trailing start of 100.
            int initialCapacity = Math.max(maxCapturedId + 1, oldSize) + unmappedCount;
            TrailingSlotArray rebuilt = new TrailingSlotArray(initialCapacity, maxCapturedId + 1);

            // step 3: place every old state at its captured id (by BlockState key, not old id).
            //   States without a captured id are counted as unresolved here.
            int placed = 0, conflicts = 0, unresolved = 0;
            for (int i = 0; i < oldCount; i++) {
                BlockState state = oldStates[i];
                // With the -1 default, a missing key reads as -1, so this branch counts the same
                // states step 4 appends. They are skipped here so that conflicts land in the
                // trailing region ahead of them.
                int captured = capturedIds.getInt(oldKeys[i]);
                if (captured < 0) {
                    unresolved++;
                    continue;
                }
                // Exact ids lie below the trailing start, so a clash here can only be with another
                // exact placement, never with a trailing append.
                if (rebuilt.tryPlaceAt(captured, state)) {
                    placed++;
                } else {
                    // two states want same captured id. Append to a trailing slot.
                    conflicts++;
                    rebuilt.appendTrailing(state);
                }
            }

            // step 4: append unmapped old states after the captured id range.
            for (int i = 0; i < oldCount; i++) {
                BlockState state = oldStates[i];
                if (!capturedIds.containsKey(oldKeys[i])) {
                    rebuilt.appendTrailing(state);
                }
            }

            int newSize = rebuilt.size();

            // Step 5: rewrite all three IdMapper fields from the rebuilt array.
            tToId.clear();
            idToT.clear();
            // This is the same rewrite as the stream restore: holes stay null in the list and get
            // no reverse entry.
            for (int i = 0; i < newSize; i++) {
                BlockState state = rebuilt.get(i);
                if (state != null) tToId.put(state, i);
                idToT.add(state);
            }
            // The counter is moved past the rebuilt range, as in the stream restore.
            nextIdField.setInt(idMapper, newSize);

            LOGGER.info("applyBlockStateRestore: placed={} unmapped(appended)={} conflicts={} oldSize={} newSize={} maxCapturedId={}",
                    placed, unmappedCount, conflicts, oldSize, newSize, maxCapturedId);

            verifyBlockStateIntegrity(tToId, idToT, conflicts, unresolved);

            return placed;
        } catch (Throwable t) {
            LOGGER.error("applyBlockStateRestore failed (registry left untouched if failure was early)", t);
            return 0;
        }
    }

    /**
     * Growable id -> BlockState array. States are placed at exact ids; leftovers are appended
     * into the first free slots from the trailing start onwards.
     */
    private static final class TrailingSlotArray {
        private BlockState[] slots;
        /**
         * Next candidate trailing slot; it only moves forward and skips slots already taken by
         * exact placements.
         */
        private int appendCursor;
        /**
         * One past the highest slot written by either placement method.
         */
        private int highWaterMark;

        TrailingSlotArray(int initialCapacity, int trailingStart) {
            // The array is at least trailingStart long, so the cursor starts inside it.
            this.slots = new BlockState[Math.max(initialCapacity, trailingStart)];
            this.appendCursor = trailingStart;
            this.highWaterMark = 0;
        }

        /**
         * Grows the array if needed and refuses a slot that is already filled, leaving the caller
         * to put the state elsewhere.
         */
        boolean tryPlaceAt(int id, BlockState state) {
            ensureCapacity(id + 1);
            if (slots[id] != null) return false;
            slots[id] = state;
            highWaterMark = Math.max(highWaterMark, id + 1);
            return true;
        }

        /**
         * Skips occupied slots from the cursor and grows the array when the cursor runs off the
         * end. Example: with trailing start 5 and slot 5 taken by an exact placement, the first
         * appended state goes to 6.
         */
        void appendTrailing(BlockState state) {
            while (appendCursor < slots.length && slots[appendCursor] != null) {
                appendCursor++;
            }
            ensureCapacity(appendCursor + 1);
            slots[appendCursor] = state;
            highWaterMark = Math.max(highWaterMark, appendCursor + 1);
            appendCursor++;
        }

        BlockState get(int id) {
            return slots[id];
        }

        /**
         * Never less than the trailing start, even when nothing was appended, so the rebuilt list
         * covers every recorded id. For example, recorded ids up to 4 with only 0 and 2 placed
         * give size 5, with nulls at 1, 3 and 4.
         */
        int size() {
            return Math.max(appendCursor, highWaterMark);
        }

        /**
         * Grows to exactly the required length; callers presize the array, so this normally does
         * not run on each append.
         */
        private void ensureCapacity(int required) {
            if (required <= slots.length) return;
            BlockState[] grown = new BlockState[required];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            slots = grown;
        }
    }

    /**
     * Cross-check tToId (BlockState->id) against idToT (id->BlockState).
     * If they disagree, byId and getId return different results and chunk decode will
     * read the wrong block state.
     */
    private static void verifyBlockStateIntegrity(Reference2IntMap<BlockState> tToId,
                                                  List<BlockState> idToT,
                                                  int conflicts,
                                                  int unresolved) {
        // Walks every id slot and checks that the reverse map sends each non-null state back to
        // the same id. It then compares the reverse map's size with the count of non-null slots,
        // which catches reverse entries left for states that are not in the list.
        int mismatch = 0;
        int reverseEntries = 0;
        int nullSlots = 0;
        int n = idToT.size();
        for (int id = 0; id < n; id++) {
            BlockState s = idToT.get(id);
            if (s == null) {
                nullSlots++;
                continue;
            }
            reverseEntries++;
            // For a state the reverse map lacks, getInt gives the map's default, which counts as a
            // mismatch unless it happens to equal this id.
            int fwd = tToId.getInt(s);
            if (fwd != id) {
                // Only the first five mismatches are logged one by one; the total appears in the
                // summary line.
                if (mismatch < 5) {
                    LOGGER.error("INTEGRITY MISMATCH: idToT.get({})={} but tToId.getInt(state)={}. " +
                            "byId() and getId(state) will disagree.", id, s, fwd);
                }
                mismatch++;
            }
        }
        if (mismatch == 0 && tToId.size() == reverseEntries) {
            LOGGER.info("applyBlockStateRestore integrity OK: {} valid entries, {} null slots, reverse-map consistent",
                    reverseEntries, nullSlots);
        } else {
            LOGGER.error("applyBlockStateRestore INTEGRITY FAILED: reverseMismatches={} reverseMappings={} expected={} nullSlots={} — registry mutation corrupted internal state",
                    mismatch, tToId.size(), reverseEntries, nullSlots);
        }
        if (conflicts > 0) {
            LOGGER.error("applyBlockStateRestore: {} conflicts (two BlockStates wanted the same captured id); conflicting states were appended to trailing slots", conflicts);
        }
        if (unresolved > 0) {
            LOGGER.warn("applyBlockStateRestore: {} local states had no captured id and were appended", unresolved);
        }
    }

    /**
     * Reorganize a built-in {@link MappedRegistry} so each entry sits at its captured (recording) id,
     * the counterpart to {@link #applyBlockStateRestore}.
     *
     * <p>Each registered entry is placed at its captured id; entries whose slot is already claimed
     * (or that have no captured id) are appended after {@code max(captured ids)}, like
     * {@link TrailingSlotArray#appendTrailing} for block states. Holes left in the id space are
     * filled with a placeholder holder in {@code byId}.
     *
     * <p>Rebuilds {@code byId}/{@code toId}; the {@code frozen} flag is restored afterwards.
     */
    static void remapBuiltInRegistry(MappedRegistry<?> registry, Map<Identifier,Integer> captured, String name) {
        try {
            // byLocation supplies the entries to place and is left as is. byId is the id-indexed
            // holder list and toId the value-to-id map; both are cleared and refilled.
            Field byLocF = MappedRegistry.class.getDeclaredField("byLocation");
            Field byIdF = MappedRegistry.class.getDeclaredField("byId");
            Field toIdF = MappedRegistry.class.getDeclaredField("toId");
            Field frozenF = MappedRegistry.class.getDeclaredField("frozen");
            byLocF.setAccessible(true); byIdF.setAccessible(true); toIdF.setAccessible(true); frozenF.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Identifier, Holder.Reference<?>> byLocation = (Map<Identifier, Holder.Reference<?>>) byLocF.get(registry);
            @SuppressWarnings("unchecked") ObjectList<Holder.Reference<?>> byId = (ObjectList<Holder.Reference<?>>) byIdF.get(registry);
            @SuppressWarnings("unchecked") Reference2IntMap<Object> toId = (Reference2IntMap<Object>) toIdF.get(registry);
            // The old frozen state is put back in the finally below, whatever happens in between.
            boolean wasFrozen = frozenF.getBoolean(registry);
            frozenF.setBoolean(registry, false);   // allow clear()/add() rebuild

            try {
                int maxCaptured = -1;
                // The trailing start and the capacity come from the highest captured id plus the
                // number of local entries with no usable captured id. Example: captured {a:0, b:2}
                // with local a, b and c gives maxCaptured 2, one unmapped entry and 4 slots.
                for (int id : captured.values()) if (id > maxCaptured) maxCaptured = id;
                int unmapped = 0;
                for (Identifier key : byLocation.keySet()) {
                    Integer id = captured.get(key);
                    if (id == null || id < 0) unmapped++;
                }
                int capacity = maxCaptured + 1 + unmapped;
                Holder.Reference<?>[] slots = new Holder.Reference[capacity];

                // relocated counts placed entries whose captured id differs from their current id.
                int placed = 0, trailer = 0, relocated = 0;
                int cursor = maxCaptured + 1;
                for (Map.Entry<Identifier, Holder.Reference<?>> e : byLocation.entrySet()) {
                    Identifier key = e.getKey();
                    Holder.Reference<?> holder = e.getValue();
                    Integer cid = captured.get(key);
                    // An entry takes its captured id only if that id is non-negative, inside the
                    // array and still free; otherwise it goes to the next free slot after
                    // maxCaptured. In the example, a goes to 0, b to 2 and c to 3.
                    if (cid != null && cid >= 0 && cid < slots.length && slots[cid] == null) {
                        slots[cid] = holder;
                        placed++;
                        // toId still holds the ids from before the remap here, since it is cleared
                        // only after placement.
                        if (toId.getInt(holder.value()) != cid) relocated++;
                    } else {
                        while (cursor < slots.length && slots[cursor] != null) cursor++;
                        if (cursor < slots.length) slots[cursor++] = holder;
                        trailer++;
                    }
                }
                // Holes in the id space get the first bound holder in byId so the registry stays iterable;
                // toId keeps only the real placements.
                Holder.Reference<?> filler = null;
                // Only a bound holder has a value, so the filler is the first bound holder in id
                // order. If none is bound, holes get null and are not counted.
                for (Holder.Reference<?> h : slots) {
                    if (h != null && h.isBound()) { filler = h; break; }
                }
                int densified = 0;
                byId.clear();
                // byId stays dense with one entry per id; in the example slot 1 gets holder a,
                // which makes densified 1.
                for (Holder.Reference<?> h : slots) {
                    if (h != null) {
                        byId.add(h);
                    } else {
                        byId.add(filler);
                        if (filler != null) densified++;
                    }
                }
                toId.clear();
                // toId is filled only from real placements, so the filler keeps its own id and
                // unbound holders get no entry; in the example toId ends as a=0, b=2, c=3.
                for (int id = 0; id < slots.length; id++) {
                    Holder.Reference<?> h = slots[id];
                    if (h != null && h.isBound()) toId.put(h.value(), id);
                }
                LOGGER.info("remapBuiltInRegistry({}): captured={} placed={} appended={} holesFilled={} oldSize={} newSize={}",
                        name, captured.size(), placed, trailer, densified, byLocation.size(), slots.length);
                // Record this registry's parity result.
                RegistryParityReport.add(new RegistryParityReport.Row(name, captured.size(), placed, relocated, densified, trailer));

                if (densified > 0) {
                    LOGGER.warn("remapBuiltInRegistry({}): filled {} id hole(s) with a placeholder so the registry stays "
                            + "iterable. The recorded id-space is sparser than the local registry (replay from a "
                            + "different mod set / order). byId(holeId) returns the placeholder; decode of the recorded "
                            + "ids is unaffected.", name, densified);
                }
            } finally {
                // Runs even if the rebuild throws, so the registry is not left unfrozen.
                frozenF.setBoolean(registry, wasFrozen);
            }
        } catch (Throwable t) {
            // Any failure, including a missing private field, is logged and swallowed, so the
            // caller can still remap the next registry.
            LOGGER.error("remapBuiltInRegistry({}) failed", name, t);
        }
    }
}

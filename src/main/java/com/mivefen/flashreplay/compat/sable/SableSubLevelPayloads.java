/*
 * Builds, encodes and recognises the raw custom payloads that describe Sable sub-levels.
 * captureClientSnapshotPayloads reads the client level's sub-levels through reflection, so Sable
 * classes are touched only when present, and serialises each one into byte arrays that start with
 * a Sable identifier. encode and decode wrap a list of such arrays in a count-prefixed blob with
 * fixed limits. The id matchers classify raw bytes by their leading identifier without parsing the
 * body.
 */
package com.mivefen.flashreplay.compat.sable;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

final class SableSubLevelPayloads {
    static final String STORE_KEY = "sable:sublevels";
    static final int SCHEMA_VERSION = 1;

    private static final String CONTAINER_CLASS = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
    /**
     * Upper bound on entries in one blob: encode drops any extras and decode rejects a larger
     * count.
     */
    private static final int MAX_PAYLOADS = 4096;
    private static final int MAX_RAW_PAYLOAD_BYTES = 2 * 1024 * 1024;

    private static final Identifier START_TRACKING = Identifier.fromNamespaceAndPath("sable", "start_tracking_sub_level");
    private static final Identifier FINALIZE = Identifier.fromNamespaceAndPath("sable", "finalize_sub_level");
    private static final Identifier SNAPSHOT_INFO = Identifier.fromNamespaceAndPath("sable", "snapshot_info_packet");
    private static final Identifier SNAPSHOT = Identifier.fromNamespaceAndPath("sable", "snapshot_packet");

    private SableSubLevelPayloads() {
    }

    /**
     * Loads the container class by name on every call, and a ClassNotFoundException means Sable is
     * absent.
     */
    static boolean isSableRuntimePresent() {
        try {
            Class.forName(CONTAINER_CLASS);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * The order of the result matters: one start-tracking payload per sub-level, then one finalize
     * payload per sub-level, then a single snapshot-info payload and a single snapshot payload.
     * With n usable sub-levels the list therefore holds 2n+2 entries. Any throwable from the whole
     * process is logged as a warning and produces an empty list.
     */
    static List<byte[]> captureClientSnapshotPayloads() {
        if (!isSableRuntimePresent()) {
            return List.of();
        }

        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return List.of();
            }

            ClientLevel level = minecraft.level;
            Object container = containerFor(level);
            if (container == null) {
                return List.of();
            }

            List<?> subLevels = allSubLevels(container);
            if (subLevels.isEmpty()) {
                return List.of();
            }

            // Game time is clamped into 1..Integer.MAX_VALUE so it fits the int tick fields
            // written below. For example, 0 becomes 1 and 3,000,000,000 becomes 2147483647.
            int gameTick = clampGameTick(level.getGameTime());
            List<SubLevelSnapshot> snapshots = new ArrayList<>();
            for (Object subLevel : subLevels) {
                // A sub-level that fails to capture returns null and is skipped, whereas a failure
                // during the payload writes below aborts the whole capture.
                SubLevelSnapshot snapshot = captureSubLevel(container, subLevel);
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }

            if (snapshots.isEmpty()) {
                return List.of();
            }

            List<byte[]> payloads = new ArrayList<>(snapshots.size() * 2 + 2);
            for (SubLevelSnapshot snapshot : snapshots) {
                payloads.add(startTrackingPayload(snapshot, gameTick));
            }
            for (SubLevelSnapshot snapshot : snapshots) {
                payloads.add(finalizePayload(snapshot.plotCoordinate()));
            }
            payloads.add(snapshotInfoPayload(gameTick));
            payloads.add(snapshotPayload(snapshots, gameTick));
            return payloads;
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn("[Flash Replay] Sable sub-level snapshot capture failed: {}", t.toString());
            return List.of();
        }
    }

    /**
     * Writes a VarInt count capped at MAX_PAYLOADS, then each entry as a length-prefixed byte
     * array, so with 5000 entries only the first 4096 are written. A null list encodes as count 0,
     * and a null entry becomes an empty array, which decode later drops.
     */
    static byte[] encode(List<byte[]> payloads) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            List<byte[]> safePayloads = payloads == null ? List.of() : payloads;
            int count = Math.min(safePayloads.size(), MAX_PAYLOADS);
            buf.writeVarInt(count);
            int written = 0;
            for (byte[] payload : safePayloads) {
                // The post-increment stops the loop once count entries are written, even when the
                // list is longer.
                if (written++ >= count) {
                    break;
                }
                buf.writeByteArray(payload == null ? new byte[0] : payload);
            }
            return ByteBufUtil.getBytes(buf, 0, buf.writerIndex(), false);
        } finally {
            buf.release();
        }
    }

    /**
     * Inverse of encode for valid input. A count outside 0..MAX_PAYLOADS throws
     * IllegalArgumentException, and each entry is read with MAX_RAW_PAYLOAD_BYTES as its length
     * limit. Zero-length entries are skipped, so the result can be shorter than count.
     */
    static List<byte[]> decode(RegistryFriendlyByteBuf data) {
        int count = data.readVarInt();
        if (count < 0 || count > MAX_PAYLOADS) {
            throw new IllegalArgumentException("Invalid Sable sub-level payload count: " + count);
        }

        List<byte[]> payloads = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] raw = data.readByteArray(MAX_RAW_PAYLOAD_BYTES);
            if (raw.length > 0) {
                payloads.add(raw);
            }
        }
        return payloads;
    }

    /**
     * Config-phase payloads are excluded even if their bytes start with a Sable id.
     */
    static boolean isSableSubLevelPayload(ReplayRawCustomPayload payload) {
        return payload != null && !payload.configPhase() && isSableSubLevelPayload(payload.packetBytes());
    }

    /**
     * Only the snapshot-info and snapshot ids count as live motion; the tracking and finalize ids
     * do not.
     */
    static boolean isLiveMotionPayload(Identifier payloadId) {
        return SNAPSHOT_INFO.equals(payloadId) || SNAPSHOT.equals(payloadId);
    }

    /**
     * Matches seven Sable ids by prefix only; the bytes after the identifier are not inspected.
     */
    static boolean isSableSubLevelPayload(byte[] bytes) {
        return startsWithPayloadId(bytes, START_TRACKING.toString())
                || startsWithPayloadId(bytes, FINALIZE.toString())
                || startsWithPayloadId(bytes, "sable:stop_tracking_sub_level")
                || startsWithPayloadId(bytes, "sable:change_bounds_sublevel")
                || startsWithPayloadId(bytes, "sable:change_sub_level_name")
                || startsWithPayloadId(bytes, SNAPSHOT_INFO.toString())
                || startsWithPayloadId(bytes, SNAPSHOT.toString());
    }

    /**
     * getContainer is looked up on the container class and invoked with a null receiver, so it
     * must be a public static method that takes a Level.
     */
    private static Object containerFor(ClientLevel level) throws ReflectiveOperationException {
        Class<?> containerClass = Class.forName(CONTAINER_CLASS);
        Method getContainer = containerClass.getMethod("getContainer", Level.class);
        return getContainer.invoke(null, level);
    }

    /**
     * Any result other than a List, including null, is treated as having no sub-levels.
     */
    private static List<?> allSubLevels(Object container) throws ReflectiveOperationException {
        Object result = invoke(container, "getAllSubLevels");
        if (result instanceof List<?> list) {
            return list;
        }
        return List.of();
    }

    /**
     * Returns null for a null or removed sub-level, a null UUID, a missing pose, last pose or
     * bounding box, or any exception, which is logged at debug level.
     */
    private static SubLevelSnapshot captureSubLevel(Object container, Object subLevel) {
        try {
            if (subLevel == null || Boolean.TRUE.equals(invoke(subLevel, "isRemoved"))) {
                return null;
            }

            Object plot = invoke(subLevel, "getPlot");
            ChunkPos plotPos = (ChunkPos) field(plot, "plotPos");
            Object origin = invoke(container, "getOrigin");
            // Plot coordinates are made relative to the container origin, with the origin's y
            // property subtracted from the plot's z. For example, plot (10, 7) with origin x 8 and
            // y 4 gives local (2, 3), which ChunkPos.asLong packs into one long.
            int localX = plotPos.x - intProperty(origin, "x");
            int localZ = plotPos.z - intProperty(origin, "y");
            long plotCoordinate = ChunkPos.asLong(localX, localZ);

            UUID uuid = (UUID) invoke(subLevel, "getUniqueId");
            if (uuid == null) {
                return null;
            }

            Object lastPose = invoke(subLevel, "lastPose");
            Object pose = invoke(subLevel, "logicalPose");
            Object bounds = invoke(plot, "getBoundingBox");
            String name = (String) invoke(subLevel, "getName");

            if (lastPose == null || pose == null || bounds == null) {
                return null;
            }

            return new SubLevelSnapshot(plotCoordinate, uuid, lastPose, pose, bounds, name);
        } catch (Throwable t) {
            FlashReplay.LOGGER.debug("[Flash Replay] Skipping malformed Sable sub-level snapshot: {}", t.toString());
            return null;
        }
    }

    /**
     * After the identifier comes the plot coordinate, then the UUID, the last pose, the current
     * pose and the bounds. Next is a name-present flag, followed by the name only when present,
     * and finally the game tick.
     */
    private static byte[] startTrackingPayload(SubLevelSnapshot snapshot, int gameTick) {
        return payload(START_TRACKING, buf -> {
            buf.writeLong(snapshot.plotCoordinate());
            buf.writeUUID(snapshot.uuid());
            writePose(buf, snapshot.lastPose());
            writePose(buf, snapshot.pose());
            writeBounds(buf, snapshot.bounds());
            buf.writeBoolean(snapshot.name() != null);
            if (snapshot.name() != null) {
                buf.writeUtf(snapshot.name());
            }
            buf.writeInt(gameTick);
        });
    }

    private static byte[] finalizePayload(long plotCoordinate) {
        return payload(FINALIZE, buf -> buf.writeLong(plotCoordinate));
    }

    private static byte[] snapshotInfoPayload(int gameTick) {
        return payload(SNAPSHOT_INFO, buf -> {
            buf.writeInt(50);
            buf.writeInt(gameTick);
            buf.writeBoolean(false);
        });
    }

    /**
     * After the tick and a VarInt count, writes for each sub-level its plot coordinate, its
     * current pose and two all-zero float triples.
     */
    private static byte[] snapshotPayload(List<SubLevelSnapshot> snapshots, int gameTick) {
        return payload(SNAPSHOT, buf -> {
            buf.writeInt(gameTick);
            buf.writeVarInt(snapshots.size());
            for (SubLevelSnapshot snapshot : snapshots) {
                buf.writeLong(snapshot.plotCoordinate());
                writePose(buf, snapshot.pose());
                writeZeroVector3f(buf);
                writeZeroVector3f(buf);
            }
        });
    }

    /**
     * Every payload begins with the identifier written by writeIdentifier, which is the prefix
     * that startsWithPayloadId later matches. The buffer is released in finally even if the writer
     * throws.
     */
    private static byte[] payload(Identifier id, PayloadWriter writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeIdentifier(id);
            writer.write(buf);
            return ByteBufUtil.getBytes(buf, 0, buf.writerIndex(), false);
        } finally {
            buf.release();
        }
    }

    /**
     * A pose takes 64 bytes: position and rotation point as three doubles each, and orientation as
     * four floats.
     */
    private static void writePose(FriendlyByteBuf buf, Object pose) {
        writeVector3d(buf, invokeUnchecked(pose, "position"));
        writeQuaterniond(buf, invokeUnchecked(pose, "orientation"));
        writeVector3d(buf, invokeUnchecked(pose, "rotationPoint"));
    }

    private static void writeVector3d(FriendlyByteBuf buf, Object vector) {
        buf.writeDouble(doubleProperty(vector, "x"));
        buf.writeDouble(doubleProperty(vector, "y"));
        buf.writeDouble(doubleProperty(vector, "z"));
    }

    /**
     * Quaternion components are read as doubles and narrowed to float, so any precision beyond
     * float is lost.
     */
    private static void writeQuaterniond(FriendlyByteBuf buf, Object quaternion) {
        buf.writeFloat((float) doubleProperty(quaternion, "x"));
        buf.writeFloat((float) doubleProperty(quaternion, "y"));
        buf.writeFloat((float) doubleProperty(quaternion, "z"));
        buf.writeFloat((float) doubleProperty(quaternion, "w"));
    }

    private static void writeBounds(FriendlyByteBuf buf, Object bounds) {
        buf.writeInt(intProperty(bounds, "minX"));
        buf.writeInt(intProperty(bounds, "minY"));
        buf.writeInt(intProperty(bounds, "minZ"));
        buf.writeInt(intProperty(bounds, "maxX"));
        buf.writeInt(intProperty(bounds, "maxY"));
        buf.writeInt(intProperty(bounds, "maxZ"));
    }

    private static void writeZeroVector3f(FriendlyByteBuf buf) {
        buf.writeFloat(0f);
        buf.writeFloat(0f);
        buf.writeFloat(0f);
    }

    /**
     * Finds only public methods, looked up on the runtime class of target, and a null target
     * throws NullPointerException.
     */
    private static Object invoke(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }

    /**
     * Wraps reflective failures in IllegalStateException so it can be used inside the
     * PayloadWriter lambdas, which cannot throw checked exceptions.
     */
    private static Object invokeUnchecked(Object target, String methodName) {
        try {
            return invoke(target, methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = target.getClass().getField(fieldName);
        return field.get(target);
    }

    /**
     * Tries a public no-argument method with the given name first and then a public field. If
     * neither exists it throws IllegalStateException, and a non-numeric value throws
     * ClassCastException.
     */
    private static int intProperty(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            return ((Number) method.invoke(target)).intValue();
        } catch (ReflectiveOperationException ignored) {
            try {
                Field field = target.getClass().getField(name);
                return ((Number) field.get(target)).intValue();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Uses the same lookup order as intProperty but returns the value as a double.
     */
    private static double doubleProperty(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            return ((Number) method.invoke(target)).doubleValue();
        } catch (ReflectiveOperationException ignored) {
            try {
                Field field = target.getClass().getField(name);
                return ((Number) field.get(target)).doubleValue();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int clampGameTick(long gameTime) {
        if (gameTime < 1L) {
            return 1;
        }
        if (gameTime > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) gameTime;
    }

    /**
     * Checks that bytes begin with the VarInt length of the UTF-8 id followed by the id bytes, the
     * layout that writeIdentifier produces. For sable:finalize_sub_level, which is 24 bytes long,
     * the first byte must be 24 and the next 24 bytes must equal the id.
     */
    private static boolean startsWithPayloadId(byte[] bytes, String id) {
        if (bytes == null) {
            return false;
        }

        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        int varIntSize = varIntSize(idBytes.length);
        if (bytes.length < varIntSize + idBytes.length) {
            return false;
        }

        int value = idBytes.length;
        // Rebuilds each VarInt byte on the fly from the low seven bits, setting the high bit while
        // more bits remain.
        for (int i = 0; i < varIntSize; i++) {
            byte expected = (byte) (value & 0x7F);
            value >>>= 7;
            if (value != 0) {
                expected |= (byte) 0x80;
            }
            if (bytes[i] != expected) {
                return false;
            }
        }

        for (int i = 0; i < idBytes.length; i++) {
            if (bytes[varIntSize + i] != idBytes[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts seven-bit groups, so values 0 to 127 take one byte and 128 takes two.
     */
    private static int varIntSize(int value) {
        int size = 1;
        while ((value & 0xFFFFFF80) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    private record SubLevelSnapshot(long plotCoordinate, UUID uuid, Object lastPose, Object pose,
                                    Object bounds, String name) {
    }

    @FunctionalInterface
    private interface PayloadWriter {
        void write(FriendlyByteBuf buf);
    }
}

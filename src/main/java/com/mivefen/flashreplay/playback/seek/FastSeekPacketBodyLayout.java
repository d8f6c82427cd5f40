/*
 * Locates which field of a recorded packet body a byte offset falls in, and rewrites some packet
 * bodies and entity data values into a form that does not depend on entry order. The describe
 * methods wrap the body in a FriendlyByteBuf and walk its fields in wire order. For each field
 * they note the reader index before and after the read, and return the first field whose half-open
 * range holds the mismatch offset, formatted by range(). Decode failures become a
 * "layoutDecode=failed" string, and the buffer is released in finally. The canonicalize methods
 * parse the same layouts, sort repeated entries and re-encode them, returning a copy of the input
 * if parsing throws.
 */
package com.mivefen.flashreplay.playback.seek;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;

/**
 * Holds only static methods; all state lives in the local buffers of each call, so calls do not
 * affect one another.
 */
@SuppressWarnings({"PMD.AvoidReassigningParameters", "PMD.AvoidThrowingRawExceptionTypes", "PMD.CyclomaticComplexity", "PMD.LawOfDemeter", "PMD.NPathComplexity"})
public final class FastSeekPacketBodyLayout {
    // Private so the class is never instantiated.
    private FastSeekPacketBodyLayout() {
    }

    // Returns a "field=... relativeOffset=... range=a..b" string naming the chunk packet field
    // that covers mismatchOffset. It walks packet id, chunk x and z, heightmap NBT, chunk data
    // length and bytes, block entities and light data in that order, and if no field covers the
    // offset, trailing() reports leftover bytes or an offset outside the packet.
    public static String describeLevelChunkWithLight(byte[] body, int mismatchOffset) {
        // Wraps the caller's array rather than copying it, so reader indices equal offsets into
        // body.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        try {
            String diagnostic = readPacketId(buffer, mismatchOffset);
            if (diagnostic != null) {
                return diagnostic;
            }

            // Each helper returns null when the offset lies outside its field, so a non-null
            // result stops the walk at the first covering field.
            diagnostic = readInt(buffer, mismatchOffset, "chunk.x");
            if (diagnostic != null) {
                return diagnostic;
            }
            diagnostic = readInt(buffer, mismatchOffset, "chunk.z");
            if (diagnostic != null) {
                return diagnostic;
            }

            // readNbt is called only to advance past the heightmaps compound; its value is not
            // needed, only the byte span it occupied.
            int start = buffer.readerIndex();
            buffer.readNbt();
            int end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("chunkData.heightmaps", mismatchOffset, start, end);
            }

            start = buffer.readerIndex();
            // The length prefix is read first because the section that follows has no other end
            // marker; a negative or too-large length throws and is reported by the catch below.
            int dataLength = buffer.readVarInt();
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("chunkData.length", mismatchOffset, start, end) + " chunkDataLength=" + dataLength;
            }

            start = buffer.readerIndex();
            skip(buffer, dataLength);
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("chunkData.buffer", mismatchOffset, start, end) + " chunkDataLength=" + dataLength;
            }

            diagnostic = readBlockEntities(buffer, mismatchOffset);
            if (diagnostic != null) {
                return diagnostic;
            }

            diagnostic = readLightData(buffer, mismatchOffset);
            if (diagnostic != null) {
                return diagnostic;
            }

            // Reached only when every field parsed and none covered the offset.
            return trailing(buffer, mismatchOffset);
        } catch (Throwable exception) {
            return "layoutDecode=failed reason=" + exception.getClass().getSimpleName()
                    + " readerIndex=" + buffer.readerIndex();
        } finally {
            // The wrapper buffer is released on every path, including the early returns inside the
            // try.
            buffer.release();
        }
    }

    // Performs the same walk for an update-tags packet: a registry count, then per registry an
    // identifier, a tag count and that registry's tags. The registry index and identifier are
    // added to the message so the failing entry can be found.
    public static String describeUpdateTags(byte[] body, int mismatchOffset) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        try {
            String diagnostic = readPacketId(buffer, mismatchOffset);
            if (diagnostic != null) {
                return diagnostic;
            }

            int start = buffer.readerIndex();
            int registryCount = buffer.readVarInt();
            int end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("registryCount", mismatchOffset, start, end) + " registryCount=" + registryCount;
            }

            // The loop follows the decoded count; a count larger than the body holds ends with a
            // read past the end, which the catch turns into a failed-decode message.
            for (int registryIndex = 0; registryIndex < registryCount; registryIndex++) {
                start = buffer.readerIndex();
                Identifier registry = buffer.readIdentifier();
                end = buffer.readerIndex();
                if (contains(mismatchOffset, start, end)) {
                    return range("registry", mismatchOffset, start, end)
                            + " registryIndex=" + registryIndex + " registry=" + registry;
                }

                start = buffer.readerIndex();
                int tagCount = buffer.readVarInt();
                end = buffer.readerIndex();
                if (contains(mismatchOffset, start, end)) {
                    return range("tagCount", mismatchOffset, start, end)
                            + " registryIndex=" + registryIndex + " registry=" + registry
                            + " tagCount=" + tagCount;
                }

                diagnostic = readTagsForRegistry(buffer, mismatchOffset, registryIndex, registry, tagCount);
                if (diagnostic != null) {
                    return diagnostic;
                }
            }

            return trailing(buffer, mismatchOffset);
        } catch (Throwable exception) {
            return "layoutDecode=failed reason=" + exception.getClass().getSimpleName()
                    + " readerIndex=" + buffer.readerIndex();
        } finally {
            buffer.release();
        }
    }

    // Produces a byte form of an update-tags body that ignores ordering. Value ids inside each tag
    // are sorted numerically, and tags and registries are each sorted by their identifier string;
    // everything is then written back in the same wire layout. Two bodies holding the same tags in
    // different orders therefore give equal arrays. Example: values [7,3,5] are written as
    // [3,5,7].
    public static byte[] canonicalizeUpdateTags(byte[] body) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        // The capacity is only a starting size; the heap buffer grows if more is written.
        FriendlyByteBuf output = new FriendlyByteBuf(Unpooled.buffer(body.length));
        try {
            // The packet id is carried over unchanged in front of the sorted content.
            int packetId = buffer.readVarInt();
            int registryCount = buffer.readVarInt();
            List<TagRegistryPayload> registries = new ArrayList<>(registryCount);
            for (int registryIndex = 0; registryIndex < registryCount; registryIndex++) {
                Identifier registry = buffer.readIdentifier();
                int tagCount = buffer.readVarInt();
                List<TagPayload> tags = new ArrayList<>(tagCount);
                for (int tagIndex = 0; tagIndex < tagCount; tagIndex++) {
                    Identifier tag = buffer.readIdentifier();
                    int valueCount = buffer.readVarInt();
                    List<Integer> values = new ArrayList<>(valueCount);
                    for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
                        values.add(buffer.readVarInt());
                    }
                    values.sort(Integer::compareTo);
                    tags.add(new TagPayload(tag, values));
                }
                // Sorting by toString compares identifiers as text, so "a:b" comes before "a:c"
                // whatever order they arrived in.
                tags.sort(Comparator.comparing(payload -> payload.tag().toString()));
                registries.add(new TagRegistryPayload(registry, tags));
            }
            registries.sort(Comparator.comparing(payload -> payload.registry().toString()));

            output.writeVarInt(packetId);
            output.writeVarInt(registries.size());
            for (TagRegistryPayload registry : registries) {
                output.writeIdentifier(registry.registry());
                output.writeVarInt(registry.tags().size());
                for (TagPayload tag : registry.tags()) {
                    output.writeIdentifier(tag.tag());
                    output.writeVarInt(tag.values().size());
                    for (Integer value : tag.values()) {
                        output.writeVarInt(value);
                    }
                }
            }
            // The bytes are copied out before the finally block releases output.
            return copyWrittenBytes(output);
        } catch (Throwable exception) {
            // On any parse failure the caller still gets a new array with the original content,
            // not the same instance.
            return body.clone();
        } finally {
            output.release();
            buffer.release();
        }
    }

    // Rebuilds a chunk-with-light body so that block entity order and light data do not affect the
    // result. Heightmaps and chunk section bytes are copied verbatim, block entities are sorted by
    // BlockEntityPayload.ORDER, and the light section is replaced by the output of
    // writeCanonicalLightData.
    public static byte[] canonicalizeLevelChunkWithLight(byte[] body) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        FriendlyByteBuf output = new FriendlyByteBuf(Unpooled.buffer(body.length));
        try {
            int packetId = buffer.readVarInt();
            int x = buffer.readInt();
            int z = buffer.readInt();

            int start = buffer.readerIndex();
            buffer.readNbt();
            // The heightmap bytes are sliced straight from body using the reader indices before
            // and after readNbt, so the NBT is never re-encoded.
            byte[] heightmaps = Arrays.copyOfRange(body, start, buffer.readerIndex());

            // chunkData excludes the length prefix; the prefix is rewritten from chunkData.length,
            // which equals dataLength once the skip has succeeded.
            int dataLength = buffer.readVarInt();
            start = buffer.readerIndex();
            skip(buffer, dataLength);
            byte[] chunkData = Arrays.copyOfRange(body, start, buffer.readerIndex());

            int blockEntityCount = buffer.readVarInt();
            List<BlockEntityPayload> blockEntities = new ArrayList<>(blockEntityCount);
            for (int index = 0; index < blockEntityCount; index++) {
                // Masking keeps the byte unsigned, so sorting places 0x80..0xFF after 0x00..0x7F;
                // writeByte later writes back the same low 8 bits.
                int packedXZ = buffer.readByte() & 0xff;
                // y is read sign-extended; writeShort later stores its low 16 bits, restoring the
                // original two bytes.
                int y = buffer.readShort();
                int typeId = buffer.readVarInt();
                start = buffer.readerIndex();
                buffer.readNbt();
                // Each block entity's NBT is kept as raw bytes and is compared by compareBytes
                // only when position and type tie.
                byte[] tagBytes = Arrays.copyOfRange(body, start, buffer.readerIndex());
                blockEntities.add(new BlockEntityPayload(packedXZ, y, typeId, tagBytes));
            }
            // This sort is what makes bodies holding the same block entities in a different order
            // canonicalize to the same bytes.
            blockEntities.sort(BlockEntityPayload.ORDER);

            // Light data is only consumed here; the output carries empty light data instead.
            readLightData(buffer, -1);

            // Output is written only after the whole input has parsed, including the light section
            // consumed above with offset -1. No range can contain that offset because ranges start
            // at 0, so that call only advances the reader or throws.
            output.writeVarInt(packetId);
            output.writeInt(x);
            output.writeInt(z);
            output.writeBytes(heightmaps);
            output.writeVarInt(chunkData.length);
            output.writeBytes(chunkData);
            output.writeVarInt(blockEntities.size());
            for (BlockEntityPayload blockEntity : blockEntities) {
                output.writeByte(blockEntity.packedXZ());
                output.writeShort(blockEntity.y());
                output.writeVarInt(blockEntity.typeId());
                output.writeBytes(blockEntity.tagBytes());
            }
            writeCanonicalLightData(output);
            return copyWrittenBytes(output);
        } catch (Throwable exception) {
            return body.clone();
        } finally {
            output.release();
            buffer.release();
        }
    }

    // Builds a one-line summary of an entity data packet: the item count, the item ids in list
    // order, and "id:Type=value" for each item with each value cut to 512 characters. Example: two
    // items with ids 0 and 8 give itemIds=[0,8].
    public static String describeSetEntityDataPacket(int entityId, List<SynchedEntityData.DataValue<?>> packedItems) {
        String itemIds = packedItems.stream()
                .map(item -> Integer.toString(item.id()))
                .collect(Collectors.joining(",", "[", "]"));
        String itemDetails = packedItems.stream()
                .map(FastSeekPacketBodyLayout::describeEntityDataItem)
                .collect(Collectors.joining(",", "[", "]"));
        return "ClientboundSetEntityDataPacket[id=" + entityId
                + ",items=" + packedItems.size()
                + ",itemIds=" + itemIds
                + ",itemDetails=" + itemDetails + "]";
    }

    // Adds the mismatch location to the summary by dropping its closing bracket and appending the
    // mismatch text before a new one, so the result stays a single bracketed descriptor. With no
    // located mismatch, the plain summary is returned.
    public static String describeSetEntityDataPacket(
            int entityId,
            List<SynchedEntityData.DataValue<?>> packedItems,
            byte[] body,
            int mismatchOffset,
            Function<SynchedEntityData.DataValue<?>, byte[]> itemEncoder
    ) {
        String descriptor = describeSetEntityDataPacket(entityId, packedItems);
        String mismatch = describeSetEntityDataMismatch(packedItems, body, mismatchOffset, itemEncoder);
        if (mismatch.isEmpty()) {
            return descriptor;
        }
        return descriptor.substring(0, descriptor.length() - 1) + "," + mismatch + "]";
    }

    // Returns a new list of the same size and order. Each item whose value is an NBT tag carries a
    // key-sorted copy of that tag; all other items are the same instances as in the input.
    public static List<SynchedEntityData.DataValue<?>> canonicalizeSetEntityDataValues(
            List<SynchedEntityData.DataValue<?>> packedItems
    ) {
        List<SynchedEntityData.DataValue<?>> canonical = new ArrayList<>(packedItems.size());
        for (SynchedEntityData.DataValue<?> item : packedItems) {
            canonical.add(canonicalizeSetEntityDataValue(item));
        }
        return canonical;
    }

    private static <T> SynchedEntityData.DataValue<T> canonicalizeSetEntityDataValue(
            SynchedEntityData.DataValue<T> item
    ) {
        // The identity comparison works because canonicalizeEntityDataValue returns the very same
        // object for non-tag values and a newly built tree for tags.
        Object canonicalValue = canonicalizeEntityDataValue(item.value());
        if (canonicalValue == item.value()) {
            return item;
        }
        // The unchecked cast relies on canonicalizeNbt returning a tag of the same kind: a
        // CompoundTag for a CompoundTag, a ListTag for a ListTag, and a copy otherwise.
        @SuppressWarnings("unchecked")
        T typedValue = (T) canonicalValue;
        return new SynchedEntityData.DataValue<>(item.id(), item.serializer(), typedValue);
    }

    private static Object canonicalizeEntityDataValue(Object value) {
        if (value instanceof Tag tag) {
            return canonicalizeNbt(tag);
        }
        return value;
    }

    // Rebuilds compounds and lists recursively. Compound keys are visited in sorted order, so
    // children are put into the new compound in that order; list elements keep their positions;
    // any other tag is copied. The result therefore shares no container with the input.
    private static Tag canonicalizeNbt(Tag tag) {
        if (tag instanceof CompoundTag compoundTag) {
            CompoundTag canonical = new CompoundTag();
            compoundTag.keySet().stream()
                    .sorted()
                    .forEach(key -> {
                        Tag child = compoundTag.get(key);
                        // A key whose lookup returns null is left out rather than stored as a null
                        // child.
                        if (child != null) {
                            canonical.put(key, canonicalizeNbt(child));
                        }
                    });
            return canonical;
        }
        if (tag instanceof ListTag listTag) {
            ListTag canonical = new ListTag();
            for (int index = 0; index < listTag.size(); index++) {
                // Inserting at index appends, since index always equals the current size of
                // canonical.
                canonical.add(index, canonicalizeNbt(listTag.get(index)));
            }
            return canonical;
        }
        return tag.copy();
    }

    private static String describeEntityDataItem(SynchedEntityData.DataValue<?> item) {
        return describeEntityDataItem(item, 512);
    }

    // Prefixes the value with the item id and the value's runtime class name; a null value prints
    // as type "null" and value "null".
    private static String describeEntityDataItem(SynchedEntityData.DataValue<?> item, int maxLength) {
        Object value = item.value();
        String type = value == null ? "null" : value.getClass().getSimpleName();
        return item.id() + ":" + type + "=" + abbreviateDiagnosticValue(value, maxLength);
    }

    private static String abbreviateDiagnosticValue(Object value) {
        return abbreviateDiagnosticValue(value, 512);
    }

    // Line breaks become spaces so the value stays on one log line, and longer text is cut to
    // maxLength-3 characters plus "...". Example: 600 characters with maxLength 512 become 509
    // characters and "...", 512 in total.
    private static String abbreviateDiagnosticValue(Object value, int maxLength) {
        String text = String.valueOf(value).replace('\n', ' ').replace('\r', ' ');
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }

    // Locates mismatchOffset inside an entity data body. Only the packet id and entity id are
    // decoded from body. Item boundaries come from re-encoding each item with itemEncoder and
    // laying the results end to end from the cursor, followed by one terminator byte. The result
    // is empty when the offset is negative or lies past the terminator.
    private static String describeSetEntityDataMismatch(
            List<SynchedEntityData.DataValue<?>> packedItems,
            byte[] body,
            int mismatchOffset,
            Function<SynchedEntityData.DataValue<?>, byte[]> itemEncoder
    ) {
        // A negative offset means there is no mismatch to locate, so no buffer is created.
        if (mismatchOffset < 0) {
            return "";
        }

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        try {
            int start = buffer.readerIndex();
            buffer.readVarInt();
            int end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("packet.id", mismatchOffset, start, end);
            }

            start = buffer.readerIndex();
            buffer.readVarInt();
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("entity.id", mismatchOffset, start, end);
            }

            int cursor = buffer.readerIndex();
            for (int itemIndex = 0; itemIndex < packedItems.size(); itemIndex++) {
                SynchedEntityData.DataValue<?> item = packedItems.get(itemIndex);
                // itemField and serializerEnd treat each encoded item as one id byte, then a
                // VarInt serializer id, then the value.
                byte[] itemBytes = itemEncoder.apply(item);
                int itemStart = cursor;
                int itemEnd = itemStart + itemBytes.length;
                if (contains(mismatchOffset, itemStart, itemEnd)) {
                    int relativeOffset = mismatchOffset - itemStart;
                    // serializerEnd is the item-relative offset where the value begins, and
                    // Math.min keeps it within a short item. Example: itemBytes of length 6 whose
                    // byte 1 is 0x05 give varIntLength 1 and serializerEnd 2, so a mismatch at
                    // relative offset 3 lies in the value with valueRelativeOffset 1.
                    int serializerEnd = Math.min(itemBytes.length, 1 + varIntLength(itemBytes, 1));
                    // Offsets in the id or serializer clamp to 0 rather than going negative.
                    int valueRelativeOffset = Math.max(0, relativeOffset - serializerEnd);
                    return range(itemField(itemIndex, relativeOffset, serializerEnd), mismatchOffset, itemStart, itemEnd)
                            + " itemId=" + item.id()
                            + " itemRelativeOffset=" + relativeOffset
                            + " valueRelativeOffset=" + valueRelativeOffset
                            + " itemBytes=" + itemBytes.length
                            + " mismatchItem=" + describeEntityDataItem(item, 4096);
                }
                // The body is not read here; the cursor advances by the encoded length only, so
                // the reader index stays at the end of the entity id.
                cursor = itemEnd;
            }

            // The single byte after the last item is reported as the list terminator.
            if (contains(mismatchOffset, cursor, cursor + 1)) {
                return range("setEntityData.terminator", mismatchOffset, cursor, cursor + 1);
            }
            return "";
        } catch (Throwable exception) {
            return "layoutDecode=failed reason=" + exception.getClass().getSimpleName()
                    + " readerIndex=" + buffer.readerIndex();
        } finally {
            buffer.release();
        }
    }

    // Example: relative offset 0 is the id, offsets 1 through serializerEnd-1 are the serializer,
    // and anything from serializerEnd onward is the value.
    private static String itemField(int itemIndex, int relativeOffset, int serializerEnd) {
        if (relativeOffset == 0) {
            return "setEntityData.item[" + itemIndex + "].id";
        }
        if (relativeOffset < serializerEnd) {
            return "setEntityData.item[" + itemIndex + "].serializer";
        }
        return "setEntityData.item[" + itemIndex + "].value";
    }

    // Counts the bytes of the VarInt beginning at start, ending at the first byte whose high bit
    // is clear. It stops at 5 bytes, the most an int VarInt uses, or at the array end, and returns
    // the bytes seen. Example: 0x80 0x01 gives 2.
    private static int varIntLength(byte[] bytes, int start) {
        int length = 0;
        for (int index = start; index < bytes.length && length < 5; index++) {
            length++;
            if ((bytes[index] & 0x80) == 0) {
                return length;
            }
        }
        return length;
    }

    public static String describeUpdateAttributesPacket(int entityId, int attributeCount) {
        return "ClientboundUpdateAttributesPacket[id=" + entityId + ",attributes=" + attributeCount + "]";
    }

    // Inserts ",entityType=...,local=..." before a closing bracket, or appends it when the
    // descriptor has none; with no type and localPlayer false, nothing is added. Example:
    // "P[id=5]" with type "zombie" and false gives "P[id=5,entityType=zombie,local=false]".
    public static String appendEntityContext(String descriptor, String entityType, boolean localPlayer) {
        if (entityType == null && !localPlayer) {
            return descriptor;
        }

        StringBuilder context = new StringBuilder();
        if (entityType != null) {
            context.append(",entityType=").append(entityType);
        }
        // local is written whenever any context is added, so a local player with an unknown type
        // yields only ",local=true".
        context.append(",local=").append(localPlayer);

        if (descriptor.endsWith("]")) {
            return descriptor.substring(0, descriptor.length() - 1) + context + "]";
        }
        return descriptor + context;
    }

    // Writes the six light fields that readLightData expects: four empty bit sets, each encoded as
    // a zero long count, then zero sky updates and zero block updates.
    private static void writeCanonicalLightData(FriendlyByteBuf output) {
        output.writeBitSet(new BitSet());
        output.writeBitSet(new BitSet());
        output.writeBitSet(new BitSet());
        output.writeBitSet(new BitSet());
        output.writeVarInt(0);
        output.writeVarInt(0);
    }

    // Holds one registry's tags while they are sorted before re-encoding.
    private record TagRegistryPayload(Identifier registry, List<TagPayload> tags) {
    }

    // Pairs a tag identifier with its value ids, which are already sorted when the record is
    // built.
    private record TagPayload(Identifier tag, List<Integer> values) {
    }

    // Represents one block entity from a chunk body: the unsigned packed XZ byte, the signed y,
    // the type id and the raw NBT bytes.
    private record BlockEntityPayload(int packedXZ, int y, int typeId, byte[] tagBytes) {
        /**
         * Orders entries for canonical output by packed XZ, then y, then type id, then NBT bytes
         * via compareBytes, so entries that differ only in NBT still sort deterministically.
         */
        private static final Comparator<BlockEntityPayload> ORDER = Comparator
                .comparingInt(BlockEntityPayload::packedXZ)
                .thenComparingInt(BlockEntityPayload::y)
                .thenComparingInt(BlockEntityPayload::typeId)
                .thenComparing(BlockEntityPayload::tagBytes, FastSeekPacketBodyLayout::compareBytes);

        /**
         * Cloning on construction and in the accessor keeps each record's bytes separate from the
         * body slices and from callers.
         */
        private BlockEntityPayload {
            tagBytes = tagBytes.clone();
        }

        @Override
        public byte[] tagBytes() {
            return tagBytes.clone();
        }
    }

    // Walks tagCount tags of one registry: the identifier, the value count, then each VarInt value
    // id. It reports the first field that covers the offset, with registry and tag context, and
    // returns null when none does so that describeUpdateTags continues.
    private static String readTagsForRegistry(
            FriendlyByteBuf buffer,
            int mismatchOffset,
            int registryIndex,
            Identifier registry,
            int tagCount
    ) {
        for (int tagIndex = 0; tagIndex < tagCount; tagIndex++) {
            int start = buffer.readerIndex();
            Identifier tag = buffer.readIdentifier();
            int end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("tag", mismatchOffset, start, end)
                        + " registryIndex=" + registryIndex
                        + " registry=" + registry
                        + " tagIndex=" + tagIndex
                        + " tag=" + tag;
            }

            start = buffer.readerIndex();
            int valueCount = buffer.readVarInt();
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("tag.valueCount", mismatchOffset, start, end)
                        + " registryIndex=" + registryIndex
                        + " registry=" + registry
                        + " tagIndex=" + tagIndex
                        + " tag=" + tag
                        + " valueCount=" + valueCount;
            }

            for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
                start = buffer.readerIndex();
                int value = buffer.readVarInt();
                end = buffer.readerIndex();
                if (contains(mismatchOffset, start, end)) {
                    return range("tag.valueIds", mismatchOffset, start, end)
                            + " registryIndex=" + registryIndex
                            + " registry=" + registry
                            + " tagIndex=" + tagIndex
                            + " tag=" + tag
                            + " valueIndex=" + valueIndex
                            + " value=" + value;
                }
            }
        }
        return null;
    }

    // Walks the block entity list of a chunk body: a count, then per entry a packed XZ byte, a y
    // short, a VarInt type id and an NBT tag. It returns null if the offset lies past all of them.
    private static String readBlockEntities(FriendlyByteBuf buffer, int mismatchOffset) {
        int start = buffer.readerIndex();
        int blockEntityCount = buffer.readVarInt();
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range("chunkData.blockEntities.count", mismatchOffset, start, end)
                    + " blockEntityCount=" + blockEntityCount;
        }

        for (int index = 0; index < blockEntityCount; index++) {
            String diagnostic = readByte(buffer, mismatchOffset, "chunkData.blockEntities.packedXZ",
                    "blockEntityIndex=" + index);
            if (diagnostic != null) {
                return diagnostic;
            }
            diagnostic = readShort(buffer, mismatchOffset, "chunkData.blockEntities.y",
                    "blockEntityIndex=" + index);
            if (diagnostic != null) {
                return diagnostic;
            }

            start = buffer.readerIndex();
            int typeId = buffer.readVarInt();
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("chunkData.blockEntities.typeId", mismatchOffset, start, end)
                        + " blockEntityIndex=" + index + " typeId=" + typeId;
            }

            start = buffer.readerIndex();
            buffer.readNbt();
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range("chunkData.blockEntities.tag", mismatchOffset, start, end)
                        + " blockEntityIndex=" + index;
            }
        }
        return null;
    }

    // Walks the six light fields in wire order: the sky, block, empty-sky and empty-block masks as
    // long arrays, then the sky and block update lists. canonicalizeLevelChunkWithLight calls it
    // with offset -1 only to advance the reader.
    private static String readLightData(FriendlyByteBuf buffer, int mismatchOffset) {
        String diagnostic = readLongArray(buffer, mismatchOffset, "light.skyYMask");
        if (diagnostic != null) {
            return diagnostic;
        }
        diagnostic = readLongArray(buffer, mismatchOffset, "light.blockYMask");
        if (diagnostic != null) {
            return diagnostic;
        }
        diagnostic = readLongArray(buffer, mismatchOffset, "light.emptySkyYMask");
        if (diagnostic != null) {
            return diagnostic;
        }
        diagnostic = readLongArray(buffer, mismatchOffset, "light.emptyBlockYMask");
        if (diagnostic != null) {
            return diagnostic;
        }
        diagnostic = readDataLayerList(buffer, mismatchOffset, "light.skyUpdates");
        if (diagnostic != null) {
            return diagnostic;
        }
        return readDataLayerList(buffer, mismatchOffset, "light.blockUpdates");
    }

    // Reads a VarInt long count and skips count*8 bytes. Example: longCount 3 spans 24 bytes after
    // the count. multiplyExact throws on overflow, which the caller's catch handles.
    private static String readLongArray(FriendlyByteBuf buffer, int mismatchOffset, String field) {
        int start = buffer.readerIndex();
        int longCount = buffer.readVarInt();
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range(field + ".longCount", mismatchOffset, start, end) + " longCount=" + longCount;
        }

        start = buffer.readerIndex();
        skip(buffer, Math.multiplyExact(longCount, Long.BYTES));
        end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range(field + ".longs", mismatchOffset, start, end) + " longCount=" + longCount;
        }
        return null;
    }

    // Reads an update count, then for each update a VarInt length and that many bytes, naming
    // .count, .length or .bytes together with the update index and length.
    private static String readDataLayerList(FriendlyByteBuf buffer, int mismatchOffset, String field) {
        int start = buffer.readerIndex();
        int updateCount = buffer.readVarInt();
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range(field + ".count", mismatchOffset, start, end) + " updateCount=" + updateCount;
        }

        for (int index = 0; index < updateCount; index++) {
            start = buffer.readerIndex();
            int length = buffer.readVarInt();
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range(field + ".length", mismatchOffset, start, end)
                        + " updateIndex=" + index + " updateLength=" + length;
            }

            start = buffer.readerIndex();
            skip(buffer, length);
            end = buffer.readerIndex();
            if (contains(mismatchOffset, start, end)) {
                return range(field + ".bytes", mismatchOffset, start, end)
                        + " updateIndex=" + index + " updateLength=" + length;
            }
        }
        return null;
    }

    // Reads the leading VarInt packet id and reports it if the offset falls inside.
    private static String readPacketId(FriendlyByteBuf buffer, int mismatchOffset) {
        int start = buffer.readerIndex();
        int packetId = buffer.readVarInt();
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range("packetId", mismatchOffset, start, end) + " packetId=" + packetId;
        }
        return null;
    }

    // Reads a fixed 4-byte int. Example: after a 1-byte packet id and chunk.x at 1..5, offset 7
    // falls in chunk.z at range 5..9 with relativeOffset 2.
    private static String readInt(FriendlyByteBuf buffer, int mismatchOffset, String field) {
        int start = buffer.readerIndex();
        int value = buffer.readInt();
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range(field, mismatchOffset, start, end) + " value=" + value;
        }
        return null;
    }

    private static String readShort(
            FriendlyByteBuf buffer,
            int mismatchOffset,
            String field,
            String context
    ) {
        int start = buffer.readerIndex();
        int value = buffer.readShort();
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range(field, mismatchOffset, start, end) + " " + context + " value=" + value;
        }
        return null;
    }

    // The byte is reported unsigned, matching the masking used when canonicalizing packed XZ.
    private static String readByte(
            FriendlyByteBuf buffer,
            int mismatchOffset,
            String field,
            String context
    ) {
        int start = buffer.readerIndex();
        int value = buffer.readByte() & 0xff;
        int end = buffer.readerIndex();
        if (contains(mismatchOffset, start, end)) {
            return range(field, mismatchOffset, start, end) + " " + context + " value=" + value;
        }
        return null;
    }

    // Negative lengths are rejected explicitly; a length beyond the readable bytes makes skipBytes
    // throw instead.
    private static void skip(FriendlyByteBuf buffer, int bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("negative length " + bytes);
        }
        buffer.skipBytes(bytes);
    }

    // The reader index marks the end of the parsed fields. An offset between it and writerIndex,
    // which for a wrapped array is the body length, falls in unparsed trailing bytes; anything
    // else, including a negative offset, is outside the packet.
    private static String trailing(FriendlyByteBuf buffer, int mismatchOffset) {
        if (mismatchOffset >= buffer.readerIndex() && mismatchOffset < buffer.writerIndex()) {
            return range("trailingBytes", mismatchOffset, buffer.readerIndex(), buffer.writerIndex());
        }
        return "field=<outside-packet> mismatchOffset=" + mismatchOffset
                + " packetLength=" + buffer.writerIndex();
    }

    // Example: a field at 5..9 with offset 7 gives "relativeOffset=2 range=5..9".
    private static String range(String field, int offset, int start, int end) {
        return "field=" + field
                + " relativeOffset=" + (offset - start)
                + " range=" + start + ".." + end;
    }

    // The range is half-open, so an empty span such as a zero-length skip never matches.
    private static boolean contains(int offset, int start, int end) {
        return offset >= start && offset < end;
    }

    // getBytes copies from index 0 without moving the reader index, capturing exactly the written
    // bytes.
    private static byte[] copyWrittenBytes(FriendlyByteBuf buffer) {
        byte[] bytes = new byte[buffer.writerIndex()];
        buffer.getBytes(0, bytes);
        return bytes;
    }

    // Compares unsigned byte by byte, then by length, so a prefix sorts first. Example: {1,0xFF}
    // comes after {1,2} since 255 > 2, and {1} comes before {1,0}.
    private static int compareBytes(byte[] first, byte[] second) {
        int sharedLength = Math.min(first.length, second.length);
        for (int index = 0; index < sharedLength; index++) {
            int comparison = Integer.compare(first[index] & 0xff, second[index] & 0xff);
            if (comparison != 0) {
                return comparison;
            }
        }
        return Integer.compare(first.length, second.length);
    }
}

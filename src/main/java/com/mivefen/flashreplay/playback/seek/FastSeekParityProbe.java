/*
 * Decodes an expected and an actual keyframe payload, fingerprints them and, when the fingerprints
 * mismatch, adds differences found frame by frame in the server snapshot. The public overloads
 * fill in default hooks and funnel into compareEncoded. That method decodes each side and
 * canonicalizes its snapshot frames through the optional canonicalizer. It then fingerprints both
 * sides and lets FastSeekParityReport decide the status. Snapshots are sequences of frames, each a
 * varint action id, a 4-byte big-endian body size and the body; SnapshotFrame and Cursor read and
 * write that layout. Every member is static and no state is shared between calls.
 */
package com.mivefen.flashreplay.playback.seek;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.jetbrains.annotations.Nullable;

/** Compares expected and actual keyframe payloads and reports state parity differences. */
public final class FastSeekParityProbe {
    /**
     * Private constructor, so the class is never instantiated and is used only through its static
     * methods.
     */
    private FastSeekParityProbe() {
    }

    /**
     * With no action-name resolver, every action id resolves to null, so frame details show
     * "<unknown>" and action-specific field checks never run.
     */
    public static FastSeekParityReport compare(@Nullable Keyframe expectedKeyframe,
            @Nullable byte[] actualEncodedPayload,
            @Nullable Map<String, byte[]> actualBlobFingerprints) {
        return compare(expectedKeyframe, actualEncodedPayload, actualBlobFingerprints, actionId -> null);
    }

    public static FastSeekParityReport compare(@Nullable Keyframe expectedKeyframe,
            @Nullable byte[] actualEncodedPayload,
            @Nullable Map<String, byte[]> actualBlobFingerprints,
            IntFunction<@Nullable String> actionNameResolver) {
        return compare(expectedKeyframe, actualEncodedPayload, actualBlobFingerprints, actionNameResolver, null);
    }

    /**
     * Passes a null canonicalizer, so frame bodies are fingerprinted exactly as they were encoded.
     */
    public static FastSeekParityReport compare(@Nullable Keyframe expectedKeyframe,
            @Nullable byte[] actualEncodedPayload,
            @Nullable Map<String, byte[]> actualBlobFingerprints,
            IntFunction<@Nullable String> actionNameResolver,
            @Nullable FrameBodyDescriber frameBodyDescriber) {
        return compare(
                expectedKeyframe,
                actualEncodedPayload,
                actualBlobFingerprints,
                actionNameResolver,
                frameBodyDescriber,
                null
        );
    }

    /**
     * A null keyframe becomes a null expected payload, which compareEncoded reports as INCOMPLETE
     * at "fingerprint.expected".
     */
    public static FastSeekParityReport compare(@Nullable Keyframe expectedKeyframe,
            @Nullable byte[] actualEncodedPayload,
            @Nullable Map<String, byte[]> actualBlobFingerprints,
            IntFunction<@Nullable String> actionNameResolver,
            @Nullable FrameBodyDescriber frameBodyDescriber,
            @Nullable FrameBodyCanonicalizer frameBodyCanonicalizer) {
        return compareEncoded(
                expectedKeyframe == null ? null : expectedKeyframe.payloadRaw(),
                expectedKeyframe == null ? null : expectedKeyframe.blobFingerprintsRaw(),
                actualEncodedPayload,
                actualBlobFingerprints,
                actionNameResolver,
                frameBodyDescriber,
                frameBodyCanonicalizer
        );
    }

    /**
     * The expected side is fully processed before the actual side, so when both are missing or
     * broken only "fingerprint.expected" is reported. Frame-level detail is added only for a
     * MISMATCH status.
     */
    public static FastSeekParityReport compareEncoded(@Nullable byte[] expectedEncodedPayload,
            @Nullable Map<String, byte[]> expectedBlobFingerprints,
            @Nullable byte[] actualEncodedPayload,
            @Nullable Map<String, byte[]> actualBlobFingerprints,
            IntFunction<@Nullable String> actionNameResolver,
            @Nullable FrameBodyDescriber frameBodyDescriber,
            @Nullable FrameBodyCanonicalizer frameBodyCanonicalizer) {
        // Null hooks are replaced with no-op defaults so later code can call them without null
        // checks: the describer adds no text and the canonicalizer returns the body unchanged.
        IntFunction<@Nullable String> resolver = actionNameResolver == null ? actionId -> null : actionNameResolver;
        FrameBodyDescriber describer = frameBodyDescriber == null
                ? (actionId, actionName, body, mismatchOffset) -> null
                : frameBodyDescriber;
        FrameBodyCanonicalizer canonicalizer = frameBodyCanonicalizer == null
                ? (actionId, actionName, body) -> body
                : frameBodyCanonicalizer;
        KeyframePayloadV1 expectedPayload = null;
        // Declared outside the try block because the canonical snapshot is needed again for the
        // frame-by-frame comparison after fingerprinting.
        KeyframePayloadV1 canonicalExpectedPayload = null;
        final FastSeekStateFingerprint expected;
        // Any RuntimeException from decoding, canonicalizing or fingerprinting is turned into an
        // INCOMPLETE report instead of propagating. Snapshot parse failures never reach here,
        // because canonicalizeServerSnapshot catches its own.
        try {
            if (expectedEncodedPayload == null) {
                expected = null;
            } else {
                expectedPayload = KeyframePayloadCodec.decode(expectedEncodedPayload);
                canonicalExpectedPayload = canonicalizePayloadForFingerprint(expectedPayload, resolver, canonicalizer);
                expected = FastSeekStateFingerprint.fromPayload(canonicalExpectedPayload, expectedBlobFingerprints);
            }
        } catch (RuntimeException e) {
            return incomplete("fingerprint.expected");
        }
        // Catches a null expected payload, and also a null result from fromPayload.
        if (expected == null) {
            return incomplete("fingerprint.expected");
        }

        KeyframePayloadV1 actualPayload = null;
        KeyframePayloadV1 canonicalActualPayload = null;
        final FastSeekStateFingerprint actual;
        // Same steps as the expected side, run only after the expected fingerprint exists.
        try {
            if (actualEncodedPayload == null) {
                actual = null;
            } else {
                actualPayload = KeyframePayloadCodec.decode(actualEncodedPayload);
                canonicalActualPayload = canonicalizePayloadForFingerprint(actualPayload, resolver, canonicalizer);
                actual = FastSeekStateFingerprint.fromPayload(canonicalActualPayload, actualBlobFingerprints);
            }
        } catch (RuntimeException e) {
            return incomplete("fingerprint.actual");
        }
        if (actual == null) {
            return incomplete("fingerprint.actual");
        }

        FastSeekParityReport report = FastSeekParityReport.compare(expected, actual);
        // Statuses other than MISMATCH are returned untouched, with no frame analysis.
        if (report.status() != FastSeekParityReport.Status.MISMATCH) {
            return report;
        }

        // Copies into a new list so that frame differences can be appended after the
        // fingerprint-level ones.
        List<FastSeekParityReport.Difference> differences = new ArrayList<>(report.differences());
        // Compares the canonical snapshots, so any byte differences the canonicalizer normalized
        // away are not reported. Both canonical payloads are non-null here because both
        // fingerprints were built from them.
        appendServerSnapshotFrameDifferences(differences,
                canonicalExpectedPayload.serverSnapshotRaw(),
                canonicalActualPayload.serverSnapshotRaw(),
                resolver,
                describer);
        return new FastSeekParityReport(report.status(), differences);
    }

    /**
     * Returns the same payload instance when canonicalization changes nothing. Otherwise it builds
     * a new payload that swaps only the server snapshot and carries the other six sections over as
     * they are.
     */
    private static KeyframePayloadV1 canonicalizePayloadForFingerprint(KeyframePayloadV1 payload,
            IntFunction<@Nullable String> actionNameResolver,
            FrameBodyCanonicalizer frameBodyCanonicalizer) {
        byte[] serverSnapshot = payload.serverSnapshotRaw();
        byte[] canonicalServerSnapshot = canonicalizeServerSnapshot(
                serverSnapshot, actionNameResolver, frameBodyCanonicalizer);
        // canonicalizeServerSnapshot returns its input array when no frame changed, so this check
        // also covers that case.
        if (java.util.Arrays.equals(serverSnapshot, canonicalServerSnapshot)) {
            return payload;
        }
        return new KeyframePayloadV1(
                payload.snapshotOrigin(),
                canonicalServerSnapshot,
                payload.customPacketsInSnapshotRaw(),
                payload.bossEventsRaw(),
                payload.tabListRaw(),
                payload.registrySnapshotRaw(),
                payload.snapshotSourceManifestRaw()
        );
    }

    /**
     * Parses the snapshot into frames and passes each body to the canonicalizer along with its
     * resolved action name. It re-encodes the frames only if at least one body changed.
     */
    private static byte[] canonicalizeServerSnapshot(byte[] serverSnapshot,
            IntFunction<@Nullable String> actionNameResolver,
            FrameBodyCanonicalizer frameBodyCanonicalizer) {
        try {
            List<SnapshotFrame> frames = SnapshotFrame.parse(serverSnapshot);
            List<SnapshotFrame> canonicalFrames = new ArrayList<>(frames.size());
            boolean changed = false;
            for (SnapshotFrame frame : frames) {
                String actionName = actionNameResolver.apply(frame.actionId());
                byte[] body = frame.body();
                byte[] canonicalBody = frameBodyCanonicalizer.canonicalize(frame.actionId(), actionName, body);
                // A null result from the canonicalizer means "keep the body as is".
                if (canonicalBody == null) {
                    canonicalBody = body;
                }
                // Tracks whether any body changed, so the snapshot is re-encoded only when needed
                // and unchanged input keeps its exact original bytes.
                changed |= !java.util.Arrays.equals(body, canonicalBody);
                canonicalFrames.add(new SnapshotFrame(frame.actionId(), canonicalBody));
            }
            return changed ? SnapshotFrame.encode(canonicalFrames) : serverSnapshot;
        } catch (RuntimeException e) {
            return serverSnapshot;
        }
    }

    /**
     * Builds an INCOMPLETE report with exactly one FINGERPRINT_MISSING difference at the given
     * path.
     */
    private static FastSeekParityReport incomplete(String path) {
        return new FastSeekParityReport(
                FastSeekParityReport.Status.INCOMPLETE,
                List.of(new FastSeekParityReport.Difference(
                        FastSeekParityReport.DifferenceKind.FINGERPRINT_MISSING,
                        path))
        );
    }

    /** Optional hook that describes a snapshot frame body for mismatch reports. */
    @FunctionalInterface
    public interface FrameBodyDescriber {
        /**
         * mismatchOffset is the first differing byte for a mismatched body, and 0 for a frame that
         * has no counterpart. A null or blank result adds nothing to the detail text.
         */
        @Nullable
        String describe(int actionId, @Nullable String actionName, byte[] body, int mismatchOffset);
    }

    /** Optional normalizer applied to snapshot frame bodies before fingerprinting. */
    @FunctionalInterface
    public interface FrameBodyCanonicalizer {
        /**
         * Must be deterministic for both sides to be comparable. Returning null keeps the original
         * body, and throwing leaves the whole snapshot uncanonicalized.
         */
        byte[] canonicalize(int actionId, @Nullable String actionName, byte[] body);
    }

    /**
     * Adds differences in this order: a frame-count difference, then per-index action or body
     * differences over the shared prefix, then the frames found on only one side.
     */
    private static void appendServerSnapshotFrameDifferences(List<FastSeekParityReport.Difference> differences,
            byte[] expectedServerSnapshot,
            byte[] actualServerSnapshot,
            IntFunction<@Nullable String> actionNameResolver,
            FrameBodyDescriber frameBodyDescriber) {
        // Identical snapshots add nothing, since the mismatch must lie in another payload section
        // or in the blob fingerprints.
        if (java.util.Arrays.equals(expectedServerSnapshot, actualServerSnapshot)) {
            return;
        }
        List<SnapshotFrame> expectedFrames;
        List<SnapshotFrame> actualFrames;
        try {
            expectedFrames = SnapshotFrame.parse(expectedServerSnapshot);
            actualFrames = SnapshotFrame.parse(actualServerSnapshot);
        } catch (RuntimeException e) {
            differences.add(new FastSeekParityReport.Difference(
                    FastSeekParityReport.DifferenceKind.PAYLOAD_FORMAT_MISMATCH,
                    "payload.serverSnapshot.frames"));
            return;
        }
        if (expectedFrames.size() != actualFrames.size()) {
            differences.add(new FastSeekParityReport.Difference(
                    FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                    "payload.serverSnapshot.frameCount",
                    "expectedFrames=" + expectedFrames.size() + " actualFrames=" + actualFrames.size()));
        }
        // Frames are matched by position. For example, with 5 expected frames and 3 actual,
        // indexes 0 to 2 are compared and frames 3 and 4 are reported later as expectedOnly.
        int sharedFrames = Math.min(expectedFrames.size(), actualFrames.size());
        for (int i = 0; i < sharedFrames; i++) {
            SnapshotFrame expected = expectedFrames.get(i);
            SnapshotFrame actual = actualFrames.get(i);
            // When the action ids differ, only the action is reported, because comparing bodies of
            // different actions would add nothing useful.
            if (expected.actionId() != actual.actionId()) {
                differences.add(new FastSeekParityReport.Difference(
                        FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                        "payload.serverSnapshot.frame[" + i + "].action"));
                continue;
            }
            if (!java.util.Arrays.equals(expected.body(), actual.body())) {
                String actionName = actionNameResolver.apply(expected.actionId());
                // For example, bodies [1,2,3] and [1,9,3] give offset 1; bodies [1,2] and [1,2,3]
                // give offset 2, the shorter length.
                int mismatchOffset = firstMismatchOffset(expected.body(), actual.body());
                String frameDetail = "id=" + expected.actionId()
                        + " action=" + (actionName == null ? "<unknown>" : actionName)
                        + " expectedLength=" + expected.body().length
                        + " actualLength=" + actual.body().length;

                String expectedPacketDescriptor = frameBodyDescriber.describe(
                        expected.actionId(), actionName, expected.body(), mismatchOffset);
                if (expectedPacketDescriptor != null && !expectedPacketDescriptor.isBlank()) {
                    // The expected-side description is written under both the packet= and
                    // expectedPacket= keys.
                    frameDetail += " packet=" + expectedPacketDescriptor + " expectedPacket=" + expectedPacketDescriptor;
                }
                String actualPacketDescriptor = frameBodyDescriber.describe(
                        actual.actionId(), actionName, actual.body(), mismatchOffset);
                if (actualPacketDescriptor != null && !actualPacketDescriptor.isBlank()) {
                    frameDetail += " actualPacket=" + actualPacketDescriptor;
                }
                // Each mismatched body produces a summary difference and a byte-level difference
                // at the first mismatch offset, plus any decoded field differences.
                differences.add(new FastSeekParityReport.Difference(
                        FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                        "payload.serverSnapshot.frame[" + i + "].body",
                        frameDetail));
                differences.add(new FastSeekParityReport.Difference(
                        FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                        "payload.serverSnapshot.frame[" + i + "].body.byte[" + mismatchOffset + "]",
                        byteDifferenceDetail(expected.body(), actual.body())));
                // The action name is resolved from the expected id, which equals the actual id at
                // this point.
                appendActionSpecificDifferences(
                        differences,
                        i,
                        actionName,
                        expected.body(),
                        actual.body());
            }
        }
        // Only the longer list has frames past the other's size, so at most one of these two calls
        // adds anything.
        appendTrailingFrameDifferences(differences, "expectedOnly", expectedFrames, actualFrames.size(),
                actionNameResolver, frameBodyDescriber);
        appendTrailingFrameDifferences(differences, "actualOnly", actualFrames, expectedFrames.size(),
                actionNameResolver, frameBodyDescriber);
    }

    /**
     * Reports each frame from startIndex onward as present only on the given side, with its id,
     * action name, length and optional description.
     */
    private static void appendTrailingFrameDifferences(List<FastSeekParityReport.Difference> differences,
            String side,
            List<SnapshotFrame> frames,
            int startIndex,
            IntFunction<@Nullable String> actionNameResolver,
            FrameBodyDescriber frameBodyDescriber) {
        for (int i = startIndex; i < frames.size(); i++) {
            SnapshotFrame frame = frames.get(i);
            String actionName = actionNameResolver.apply(frame.actionId());
            String detail = "id=" + frame.actionId()
                    + " action=" + (actionName == null ? "<unknown>" : actionName)
                    + " length=" + frame.body().length;
            // Offset 0 is passed because there is no counterpart body to find a mismatch against.
            String packetDescriptor = frameBodyDescriber.describe(
                    frame.actionId(), actionName, frame.body(), 0);
            if (packetDescriptor != null && !packetDescriptor.isBlank()) {
                detail += " packet=" + packetDescriptor;
            }
            differences.add(new FastSeekParityReport.Difference(
                    FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                    "payload.serverSnapshot.frame[" + i + "]." + side,
                    detail));
        }
    }

    private static void appendActionSpecificDifferences(List<FastSeekParityReport.Difference> differences,
            int frameIndex,
            @Nullable String actionName,
            byte[] expectedBody,
            byte[] actualBody) {
        // Only actions whose resolved name ends with ":action/create_local_player" are decoded. If
        // either body is too short or unreadable, no field differences are added.
        if (actionName != null && actionName.endsWith(":action/create_local_player")) {
            CreateLocalPlayerFields expected = CreateLocalPlayerFields.tryRead(expectedBody);
            CreateLocalPlayerFields actual = CreateLocalPlayerFields.tryRead(actualBody);
            if (expected != null && actual != null) {
                String prefix = "payload.serverSnapshot.frame[" + frameIndex + "].createLocalPlayer.";
                appendFieldDifference(differences, expected.x(), actual.x(), prefix + "x");
                appendFieldDifference(differences, expected.y(), actual.y(), prefix + "y");
                appendFieldDifference(differences, expected.z(), actual.z(), prefix + "z");
                appendFieldDifference(differences, expected.xRot(), actual.xRot(), prefix + "xRot");
                appendFieldDifference(differences, expected.yRot(), actual.yRot(), prefix + "yRot");
                appendFieldDifference(differences, expected.yHeadRot(), actual.yHeadRot(), prefix + "yHeadRot");
                appendFieldDifference(differences, expected.velocityX(), actual.velocityX(), prefix + "velocity.x");
                appendFieldDifference(differences, expected.velocityY(), actual.velocityY(), prefix + "velocity.y");
                appendFieldDifference(differences, expected.velocityZ(), actual.velocityZ(), prefix + "velocity.z");
            }
        }
    }

    private static void appendFieldDifference(List<FastSeekParityReport.Difference> differences,
            double expected,
            double actual,
            String path) {
        // Compares bit patterns, so all NaN values count as equal while 0.0 and -0.0 count as
        // different.
        if (Double.doubleToLongBits(expected) != Double.doubleToLongBits(actual)) {
            differences.add(new FastSeekParityReport.Difference(
                    FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                    path,
                    "expected=" + Double.toString(expected) + " actual=" + Double.toString(actual)));
        }
    }

    private static void appendFieldDifference(List<FastSeekParityReport.Difference> differences,
            float expected,
            float actual,
            String path) {
        // Same bit-pattern rule as the double overload, applied to floats.
        if (Float.floatToIntBits(expected) != Float.floatToIntBits(actual)) {
            differences.add(new FastSeekParityReport.Difference(
                    FastSeekParityReport.DifferenceKind.PAYLOAD_SECTION_MISMATCH,
                    path,
                    "expected=" + Float.toString(expected) + " actual=" + Float.toString(actual)));
        }
    }

    /**
     * Returns the index of the first differing byte, or the shorter length when one array is a
     * prefix of the other. Equal arrays return their full length.
     */
    private static int firstMismatchOffset(byte[] expected, byte[] actual) {
        int sharedLength = Math.min(expected.length, actual.length);
        for (int i = 0; i < sharedLength; i++) {
            if (expected[i] != actual[i]) {
                return i;
            }
        }
        return sharedLength;
    }

    private static String byteDifferenceDetail(byte[] expected, byte[] actual) {
        int offset = firstMismatchOffset(expected, actual);
        // When the offset equals one array's length, one body is a prefix of the other, so lengths
        // are reported instead of bytes.
        if (offset < expected.length && offset < actual.length) {
            // Masking with 0xFF prints bytes unsigned, so 0xFF shows as 255 rather than -1.
            return "expectedByte=" + (expected[offset] & 0xFF)
                    + " actualByte=" + (actual[offset] & 0xFF);
        }
        return "expectedLength=" + expected.length + " actualLength=" + actual.length;
    }

    /**
     * Holds one snapshot frame. Bodies are cloned on construction and on every read, so callers
     * cannot change a frame's bytes after creating it.
     */
    private record SnapshotFrame(int actionId, byte[] body) {
        private SnapshotFrame {
            body = body.clone();
        }

        /**
         * Reads frames until the input is used up, so an empty or null snapshot gives an empty
         * list. A truncated frame throws IllegalArgumentException.
         */
        private static List<SnapshotFrame> parse(byte[] snapshot) {
            List<SnapshotFrame> frames = new ArrayList<>();
            Cursor cursor = new Cursor(snapshot);
            while (cursor.hasRemaining()) {
                int actionId = cursor.readVarInt();
                int bodySize = cursor.readInt();
                frames.add(new SnapshotFrame(actionId, cursor.readBytes(bodySize)));
            }
            return frames;
        }

        /**
         * Writes the same layout that parse reads, so parse(encode(frames)) yields equal ids and
         * bodies.
         */
        private static byte[] encode(List<SnapshotFrame> frames) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (SnapshotFrame frame : frames) {
                writeVarInt(output, frame.actionId());
                writeInt(output, frame.body().length);
                output.writeBytes(frame.body());
            }
            return output.toByteArray();
        }

        @Override
        public byte[] body() {
            return body.clone();
        }

        /**
         * Writes the value as four bytes, most significant first, matching Cursor.readInt.
         */
        private static void writeInt(ByteArrayOutputStream output, int value) {
            output.write((value >>> 24) & 0xFF);
            output.write((value >>> 16) & 0xFF);
            output.write((value >>> 8) & 0xFF);
            output.write(value & 0xFF);
        }

        /**
         * Writes 7 bits per byte, lowest group first, with the high bit set on all but the last
         * byte. For example, 300 becomes 0xAC then 0x02. The unsigned shift makes negative ids
         * take five bytes.
         */
        private static void writeVarInt(ByteArrayOutputStream output, int value) {
            while ((value & 0xFFFFFF80) != 0) {
                output.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            output.write(value);
        }
    }

    /**
     * Sequential reader over a byte array, where index is the next unread position. A null array
     * is treated as empty.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private int index;

        private Cursor(byte[] bytes) {
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        private boolean hasRemaining() {
            return index < bytes.length;
        }

        private int readUnsignedByte() {
            if (!hasRemaining()) {
                throw new IllegalArgumentException("Truncated snapshot frame");
            }
            return bytes[index++] & 0xFF;
        }

        private int readVarInt() {
            int value = 0;
            // Reads at most five bytes. For example, 0xAC 0x02 gives 44 | (2 << 7) = 300. A fifth
            // byte that still has its continuation bit set throws.
            for (int shift = 0; shift < 35; shift += 7) {
                int next = readUnsignedByte();
                value |= (next & 0x7F) << shift;
                if ((next & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Malformed snapshot frame varint");
        }

        private int readInt() {
            // A body size with the top bit set comes out negative, and readBytes then rejects it.
            if (bytes.length - index < 4) {
                throw new IllegalArgumentException("Truncated snapshot frame body size");
            }
            int value = ((bytes[index] & 0xFF) << 24)
                    | ((bytes[index + 1] & 0xFF) << 16)
                    | ((bytes[index + 2] & 0xFF) << 8)
                    | (bytes[index + 3] & 0xFF);
            index += 4;
            return value;
        }

        /**
         * Reads eight bytes big-endian, most significant first; the 0xFFL mask keeps sign
         * extension out of the accumulated value.
         */
        private long readLong() {
            if (bytes.length - index < 8) {
                throw new IllegalArgumentException("Truncated snapshot frame long");
            }
            long value = 0L;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (bytes[index + i] & 0xFFL);
            }
            index += 8;
            return value;
        }

        private double readDouble() {
            return Double.longBitsToDouble(readLong());
        }

        private float readFloat() {
            return Float.intBitsToFloat(readInt());
        }

        private void skipBytes(int length) {
            // A negative length or one past the end throws without moving the cursor.
            if (length < 0 || length > bytes.length - index) {
                throw new IllegalArgumentException("Truncated snapshot frame skip length=" + length);
            }
            index += length;
        }

        private byte[] readBytes(int length) {
            // Same bounds rule as skipBytes. The bytes are returned as a separate array.
            if (length < 0 || length > bytes.length - index) {
                throw new IllegalArgumentException("Truncated snapshot frame body length=" + length);
            }
            byte[] copy = new byte[length];
            System.arraycopy(bytes, index, copy, 0, length);
            index += length;
            return copy;
        }
    }

    /**
     * Fields decoded from a create-local-player frame body, used only for reporting field-level
     * differences.
     */
    private record CreateLocalPlayerFields(
            double x,
            double y,
            double z,
            float xRot,
            float yRot,
            float yHeadRot,
            double velocityX,
            double velocityY,
            double velocityZ
    ) {
        /**
         * 16 skipped bytes, three 8-byte positions, three 4-byte rotations and three 8-byte
         * velocities: 16 + 24 + 12 + 24 = 76 bytes.
         */
        private static final int MIN_ENCODED_SIZE = 16 + 8 * 3 + 4 * 3 + 8 * 3;

        @Nullable
        private static CreateLocalPlayerFields tryRead(byte[] body) {
            // Too-short bodies return null up front. Any read failure below also returns null, so
            // the caller simply skips field comparison.
            if (body == null || body.length < MIN_ENCODED_SIZE) {
                return null;
            }
            Cursor cursor = new Cursor(body);
            try {
                // Skip the leading 16 bytes before the position fields.
                cursor.skipBytes(16);
                double x = cursor.readDouble();
                double y = cursor.readDouble();
                double z = cursor.readDouble();
                float xRot = cursor.readFloat();
                float yRot = cursor.readFloat();
                float yHeadRot = cursor.readFloat();
                double velocityX = cursor.readDouble();
                double velocityY = cursor.readDouble();
                double velocityZ = cursor.readDouble();
                return new CreateLocalPlayerFields(x, y, z, xRot, yRot, yHeadRot, velocityX, velocityY, velocityZ);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}

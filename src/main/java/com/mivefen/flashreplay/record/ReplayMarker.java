/*
 * ReplayMarker is an immutable timeline marker that carries a required ARGB colour and optional
 * metadata, and its nested TypeAdapter converts it to and from Gson JSON. On reading, the adapter
 * rejects input without "colour", sets aside every key outside KNOWN_JSON_KEYS, reads each known
 * key only if present, and hands everything to the private constructor. That constructor checks
 * the range, turns empty actor or tag collections into null, and deep-copies the JSON objects it
 * keeps. On writing, the adapter starts from the kept unknown keys and adds only the non-null
 * known fields, so keys it did not recognise survive a read and write round trip.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.serialization.UnknownJsonFields;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Represents a marker in the replay timeline.
 * <p>
 * Apart from the colour, all marker metadata is optional. JSON fields that
 * are not known to this class are kept and written back on serialization.
 */
public final class ReplayMarker {
    /**
     * Keys the adapter reads and writes itself; deserialize passes this set to
     * UnknownJsonFields.copyUnknown to separate out the rest, so any key a new field reads belongs
     * here too.
     */
    private static final Set<String> KNOWN_JSON_KEYS = Set.of(
        "colour", "position", "description", "markerId", "type", "source", "actors", "tags",
        "severity", "confidence", "triggerRuleId", "range", "wallClockEpochMs", "serverTick",
        "payload", "preRollTicks", "postRollTicks"
    );

    /**
     * The only required value; deserialize throws when "colour" is absent, and serialize always
     * writes it.
     */
    private final int colour;
    @Nullable
    private final MarkerPosition position;
    @Nullable
    private final String description;
    @Nullable
    private final UUID markerId;
    @Nullable
    private final MarkerType type;
    @Nullable
    private final MarkerSource source;
    /**
     * Null when absent or empty, otherwise an immutable copy, so callers never see an empty list.
     */
    @Nullable
    private final List<MarkerActorRef> actors;
    /**
     * Same rule as actors: null for a missing or empty set, otherwise an immutable copy.
     */
    @Nullable
    private final Set<String> tags;
    @Nullable
    private final Integer severity;
    @Nullable
    private final Float confidence;
    @Nullable
    private final String triggerRuleId;
    @Nullable
    private final MarkerRange range;
    @Nullable
    private final Long wallClockEpochMs;
    @Nullable
    private final Integer serverTick;
    /**
     * Held as a private deep copy; the getter hands out another copy so callers cannot change it.
     */
    @Nullable
    private final JsonObject payload;
    @Nullable
    private final Integer preRollTicks;
    @Nullable
    private final Integer postRollTicks;
    /**
     * Never null: it holds the JSON entries that deserialize did not recognise, and public
     * constructors give it an empty object.
     */
    private final JsonObject unknownFields;

    /**
     * Creates a marker with position and description.
     *
     * @param colour The marker colour as ARGB integer
     * @param position Optional position where the marker was placed
     * @param description Optional text description of the marker
     */
    public ReplayMarker(int colour, @Nullable MarkerPosition position, @Nullable String description) {
        // Delegates with every extended field null and no unknown fields.
        this(colour, position, description, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new JsonObject());
    }

    /**
     * Markers built in code through this constructor start with no unknown fields; only the
     * adapter can supply them.
     */
    public ReplayMarker(int colour, @Nullable MarkerPosition position, @Nullable String description,
            @Nullable UUID markerId, @Nullable MarkerType type, @Nullable MarkerSource source,
            @Nullable List<MarkerActorRef> actors, @Nullable Set<String> tags, @Nullable Integer severity,
            @Nullable Float confidence, @Nullable String triggerRuleId, @Nullable MarkerRange range,
            @Nullable Long wallClockEpochMs, @Nullable Integer serverTick, @Nullable JsonObject payload,
            @Nullable Integer preRollTicks, @Nullable Integer postRollTicks) {
        this(colour, position, description, markerId, type, source, actors, tags, severity, confidence, triggerRuleId,
                range, wallClockEpochMs, serverTick, payload, preRollTicks, postRollTicks, new JsonObject());
    }

    /**
     * Shared target of the public constructors and the adapter; unknownFields must be non-null
     * because deepCopy is called on it.
     */
    private ReplayMarker(int colour, @Nullable MarkerPosition position, @Nullable String description,
            @Nullable UUID markerId, @Nullable MarkerType type, @Nullable MarkerSource source,
            @Nullable List<MarkerActorRef> actors, @Nullable Set<String> tags, @Nullable Integer severity,
            @Nullable Float confidence, @Nullable String triggerRuleId, @Nullable MarkerRange range,
            @Nullable Long wallClockEpochMs, @Nullable Integer serverTick, @Nullable JsonObject payload,
            @Nullable Integer preRollTicks, @Nullable Integer postRollTicks, JsonObject unknownFields) {
        // A range ending before it starts is rejected: start 40 with end 20 throws, while start 40
        // with end 40 passes.
        if (range != null && range.endTick() < range.startTick()) {
            throw new IllegalArgumentException("Marker range end must be >= start");
        }
        this.colour = colour;
        this.position = position;
        this.description = description;
        this.markerId = markerId;
        this.type = type;
        this.source = source;
        // Empty collections are stored as absent
        this.actors = (actors == null || actors.isEmpty()) ? null : List.copyOf(actors);
        // Set.copyOf also rejects null elements, and the stored set's iteration order is
        // unspecified, so tag order read from JSON is not guaranteed on write.
        this.tags = (tags == null || tags.isEmpty()) ? null : Set.copyOf(tags);
        this.severity = severity;
        this.confidence = confidence;
        this.triggerRuleId = triggerRuleId;
        this.range = range;
        this.wallClockEpochMs = wallClockEpochMs;
        this.serverTick = serverTick;
        // Copied so that later edits to the caller's object do not reach the marker.
        this.payload = payload == null ? null : payload.deepCopy();
        this.preRollTicks = preRollTicks;
        this.postRollTicks = postRollTicks;
        this.unknownFields = unknownFields.deepCopy();
    }

    public int colour() {
        return colour;
    }

    @Nullable
    public MarkerPosition position() {
        return position;
    }

    @Nullable
    public String description() {
        return description;
    }

    @Nullable
    public UUID markerId() {
        return markerId;
    }

    @Nullable
    public MarkerType type() {
        return type;
    }

    @Nullable
    public MarkerSource source() {
        return source;
    }

    @Nullable
    public List<MarkerActorRef> actors() {
        // Returns the immutable stored list or null, never an empty list.
        return actors;
    }

    @Nullable
    public Set<String> tags() {
        // Returns the immutable stored set or null, never an empty set.
        return tags;
    }

    @Nullable
    public Integer severity() {
        return severity;
    }

    @Nullable
    public Float confidence() {
        return confidence;
    }

    @Nullable
    public String triggerRuleId() {
        return triggerRuleId;
    }

    @Nullable
    public MarkerRange range() {
        return range;
    }

    @Nullable
    public Long wallClockEpochMs() {
        return wallClockEpochMs;
    }

    @Nullable
    public Integer serverTick() {
        return serverTick;
    }

    /**
     * Returns a copy of the payload, so the marker stays unchanged.
     */
    @Nullable
    public JsonObject payload() {
        return payload == null ? null : payload.deepCopy();
    }

    @Nullable
    public Integer preRollTicks() {
        return preRollTicks;
    }

    @Nullable
    public Integer postRollTicks() {
        return postRollTicks;
    }

    /**
     * Position data for a marker, including its dimension.
     */
    public record MarkerPosition(
        Vector3f position,
        String dimension
    ) {}

    public enum MarkerType {
        MANUAL,
        DIMENSION_CHANGE,
        DEATH,
        LOW_HEALTH,
        COMBAT,
        ELYTRA,
        FIRE,
        ADVANCEMENT,
        CHAT_KEYWORD,
        PAUSE,
        SAVE_LAST,
        HIGHLIGHT,
        CUSTOM
    }

    public enum MarkerSource {
        USER,
        RECORDER,
        TRIGGER,
        SERVER_COMPANION,
        IMPORT
    }

    public record MarkerActorRef(UUID entityUuid, @Nullable String displayName, @Nullable String entityType) {}

    /**
     * Requires startTick at least 0 and endTick at least startTick: (0, 0) is valid, and (5, 3) or
     * (-1, 2) throws.
     */
    public record MarkerRange(int startTick, int endTick) {
        public MarkerRange {
            if (startTick < 0 || endTick < startTick) {
                throw new IllegalArgumentException("Invalid marker range");
            }
        }
    }

    /**
     * Gson TypeAdapter for ReplayMarker serialization.
     */
    public static class TypeAdapter implements JsonSerializer<ReplayMarker>, JsonDeserializer<ReplayMarker> {
        @Override
        public ReplayMarker deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Gson's getAsJsonObject throws IllegalStateException when the element is an array or
            // primitive.
            JsonObject obj = json.getAsJsonObject();

            // Colour is checked before any other key is read, so a marker without it fails fast.
            if (!obj.has("colour")) {
                throw new JsonParseException("Marker colour is missing");
            }
            // Unknown entries are captured from the untouched input object before the typed reads
            // below.
            JsonObject unknownFields = UnknownJsonFields.copyUnknown(obj, KNOWN_JSON_KEYS);

            // Colour is read as a plain int; an ARGB value with a high alpha byte, such as
            // 0xFF00FF00, is stored as a negative number.
            int colour = obj.get("colour").getAsInt();
            MarkerPosition position = obj.has("position")
                ? context.deserialize(obj.get("position"), MarkerPosition.class)
                : null;
            String description = obj.has("description")
                ? obj.get("description").getAsString()
                : null;
            UUID markerId = obj.has("markerId") ? context.deserialize(obj.get("markerId"), UUID.class) : null;
            MarkerType type = obj.has("type") ? context.deserialize(obj.get("type"), MarkerType.class) : null;
            MarkerSource source = obj.has("source") ? context.deserialize(obj.get("source"), MarkerSource.class) : null;
            // Nested values go through the context, so any registered adapters for UUID, records
            // and enums apply.
            MarkerActorRef[] actors = obj.has("actors") ? context.deserialize(obj.get("actors"), MarkerActorRef[].class) : null;
            String[] tags = obj.has("tags") ? context.deserialize(obj.get("tags"), String[].class) : null;
            Integer severity = obj.has("severity") ? obj.get("severity").getAsInt() : null;
            Float confidence = obj.has("confidence") ? obj.get("confidence").getAsFloat() : null;
            String triggerRuleId = obj.has("triggerRuleId") ? obj.get("triggerRuleId").getAsString() : null;
            MarkerRange range = obj.has("range") ? context.deserialize(obj.get("range"), MarkerRange.class) : null;
            Long wallClockEpochMs = obj.has("wallClockEpochMs") ? obj.get("wallClockEpochMs").getAsLong() : null;
            Integer serverTick = obj.has("serverTick") ? obj.get("serverTick").getAsInt() : null;
            // Only a JSON object is accepted as payload; an array, string or JSON null under
            // "payload" is dropped rather than rejected.
            JsonObject payload = obj.has("payload") && obj.get("payload").isJsonObject() ? obj.getAsJsonObject("payload") : null;
            Integer preRollTicks = obj.has("preRollTicks") ? obj.get("preRollTicks").getAsInt() : null;
            Integer postRollTicks = obj.has("postRollTicks") ? obj.get("postRollTicks").getAsInt() : null;
            // Arrays.asList wraps the actor array, and the LinkedHashSet drops duplicate tags in
            // first-seen order; the constructor then copies both again and turns empty ones into
            // null.
            return new ReplayMarker(colour, position, description, markerId, type, source,
                actors == null ? null : Arrays.asList(actors), tags == null ? null : new LinkedHashSet<>(Arrays.asList(tags)), severity,
                confidence, triggerRuleId, range, wallClockEpochMs, serverTick, payload, preRollTicks, postRollTicks, unknownFields);
        }

        @Override
        public JsonElement serialize(ReplayMarker src, Type typeOfSrc, JsonSerializationContext context) {
            // Starting from a copy keeps the marker's own unknownFields untouched; known
            // properties added below replace any same-named entry.
            JsonObject obj = src.unknownFields.deepCopy();
            obj.addProperty("colour", src.colour);
            if (src.position != null) {
                obj.add("position", context.serialize(src.position));
            }
            if (src.description != null) {
                obj.addProperty("description", src.description);
            }
            if (src.markerId != null) obj.add("markerId", context.serialize(src.markerId));
            if (src.type != null) obj.add("type", context.serialize(src.type));
            if (src.source != null) obj.add("source", context.serialize(src.source));
            // Null fields are omitted entirely, so an empty "actors" or "tags" array in the input
            // is not written back after a round trip.
            if (src.actors != null) obj.add("actors", context.serialize(src.actors));
            if (src.tags != null) obj.add("tags", context.serialize(src.tags));
            if (src.severity != null) obj.addProperty("severity", src.severity);
            if (src.confidence != null) obj.addProperty("confidence", src.confidence);
            if (src.triggerRuleId != null) obj.addProperty("triggerRuleId", src.triggerRuleId);
            if (src.range != null) obj.add("range", context.serialize(src.range));
            if (src.wallClockEpochMs != null) obj.addProperty("wallClockEpochMs", src.wallClockEpochMs);
            if (src.serverTick != null) obj.addProperty("serverTick", src.serverTick);
            // Copied again so the output tree shares no objects with the marker.
            if (src.payload != null) obj.add("payload", src.payload.deepCopy());
            if (src.preRollTicks != null) obj.addProperty("preRollTicks", src.preRollTicks);
            if (src.postRollTicks != null) obj.addProperty("postRollTicks", src.postRollTicks);
            return obj;
        }
    }
}

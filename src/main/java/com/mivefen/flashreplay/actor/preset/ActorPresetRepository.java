/*
 * Stores actor presets as one JSON file per sanitized id inside a presets folder, with a _trash
 * subfolder used as a recycle bin. save writes through ActorPresetCodec and an atomic DurableFiles
 * write, while load, list and restore all read through readPreset, which caps the file size and
 * turns parse or I/O failures into an empty result with a warning. rename builds on load and save,
 * and delete and restore move files between the two folders. Failures mostly come back as an err
 * Result, an empty Optional or a shorter list rather than as thrown exceptions. fromActor and
 * apply copy equipment between a live actor and a preset's stored ActorIdentity by wrapping that
 * identity in a temporary carrier Actor, so one adapter registry can read and write both sides.
 */
package com.mivefen.flashreplay.actor.preset;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actor preset repository.
 */
public final class ActorPresetRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActorPresetRepository.class);

    private static final String JSON_SUFFIX = ".json";
    /**
     * Subfolder of the presets folder that delete moves files into and restore moves them back
     * from; list does not recurse, so its files never appear in listings.
     */
    private static final String TRASH_DIR = "_trash";
    /**
     * Size cap handed to DurableFiles.readTextCapped on every preset read: 4 * 1024 * 1024 =
     * 4,194,304 bytes.
     */
    private static final int MAX_PRESET_JSON_BYTES = 4 * 1024 * 1024;

    /**
     * Every live preset file sits directly inside this folder as <sanitized id>.json.
     */
    private final Path presetsFolder;

    public ActorPresetRepository(Path presetsFolder) {
        this.presetsFolder = Objects.requireNonNull(presetsFolder, "presetsFolder");
    }

    public Path presetsFolder() {
        return presetsFolder;
    }

    /**
     * Only resolved here, not created; delete creates the folder the first time it needs it.
     */
    public Path trashFolder() {
        return presetsFolder.resolve(TRASH_DIR);
    }

    /**
     * Saves a preset atomically.
     */
    public Result<Void> save(ActorPreset preset) {
        if (preset == null) {
            return Result.err("preset is null");
        }
        // The file is keyed by the sanitized id, so ids that differ only in case or in replaced
        // characters share a file; for example "My Hero" and "my_hero" both become my_hero.json,
        // and the later save overwrites the earlier one.
        String fileBase = sanitizeId(preset.id());
        if (fileBase.isBlank()) {
            return Result.err("preset id is blank");
        }
        try {
            String json = ActorPresetCodec.toJsonString(preset);
            DurableFiles.writeTextAtomically(filePath(fileBase), json);
            return Result.ok();
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Failed to save actor preset {}", preset.id(), ex);
            return Result.err("I/O error: " + ex.getMessage());
        }
    }

    /**
     * Loads a preset by (already-safe or raw) id. Corrupt presets log and return empty.
     */
    public Optional<ActorPreset> load(String presetId) {
        String fileBase = sanitizeId(presetId);
        if (fileBase.isBlank()) {
            return Optional.empty();
        }
        Path path = filePath(fileBase);
        // A missing file, or a directory with that name, returns empty without logging; only an
        // existing file that fails to read or parse logs a warning.
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        return readPreset(path);
    }

    /**
     * Lists every readable preset sorted by name. Corrupt files are skipped with a warning.
     */
    public List<ActorPreset> list() {
        List<ActorPreset> presets = new ArrayList<>();
        // A missing folder is not an error: the result is an empty list, and nothing is created.
        if (!Files.isDirectory(presetsFolder)) {
            return presets;
        }
        // The glob matches only top-level entries ending in .json, so the _trash folder and the
        // files inside it are not listed.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(presetsFolder, "*" + JSON_SUFFIX)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                readPreset(path).ifPresent(presets::add);
            }
        } catch (IOException ex) {
            // If the directory cannot be opened, the list comes back empty.
            LOGGER.warn("Failed to list actor presets in {}", presetsFolder, ex);
            return presets;
        }
        // Sorted case-insensitively by display name, so "alpha", "Beta", "gamma" keep that order;
        // List.sort is stable, so equal names keep the order the directory returned them in.
        presets.sort(Comparator.comparing(ActorPreset::name, String.CASE_INSENSITIVE_ORDER));
        return presets;
    }

    /**
     * Renames a preset by rewriting its {@code name}; the file id stays the same.
     */
    public Result<ActorPreset> rename(String presetId, String newName, long now) {
        if (newName == null || newName.isBlank()) {
            return Result.err("new name is blank");
        }
        Optional<ActorPreset> existing = load(presetId);
        if (existing.isEmpty()) {
            return Result.err("preset not found: " + presetId);
        }
        // The new name is trimmed, and the modified time is the caller's now; save keys the file
        // by the id stored in the loaded preset, not by presetId.
        ActorPreset renamed = existing.get().withName(newName.trim()).withModifiedAt(now);
        Result<Void> saved = save(renamed);
        // A failed save is re-wrapped as an err of the new type, keeping its message.
        return saved.isOk() ? Result.ok(renamed) : Result.err(saved.error());
    }

    /**
     * Moves a preset to the recycle bin instead of deleting it.
     */
    public Result<Void> delete(String presetId) {
        String fileBase = sanitizeId(presetId);
        if (fileBase.isBlank()) {
            return Result.err("preset id is blank");
        }
        Path path = filePath(fileBase);
        // Deleting an id that has no file counts as success, so repeated deletes of the same id
        // all return ok.
        if (!Files.exists(path)) {
            return Result.ok();
        }
        try {
            Path trash = trashFolder();
            Files.createDirectories(trash);
            // A file with the same base already in the trash is replaced, so the bin keeps only
            // the most recently deleted copy for each id.
            DurableFiles.moveReplacing(path, trash.resolve(fileBase + JSON_SUFFIX));
            return Result.ok();
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Failed to delete actor preset {}", presetId, ex);
            return Result.err("I/O error: " + ex.getMessage());
        }
    }

    /**
     * Restores a previously recycled preset back into the presets folder.
     */
    public Result<ActorPreset> restore(String presetId) {
        String fileBase = sanitizeId(presetId);
        if (fileBase.isBlank()) {
            return Result.err("preset id is blank");
        }
        Path trashed = trashFolder().resolve(fileBase + JSON_SUFFIX);
        if (!Files.isRegularFile(trashed)) {
            return Result.err("no recycled preset: " + presetId);
        }
        // The trashed file is parsed before it is moved, so a corrupt file stays in the trash and
        // is reported instead of being moved back.
        Optional<ActorPreset> preset = readPreset(trashed);
        if (preset.isEmpty()) {
            return Result.err("recycled preset is corrupt: " + presetId);
        }
        try {
            // Replaces any live preset that now has the same file base, for example one saved
            // under that id after the delete.
            DurableFiles.moveReplacing(trashed, filePath(fileBase));
            return Result.ok(preset.get());
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Failed to restore actor preset {}", presetId, ex);
            return Result.err("I/O error: " + ex.getMessage());
        }
    }

    /**
     * Builds a preset from a live actor.
     */
    public Result<ActorPreset> fromActor(Actor actor,
                                         String id,
                                         String name,
                                         ActorEquipmentAdapterRegistry adapters,
                                         @Nullable JsonObject poseParts,
                                         long now) {
        if (actor == null) {
            return Result.err("actor is null");
        }
        String presetId = sanitizeId(id);
        if (presetId.isBlank()) {
            return Result.err("preset id is blank");
        }
        // An actor without an identity is captured as a fresh identity, so capture goes ahead
        // instead of failing.
        ActorIdentity source = actor.identity != null ? actor.identity : new ActorIdentity();
        AppearanceData appearance = AppearanceData.fromIdentity(source);

        // Build an equipment-only carrier holding copies of the actor's gear stacks.
        ActorIdentity equipment = new ActorIdentity();
        // Curios: shape the copied slots to mirror the source's Curios layout.
        seedCuriosShape(equipment, source);
        ActorEquipmentAdapterRegistry registry = adapters != null
                ? adapters : ActorEquipmentAdapterRegistry.empty();
        // The carrier lets registry.set write into the new identity through the same Actor-based
        // API used for live actors; curio slots can only be written there because seedCuriosShape
        // created their arrays first.
        Actor equipmentCarrier = carrierFor(actor, equipment);
        // Slot ids come from the live actor, so every slot it exposes is copied;
        // HumanoidEquipmentAdapter.set stores a copy, so the preset does not share stacks with the
        // actor.
        for (String slotId : registry.slotIds(actor)) {
            ItemStack stack = registry.get(actor, slotId);
            registry.set(equipmentCarrier, slotId, stack);
        }

        // Without a usable name the sanitized id becomes the display name; for example id "Knight
        // 1" with a null name gives "knight_1".
        String displayName = name != null && !name.isBlank() ? name.trim() : presetId;
        return Result.ok(ActorPreset.of(presetId, displayName, appearance, equipment, poseParts, now));
    }

    /**
     * Applies a preset onto a live target actor: appearance via the given profile factory and
     * equipment via the given adapters. Returns the preset's stored pose JSON.
     */
    public Result<JsonObject> apply(ActorPreset preset,
                                    Actor actor,
                                    ActorEquipmentAdapterRegistry adapters,
                                    AppearanceData.UsernameProfileFactory profileFactory) {
        if (preset == null) {
            return Result.err("preset is null");
        }
        if (actor == null || actor.identity == null) {
            return Result.err("actor is null");
        }
        // Appearance goes first; a null profileFactory only causes username skins to be skipped
        // inside applyTo.
        preset.appearance().applyTo(actor.identity, profileFactory);

        ActorEquipmentAdapterRegistry registry = adapters != null
                ? adapters : ActorEquipmentAdapterRegistry.empty();
        // Slot ids are enumerated from the preset side, including its curio ids, so target curio
        // groups that the preset lacks are left as they are.
        Actor source = carrierFor(actor, preset.equipment());
        for (String slotId : registry.slotIds(source)) {
            ItemStack stack = registry.get(source, slotId);
            registry.set(actor, slotId, stack);
        }
        // The pose is returned, not applied; the caller decides what to do with it.
        return Result.ok(preset.pose());
    }

    private Optional<ActorPreset> readPreset(Path path) {
        try {
            // The size cap, a null result from the codec, and any thrown I/O or runtime error all
            // end in empty with a warning; that is what lets list skip bad files and lets restore
            // report a corrupt file.
            String json = DurableFiles.readTextCapped(path, MAX_PRESET_JSON_BYTES);
            ActorPreset preset = ActorPresetCodec.parse(json);
            if (preset == null) {
                LOGGER.warn("Skipping corrupt actor preset {}", path);
                return Optional.empty();
            }
            return Optional.of(preset);
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Failed to read actor preset {}", path, ex);
            return Optional.empty();
        }
    }

    private Path filePath(String fileBase) {
        return presetsFolder.resolve(fileBase + JSON_SUFFIX);
    }

    /**
     * Copies only actorId and entityTypeId from the template and attaches the given identity by
     * reference, so writes made through the carrier land directly in that identity.
     */
    private static Actor carrierFor(Actor template, ActorIdentity identity) {
        Actor carrier = new Actor();
        carrier.actorId = template.actorId;
        carrier.entityTypeId = template.entityTypeId;
        carrier.identity = identity;
        return carrier;
    }

    /**
     * For each source curio group, adds an all-null array of the same length to the target unless
     * the group already exists there; relies on target.curios being a non-null map.
     */
    private static void seedCuriosShape(ActorIdentity target, ActorIdentity source) {
        if (target == null || source == null || source.curios == null) {
            return;
        }
        for (Map.Entry<String, ItemStack[]> entry : source.curios.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (!target.curios.containsKey(entry.getKey())) {
                target.curios.put(entry.getKey(), new ItemStack[entry.getValue().length]);
            }
        }
    }

    /**
     * Sanitizes a raw preset id into a filesystem-safe, traversal-proof file base:
     * lowercases, keeps letters/digits/{@code _}/{@code -}, and replaces anything else (including
     * path separators, {@code .}, spaces, and Windows-illegal chars) with {@code _}. Blank input
     * yields an empty base (callers treat that as an error).
     */
    static String sanitizeId(String rawId) {
        if (rawId == null) {
            return "";
        }
        String trimmed = rawId.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(trimmed.length());
        // Each character maps to exactly one output character, so " ../My Skin.v2 " trims to
        // "../My Skin.v2" and becomes "___my_skin_v2"; Character.isLetterOrDigit also keeps
        // non-ASCII letters and digits.
        for (char c : trimmed.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                builder.append(c);
            } else if (c == ' ') {
                builder.append('_');
            } else {
                builder.append('_');
            }
        }
        // Any input that survives the first trim gives a non-empty base, at least underscores, so
        // callers' isBlank checks reject only null or whitespace-only ids; Locale.ROOT keeps
        // lowercasing independent of the default locale.
        return builder.toString().trim().toLowerCase(Locale.ROOT);
    }

    /** Typed result: ok with an optional value, or err with a reason. */
    public record Result<T>(@Nullable T value, @Nullable String error) {
        /**
         * Success with a value, which may itself be null.
         */
        public static <T> Result<T> ok(T value) {
            return new Result<>(value, null);
        }

        public static <T> Result<T> ok() {
            return new Result<>(null, null);
        }

        public static <T> Result<T> err(String reason) {
            return new Result<>(null, reason);
        }

        /**
         * Success is decided only by error being null, so both ok() and ok(null) report ok with a
         * null value.
         */
        public boolean isOk() {
            return error == null;
        }
    }
}

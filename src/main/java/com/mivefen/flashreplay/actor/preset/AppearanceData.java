/*
 * Holds a preset's skin as a source kind plus a value, along with an optional cape file, and
 * converts that form to and from a live ActorIdentity and JSON. The compact constructor normalises
 * its input, so every instance has a trimmed lowercase source, a non-null value, and either a
 * non-blank cape path or null. fromIdentity and fromJson build instances through that constructor.
 * applyTo dispatches on the source kind and resolves usernames only through the supplied
 * UsernameProfileFactory.
 */
package com.mivefen.flashreplay.actor.preset;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mojang.authlib.GameProfile;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Stored appearance half of an {@link ActorPreset}.
 */
public record AppearanceData(String skinSource,
        String skinValue,
        @Nullable String capeFile) {

    public static final String SOURCE_USERNAME = "username";
    public static final String SOURCE_FILE = "file";
    public static final String SOURCE_WARDROBE = "wardrobe";

    /**
     * An empty source makes applyTo leave the skin untouched, but it still clears the cape.
     */
    public static final AppearanceData DEFAULT = new AppearanceData("", "", null);

    public AppearanceData {
        // Normalising here lets applyTo's switch match regardless of stored case or spacing; for
        // example " File " becomes "file".
        skinSource = skinSource == null ? "" : skinSource.trim().toLowerCase(Locale.ROOT);
        skinValue = skinValue == null ? "" : skinValue;
        // A blank cape becomes null, which toJson writes out as enabled=false with an empty file.
        capeFile = capeFile == null || capeFile.isBlank() ? null : capeFile;
    }

    /**
     * Captures the appearance currently held by an identity. Prefers a skin file, then a
     * wardrobe skin, then a player username.
     */
    public static AppearanceData fromIdentity(@Nullable ActorIdentity identity) {
        if (identity == null) {
            return DEFAULT;
        }
        String cape = identity.capeFilePath;
        // When several are set, a skin file wins over a wardrobe reference, which wins over a
        // profile name; the cape is captured in every case.
        if (identity.skinFilePath != null && !identity.skinFilePath.isBlank()) {
            return new AppearanceData(SOURCE_FILE, identity.skinFilePath, cape);
        }
        if (identity.wardrobeRef != null && !identity.wardrobeRef.isBlank()) {
            return new AppearanceData(SOURCE_WARDROBE, identity.wardrobeRef, cape);
        }
        if (identity.gameProfile != null && identity.gameProfile.name() != null
                && !identity.gameProfile.name().isBlank()) {
            return new AppearanceData(SOURCE_USERNAME, identity.gameProfile.name(), cape);
        }
        // Nothing identifies a skin, but the cape is still kept.
        return new AppearanceData("", "", cape);
    }

    /**
     * Applies this appearance onto an identity. Username resolution goes through the injected
     * {@code profileFactory}.
     */
    public void applyTo(ActorIdentity identity, UsernameProfileFactory profileFactory) {
        if (identity == null) {
            return;
        }
        switch (skinSource) {
            case SOURCE_FILE -> {
                if (!skinValue.isBlank()) {
                    identity.setSkinFromFile(skinValue);
                }
            }
            case SOURCE_WARDROBE -> {
                if (!skinValue.isBlank()) {
                    identity.setSkinFromWardrobe(skinValue);
                }
            }
            case SOURCE_USERNAME -> {
                if (!skinValue.isBlank() && profileFactory != null) {
                    GameProfile profile = profileFactory.profileFor(skinValue);
                    if (profile != null) {
                        identity.setSkin(profile);
                    }
                }
            }
            default -> {
                // empty / unknown source — leave the skin untouched
            }
        }
        // The cape is written unconditionally, even when no skin branch ran, so applying a preset
        // without a cape clears the target's cape.
        identity.capeFilePath = capeFile;
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        JsonObject skin = new JsonObject();
        skin.addProperty("source", skinSource);
        skin.addProperty("file", skinValue);
        out.add("skin", skin);

        JsonObject cape = new JsonObject();
        cape.addProperty("enabled", capeFile != null);
        cape.addProperty("file", capeFile == null ? "" : capeFile);
        out.add("cape", cape);
        return out;
    }

    public static AppearanceData fromJson(@Nullable JsonObject json) {
        if (json == null) {
            return DEFAULT;
        }
        String source = "";
        String value = "";
        if (json.has("skin") && json.get("skin").isJsonObject()) {
            JsonObject skin = json.getAsJsonObject("skin");
            source = string(skin, "source");
            value = string(skin, "file");
        }
        String cape = null;
        if (json.has("cape") && json.get("cape").isJsonObject()) {
            JsonObject capeObj = json.getAsJsonObject("cape");
            // A missing or non-boolean enabled flag counts as true, so a cape object with only a
            // file still enables the cape; enabled=false or a blank file both give null.
            boolean enabled = bool(capeObj, "enabled", true);
            String file = string(capeObj, "file");
            cape = enabled && !file.isBlank() ? file : null;
        }
        return new AppearanceData(source, value, cape);
    }

    private static String string(JsonObject obj, String key) {
        // Missing keys and non-string values, numbers included, read as "" rather than throwing.
        return obj.has(key) && obj.get(key).isJsonPrimitive()
                && obj.get(key).getAsJsonPrimitive().isString()
                ? obj.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject obj, String key, boolean fallback) {
        return obj.has(key) && obj.get(key).isJsonPrimitive()
                && obj.get(key).getAsJsonPrimitive().isBoolean()
                ? obj.get(key).getAsBoolean() : fallback;
    }

    @FunctionalInterface
    public interface UsernameProfileFactory {
        @Nullable
        GameProfile profileFor(String username);
    }
}

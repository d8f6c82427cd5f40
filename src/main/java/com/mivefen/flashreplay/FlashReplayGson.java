/*
 * Builds two Gson instances through one registration routine, one pretty-printing and one compact,
 * so a value written by either is read the same way by both. registerAdapters uses hierarchy
 * adapters for keyframes, keyframe types and combo options, so their subtypes reach them too, and
 * exact-type adapters for the rest, including UUID-keyed maps matched by their full generic type.
 * Both fields are created during class initialization and are not rebuilt afterwards.
 */
package com.mivefen.flashreplay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceScene;
import com.mivefen.flashreplay.actor.performance.PerformanceClipInstance;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrackSet;
import com.mivefen.flashreplay.combo_options.ComboOption;
import com.mivefen.flashreplay.editor.ui.actor.ActorPosePreset;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.serialization.ActorPerformanceClipTypeAdapter;
import com.mivefen.flashreplay.serialization.ActorPerformanceSceneTypeAdapter;
import com.mivefen.flashreplay.serialization.ActorPosePresetTypeAdapter;
import com.mivefen.flashreplay.serialization.ComboOptionTypeAdapter;
import com.mivefen.flashreplay.serialization.EquipmentOverrideTypeAdapter;
import com.mivefen.flashreplay.serialization.LenientUuidNumberMapTypeAdapter;
import com.mivefen.flashreplay.serialization.LenientUuidStringMapTypeAdapter;
import com.mivefen.flashreplay.serialization.PerformanceClipInstanceTypeAdapter;
import com.mivefen.flashreplay.serialization.VfxTrackSetTypeAdapter;
import com.mojang.authlib.properties.PropertyMap;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * The two shared Gson instances: PRETTY for files people may read, COMPRESSED for everything
 * else. Both know the same types.
 */
public final class FlashReplayGson {

    /**
     * Each field gets its own fresh builder, because settings on a GsonBuilder carry into every
     * later create call; sharing one would leak pretty printing into COMPRESSED.
     */
    public static final Gson PRETTY = registerAdapters(new GsonBuilder()).setPrettyPrinting().create();
    public static final Gson COMPRESSED = registerAdapters(new GsonBuilder()).create();

    /**
     * Holds only static instances, so it is never instantiated.
     */
    private FlashReplayGson() {
    }

    /**
     * The one place where the project's own type adapters are registered; add new ones here so
     * both instances get them.
     */
    private static GsonBuilder registerAdapters(GsonBuilder builder) {
        // Keyframes are polymorphic: each is written through its kind's codec and read back by
        // its "type" tag; a keyframe type is written as its id.
        builder.registerTypeHierarchyAdapter(Keyframe.class, new Keyframe.TypeAdapter());
        builder.registerTypeHierarchyAdapter(KeyframeType.class, new KeyframeType.TypeAdapter());
        // registerTypeAdapter matches InterpolationType exactly, unlike the hierarchy
        // registrations above, so a subtype would not use this adapter.
        builder.registerTypeAdapter(InterpolationType.class, new InterpolationType.TypeAdapter());

        builder.registerTypeAdapter(ReplayMarker.class, new ReplayMarker.TypeAdapter());
        // A hierarchy registration, so every ComboOption implementation is written and read
        // through the one adapter.
        builder.registerTypeHierarchyAdapter(ComboOption.class, new ComboOptionTypeAdapter());
        // The authlib serializer for profile property maps.
        builder.registerTypeAdapter(PropertyMap.class, new PropertyMap.Serializer());

        // Editor state and actor data.
        builder.registerTypeAdapter(new TypeToken<Map<UUID, Float>>() {}.getType(), LenientUuidNumberMapTypeAdapter.forFloat());
        // The TypeToken keeps the full generic type; Gson applies this adapter only to fields
        // declared exactly Map<UUID, Integer>, and other key or value types fall back to default
        // map handling.
        builder.registerTypeAdapter(new TypeToken<Map<UUID, Integer>>() {}.getType(), LenientUuidNumberMapTypeAdapter.forInt());
        builder.registerTypeAdapter(new TypeToken<Map<UUID, String>>() {}.getType(), new LenientUuidStringMapTypeAdapter());
        // The whole nested type must match, so a field declared with a different inner map type is
        // not handled here.
        builder.registerTypeAdapter(new TypeToken<Map<UUID, Map<EquipmentSlot, String>>>() {}.getType(), new EquipmentOverrideTypeAdapter());
        builder.registerTypeAdapter(ActorPosePreset.class, new ActorPosePresetTypeAdapter());
        builder.registerTypeAdapter(ActorPerformanceClip.class, new ActorPerformanceClipTypeAdapter());
        builder.registerTypeAdapter(ActorPerformanceScene.class, new ActorPerformanceSceneTypeAdapter());
        builder.registerTypeAdapter(PerformanceClipInstance.class, new PerformanceClipInstanceTypeAdapter());
        builder.registerTypeAdapter(VfxTrackSet.class, new VfxTrackSetTypeAdapter());
        // The same builder is returned so the caller can chain pretty printing and create.
        return builder;
    }
}

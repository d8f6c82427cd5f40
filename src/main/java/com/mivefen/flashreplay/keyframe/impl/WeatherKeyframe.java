/*
 * Defines a keyframe that sets a weather mode and always uses HOLD interpolation, whatever
 * interpolation is requested or read. The Mojang codec and the nested Gson adapter share one JSON
 * shape: a weatherMode name, a fixed type string and an interpolation_type. Missing or unknown
 * weather names are read as CLEAR. The editor method shows a combo of weather modes and pushes
 * edits through the caller's update callback. The plain, smooth and Hermite change methods all
 * return the same weather change built from the stored mode.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditorChrome;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeWeather;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.WeatherKeyframeType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import imgui.lordbanana.ImGui;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

public class WeatherKeyframe extends Keyframe{
    /**
     * Stores a mode by its enum constant name. Decoding never fails on a string: an unrecognised
     * name such as "foo" becomes CLEAR through weatherModeFromName, and a null mode is encoded as
     * "CLEAR".
     */
    private static final Codec<WeatherOverride> WEATHER_MODE_CODEC = Codec.STRING.xmap(
        WeatherKeyframe::weatherModeFromName,
        mode -> (mode == null ? WeatherOverride.CLEAR : mode).name()
    );
    /**
     * All three fields are optional when reading. type is always written as the same literal and
     * fromCodec ignores it. interpolation_type is always written as HOLD because the getter is
     * overridden, and the constructor discards whatever value is read back.
     */
    public static final Codec<WeatherKeyframe> CODEC = RecordCodecBuilder.create(i -> i.group(
        WEATHER_MODE_CODEC.optionalFieldOf("weatherMode").forGetter(k -> Optional.of(k.weatherMode)),
        Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/weather")),
        InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType()))
    ).apply(i, WeatherKeyframe::fromCodec));

    /**
     * The constructors replace a null argument with CLEAR. The field is public and can be assigned
     * directly, as the editor's update lambda does.
     */
    public WeatherOverride weatherMode;

    public WeatherKeyframe(WeatherOverride weatherMode) {
        this(weatherMode, InterpolationType.HOLD);
    }

    // Weather keyframes always hold, whatever interpolation type is passed
    public WeatherKeyframe(WeatherOverride weatherMode, InterpolationType it) {
        this.weatherMode = weatherMode == null ? WeatherOverride.CLEAR : weatherMode;
        // Goes through the overridden setter below, which stores HOLD in the superclass.
        this.interpolationType(InterpolationType.HOLD);
    }

    private static WeatherKeyframe fromCodec(Optional<WeatherOverride> weatherMode, Optional<String> unusedType, Optional<InterpolationType> it){
        return new WeatherKeyframe(weatherMode.orElse(WeatherOverride.CLEAR), it.orElse(InterpolationType.HOLD));
    }

    private static WeatherOverride weatherModeFromName(String name) {
        if (name == null) return WeatherOverride.CLEAR;
        try {
            return WeatherOverride.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return WeatherOverride.CLEAR;
        }
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return WeatherKeyframeType.INSTANCE;
    }

    @Override
    public InterpolationType interpolationType() {
        return InterpolationType.HOLD;
    }

    @Override
    public void interpolationType(InterpolationType value) {
        // Any requested type, for example LINEAR, is replaced by HOLD before it reaches the
        // superclass, so the stored value matches the getter above.
        super.interpolationType(InterpolationType.HOLD);
    }

    @Override
    public Keyframe copy() {
        // The copy has its own weatherMode field, so reassigning it later does not touch this
        // keyframe.
        return new WeatherKeyframe(weatherMode, interpolationType());
    }

    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> updateKeyframe) {
        KeyframeEditorChrome.sectionBand(2, I18n.get("flashreplay.kfe.weather"), I18n.get("flashreplay.kfe.weather.purpose"), KeyframeEditorChrome.BAND_BLUE);
        ImGui.setNextItemWidth(160f);
        // A stored NONE is shown as CLEAR in the combo, whose options come from
        // keyframeableModes().
        WeatherOverride editMode = weatherMode == WeatherOverride.NONE ? WeatherOverride.CLEAR : weatherMode;
        WeatherOverride val = ImGuiHelper.enumCombo(I18n.get("flashreplay.weather"), editMode, WeatherOverride.keyframeableModes());
        // Compares against the stored mode, not editMode. The lambda captures val, and the caller
        // applies it to the keyframe instance it chooses, which is why it casts.
        if(val != weatherMode)
            updateKeyframe.accept(k -> ((WeatherKeyframe)k).weatherMode = val);
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeWeather(weatherMode);
    }

    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe p1, Keyframe p2, Keyframe p3, float t0, float t1, float t2, float t3, float amount) {
        // Neighbours, times and amount are all ignored, so the weather is not blended and the
        // result is the same for every amount.
        return createChange();
    }
    /**
     * Like the smooth variant, this ignores the keyframe map and the time.
     */
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        return createChange();
    }

    public static class TypeAdapter implements JsonSerializer<WeatherKeyframe>, JsonDeserializer<WeatherKeyframe> {

        @Override
        public WeatherKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            // Codec errors surface as a JsonParseException that carries the codec's message.
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(WeatherKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            // Encoding errors are also thrown as JsonParseException, so Gson callers see one
            // exception type in both directions.
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
